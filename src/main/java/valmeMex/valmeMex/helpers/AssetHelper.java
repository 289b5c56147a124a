package valmeMex.valmeMex.helpers;

import android.content.Context;

import org.apache.commons.io.IOUtils;

public class AssetHelper {
    public static String getAsset(Context context, String assetFileName) {
        try {
            return IOUtils.toString(context.getAssets().open(assetFileName));
        } catch (Exception e) {
            throw new RuntimeException("failed to load asset: " + assetFileName);
        }
    }
}
