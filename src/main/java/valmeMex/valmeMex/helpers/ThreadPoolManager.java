/*
 * Runs submitted tasks on one shared cached pool that reuses idle threads and creates new ones
 * without bound.
 */
package valmeMex.valmeMex.helpers;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ThreadPoolManager {
    private static final ExecutorService pool = Executors.newCachedThreadPool();

    private ThreadPoolManager() {
    }

    public static void execute(Runnable runnable) {
        pool.execute(runnable);
    }
}
