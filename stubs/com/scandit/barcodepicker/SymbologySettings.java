// Stand-in for the Scandit barcode SDK and the camera (not served here). Its licence check stays in force: the
// licence is always refused, so the picker never reports a scan.
package com.scandit.barcodepicker;

public class SymbologySettings {
    public void setActiveSymbolCounts(short[] counts) {
    }

    public void setColorInvertedEnabled(boolean enabled) {
    }
}
