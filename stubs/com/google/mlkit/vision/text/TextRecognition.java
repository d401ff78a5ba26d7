// Stand-in written for this project for ML Kit's TextRecognition: the real one gives an
// on-device text recognizer; this one gives the tesseract-based TextRecognizer stand-in.
package com.google.mlkit.vision.text;

public final class TextRecognition {
    private TextRecognition() {}

    public static TextRecognizer getClient(TextRecognizerOptions options) {
        // Ignores the options, unlike ML Kit.
        return new TextRecognizer();
    }
}
