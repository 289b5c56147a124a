/*
 * Stores token-to-URI mappings in the fileassetmapping table and copies content URIs into internal
 * storage on a thread pool. Each database method opens and closes its own helper. A shared counter
 * tracks copies in progress, so waitForSavingToFinish can block briefly until pending copies end.
 */
package valmeMex.valmeMex.storage;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDoneException;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.atomic.AtomicInteger;

import valmeMex.valmeMex.helpers.Logger;
import valmeMex.valmeMex.helpers.ThreadPoolManager;
import valmeMex.valmeMex.util.Util;

public class FileStorage {
    private static FileStorage instance;
    private static final Object singletonLocker = new Object();

    private FileStorage() {}

    public static FileStorage getInstance() {
        synchronized (singletonLocker) {
            if (instance == null) {
                instance = new FileStorage();
            }
        }
        return instance;
    }

    public void setUriForToken(Context c, String token, Uri uri) {
        AppSheetDatabaseOpenHelper db = new AppSheetDatabaseOpenHelper(c);
        SQLiteDatabase writable = db.getWritableDatabase();
        // A plain insert: id is the primary key, so storing a second URI for the same token
        // violates the constraint and throws.
        SQLiteStatement stmt = writable.compileStatement("insert into fileassetmapping (id, fileuri) values (? ,?)");
        stmt.bindAllArgsAsStrings(new String[]{token, uri.toString()});
        stmt.execute();
        stmt.close();
        writable.close();
        db.close();
    }

    public Uri getUriForToken(Context c, String token) {
        AppSheetDatabaseOpenHelper db = new AppSheetDatabaseOpenHelper(c);
        SQLiteDatabase readable = db.getReadableDatabase();
        SQLiteStatement stmt = readable.compileStatement("select fileuri from fileassetmapping where id=?");
        try {
            stmt.bindString(1, token);
            // Throws SQLiteDoneException when no row matches, which becomes a null return.
            String uriStr = stmt.simpleQueryForString();
            return Uri.parse(uriStr);
        } catch (SQLiteDoneException ex) {
            return null;
        } finally {
            stmt.close();
            readable.close();
            db.close();
        }
    }

    // copies the content of the uri into internal storage on a background thread
    public static File saveFileToInternalStorage(final Uri uri, final String fileDirectory) {
        // The target path is computed and returned right away, before the copy runs, so the caller
        // may see a missing or partly written file until the counter drops.
        final File file = new File(StorageUtils.getInternalStoragePath(fileDirectory, Util.fileNameFromUri(uri)));
        // Incremented before the task is submitted, so a waiter cannot see zero while this copy is
        // still queued.
        currentlySavingCounter.incrementAndGet();
        ThreadPoolManager.execute(new Runnable() {
            // Held as fields so the finally block can close whichever streams were opened.
            InputStream in = null;
            OutputStream out = null;
            File toDispose = file;

            @Override
            public void run() {
                if (!StorageUtils.createFileAndDirectoryIfMissing(toDispose)) {
                    Logger.logDebug("Failed to created internal storage File");
                    // This return comes before the try, so the counter must be decremented here;
                    // every other path decrements once in finally.
                    currentlySavingCounter.decrementAndGet();
                    return;
                }
                try {
                    in = StorageUtils.getInputStream(uri.toString());
                    if (in != null) {
                        out = new FileOutputStream(toDispose);
                        byte[] buffer = new byte[1024];
                        int read;
                        // Copies in 1 KB chunks until read returns -1 at end of stream.
                        while ((read = in.read(buffer)) > 0) {
                            out.write(buffer, 0, read);
                        }
                    } else {
                        // There is no source stream, so the file prepared above is removed.
                        toDispose.delete();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    // no partial copy is left to pass for the file
                    toDispose.delete();
                } finally {
                    StorageUtils.tryCloseStream(in);
                    StorageUtils.tryCloseStream(out);
                    currentlySavingCounter.decrementAndGet();
                }
            }
        });
        return file;
    }

    private static AtomicInteger currentlySavingCounter = new AtomicInteger(0);

    public static void waitForSavingToFinish() {
        int numLoops = 0;
        // Polls at most 100 times with 10 ms sleeps, about one second in all, then returns even if
        // copies are still running.
        while (currentlySavingCounter.get() != 0 && numLoops++ < 100) {
            Logger.logDebug("FileStorage.waitForSavingToFinish: Sleeping for 10 ms");
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

}
