/*
 * Plays the page's storage calls through the JeeneeAndroid interface and checks the files they
 * leave behind. takeWithCamera acts as the camera app: it catches the capture intent, writes the
 * given bytes where the intent asks, returns RESULT_OK, and waits until the token the page
 * received has a local path. The tests then compare the stored bytes with what the storage URL
 * serves, what getBase64Photo returns and what the web view client intercepts. They also check
 * resizing, the refusal of long videos, revoked auth and clearing.
 */
package valmeMex.valmeMex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.graphics.Bitmap;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;
import android.webkit.WebResourceResponse;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import valmeMex.valmeMex.FileStorage.StorageUploadSessionDataBase;
import valmeMex.valmeMex.helpers.Logger;

/** Photos, videos and files are stored, uploaded, and their URLs given to the page. */
public class CloudStorageTest extends AppTest {

    /**
     * Returns the first single-quoted argument of the named call in the last script; for
     * taken('abc') it returns abc. The assertion fails if no such call is found.
     */
    private String tokenFromCallback(String callbackName) {
        Matcher matcher = Pattern.compile(callbackName + "\\('([^']*)'").matcher(lastJs());
        assertTrue(lastJs(), matcher.find());
        return matcher.group(1);
    }

    private ShadowActivity.IntentForResult otherApp(String action) {
        // Consumes the next activity started for a result, so each call checks the next started
        // activity in order.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(action, request.intent.getAction());
        return request;
    }

