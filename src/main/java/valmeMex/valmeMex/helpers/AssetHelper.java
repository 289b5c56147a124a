/*
 * Reads a bundled asset file fully into a String and turns any open or read failure into a
 * RuntimeException that names the file.
 */
package valmeMex.valmeMex.helpers;

import android.content.Context;

import java.io.InputStream;

import org.apache.commons.io.IOUtils;

public class AssetHelper {
    public static String getAsset(Context context, String assetFileName) {
        try (InputStream stream = context.getAssets().open(assetFileName)) {
            // Decodes with the platform default charset, and try-with-resources closes the stream
            // on every path.
            return IOUtils.toString(stream);
        } catch (Exception e) {
            throw new RuntimeException("failed to load asset: " + assetFileName);
        }
    }
}
