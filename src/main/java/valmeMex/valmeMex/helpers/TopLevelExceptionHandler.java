/*
 * Uncaught-exception handler that logs the throwable, flushes the log file, then defers to the
 * previously installed handler or exits with status -1.
 */
package valmeMex.valmeMex.helpers;

public class TopLevelExceptionHandler implements Thread.UncaughtExceptionHandler {
    public TopLevelExceptionHandler(Thread.UncaughtExceptionHandler originalHandler) {
        mOriginalHandler = originalHandler;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        Logger.logDebugException("top level exception caught, logging it and aborting", ex);

        // Flushed first so the logged crash reaches the file before either branch below may end
        // the process.
        Logger.flushLogFile();

        // give original handler a shot if it was defined, otherwise kill the
        // process
        if (mOriginalHandler != null) {
            mOriginalHandler.uncaughtException(thread, ex);
        } else {
            System.exit(-1);
        }
    }

    Thread.UncaughtExceptionHandler mOriginalHandler;
}
