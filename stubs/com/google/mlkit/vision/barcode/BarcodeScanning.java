// Stand-in for ML Kit barcode scanning (its decoder is native code for Android devices and cannot run here):
// decodes with ZXing (com.google.zxing:core).
package com.google.mlkit.vision.barcode;

public class BarcodeScanning {
    public static BarcodeScanner getClient() {
        return new BarcodeScanner();
    }
}