    private File fileFor(Uri output) {
        // Maps the capture intent's output Uri back to a file by its last path segment, inside the
        // external pictures directory.
        return new File(activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES), output.getLastPathSegment());
    }

    private String storageUrl(String token) {
        // The {0} is filled with the URL or with an error text such as missing_auth_token. The
        // answer comes from background work, so the test waits for it.
        page("getFileStorageUrl", token, "gotUrl('{0}')");
        await(() -> lastJs().startsWith("gotUrl"));
        return tokenFromCallback("gotUrl");
    }

    private static byte[] read(String url) throws IOException {
        try (InputStream in = new URL(url).openStream()) {
            return in.readAllBytes();
        }
    }

    /** The page asks for a photo or video, the camera app writes it, and the page gets its token once recorded. */
    private String takeWithCamera(String method, String option, String action, byte[] content) throws IOException {
        startLoaded();
        // Granted before the page call, so no permission prompt interrupts the capture.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        page("setStorageAuth", "custom-token");
        // With galleryEnabled false the camera intent is started directly; with true a chooser
        // dialog comes first, as chosenVideoOverTenSecondsIsRefused shows.
        page(method, "{\"callback\":\"taken('{0}')\",\"galleryEnabled\":false,\"exposeToGallery\":false," + option + "}");
        ShadowActivity.IntentForResult camera = otherApp(action);
        // The bytes are written before the result is delivered, so the output file already holds
        // them when the app handles the result.
        Files.write(fileFor(camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).toPath(), content);
        shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK, null);
        idle();
        String token = tokenFromCallback("taken");
        // The page callback can arrive before the token's local path is recorded, so the test
        // waits for the path.
        await(() -> StorageUploadSessionDataBase.getLocalPath(token) != null);
        return token;
    }

    @Test
    public void photoIsResizedStoredAndUploaded() throws Exception {
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // A blank 400x300 JPEG; with photoWidth 100 it must be stored 100 pixels wide.
        Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        String token = takeWithCamera("takePhoto", "\"photoWidth\":100", MediaStore.ACTION_IMAGE_CAPTURE, jpeg.toByteArray());

        File stored = new File(StorageUploadSessionDataBase.getLocalPath(token));
        // Stored in the internal files directory, under the YOUR_APP_GUID folder, named Track_
        // plus the token.
        assertEquals(new File(activity.getFilesDir(), "YOUR_APP_GUID/Track_" + token + ".jpg"), stored);
        assertEquals(100, BitmapFactory.decodeFile(stored.getPath()).getWidth());
        // The uploaded copy equals the resized local file, not the camera's original bytes.
        assertArrayEquals(Files.readAllBytes(stored.toPath()), read(storageUrl(token)));
        assertTrue(((String) page("getBase64Photo", token)).startsWith("data:image/jpeg;base64,"));
        // A request whose path parameter is the token is answered from the stored file with an
        // image/jpeg type.
        WebResourceResponse local = intercept("https://www.appsheet.com/jeenee_url?path=" + token);
        assertEquals("image/jpeg", local.getMimeType());
        assertArrayEquals(Files.readAllBytes(stored.toPath()), local.getData().readAllBytes());

        page("printFiles");
        // printFiles writes to the log in the background, so the test polls the log.
        await(() -> {
            try {
                return Logger.getLogFromBeginningUNSAFE().contains("files of YOUR_APP_GUID: " + stored.getName());
            } catch (IOException e) {
                throw new AssertionError(e);
            }
        });

        page("revokeStorageAuth");
        // Without auth, the URL callback receives the error text instead of a URL.
        assertEquals("missing_auth_token", storageUrl(token));

        // A cutoff one second in the future covers the file just stored. Clearing removes both the
        // file and its token's local path.
        page("clearPhotoStorageForApp", "YOUR_APP_GUID", System.currentTimeMillis() + 1000);
        assertFalse(stored.exists());
        assertNull(StorageUploadSessionDataBase.getLocalPath(token));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void photoIsNotDecodedNarrowerThanItsWidth() throws Exception {
        // Stripes two pixels wide: decoded at a quarter of 360 they blur into grey, at a half they stay sharp
        Bitmap stripes = Bitmap.createBitmap(360, 240, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 360; x++) {
            for (int y = 0; y < 240; y++) {
                // x / 2 % 2 makes columns 0 and 1 black and columns 2 and 3 white, repeating every
                // 4 pixels.
                stripes.setPixel(x, y, x / 2 % 2 == 0 ? Color.BLACK : Color.WHITE);
            }
        }
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // Quality 100 keeps the stripes as crisp as JPEG allows.
        stripes.compress(Bitmap.CompressFormat.JPEG, 100, jpeg);
        String token = takeWithCamera("takePhoto", "\"photoWidth\":100", MediaStore.ACTION_IMAGE_CAPTURE, jpeg.toByteArray());

        Bitmap stored = BitmapFactory.decodeFile(StorageUploadSessionDataBase.getLocalPath(token));
        assertEquals(100, stored.getWidth());
        int darkest = 255;
        int lightest = 0;
        // A quarter-scale decode would be only 90 wide, below the requested 100, with each pixel
        // averaging a whole black-and-white period. A half-scale decode is 180 wide, and scaling
        // it to 100 must still leave a red range above 128 across row 30.
        for (int x = 0; x < 100; x++) {
            darkest = Math.min(darkest, Color.red(stored.getPixel(x, 30)));
            lightest = Math.max(lightest, Color.red(stored.getPixel(x, 30)));
        }
        assertTrue(darkest + " to " + lightest, lightest - darkest > 128);
    }

    @Test
    public void videoIsStoredAndUploaded() throws Exception {
        // The bytes are not a real video; they must be stored and served unchanged.
        String token = takeWithCamera("takeVideo", "\"skipRemoteUpload\":false", MediaStore.ACTION_VIDEO_CAPTURE, "video bytes".getBytes());
        assertArrayEquals("video bytes".getBytes(), read(storageUrl(token)));
    }

    @Test
    public void chosenVideoOverTenSecondsIsRefused() {
        startLoaded();
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.ACCESS_MEDIA_LOCATION);
        page("takeVideo", "{\"callback\":\"taken('{0}')\",\"galleryEnabled\":true}");
        // Item 1 of the chooser dialog leads to the pick intent that is checked next.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        idle();
        ShadowActivity.IntentForResult gallery = otherApp(Intent.ACTION_PICK);
        Uri video = Uri.fromFile(new File(activity.getFilesDir(), "long.mp4"));
        // The shadow reports 12000 ms, that is 12 seconds, for this Uri, which exceeds the
        // 10-second limit; the file itself does not need to exist.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(activity, video), MediaMetadataRetriever.METADATA_KEY_DURATION, "12000");
        shadowOf(activity).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(video));
        idle();
        assertEquals("Videos can be at most 10 seconds long.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // The refusal gives the page no token.
        assertFalse(lastJs().startsWith("taken("));
    }

    @Test
    public void chosenFileIsStoredUploadedAndReturnedAsDataUrl() throws Exception {
        startLoaded();
        page("setStorageAuth", "custom-token");
        File picked = new File(activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "report.txt");
        Files.write(picked.toPath(), "file bytes".getBytes());

        // chooseFile fills {0} with the token and {1} with the chosen file's name; GLOBAL is
        // passed as it stands.
        page("chooseFile", "fileChosen('{0}','{1}')", "GLOBAL");
        ShadowActivity.IntentForResult picker = otherApp("android.intent.action.GET_CONTENT");
        // A content Uri from the app's own FileProvider, like the one a file picker would return.
        Uri uri = androidx.core.content.FileProvider.getUriForFile(activity, activity.getString(R.string.file_provider_authority), picked);
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(uri));
        idle();
        String token = tokenFromCallback("fileChosen");
        assertTrue(lastJs(), lastJs().endsWith("'report.txt')"));

        await(() -> StorageUploadSessionDataBase.getLocalPath(token) != null);
        assertArrayEquals("file bytes".getBytes(), read(storageUrl(token)));
        String dataUrl = (String) page("getBase64Photo", token);
        // getBase64Photo also serves non-image files: the part after the comma decodes to the
        // original bytes.
        assertArrayEquals("file bytes".getBytes(), Base64.decode(dataUrl.substring(dataUrl.indexOf(',') + 1), Base64.DEFAULT));
    }
}
