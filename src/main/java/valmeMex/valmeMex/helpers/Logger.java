/*
 * Writes log lines to logcat, to Crashlytics, and to an append-only file in the app's files
 * directory. File work is posted as tasks to GenericBackgroundThread. The task posted by init
 * opens the writer and sets the shared static state; until it has done so, file writes and flushes
 * return without writing. Each file line gets a timestamp prefix and is followed by a flush.
 * During init the file is trimmed to its newest part by copying the tail to a temporary file and
 * moving that file over the original.
 */
package valmeMex.valmeMex.helpers;

import android.content.Context;
import android.util.Log;

import com.google.common.io.Files;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.sql.Timestamp;
import java.util.Date;

import org.apache.commons.io.IOUtils;

import valmeMex.valmeMex.util.RunnableEx;
import valmeMex.valmeMex.util.Util;

public final class Logger {
    public static final String LOG_TAG = "android-appsheet";
    private static final String LOG_FILE_NAME = "android-appsheet.log";
    private static final String TEMP_LOG_FILE_NAME = "android-appsheet-temp.log";
    private static final String STARTUP_DELIMITER = "**** application is starting ****";
    private static final String APPSHEET_LOG_ASSET_FILE_NAME = "appsheet-text-logo.txt";
    //we limit log file for this amount of bytes
    private static final int MAX_LOG_FILE_SIZE = 5 * 1024 * 1024;
    /**
     * Controls only the logcat copy; file and Crashlytics logging do not check it.
     */
    @SuppressWarnings("PMD")
    private static boolean shouldLog;

    /**
     * Set once by init under the lock. The file tasks read it to decide whether logWriter and
     * context can be used.
     */
    private static boolean initialized = false;
    private static final Object lock = new Object();
    /**
     * Opened in append mode by init, and replaced after the file is trimmed.
     */
    private static OutputStreamWriter logWriter;
    private static Context context;

    private Logger() {
    }

    public static String getPathToLogFile(Context context) {
        String pathToLogFile = Util.combinePaths(context.getFilesDir().getAbsolutePath(), LOG_FILE_NAME);

        return pathToLogFile;
    }

    private static String getPathToTempLogFile(Context context) {
        return Util.combinePaths(context.getFilesDir().getAbsolutePath(), TEMP_LOG_FILE_NAME);
    }

    /**
     * Posts work that keeps only the tail of the file once it exceeds 5 * 1024 * 1024 = 5,242,880
     * bytes. For a 6,000,000-byte file, 757,120 bytes are read and discarded one at a time, and
     * the remaining 5,242,880 are copied to the temp file.
     */
    private static void ensureLogFileIsNotTooBig(final Context context) {
        GenericBackgroundThread.getInstance().postWork(new RunnableEx() {
            @Override
            public void run() {
                File pathToLogFile = new File(getPathToLogFile(context));

                if (pathToLogFile.exists()
                        && (pathToLogFile.length() > MAX_LOG_FILE_SIZE)) {
                    InputStream inputStream;
                    try {
                        inputStream = new FileInputStream(getPathToLogFile(context));
                    } catch (FileNotFoundException e) {
                        Log.d(LOG_TAG, "output log file not found");
                        return;
                    }

                    //skipping beginning of the log file
                    try {
                        for (long i = 0; i < pathToLogFile.length() - MAX_LOG_FILE_SIZE; i++) {
                            inputStream.read();
                        }
                    } catch (Exception e) {
                        Log.d(LOG_TAG, "failed to skip bytes from beginning of log file");
                        IOUtils.closeQuietly(inputStream);
                        return;
                    }

                    try (InputStream logTail = inputStream; FileOutputStream tempLogFileStream = new FileOutputStream(getPathToTempLogFile(context))) {
                        if (logWriter != null) {
                            // Buffered lines are flushed first so they are in the file before its
                            // tail is copied.
                            logWriter.flush();
                        }
                        // Copies only the bytes left after the skip, which is the newest part of
                        // the log.
                        IOUtils.copy(logTail, tempLogFileStream);
                        (new File(getPathToLogFile(context))).delete();
                        Files.move(new File(getPathToTempLogFile(context)), new File(getPathToLogFile(context)));
                        if (logWriter != null) {
                            // the open writer still points at the deleted file
                            logWriter.close();
                            // Reopens in append mode on the trimmed file at the same path.
                            logWriter = new OutputStreamWriter(new FileOutputStream(getPathToLogFile(context), true));
                        }
                    } catch (IOException e) {
                        Log.d(LOG_TAG, "failed to swap temp file for real file");
                    }
                }
            }
        });
    }

