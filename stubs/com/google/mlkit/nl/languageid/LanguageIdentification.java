// Stand-in for ML Kit's LanguageIdentification entry point, written for this project: makes a LanguageIdentifier.
package com.google.mlkit.nl.languageid;

public final class LanguageIdentification {
    private LanguageIdentification() {}

    public static LanguageIdentifier getClient() {
        return new LanguageIdentifier();
    }
}
