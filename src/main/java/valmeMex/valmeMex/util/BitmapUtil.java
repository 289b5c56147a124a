/*
 * Android bitmap helpers: they fix a stored JPEG's rotation from an EXIF orientation value, encode
 * a bitmap as a base64 JPEG data URI, and decode or redraw images at a target size.
 * loadResizedBitmap first reads only the bounds and picks a power-of-two sample size through
 * getNearestPowerOfTwo, which decodes a smaller image cheaply, then scales to the exact width.
 * resizeBitmap stretches an existing bitmap onto a canvas of the given dimensions.
 */
package valmeMex.valmeMex.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.Base64;

import androidx.exifinterface.media.ExifInterface;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;

import valmeMex.valmeMex.helpers.Logger;

public final class BitmapUtil {

    /**
     * Sentinel width for loadResizedBitmap meaning keep the original width and skip scaling.
     */
    public static final int FULL_BITMAP_WIDTH = -1;

    private BitmapUtil() {
    }

    public static void rotateToCorrectOrientation(String filePath, int orientation) throws Exception {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = false;
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        options.inDither = true;

        // Decodes as RGB_565, which drops alpha and uses half the memory per pixel of ARGB_8888;
        // dithering softens the reduced colour depth.
        Bitmap bm = BitmapFactory.decodeFile(filePath, options);
        if (bm == null) {
            throw new Exception("Failed to decode file");
        }
        Matrix matrix = new Matrix();
        // Values other than the three rotations leave the matrix as identity, so the file is still
        // re-encoded but not turned.
        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                matrix.postRotate(90);
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                matrix.postRotate(180);
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                matrix.postRotate(270);
                break;
        }
        Bitmap rotatedImage = Bitmap.createBitmap(bm.copy(bm.getConfig(), false), 0, 0, bm.getWidth(),
                bm.getHeight(), matrix, false);
        bm.recycle();

        // Overwrites the source file in place with a JPEG at quality 90.
        FileOutputStream out = new FileOutputStream(filePath);
        rotatedImage.compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
    }

    public static String bitmapToBase64(Bitmap bitmap) {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 80, byteArrayOutputStream);
        byte[] bytes = byteArrayOutputStream.toByteArray();
        // The passed bitmap is recycled here, so the caller must not draw or reuse it afterwards.
        bitmap.recycle();
        // Base64.DEFAULT inserts line breaks into the encoded text.
        return "data:image/jpeg;base64," + Base64.encodeToString(bytes, Base64.DEFAULT);
    }

    // Returns the largest power of two (1 to 2048) not above the given number, so the decoded image is never narrower than wanted
    private static int getNearestPowerOfTwo(double number) {
        int lower = 1;
        if (number <= 1.0) {
            return 1;
        }
        int upper = 2;
        // Checks the ranges [1,2], [2,4] and so on up to [512,1024]. For example, 3.33 falls in
        // [2,4] and yields 2, while exactly 4 yields 4; anything above 1024 falls through to 2048.
        for (int step = 0; step < 10; step++) {
            if (number >= lower && number <= upper) {
                if (number < upper) {
                    return lower;
                }
                return upper;
            }
            lower *= 2;
            upper *= 2;
        }
        return upper;
    }

    public static Bitmap loadResizedBitmap(InputStream inputStream, int desiredWidth) throws IOException {
        byte[] data = IOUtils.toByteArray(inputStream);

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        options.inScaled = false;

        BitmapFactory.decodeByteArray(data, 0, data.length, options);
        int originalHeight = options.outHeight;
        int originalWidth = options.outWidth;
        Logger.logDebug("Image log: original width (bitmap): " + originalWidth);
        boolean scaled = false;
        int newWidth = desiredWidth;
        // Example: a 4000x3000 image with desiredWidth 1000 gives scaleFactor 0.25 and newHeight
        // 750. The sample size is getNearestPowerOfTwo(4) = 4, so the decode is 1000x750, followed
        // by an exact scale to 1000x750.
        if (desiredWidth != BitmapUtil.FULL_BITMAP_WIDTH && newWidth < originalWidth) {
            scaled = true;
        }
        // With the sentinel width, scaleFactor is negative, so 1/scaleFactor is at most 1 and the
        // sample size becomes 1 (full resolution). newHeight is then unused because scaled stays
        // false. A desired width at or above the original also decodes at full size without
        // scaling.
        float scaleFactor = newWidth / (float) originalWidth;
        if (newWidth == BitmapUtil.FULL_BITMAP_WIDTH) {
            newWidth = originalWidth;
        }
        int newHeight = (int) (originalHeight * scaleFactor);

        options.inJustDecodeBounds = false;
        options.inSampleSize = getNearestPowerOfTwo(1 / scaleFactor);
        Bitmap resized = BitmapFactory.decodeByteArray(data, 0, data.length, options);

        if (scaled) {
            resized = Bitmap.createScaledBitmap(resized, newWidth, newHeight, false);
        }
        return resized;
    }

    public static Bitmap resizeBitmap(Bitmap originalBitmap, int width, int height) {
        final Bitmap resized = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

        // Each axis is scaled on its own, so the result fills width x height exactly and the
        // aspect ratio can change.
        final float widthScale = width / (float) originalBitmap.getWidth();
        final float heightScale = height / (float) originalBitmap.getHeight();
        final float positionX = width / 2f;
        final float positionY = height / 2f;

        final Matrix matrix = new Matrix();
        matrix.setScale(widthScale, heightScale, positionX, positionY);

        final Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);
        paint.setDither(true);
        paint.setFilterBitmap(true);

        // Draws the original centred on the target, and the matrix then scales around that centre.
        // For example, a 200-wide source going into 100 wide is drawn from -50 to 150 and scaled
        // by 0.5 about 50, landing on 0 to 100; the halving of the source size here is integer
        // division.
        final float translateX = positionX - originalBitmap.getWidth() / 2;
        final float translateY = positionY - originalBitmap.getHeight() / 2;

        final Canvas canvas = new Canvas(resized);
        canvas.setMatrix(matrix);
        canvas.drawBitmap(originalBitmap, translateX, translateY, paint);

        return resized;
    }

}
