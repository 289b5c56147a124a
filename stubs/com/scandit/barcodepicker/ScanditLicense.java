// Stand-in for the Scandit barcode SDK and the camera (not served here). Its licence check stays in force: the
// licence is always refused, so the picker never reports a scan.
package com.scandit.barcodepicker;

import android.util.Log;

public class ScanditLicense {
    public static void setAppKey(String appKey) {
        Log.w("ScanditLicense", "licence key refused");
    }
}
