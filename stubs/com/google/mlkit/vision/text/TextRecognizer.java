// Stand-in written for this project for ML Kit's TextRecognizer: the real one recognises text
// on the device; this one runs Debian's `tesseract FILE stdout` on a worker thread.
package com.google.mlkit.vision.text;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.common.InputImage;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class TextRecognizer {
    private static final ExecutorService WORKER = Executors.newCachedThreadPool(r -> {
        Thread thread = new Thread(r, "text-recognizer");
        thread.setDaemon(true);
        return thread;
    });

    TextRecognizer() {}

    public Task<Text> process(InputImage image) {
        byte[] bytes = image.getFileBytes();
        return Tasks.call(WORKER, () -> new Text(recognise(bytes)));
    }

    /** Each call runs its own tesseract process, so a client holds nothing to release. */
    public void close() {}

    private static String recognise(byte[] bytes) throws IOException, InterruptedException {
        File in = File.createTempFile("ocr", ".img");
        File out = File.createTempFile("ocr", ".txt");
        File err = File.createTempFile("ocr", ".err");
        try {
            Files.write(in.toPath(), bytes);
            Process p = new ProcessBuilder("tesseract", in.getPath(), "stdout")
                    .redirectOutput(out).redirectError(err).start();
            if (p.waitFor() != 0) throw new IOException("tesseract failed: " + read(err));
            return read(out);
        } finally {
            in.delete();
            out.delete();
            err.delete();
        }
    }

    private static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).trim();
    }
}
