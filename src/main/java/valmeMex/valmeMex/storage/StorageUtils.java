/*
 * Helpers for the app's file storage: per-database folders under the app's files dir, and temp
 * files in filesDir/temp_files shared through PrivateFileContentProvider. They also open streams
 * for both file paths and content Uris, and clean up old or temporary files.
 */
package valmeMex.valmeMex.storage;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Base64;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.FileUtils;

import valmeMex.valmeMex.AppSheetApplication;
import valmeMex.valmeMex.helpers.Logger;

public class StorageUtils {
    private static final String TAG = "StorageUtils";

    //Creates file and it's parent directory if doesn't exist
    static boolean createFileAndDirectoryIfMissing(File file) {
        if (file.exists()) {
            return true;
        }

        File directory = file.getParentFile();
        directory.mkdirs();

        try {
            file.createNewFile();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
        }

        return false;

    }

    /**
     * A null stream is skipped and a close failure is only printed, so callers can use this inside
     * finally blocks.
     */
    static void tryCloseStream(Closeable stream) {
        if (stream != null) {
            Logger.logDebug("Trying to close stream: " + stream.getClass().getSimpleName());
            try {
                stream.close();

                Logger.logDebug("Stream closed: " + stream.getClass().getSimpleName());
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    //Deletes files last modified before the given timestamp
    public static void deleteOldFilesFromInternalStorage(String dataBase, long timestamp) {
        // Entries older than timestamp, in milliseconds like File.lastModified, are removed;
        // FileUtils.forceDelete also removes subdirectories together with their contents.
        File directory = new File(getInternalStoragePath(dataBase));
        if (!directory.exists() || !directory.isDirectory()) {
            return;
        }

        File[] files = directory.listFiles();
        if (files == null) {
            return;
        }

        for (File file : files) {
            if (file.lastModified() < timestamp) {
                try {
                    FileUtils.forceDelete(file);
                } catch (IOException e) {
                    // the other old files are still deleted
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Builds filesDir/<dataBase>/<fileName>; for example, db1 and Track_a.jpg give
     * <filesDir>/db1/Track_a.jpg. No directory is created here.
     */
    static String getInternalStoragePath(String dataBase, String fileName) {
        String filesDir = AppSheetApplication.getContext().getFilesDir() + File.separator + dataBase;
        return filesDir + File.separator + fileName;
    }

    static String getInternalStoragePath(String dataBase) {
        return AppSheetApplication.getContext().getFilesDir() + File.separator + dataBase;
    }

    public static InputStream getInputStream(String path) throws FileNotFoundException {
        return path.startsWith("content://")
                ? AppSheetApplication.getContext().getContentResolver().openInputStream(Uri.parse(path))
                : new FileInputStream(path);
    }

    private static File getTempDirectory(Context context) {
        return new File(context.getFilesDir().getAbsolutePath(), "temp_files");
    }

    /**
     * Decodes the base64 text into filesDir/temp_files/<fileName>, rejecting names that resolve
     * outside that folder. It then registers the file under its real name with
     * PrivateFileContentProvider and returns the content Uri. writeByteArrayToFile creates the
     * folder if needed.
     */
    public static Uri createTempFileFromBase64String(Context context, String fileName, String base64String) throws IOException{
        File tempDirectory = getTempDirectory(context);
        File tempFile = new File(tempDirectory, fileName);
        if (!isInsideDirectory(tempDirectory, tempFile)) {
            throw new IOException("File name points outside the temp directory: " + fileName);
        }
        byte[] fileArray = Base64.decode(base64String, Base64.DEFAULT);
        FileUtils.writeByteArrayToFile(tempFile, fileArray);

        return PrivateFileContentProvider.allowFile(tempFile.getPath(), true);
    }

    private static boolean isInsideDirectory(File directory, File file) throws IOException {
        // The trailing separator keeps a sibling such as temp_files2 from matching, and a fileName
        // of ../x resolves to filesDir/x and is rejected; canonical paths also resolve symlinks
        // before the check.
        String directoryPath = directory.getCanonicalPath() + File.separator;
        return file.getCanonicalPath().startsWith(directoryPath);
    }

    /**
     * Deletes only the folder's top-level entries; a missing or empty folder returns without
     * logging.
     */
    public static void emptyTempDirectory(Context context) {
        File[] files = getTempDirectory(context).listFiles();
        if (files == null || files.length == 0) {
            return;
        }

        Logger.logDebug(TAG, "Deleting " + files.length + " temp files");
        for (File file : files) {
            boolean deleted = file.delete();
            Logger.logDebug(TAG, "deleted file " + file.getName() + " success? " + deleted);
        }
    }


    /**
     * Returns the names in the database folder joined by commas, or an empty string when the
     * folder is missing.
     */
    public static String getExistingFilesNames(String dataBase) {
        String[] names = new File(getInternalStoragePath(dataBase)).list();
        return names == null ? "" : TextUtils.join(", ", names);
    }


}
