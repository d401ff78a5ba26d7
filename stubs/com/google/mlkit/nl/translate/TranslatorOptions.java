// Stand-in for ML Kit's TranslatorOptions, written for this project: holds the source and target language codes.
package com.google.mlkit.nl.translate;

public final class TranslatorOptions {
    private final String source, target;

    private TranslatorOptions(String source, String target) {
        this.source = source;
        this.target = target;
    }

    public String getSourceLanguage() {
        return source;
    }

    public String getTargetLanguage() {
        return target;
    }

    public static final class Builder {
        private String source, target;

        public Builder setSourceLanguage(String code) {
            source = code;
            return this;
        }

        public Builder setTargetLanguage(String code) {
            target = code;
            return this;
        }

        public TranslatorOptions build() {
            return new TranslatorOptions(source, target);
        }
    }
}
