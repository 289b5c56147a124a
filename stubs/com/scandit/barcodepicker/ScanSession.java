// Stand-in for the Scandit barcode SDK and the camera (not served here). Its licence check stays in force: the
// licence is always refused, so the picker never reports a scan.
package com.scandit.barcodepicker;

import com.scandit.recognition.Barcode;

import java.util.List;

public class ScanSession {
    private final List<Barcode> newlyRecognizedCodes;

    public ScanSession(List<Barcode> newlyRecognizedCodes) {
        this.newlyRecognizedCodes = newlyRecognizedCodes;
    }

    public List<Barcode> getNewlyRecognizedCodes() {
        return newlyRecognizedCodes;
    }
}
