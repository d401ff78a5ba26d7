// Stand-in written for this project for ML Kit's InputImage: the real one wraps an image for the
// on-device vision models; this one keeps the image as file bytes (a camera frame becomes a
// greyscale PGM of its Y plane; rotation is not applied) for the tesseract-based recognizer.
package com.google.mlkit.vision.common;

import android.content.Context;
import android.net.Uri;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class InputImage {
    public static final int IMAGE_FORMAT_NV21 = 17;
    private final byte[] fileBytes;

    private InputImage(byte[] fileBytes) {
        this.fileBytes = fileBytes;
    }

    public byte[] getFileBytes() {
        return fileBytes;
    }

    public static InputImage fromFilePath(Context context, Uri uri) throws IOException {
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            if (in == null) throw new IOException("Cannot open " + uri);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) out.write(buffer, 0, n);
            return new InputImage(out.toByteArray());
        }
    }

    public static InputImage fromByteArray(byte[] data, int width, int height, int rotation, int format) {
        int size = width * height;
        // Any format but NV21 is rejected, though ML Kit also accepts YV12 frames.
        if (format != IMAGE_FORMAT_NV21 || width <= 0 || height <= 0 || data.length < size) {
            throw new IllegalArgumentException("Expected an NV21 frame of " + width + "x" + height);
        }
        byte[] header = ("P5\n" + width + " " + height + "\n255\n").getBytes(StandardCharsets.US_ASCII);
        byte[] pgm = Arrays.copyOf(header, header.length + size);
        System.arraycopy(data, 0, pgm, header.length, size);
        return new InputImage(pgm);
    }
}
