// Stand-in for ML Kit's LanguageIdentifier, written for this project: hands the text to the optimaize
// language-detector (built once) on a background thread and answers its language code, or "und" when unsure.
package com.google.mlkit.nl.languageid;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.common.base.Optional;
import com.optimaize.langdetect.LanguageDetector;
import com.optimaize.langdetect.LanguageDetectorBuilder;
import com.optimaize.langdetect.i18n.LdLocale;
import com.optimaize.langdetect.ngram.NgramExtractors;
import com.optimaize.langdetect.profiles.LanguageProfileReader;
import com.optimaize.langdetect.text.CommonTextObjectFactories;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class LanguageIdentifier {
    private static final Executor EXECUTOR = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "language-id");
        t.setDaemon(true);
        return t;
    });
    private static LanguageDetector detector;

    LanguageIdentifier() {}

    public Task<String> identifyLanguage(String text) {
        return Tasks.call(EXECUTOR, () -> identify(text));
    }

    static synchronized String identify(String text) throws Exception {
        if (detector == null) {
            detector = LanguageDetectorBuilder.create(NgramExtractors.standard())
                    .withProfiles(new LanguageProfileReader().readAllBuiltIn()).build();
        }
        Optional<LdLocale> found = detector.detect(
                CommonTextObjectFactories.forDetectingShortCleanText().forText(text));
        // Only the locale's language part is returned, so the script-tagged codes ML Kit can
        // answer for romanised text never come from this stub.
        return found.isPresent() ? found.get().getLanguage() : "und";
    }

    /** The shared detector outlives every client, so a client holds nothing to release. */
    public void close() {}
}
