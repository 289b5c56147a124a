// Stand-in for ML Kit barcode scanning (its decoder is native code for Android devices and cannot run here):
// decodes with ZXing (com.google.zxing:core).
package com.google.mlkit.vision.common;

public class InputImage {
    public static final int IMAGE_FORMAT_NV21 = 17;

    private final byte[] data;
    private final int width;
    private final int height;

    private InputImage(byte[] data, int width, int height) {
        this.data = data;
        this.width = width;
        this.height = height;
    }

    /** A camera frame; only NV21 frames in their sensor orientation are read. */
    public static InputImage fromByteArray(byte[] data, int width, int height, int rotationDegrees, int format) {
        return new InputImage(data, width, height);
    }

    public byte[] getByteArray() {
        return data;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
