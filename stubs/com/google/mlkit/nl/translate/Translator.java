// Stand-in for ML Kit's Translator, written for this project: translates by running Debian's apertium
// (`apertium -u eng-spa`, text on stdin) on a background thread; "downloading" only records the two models
// with RemoteModelManager. It closes when the observed lifecycle is destroyed; translate() then throws.
package com.google.mlkit.nl.translate;

import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.common.model.RemoteModelManager;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class Translator implements DefaultLifecycleObserver {
    private static final Executor EXECUTOR = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "translator");
        t.setDaemon(true);
        return t;
    });
    private final TranslatorOptions options;
    private volatile boolean closed;

    Translator(TranslatorOptions options) {
        this.options = options;
    }

    public Task<String> translate(String text) {
        if (closed) throw new IllegalStateException("Translator is closed");
        String source = options.getSourceLanguage(), target = options.getTargetLanguage();
        return Tasks.call(EXECUTOR, () -> apertium(source, target, text));
    }

    /**
     * Completes at once without fetching anything, where ML Kit downloads both models and can
     * fail.
     */
    public Task<Void> downloadModelIfNeeded() {
        RemoteModelManager manager = RemoteModelManager.getInstance();
        manager.addDownloadedModel(new TranslateRemoteModel.Builder(options.getSourceLanguage()).build());
        manager.addDownloadedModel(new TranslateRemoteModel.Builder(options.getTargetLanguage()).build());
        return Tasks.forResult(null);
    }

    public void close() {
        closed = true;
    }

    @Override
    public void onDestroy(LifecycleOwner owner) {
        close();
    }

    /** Runs `apertium -u src3-tgt3` on the text; a missing mode makes apertium exit non-zero. */
    static String apertium(String source, String target, String text) throws Exception {
        String mode = new Locale(source).getISO3Language() + "-" + new Locale(target).getISO3Language();
        Process p = new ProcessBuilder("apertium", "-u", mode).redirectErrorStream(true).start();
        try (OutputStream in = p.getOutputStream()) {
            in.write(text.getBytes("UTF-8"));
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        try (InputStream is = p.getInputStream()) {
            for (int n; (n = is.read(buf)) > 0; ) out.write(buf, 0, n);
        }
        // Pairs without an apertium mode fail here, though ML Kit can translate between any two of
        // its languages.
        if (p.waitFor() != 0) {
            throw new Exception("Translation from " + source + " to " + target + " is not available");
        }
        return out.toString("UTF-8").trim();
    }
}
