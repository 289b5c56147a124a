/*
 * Runs posted jobs one after another on a single background thread shared through a lazily created
 * instance. postWork adds to a lock-guarded queue. The worker thread moves all pending jobs out
 * under the lock, runs them, and sleeps 100 ms before checking again. A job that throws is logged
 * and skipped without stopping the loop.
 */
package valmeMex.valmeMex.helpers;

import java.util.ArrayDeque;
import java.util.Queue;

import valmeMex.valmeMex.util.RunnableEx;

public class GenericBackgroundThread {

    private static GenericBackgroundThread instance;
    private final Object queueLock = new Object();
    private Queue<RunnableEx> jobs = new ArrayDeque<RunnableEx>();

    private Thread backgroundThread = new Thread(new Runnable() {
        @Override
        public void run() {
            threadWork();
        }
    });

    public GenericBackgroundThread() {
        backgroundThread.start();
    }

    /**
     * Synchronized so concurrent first calls create, and start, only one worker thread.
     */
    public static synchronized GenericBackgroundThread getInstance() {
        if (instance == null) {
            instance = new GenericBackgroundThread();
        }

        return instance;
    }

    private void threadWork() {
        while (true) {
            // Draining into a local queue keeps the lock held only for the copy, so postWork is
            // not blocked while jobs run. Jobs posted meanwhile wait for the next pass.
            Queue<RunnableEx> currentQueue = new ArrayDeque<>();

            synchronized (queueLock) {
                while (!jobs.isEmpty()) {
                    currentQueue.add(jobs.poll());
                }
            }

            while (!currentQueue.isEmpty()) {
                try {
                    RunnableEx job = currentQueue.poll();
                    job.run();
                } catch (Exception ex) {
                    Logger.logDebugException("failed to execute background job", ex);
                }
            }

            // Polling every 100 ms means a new job may wait up to that long. An interrupt is
            // logged and the loop keeps running.
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                Logger.logDebugException("background thread exited", e);
            }
        }
    }

    public void postWork(RunnableEx task) {
        synchronized (queueLock) {
            jobs.add(task);
        }
    }
}
