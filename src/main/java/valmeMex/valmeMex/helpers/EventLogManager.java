/*
 * Queues the event JavaScript strings built by EventLogJSGenerator and hands them, oldest first,
 * to one registered EventLogReadyListener. Each log method formats its event, enqueues it and then
 * tries to deliver. With no listener, the strings wait in the queue until setEventLogListener
 * flushes them. One instance is shared process-wide through getInstance.
 */
package valmeMex.valmeMex.helpers;

import java.util.ArrayDeque;
import java.util.Queue;

public class EventLogManager {

    public static final String TAG = "EventLogManager";
    private static final Object singletonLocker = new Object();
    private static EventLogManager INSTANCE = null;

    private EventLogReadyListener listener;
    private final Queue<String> eventsQueue = new ArrayDeque<>();

    private EventLogManager() {
        // Private constructor to prevent unintentional instantiation
    }

    /**
     * Double-checked creation: the lock is taken only while INSTANCE is still null, and the second
     * check stops two racing threads from both constructing one.
     */
    public static EventLogManager getInstance() {
        if (INSTANCE == null) {
            synchronized (singletonLocker) {
                if (INSTANCE == null) {
                    INSTANCE = new EventLogManager();
                }
            }
        }
        return INSTANCE;
    }

    /**
     * Replaces any earlier listener; passing null stops delivery, and later events build up in the
     * queue.
     */
    public void setEventLogListener(EventLogReadyListener listener) {
        this.listener = listener;
        // As soon as we set the listener, look for pending events waiting for it, and then clear queue.
        notifyListener();
    }

    public void logVideoTakenEvent(boolean cameFromGallery, long duration, long size, boolean overDurationLimit) {
        enqueueEvent(EventLogJSGenerator.getVideoTakenJS(cameFromGallery, duration, size, overDurationLimit));
    }

    public void logAppSubscriptionEvent(int countSoFar) {
        enqueueEvent(EventLogJSGenerator.getAppSubscriptionJS(countSoFar));
    }

    public void logShortcutAppStartEvent() {
        enqueueEvent(EventLogJSGenerator.getShortcutAppStartJS());
    }

    public void logBarcodeScanEvent(boolean isMLKitScanner, String scanMode, int modeChangeCount, boolean isScanSuccessful, float scanTimeTakenInSeconds) {
        enqueueEvent(EventLogJSGenerator.getBarcodeScanJS(isMLKitScanner, scanMode, modeChangeCount, isScanSuccessful, scanTimeTakenInSeconds));
    }

    public void logBarcodeScanEvent(boolean isMLKitScanner, String scanMode, int modeChangeCount, boolean isTorchOn, String cameraDirection, String symbology, boolean isScanSuccessful, float scanTimeTakenInSeconds) {
        enqueueEvent(EventLogJSGenerator.getBarcodeScanJS(isMLKitScanner, scanMode, modeChangeCount, isTorchOn, cameraDirection, symbology, isScanSuccessful, scanTimeTakenInSeconds));
    }

    public void logCachedFileRecoveredEvent(long secondsInPending) {
        enqueueEvent(EventLogJSGenerator.getCachedFileRecoveredJS(secondsInPending));
    }

    public void logCachedFilesDeletedEvent(int filesDeleted) {
        enqueueEvent(EventLogJSGenerator.getCachedFilesDeletedJS(filesDeleted));
    }

    /**
     * offer adds to the tail; ArrayDeque would throw NullPointerException on a null string, but
     * the generator always returns a non-null String.
     */
    private void enqueueEvent(String eventLogJS) {
        eventsQueue.offer(eventLogJS);
        notifyListener();
    }

    private void notifyListener() {
        if (listener != null) {
            String item;
            // Deliver every pending event to the listener.
            while (!eventsQueue.isEmpty()) {
                // poll removes from the head, so events reach the listener in the order they were
                // logged.
                item = eventsQueue.poll();
                if (item != null) {
                    listener.onEventLogReady(item);
                }
            }
        }
    }

    //region Nested class(es)

    public interface EventLogReadyListener {
        /**
         * Each event string is received exactly once, and its queue entry is already removed when
         * this is called.
         */
        void onEventLogReady(String eventLogJS);
    }

    //endregion

}
