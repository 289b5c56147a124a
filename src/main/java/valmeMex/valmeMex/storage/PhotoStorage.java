/*
 * Manages photo and video capture targets and their saved copies. createUniqueUri makes a random
 * token and a destination Uri, and records the token's path in the assetmapping table.
 * getFilePathOrUriForToken and getPhotoPathForToken later turn a token back into that path.
 * savePhotoToInternalStorage copies or resizes a photo into a per-database app-private folder on a
 * pool thread, and counts jobs in progress. getPhotoFile waits for those jobs, then finds the copy
 * by the file name taken from the token's recorded path. One shared instance is built lazily and
 * holds the public pictures folder.
 */
package valmeMex.valmeMex.storage;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.lang3.math.NumberUtils;

import valmeMex.valmeMex.AppSheetApplication;
import valmeMex.valmeMex.FileStorage.StorageUploadSessionDataBase;
import valmeMex.valmeMex.R;
import valmeMex.valmeMex.helpers.CrashlyticsHelper;
import valmeMex.valmeMex.helpers.Logger;
import valmeMex.valmeMex.helpers.ThreadPoolManager;
import valmeMex.valmeMex.util.BitmapUtil;
import valmeMex.valmeMex.util.ExifUtils;
import valmeMex.valmeMex.util.Util;

public class PhotoStorage {
    /**
     * Guards the lazy creation of instance in getInstance.
     */
    private static final Object singletonLocker = new Object();
    /**
     * Count of savePhotoToInternalStorage jobs submitted but not yet finished;
     * waitForSavingToFinish polls it until it drops to zero.
     */
    private static final AtomicInteger currentlySavingCounter = new AtomicInteger(0);

    private static PhotoStorage instance;

    /**
     * The public Pictures folder named after the app; used as the capture target below Android Q
     * when external storage is enabled.
     */
    private File photoStorageDirectory;

    private PhotoStorage() { }

    /**
     * The context is used only on the first call, to resolve the folder; later calls return the
     * same instance whatever context they pass.
     */
    public static PhotoStorage getInstance(Context context) {
        synchronized(singletonLocker) {
            if (instance == null) {
                instance = new PhotoStorage();
                instance.initializePhotoStorageDirectory(context);
            }
        }
        return instance;
    }

    /**
     * Retries the mkdirs from initialization, which can have run before the app was allowed to
     * write there; getInstance must have run first or the field is null.
     */
    public void onStoragePermissionGranted() {
        if (!photoStorageDirectory.exists()) {
            photoStorageDirectory.mkdirs();
        }
    }

