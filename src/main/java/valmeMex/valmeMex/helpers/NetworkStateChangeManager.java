/*
 * Polls connectivity every ten seconds on a background thread and tells a listener only when the
 * connected-or-connecting state flips. start launches a fresh poller and resets the previous state
 * to disconnected. stop only lowers a flag that the running poller checks, and the poller clears
 * its own thread reference when it exits.
 */
package valmeMex.valmeMex.helpers;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkStateChangeManager {

    private static final Object THREAD_LOCK = new Object();
    private static final Object LISTENER_LOCK = new Object();
    private static final int POLL_INTERVAL_MS = 10 * 1000;

    private volatile Thread networkPollThread;
    private ConnectivityManager cm;
    private volatile boolean networkPollThreadRunning;
    /**
     * Starts false, so a first poll that finds a connection reports true, while a first poll that
     * finds none reports nothing.
     */
    private boolean wasConnectedDuringPreviousCheck;
    private NetworkStateChangeListener listener;

    public NetworkStateChangeManager(Context ctx) {
        cm = (ConnectivityManager)ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    public interface NetworkStateChangeListener {
        void onChange(boolean connected);
    }

    public void start() {
        synchronized (THREAD_LOCK) {
            networkPollThreadRunning = true;
            wasConnectedDuringPreviousCheck = false;
            networkPollThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    pollThreadWork();
                }
            });
            networkPollThread.start();
        }
    }

    public void stop() {
        synchronized (THREAD_LOCK) {
            if (networkPollThread != null) {
                // The poller notices at its next loop check, which can be up to one 10-second
                // sleep later.
                networkPollThreadRunning = false;
                // don't wait for the thread to finish.
            }
        }
    }

    public void setListener(NetworkStateChangeListener l) {
        synchronized (LISTENER_LOCK) {
            // Takes the same lock the poller holds while calling onChange, so a call made during a
            // callback waits for it to finish.
            listener = l;
        }
    }

    private void pollThreadWork() {
        // a thread that start() has replaced ends too
        while (networkPollThreadRunning && networkPollThread == Thread.currentThread()) {
            NetworkInfo info = cm.getActiveNetworkInfo();
            boolean isConnectedOrConnecting = (info != null && info.isConnectedOrConnecting());
            if (wasConnectedDuringPreviousCheck != isConnectedOrConnecting) {
                synchronized (LISTENER_LOCK) {
                    if (listener != null) {
                        // Runs on the poll thread, not on the thread that set the listener.
                        listener.onChange(isConnectedOrConnecting);
                    }
                }
            }
            wasConnectedDuringPreviousCheck = isConnectedOrConnecting;

            try {
                Thread.sleep(POLL_INTERVAL_MS);
            } catch (InterruptedException e) {}
        }
        synchronized (THREAD_LOCK) {
            // Leaves a newer thread's reference in place.
            if (networkPollThread == Thread.currentThread()) {
                networkPollThread = null;
            }
        }
    }
}
