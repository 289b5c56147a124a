/*
 * Hands app identifiers that need syncing to one listener through a single shared instance. While
 * no listener is set, identifiers are buffered in arrival order, and the backlog is flushed when
 * one is attached; one static lock guards all of this state.
 */
package valmeMex.valmeMex.storage;

import java.util.ArrayDeque;
import java.util.Queue;

/**
 * Notifies a listener that an app needs to be synced. Notifications raised while no listener
 * is set are queued and delivered once a listener is set.
 */
public class SyncRequiredManager {

	public interface OnSyncRequiredListener {
        void onSyncRequired(String appGuid);
    }

    private static SyncRequiredManager instance;
    private OnSyncRequiredListener listener;
    private static final Object listenerLock = new Object();

    private Queue<String> toNotify = new ArrayDeque<>();

    private SyncRequiredManager() {
    }

    public static synchronized SyncRequiredManager getInstance() {
        synchronized (listenerLock) {
            if (instance == null) {
                instance = new SyncRequiredManager();
            }
            return instance;
        }
    }

    /**
     * The queue is drained while the lock is still held, so a concurrent notify cannot jump ahead
     * of older entries. Passing null detaches the listener, and later notifications queue again.
     */
    public void setOnSyncRequiredListener(OnSyncRequiredListener listener) {
        synchronized (listenerLock) {
            this.listener = listener;
            if (this.listener != null) {
                while (!toNotify.isEmpty()) {
                    this.listener.onSyncRequired(toNotify.poll());
                }
            }
        }
    }

    /**
     * Duplicate identifiers are neither merged nor dropped; each call produces one delivery.
     */
    public void notifySyncRequired(String appGuid) {
        synchronized (listenerLock) {
            if (listener != null) {
                listener.onSyncRequired(appGuid);
            } else {
                toNotify.add(appGuid);
            }
        }
    }
}