    /**
     * Returns at once, because the file is opened in the posted task. A later call finds
     * initialized already set and does nothing, so the first context passed in is the one kept.
     */
    public static void init(final Context context) throws FileNotFoundException {
        GenericBackgroundThread.getInstance().postWork(new RunnableEx() {
            @Override
            public void run() {
                try {
                    synchronized (lock) {
                        if (initialized) {
                            return;
                        }

                        // Posts the trimming as its own task instead of running it here.
                        ensureLogFileIsNotTooBig(context);

                        FileOutputStream logFileStream = new FileOutputStream(getPathToLogFile(context), true);
                        logWriter = new OutputStreamWriter(logFileStream);
                        // Kept for later path lookups, for reading the log back, and for opening
                        // the logo asset.
                        Logger.context = context;
                        initialized = true;
                    }
                } catch (Exception ex) {
                    //ignore
                }
            }
        });
    }

    public static void logStartupDelimiter() {
        if (shouldLog) {
            Log.d(LOG_TAG, STARTUP_DELIMITER);
        }
        // Written to the file with blank lines around it, so each run of the app stands out.
        logToFile("\n" + STARTUP_DELIMITER + "\n");

        // Then logs each line of the logo asset.
        logAppSheetLogo();
    }

    public static void logDebug(String message) {
        if (shouldLog) {
            Log.d(LOG_TAG, message);
        }

        logToFile(message);
        // Sent to Crashlytics whether or not shouldLog is set.
        CrashlyticsHelper.log(message);
    }

    public static void logDebug(String tag, String message) {
        logDebug(tag + ": " + message);
    }


    public static void logDebugException(String message, Throwable exception) {
        // Makes two entries, first the message with the exception's message and then the full
        // stack trace, before reporting the exception to Crashlytics.
        logDebug(message + "\n" + exception.getMessage());
        logDebug(Util.getStackTrace(exception));
        CrashlyticsHelper.logException(exception);
    }

    private static String getTimestamp() {
        Date date = new Date();
        // java.sql.Timestamp prints yyyy-mm-dd hh:mm:ss.f with fractional seconds, so each file
        // line starts with that text in brackets.
        return "[" + (new Timestamp(date.getTime())).toString() + "]";
    }

    private static void logToFile(final String str) {
        GenericBackgroundThread.getInstance().postWork(new RunnableEx() {
            @Override
            public void run() {
                // Messages logged before init has finished are dropped from the file, though
                // logcat and Crashlytics still get them.
                if (!initialized) {
                    return;
                }

                try {
                    logWriter.write(getTimestamp() + " " + str + "\n");
                    // Each line is followed by a flush, which is itself posted as a further task.
                    flushLogFile();
                } catch (IOException e) {
                    Log.d(LOG_TAG, "failed to write to log file...");
                }
            }
        });
    }

    @SuppressWarnings("unused")
    private static void logToFile(final String str, final Throwable exception) {
        GenericBackgroundThread.getInstance().postWork(new RunnableEx() {
            @Override
            public void run() {
                if (!initialized) {
                    return;
                }

                try {
                    // These calls post further tasks rather than writing here.
                    logToFile(str);
                    logToFile(Util.getStackTrace(exception));
                    flushLogFile();
                } catch (Exception e) {
                    Log.d(LOG_TAG, "failed to write to log file");
                }
            }
        });
    }

    static void flushLogFile() {
        //use background thread to make sure it's serialized with all other tasks that are posted there
        GenericBackgroundThread.getInstance().postWork(new RunnableEx() {
            @Override
            public void run() {
                if (!initialized) {
                    return;
                }

                try {
                    logWriter.flush();
                } catch (IOException e) {
                    Log.d(LOG_TAG, "failed to flush log file");
                }
            }
        });
    }

    public static String getLogFromBeginningUNSAFE() throws IOException {
        //this method should be called only when no one is writing to log

        if (initialized) {
            // Flushes on the calling thread, not through the background thread, so buffered lines
            // are in the file before it is read.
            logWriter.flush();
        }

        try (InputStream readFileStream = new FileInputStream(getPathToLogFile(context))) {
            StringWriter writer = new StringWriter();

            // IOUtils decodes with the platform default charset, which is the same one the
            // OutputStreamWriter encodes with.
            IOUtils.copy(readFileStream, writer);
            return writer.toString();
        }
    }

    public static void logAppSheetLogo() {
        // Reads the logo asset through the context stored by init and logs each line through
        // logDebug.
        GenericBackgroundThread.getInstance().postWork(new RunnableEx() {
            @Override
            public void run() {
                String appsheetLogo;

                try (InputStream logoStream = context.getAssets().open(APPSHEET_LOG_ASSET_FILE_NAME)) {
                    appsheetLogo = IOUtils.toString(logoStream);
                } catch (IOException e) {
                    Logger.logDebugException("could not print appsheet logo", e);
                    return;
                }

                for (final String logo : appsheetLogo.split("\n")) {
                    Logger.logDebug(logo);
                }
            }
        });
    }
}
