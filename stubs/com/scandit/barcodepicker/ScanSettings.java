// Stand-in for the Scandit barcode SDK and the camera (not served here). Its licence check stays in force: the
// licence is always refused, so the picker never reports a scan.
package com.scandit.barcodepicker;

import android.graphics.RectF;

public class ScanSettings {
    public static ScanSettings create() {
        return new ScanSettings();
    }

    public void setSymbologyEnabled(int symbology, boolean enabled) {
    }

    public SymbologySettings getSymbologySettings(int symbology) {
        return new SymbologySettings();
    }

    public void setActiveScanningArea(int orientation, RectF area) {
    }
}
