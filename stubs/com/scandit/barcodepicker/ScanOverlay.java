// Stand-in for the Scandit barcode SDK and the camera (not served here). Its licence check stays in force: the
// licence is always refused, so the picker never reports a scan.
package com.scandit.barcodepicker;

import android.content.Context;
import android.widget.RelativeLayout;

public class ScanOverlay extends RelativeLayout {
    ScanOverlay(Context context) {
        super(context);
    }

    public void setCameraSwitchVisibility(int visibility) {
    }

    public void setTorchEnabled(boolean enabled) {
    }

    public void setViewfinderPortraitDimension(float width, float height) {
    }

    public void setViewfinderLandscapeDimension(float width, float height) {
    }
}
