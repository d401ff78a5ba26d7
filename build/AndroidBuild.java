// Build step run by Maven in generate-sources: does what the Android Gradle plugin would do here.
// Unpacks the AAR dependencies, strips the data binding layouts and writes their base classes,
// links the resources with Debian's aapt and writes the R classes and Robolectric's test config.
// Arguments: project dir, AAR class path, app package.

import android.databinding.tool.BaseDataBinder;
import android.databinding.tool.DataBindingBuilder;
import android.databinding.tool.LayoutXmlProcessor;
import android.databinding.tool.store.LayoutInfoInput;
import android.databinding.tool.util.RelativizableFile;
import android.databinding.tool.writer.JavaFileWriter;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class AndroidBuild {
    /**
     * Passed to aapt with -I, so app and library resources can refer to android: resources without
     * that package being packed into resources.ap_.
     */
    static final String FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk";

    public static void main(String[] args) throws Exception {
        Path base = Path.of(args[0]);
        String pkg = args[2];
        Path target = base.resolve("target");
        Path classes = target.resolve("classes");
        Path generated = target.resolve("generated-sources");
        Path rOut = generated.resolve("r");
        Path bindingOut = generated.resolve("databinding");
        Path db = target.resolve("databinding");
        Path appRes = target.resolve("res");
        // Removes the outputs of an earlier run so that no stale R class, binding class or
        // stripped layout survives. target/classes and target/aars are kept and overwritten file
        // by file. deleteTree does nothing for a missing directory.
        for (Path dir : List.of(rOut, bindingOut, db, appRes)) deleteTree(dir);

        // AARs: classes onto the class path, res (made readable for aapt v1) and R.txt kept aside.
        List<Path> libRes = new ArrayList<>();
        // Keyed by library package and sorted. Several AARs that share a package merge their R.txt
        // files into one R class, and the classes are written in package order.
        Map<String, List<Path>> libSymbols = new TreeMap<>();
        // Class path entries that are not AARs, such as plain jars, are skipped.
        for (String aar : args[1].split(File.pathSeparator)) {
            if (!aar.endsWith(".aar")) continue;
            Path out = target.resolve("aars").resolve(Path.of(aar).getFileName().toString());
            unzip(Files.newInputStream(Path.of(aar)), out);
            // Jars unpack over one another into target/classes, so a class that appears in two
            // jars ends up as the copy from the later jar.
            if (Files.exists(out.resolve("classes.jar"))) unzip(Files.newInputStream(out.resolve("classes.jar")), classes);
            if (Files.isDirectory(out.resolve("libs"))) {
                for (Path jar : list(out.resolve("libs"))) unzip(Files.newInputStream(jar), classes);
            }
            if (Files.isDirectory(out.resolve("res"))) {
                // The directory is rewritten in place before it is listed for aapt. The rewrites
                // are idempotent, so a second pass over a directory left from an earlier run
                // changes nothing.
                fixLibraryRes(out.resolve("res"));
                libRes.add(out.resolve("res"));
            }
            // The data binding files of all dependencies merge into db/deps, where a later AAR's
            // file replaces one of the same name.
            if (Files.isDirectory(out.resolve("data-binding"))) copyTree(out.resolve("data-binding"), db.resolve("deps"));
            // Takes the first package attribute in the library manifest. An AAR without
            // AndroidManifest.xml makes readString throw and stops the build. An AAR with no
            // package match or no R.txt gets no R class.
            Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(Files.readString(out.resolve("AndroidManifest.xml")));
            if (m.find() && Files.exists(out.resolve("R.txt"))) {
                libSymbols.computeIfAbsent(m.group(1), k -> new ArrayList<>()).add(out.resolve("R.txt"));
            }
        }

        // Data binding: layouts lose their <layout> wrapper, and the base binding classes are written.
        copyTree(base.resolve("src/main/res"), appRes);
        JavaFileWriter writer = new DataBindingBuilder().createJavaFileWriter(bindingOut.toFile());
        LayoutXmlProcessor processor = new LayoutXmlProcessor(pkg, writer, f -> f, true);
        for (Path dir : list(base.resolve("src/main/res"))) {
            if (!dir.getFileName().toString().startsWith("layout")) continue;
            for (Path layout : list(dir)) {
                // Reads the original layout under src/main/res and writes to the same directory
                // and file name under target/res, overwriting the copy made above.
                processor.processSingleFile(RelativizableFile.fromAbsoluteFile(layout.toFile(), null),
                        appRes.resolve(dir.getFileName()).resolve(layout.getFileName()).toFile(), false, true);
            }
        }
        // Must run after every layout has been processed, because it writes what those calls
        // gathered. The directory listing then becomes the input of BaseDataBinder.
        Path info = Files.createDirectories(db.resolve("layout-info"));
        processor.writeLayoutInfoFiles(info.toFile());
        List<File> infoFiles = list(info).stream().map(Path::toFile).collect(Collectors.toList());
        for (String dir : List.of("deps-class-log", "class-log", "log")) Files.createDirectories(db.resolve(dir));
        // The lambda returns the app package whatever type and name it is given. generateAll
        // writes the base binding classes through the same writer.
        new BaseDataBinder(new LayoutInfoInput(new LayoutInfoInput.Args(infoFiles, List.of(), info.toFile(),
                List.of(db.resolve("deps-class-log").toFile()), db.resolve("class-log").toFile(),
                db.resolve("log").toFile(), pkg, false, null, true, false, true)), (type, name) -> pkg)
                .generateAll(writer);
        // The data binding annotation processor runs only when a class carries @BindingBuildInfo.
        Path trigger = bindingOut.resolve("android/databinding/layouts/DataBindingInfo.java");
        Files.createDirectories(trigger.getParent());
        Files.writeString(trigger, "package android.databinding.layouts;\n\n"
                + "@androidx.databinding.BindingBuildInfo\npublic class DataBindingInfo {}\n");

        // Resources: the app's first, so that its values win.
        List<String> aapt = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "--no-version-vectors", "-M", base.resolve("src/main/AndroidManifest.xml").toString(),
                "-S", appRes.toString()));
        // aapt gives the earlier -S directory precedence, so in a clash between libraries the one
        // earlier on the class path wins.
        for (Path res : libRes) aapt.addAll(List.of("-S", res.toString()));
        Files.createDirectories(rOut);
        // --output-text-symbols writes target/R.txt, from which the library R classes below are
        // built.
        aapt.addAll(List.of("-I", FRAMEWORK, "-J", rOut.toString(), "-F", target.resolve("resources.ap_").toString(),
                "--output-text-symbols", target.toString()));
        Process process = new ProcessBuilder(aapt).inheritIO().start();
        // A nonzero exit stops the build before R.txt is read.
        if (process.waitFor() != 0) throw new IllegalStateException("aapt failed");

        // Each library's R holds its own symbols with the ids that the app's link gave them.
        Map<String, String> ids = new LinkedHashMap<>();
        // Keys are "type name". For example, the line "int string app_name 0x7f0b0001" is stored
        // under "string app_name". The limit of 4 keeps an int[] value such as "{ 0x7f010001,
        // 0x7f010002 }" whole in the last field. Every line needs at least three fields.
        for (String line : Files.readAllLines(target.resolve("R.txt"))) {
            String[] p = line.split(" ", 4);
            ids.put(p[1] + " " + p[2], line);
        }
        for (Map.Entry<String, List<Path>> lib : libSymbols.entrySet()) {
            // aapt already wrote the app's own R through -J, so a library with the app package
            // gets no second one.
            if (lib.getKey().equals(pkg)) continue;
            Map<String, StringBuilder> types = new TreeMap<>();
            for (Path rTxt : lib.getValue()) {
                for (String line : Files.readAllLines(rTxt)) {
                    String[] p = line.split(" ", 4);
                    // Library lines with fewer than three fields look up "", which never matches.
                    // Symbols that the app's link did not keep are left out.
                    String app = ids.get(p.length > 2 ? p[1] + " " + p[2] : "");
                    if (app == null) continue;
                    // Type and value come from the app's line and only the name comes from the
                    // library's line, so none of the library's prebuilt ids survive.
                    String[] a = app.split(" ", 4);
                    // "{ 0x7f010001, 0x7f010002 }" becomes "{0x7f010001, 0x7f010002}". Scalar
                    // values are copied as they are.
                    String value = a[0].equals("int[]") ? "{" + a[3].replaceAll("[{}]", "").trim() + "}" : a[3];
                    StringBuilder body = types.computeIfAbsent(p[1], k -> new StringBuilder());
                    String field = "        public static final " + a[0] + " " + p[2] + " = ";
                    // When merged R.txt files repeat a symbol, the first occurrence wins. The
                    // trailing " = " keeps a field abc from matching abc_def.
                    if (body.indexOf(field) < 0) body.append(field).append(value).append(";\n");
                }
            }
            StringBuilder java = new StringBuilder("package " + lib.getKey() + ";\n\npublic final class R {\n");
            for (Map.Entry<String, StringBuilder> type : types.entrySet()) {
                java.append("    public static final class ").append(type.getKey()).append(" {\n")
                        .append(type.getValue()).append("    }\n");
            }
            Path file = rOut.resolve(lib.getKey().replace('.', '/')).resolve("R.java");
            Files.createDirectories(file.getParent());
            Files.writeString(file, java.append("}\n"));
        }

        Path config = classes.resolve("com/android/tools/test_config.properties");
        Files.createDirectories(config.getParent());
        // The path is absolute, so it resolves whatever directory the tests run in.
        Files.writeString(config, "android_resource_apk=" + target.resolve("resources.ap_").toAbsolutePath() + "\n");
    }

    // aapt v1 reads what aapt2 wrote into the AARs once these forms are rewritten.
    static void fixLibraryRes(Path res) throws IOException {
        for (Path dir : list(res)) {
            boolean values = dir.getFileName().toString().startsWith("values");
            for (Path xml : list(dir)) {
                if (!xml.toString().endsWith(".xml")) continue;
                String s = Files.readString(xml, StandardCharsets.UTF_8);
                // For example, <id name="x"/> becomes <item type="id" name="x"/>, and <attr
                // name="android:textSize" format="dimension"/> loses its format. Outside values
                // directories, "@id/ turns into "@+id/, which declares the id where it is used.
                String fixed = values
                        ? s.replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>")
                        .replaceAll("(<attr name=\"android:[^\"]+\")\\s+format=\"[^\"]*\"", "$1")
                        .replaceAll("<attr format=\"[^\"]*\" name=\"android:", "<attr name=\"android:")
                        : s.replace("\"@id/", "\"@+id/");
                // Files whose text did not change are not rewritten.
                if (!fixed.equals(s)) Files.writeString(xml, fixed, StandardCharsets.UTF_8);
            }
        }
    }

    static void unzip(InputStream in, Path to) throws IOException {
        try (ZipInputStream zip = new ZipInputStream(in)) {
            for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
                Path out = to.resolve(e.getName()).normalize();
                // Normalising lets the startsWith test skip entries whose path leaves the target,
                // such as "../x". Every MANIFEST.MF is skipped, so jars unpacked into one
                // directory leave none behind.
                if (!out.startsWith(to) || e.getName().endsWith("MANIFEST.MF")) continue;
                if (e.isDirectory()) {
                    Files.createDirectories(out);
                } else {
                    Files.createDirectories(out.getParent());
                    Files.copy(zip, out, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }

    static List<Path> list(Path dir) throws IOException {
        try (Stream<Path> s = Files.list(dir)) {
            // Files.list gives no defined order, so sorting makes jar unpack order and layout
            // processing the same on every run.
            return s.sorted().collect(Collectors.toList());
        }
    }

    static void copyTree(Path from, Path to) throws IOException {
        try (Stream<Path> s = Files.walk(from)) {
            // Files.walk yields a directory before its contents, so each directory exists before
            // its files are copied. from itself relativizes to an empty path, which creates to.
            for (Path p : (Iterable<Path>) s::iterator) {
                Path out = to.resolve(from.relativize(p).toString());
                if (Files.isDirectory(p)) Files.createDirectories(out);
                else Files.copy(p, out, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    static void deleteTree(Path dir) throws IOException {
        if (!Files.exists(dir)) return;
        try (Stream<Path> s = Files.walk(dir)) {
            // Reverse path order puts every child before its parent, so each directory is already
            // empty when it is deleted.
            for (Path p : (Iterable<Path>) s.sorted((a, b) -> b.compareTo(a))::iterator) Files.delete(p);
        }
    }
}