    private void initializePhotoStorageDirectory(Context context) {
        photoStorageDirectory = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                context.getString(R.string.app_name));
        if (!photoStorageDirectory.exists()) {
            photoStorageDirectory.mkdirs();
        }
    }

    /**
     * Returns where a camera should write a new capture, plus the token that names it. There are
     * three targets. On Android Q and later with external storage, a new MediaStore entry is made
     * and its content Uri string is recorded as the path. Below Q, a file in the public Pictures
     * folder is used and its absolute path is recorded. Without external storage, a file in the
     * app's external Pictures folder is exposed through the FileProvider authority. Each call
     * writes one token-to-path row.
     */
    public UriTokenPair createUniqueUri(Context context, boolean isVideo, boolean enableExternalStorage) {
        String token = UUID.randomUUID().toString();
        String fileName = generateFileNameForToken(token, isVideo);

        String localPath;
        Uri uri;
        if (enableExternalStorage) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                if (isVideo) {
                    uri = createNewVideo(context, fileName);
                } else {
                    uri = createNewImage(context, fileName);
                }
                // On Q and later the recorded path is the content Uri string, which
                // StorageUtils.getInputStream opens through the ContentResolver.
                localPath = uri.toString();
            } else {
                File currentPhotoFile = new File(photoStorageDirectory, fileName);
                localPath = currentPhotoFile.getAbsolutePath();
                uri = Uri.fromFile(currentPhotoFile);
            }
        } else {
            File takePictureDirectory = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
            File currentPhotoFile = new File(takePictureDirectory, fileName);
            localPath = currentPhotoFile.getAbsolutePath();
            uri = FileProvider.getUriForFile(context, context.getString(R.string.file_provider_authority), currentPhotoFile);
        }

        // The row must exist before the token is handed out, because getFilePathOrUriForToken and
        // getPhotoFile look it up by token.
        setFilePathForToken(context, token, localPath);

        return new UriTokenPair(uri, token);
    }

    private Uri createNewImage(Context context, String fileName) {
        ContentResolver contentResolver = context.getContentResolver();

        Uri collection = MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);

        ContentValues newImageDetails = new ContentValues();
        newImageDetails.put(MediaStore.Images.Media.DISPLAY_NAME, fileName);
        newImageDetails.put(MediaStore.Images.Media.MIME_TYPE, "image/*");
        newImageDetails.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES
                + File.separator + context.getString(R.string.app_name));

        return contentResolver.insert(collection, newImageDetails);
    }

    /**
     * Same steps as createNewImage, but in the video collection, under Movies/<app name> Video.
     */
    private Uri createNewVideo(Context context, String fileName) {
        ContentResolver contentResolver = context.getContentResolver();

        Uri collection = MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);

        ContentValues newImageDetails = new ContentValues();
        newImageDetails.put(MediaStore.Video.Media.DISPLAY_NAME, fileName);
        newImageDetails.put(MediaStore.Video.Media.MIME_TYPE, "video/*");
        newImageDetails.put(MediaStore.Video.Media.RELATIVE_PATH, Environment.DIRECTORY_MOVIES
                + File.separator + context.getString(R.string.app_name) + " Video");

        return contentResolver.insert(collection, newImageDetails);
    }

    /**
     * Deletes the MediaStore item behind a content Uri string; a SecurityException from the
     * resolver is only logged, so the caller never sees the failure.
     */
    public void deleteExternalImage(Context context, String uriString) {
        ContentResolver contentResolver = context.getContentResolver();

        try {
            contentResolver.delete(Uri.parse(uriString), null, null);
        } catch (SecurityException e) {
            Logger.logDebugException("Error!", e);
        }
    }

    /**
     * Opens its own helper and database for this single insert and closes both, so each call
     * stands alone; both values are bound as strings.
     */
    public void setFilePathForToken(Context context, String token, String path) {
        AppSheetDatabaseOpenHelper databaseOpenHelper = new AppSheetDatabaseOpenHelper(context);

        SQLiteDatabase sqLiteDatabase = databaseOpenHelper.getWritableDatabase();
        SQLiteStatement stmt = sqLiteDatabase.compileStatement("insert into assetmapping (id, asseturl) values (? ,?)");
        stmt.bindAllArgsAsStrings(new String[] {token, path});
        stmt.execute();
        stmt.close();

        sqLiteDatabase.close();
        databaseOpenHelper.close();
    }

    /**
     * Prefers the path kept by StorageUploadSessionDataBase for this token, polling it every 100
     * ms. After 30 empty polls, about 3 seconds, it falls back to the assetmapping row written by
     * createUniqueUri. Example: if the session entry appears after 250 ms, the third poll after
     * the first check returns it.
     */
    public String getPhotoPathForToken(Context context, String token) {
        String imagePathOrUri = StorageUploadSessionDataBase.getLocalPath(token);
        int n = 0;
        while (imagePathOrUri == null) {
            n++;
            if (n > 30){
                Logger.logDebug("PhotoStorage: using gallery photo");
                imagePathOrUri = getFilePathOrUriForToken(context, token);
                break;
            }

            Logger.logDebug("PhotoStorage: sleeping " + n);

            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                // An interrupt only ends the current sleep; the loop keeps polling.
                e.printStackTrace();
            }

            imagePathOrUri = StorageUploadSessionDataBase.getLocalPath(token);
        }

        return imagePathOrUri;
    }

    /**
     * Reads the path or content Uri string stored for the token. simpleQueryForString throws
     * SQLiteDoneException when no row matches, so callers must pass a token that createUniqueUri
     * recorded.
     */
    public String getFilePathOrUriForToken(Context context, String token) {
        AppSheetDatabaseOpenHelper databaseOpenHelper = new AppSheetDatabaseOpenHelper(context);

        SQLiteDatabase sqLiteDatabase = databaseOpenHelper.getReadableDatabase();
        SQLiteStatement stmt = sqLiteDatabase.compileStatement("select asseturl from assetmapping where id=?");
        stmt.bindString(1, token);
        String assetUrl = stmt.simpleQueryForString();
        stmt.close();

        sqLiteDatabase.close();
        databaseOpenHelper.close();

        return assetUrl;
    }

    public static void savePhotoToInternalStorage(final String photoPath, final String dataBaseName, final int desiredWidth,
            final boolean deleteAfterCopy) {
        final File photoFile = new File(photoPath);
        // Read before the job runs, for the size-ratio check; File.length is 0 when no file exists
        // at that path, such as for a content Uri string.
        final long originalPhotoSize = photoFile.length();
        Logger.logDebug("Image log: Original image size: " + originalPhotoSize);
        // Incremented on the caller's thread, so a getPhotoFile issued right after this call waits
        // even if the job has not started yet.
        currentlySavingCounter.incrementAndGet();
        ThreadPoolManager.execute(new Runnable() {
            @Override
            public void run() {
                // The copy keeps the source's file name; this is how getPhotoFile finds it again
                // from the token's recorded path.
                String fileName = Util.fileNameFromUri(Uri.parse(photoPath));
                String internalPath = StorageUtils.getInternalStoragePath(dataBaseName, fileName);
                File newInternalPhotoFile = new File(internalPath);
                boolean created = StorageUtils.createFileAndDirectoryIfMissing(newInternalPhotoFile);
                if (!created) {
                    Logger.logDebug("Failed to create internal storage file for photo");
                    // This exit lowers the counter itself because it returns before the try whose
                    // finally does that.
                    currentlySavingCounter.decrementAndGet();
                    return;
                }

                InputStream inputStream = null;
                OutputStream outputStream = null;
                try {
                    inputStream = StorageUtils.getInputStream(photoPath);
                    // Returning here still runs finally, which closes streams and lowers the
                    // counter.
                    if (inputStream == null) {
                        return;
                    }

                    // EXIF is read from a second stream because inputStream is consumed by the
                    // copy or the decode; a missing ImageWidth becomes 0.
                    ExifUtils.Exif inputExif = ExifUtils.getExif(StorageUtils.getInputStream(photoPath));
                    int originalWidth = NumberUtils.toInt(inputExif.getAttribute("ImageWidth"), 0);
                    float widthRatio = (float) desiredWidth / originalWidth;
                    // widthRatio only feeds the log line and the size check below.
                    if (desiredWidth <= 0) {
                        outputStream = new FileOutputStream(newInternalPhotoFile);
                        // Plain 1 KB buffered copy; the loop ends when read returns -1 at end of
                        // stream.
                        byte[] buffer = new byte[1024];
                        int read;
                        while ((read = inputStream.read(buffer)) > 0) {
                            outputStream.write(buffer, 0, read);
                        }
                    } else {
                        Bitmap newBitmap = BitmapUtil.loadResizedBitmap(inputStream, desiredWidth);
                        Logger.logDebug("Image log: Original image width: " + originalWidth + "\t settings width: " + desiredWidth
                                + "\t width ratio: " + widthRatio);
                        // The EXIF is changed only in memory here; addExifToFile writes it to the
                        // copy later.
                        ExifUtils.setExifDimensions(inputExif, newBitmap.getWidth(), newBitmap.getHeight());
                        boolean success = writeBitmapToFile(newBitmap, newInternalPhotoFile);
                        Logger.logDebug("PhotoStorage: copied resized photo to internal storage. success: "
                                + success);
                    }

                    // Example: resizing a 4000 px wide photo to 1000 px gives widthRatio 0.25,
                    // whose square 0.0625 is the expected size ratio; a copy smaller than about
                    // 2.1% of the original (0.0625 / 3) is reported as suspicious.
                    float sizeRatio = (float) newInternalPhotoFile.length() / originalPhotoSize;
                    long newPhotoSize = newInternalPhotoFile.length();
                    Logger.logDebug("Image log: Image size after resize: " + newPhotoSize + ".\t size ratio: " + sizeRatio);
                    if (widthRatio * widthRatio > sizeRatio * 3) {
                        CrashlyticsHelper.logException(new Throwable(
                                "Image log: Suspicious drop in image size after resizing"));
                    }


                    //Rotate the image according to its exif orientation
                    BitmapUtil.rotateToCorrectOrientation(internalPath, ExifUtils.getOrientation(inputExif));

                    //Ensure that orientation exif value is normal
                    ExifUtils.resetExifOrientationIfNeeded(inputExif);

                    // Writes the kept EXIF, with new dimensions and a normal orientation, onto the
                    // rotated file, so the pixels and the tag agree.
                    ExifUtils.addExifToFile(newInternalPhotoFile, inputExif);
                    Logger.logDebug("Image log: Image size after rotate: " + newInternalPhotoFile.length() + ".\t ratio: " + (float) newInternalPhotoFile.length() / newPhotoSize);
                    // Flags the rotation step if it shrank the file below a quarter of its size
                    // before rotation; for example, 800000 bytes becoming 150000.
                    if (newPhotoSize > newInternalPhotoFile.length() * 4) {
                        CrashlyticsHelper.logException(new Throwable(
                                "Image log: Suspicious drop in image size after rotation"));
                    }


                    // photoFile is new File(photoPath), so this deletes a file at a plain path; a
                    // content Uri string names no file here.
                    if (deleteAfterCopy) {
                        boolean deleted = photoFile.delete();
                        Logger.logDebug((deleted ? "Successfully deleted" : "failed to delete")
                                + " internal file: " + photoFile.getAbsolutePath());
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                    CrashlyticsHelper.logException(e);
                } finally {
                    StorageUtils.tryCloseStream(inputStream);
                    StorageUtils.tryCloseStream(outputStream);
                    // Runs on every path through the try, including the early return for a null
                    // stream.
                    currentlySavingCounter.decrementAndGet();
                }
            }
        });
    }

    /**
     * Resolves a picker result Intent to a filesystem path by querying the DATA column of its Uri.
     * If the Uri is null, the provider returns no row, or the column is null, it returns the
     * Intent's raw data string, which may itself be null.
     */
    public static String getFilePath(Intent data) {
        Uri uri = data.getData();
        if (uri != null) {
            String filePath = null;
            String[] projection = { MediaStore.Images.Media.DATA };
            Cursor cursor = AppSheetApplication.getContext().getContentResolver().query(uri, projection, null, null, null);
            if(cursor != null) {
                if (cursor.moveToFirst()) {
                    int columnIndex = cursor.getColumnIndexOrThrow(projection[0]);
                    filePath = cursor.getString(columnIndex);
                }
                cursor.close();
            }
            if (filePath != null) {
                return filePath;
            }
        }

        Logger.logDebug("PhotoStorage: Failed to getFilePath. uri: " + uri + "\t returning: "
                + data.getDataString());
        return data.getDataString();
    }

    /**
     * Polls the save counter every 10 ms. The loop breaks when n reaches 500, after 499 sleeps, so
     * it waits at most about 5 seconds, then reports and returns even though saves are still
     * pending.
     */
    private static void waitForSavingToFinish() {
        int n = 0;
        while (currentlySavingCounter.get() != 0) {
            n++;
            if (n >= 500) {
                break;
            }

            Logger.logDebug("PhotoStorage.waitForSavingToFinish: Sleeping for 10 ms");
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        Logger.logDebug("Image log: Done waiting, n: " + n);
        // n is exactly 500 only when the loop ended on the limit; a counter reaching zero earlier
        // leaves n below 500.
        if (n == 500) {
            Logger.logDebug("Image log: Waited for 5 sec, but saving isn't finished yet");
            CrashlyticsHelper.logException(new Throwable(
                    "Image log: Waited for 5 sec, but saving isn't finished yet"));
        }
    }

    /**
     * Creates the file if it is missing, then writes the bitmap as JPEG at quality 100; returns
     * false only when an IOException is thrown.
     */
    private static boolean writeBitmapToFile(Bitmap bitmap, File destFile) {
        try {
            if (!destFile.exists()) {
                StorageUtils.createFileAndDirectoryIfMissing(destFile);
            }

            FileOutputStream out = new FileOutputStream(destFile);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.flush();
            out.close();

            return true;
        } catch (IOException e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Decodes the saved copy for the token in folderName, passing -1 as the width; getPhotoFile
     * first waits for pending saves. On a missing file or an IOException it logs, reports to
     * Crashlytics and returns null.
     */
    public Bitmap getPhoto(Context context, String folderName, String token) {
        File photo = getPhotoFile(context, token, folderName);
        if (photo != null && photo.isFile()) {
            FileInputStream inputStream = null;
            try {
                inputStream = new FileInputStream(photo);
                return BitmapUtil.loadResizedBitmap(inputStream, -1);
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                StorageUtils.tryCloseStream(inputStream);
            }
        }

        Logger.logDebug("PhotoStorage: Failed to getPhoto.");
        CrashlyticsHelper.logException(new Throwable(
                "Failed to getPhoto"));
        return null;
    }

    public File getPhotoFile(Context context, String token, String dataBaseName) {
        File nullFile = null;
        waitForSavingToFinish();
        VideoStorage.waitForSavingToFinish();

        String imagePathOrUri = getFilePathOrUriForToken(context, token);
        String fileName = Util.fileNameFromUri(Uri.parse(imagePathOrUri));
        String internalPath = StorageUtils.getInternalStoragePath(dataBaseName, fileName);
        File photoFile = new File(internalPath);
        if (photoFile.isFile()) {
            return photoFile;
        }
        Logger.logDebug("Failed to retrieve PhotoFile for token " + token);

        return nullFile;
    }

    private String generateFileNameForToken(String token, boolean isVideo) {
        // For example Track_<token>.mp4 for video and Track_<token>.jpg otherwise; the random
        // token keeps the names unique.
        return String.format("Track_%s.%s", token, (isVideo ? "mp4" : "jpg"));
    }

    /**
     * Immutable result of createUniqueUri: the Uri to write the capture to and the token to look
     * it up by later.
     */
    public static class UriTokenPair {
        private final Uri uri;
        private final String token;

        public UriTokenPair(Uri uri, String token) {
            this.uri = uri;
            this.token = token;
        }

        public Uri getUri() {
            return uri;
        }

        public String getToken() {
            return token;
        }
    }
}
