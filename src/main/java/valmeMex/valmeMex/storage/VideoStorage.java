/*
 * Copies a video into an app-internal directory on a background pool and can delete the source
 * afterwards. A shared counter goes up with each call and down when that call's task ends.
 * waitForSavingToFinish polls this counter, so a caller can block until pending copies are written
 * or a time limit passes.
 */
package valmeMex.valmeMex.storage;

import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.atomic.AtomicInteger;

import valmeMex.valmeMex.helpers.CrashlyticsHelper;
import valmeMex.valmeMex.helpers.Logger;
import valmeMex.valmeMex.helpers.ThreadPoolManager;
import valmeMex.valmeMex.util.Util;

public class VideoStorage {

    /**
     * Number of copies scheduled but not yet finished; zero means nothing is pending.
     */
    private static AtomicInteger currentlySavingCounter = new AtomicInteger(0);

    private VideoStorage() {
    }

	/*
     * Save video at the specified path to internal storage in the directory defined by the directory parameter
	 */
    public static void saveVideoToInternalStorage(final String videoPath, final String directory, final boolean deleteSource) {
        // Incremented on the calling thread before the task is queued, so a wait that starts right
        // after this call already sees the pending copy.
        currentlySavingCounter.incrementAndGet();
        ThreadPoolManager.execute(new Runnable() {
            @Override
            public void run() {
                String fileName = Util.fileNameFromUri(Uri.parse(videoPath));
                String internalPath = StorageUtils.getInternalStoragePath(directory, fileName);
                File path = new File(internalPath);
                if (!StorageUtils.createFileAndDirectoryIfMissing(path)) {
                    Logger.logDebug("Failed to create internal storage file for video");
                    // This exit is outside the try block, so it lowers the counter itself; the
                    // later early return relies on the finally block instead.
                    currentlySavingCounter.decrementAndGet();
                    return;
                }
                InputStream in = null;
                OutputStream out = null;
                try {
                    in = StorageUtils.getInputStream(videoPath);
                    if (in == null) {
                        path.delete();
                        return;
                    }
                    out = new FileOutputStream(path);
                    byte[] buffer = new byte[1024];
                    int read;
                    // read returns -1 at end of stream, which ends the loop; each pass writes only
                    // the bytes actually read.
                    while ((read = in.read(buffer)) > 0) {
                        out.write(buffer, 0, read);
                    }
                    if (deleteSource) {
                        // The source is treated as a plain file path here, and it is removed only
                        // after the whole copy has succeeded.
                        boolean deleted = new File(videoPath).delete();
                        Logger.logDebug((deleted ? "Successfully deleted" : "failed to delete") + " internal file: " + videoPath);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    CrashlyticsHelper.logException(e);
                    // no partial copy is left to pass for the video
                    path.delete();
                } finally {
                    StorageUtils.tryCloseStream(in);
                    StorageUtils.tryCloseStream(out);
                    currentlySavingCounter.decrementAndGet();
                }
            }
        });
    }

    public static void waitForSavingToFinish() {
        int counter = 0;
        // The order of the checks matters: counter only advances while saving is still pending. It
        // therefore reaches 500 only on a timeout, after 499 sleeps of 10 ms, about 5 s.
        while (currentlySavingCounter.get() != 0 && ++counter < 500) {
            Logger.logDebug("VideoStorage.waitForSavingToFinish: Sleeping for 10 ms");
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        // The method returns either way; callers get no signal whether the copies finished.
        if (counter == 500) {
            Logger.logDebug("Video log: Waited for 5 sec, but saving isn't finished yet");
            CrashlyticsHelper.logException(new Throwable("Video log: Waited for 5 sec, but saving isn't finished yet"));
        }
    }
}
