// Stand-in written for this project for ML Kit's TextRecognizerOptions: the real one configures
// the Latin-script text recognizer; this one only names the default.
package com.google.mlkit.vision.text;

public class TextRecognizerOptions {
    public static final TextRecognizerOptions DEFAULT_OPTIONS = new TextRecognizerOptions();

    private TextRecognizerOptions() {}
}
