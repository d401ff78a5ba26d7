// Stand-in for ML Kit's TranslateRemoteModel, written for this project: names one language's translation model.
package com.google.mlkit.nl.translate;

public final class TranslateRemoteModel {
    private final String language;

    private TranslateRemoteModel(String language) {
        this.language = language;
    }

    public String getLanguage() {
        return language;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof TranslateRemoteModel && language.equals(((TranslateRemoteModel) o).language);
    }

    @Override
    public int hashCode() {
        return language.hashCode();
    }

    public static final class Builder {
        private final String language;

        public Builder(String language) {
            this.language = language;
        }

        public TranslateRemoteModel build() {
            return new TranslateRemoteModel(language);
        }
    }
}
