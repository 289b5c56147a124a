// Stand-in for the Scandit barcode SDK and the camera (not served here). Its licence check stays in force: the
// licence is always refused, so the picker never reports a scan.
package com.scandit.barcodepicker;

import android.content.Context;
import android.widget.FrameLayout;

public class BarcodePicker extends FrameLayout {
    private final ScanOverlay overlay;

    public BarcodePicker(Context context, ScanSettings settings) {
        super(context);
        overlay = new ScanOverlay(context);
        addView(overlay);
    }

    public void setOnScanListener(OnScanListener listener) {
    }

    public ScanOverlay getOverlayView() {
        return overlay;
    }

    public void applyScanSettings(ScanSettings settings) {
    }

    public void startScanning() {
    }

    public void stopScanning() {
    }
}
