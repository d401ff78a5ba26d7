// Stand-in written for this project for ML Kit's Text: the real one holds the recognised text
// with its blocks, lines and positions; this one holds the text only.
package com.google.mlkit.vision.text;

public class Text {
    private final String text;

    Text(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
