/*
 * Holds one-shot permission callbacks keyed by an Integer. Register a callback under a key before
 * that key is executed; registering a key that is already held throws.
 */
package valmeMex.valmeMex.generic;

import java.util.HashMap;

public class PermissionResultCallbackContainer {
    private HashMap<Integer, PermissionResultCallback> callbacks = new HashMap<>();

    public void registerCallback(Integer key, PermissionResultCallback callback) {
        if (callbacks.containsKey(key)) {
            throw new IllegalStateException("already have callback for key: " + key);
        }

        callbacks.put(key, callback);
    }

    public void executeCallback(Integer key, int[] result, Status overallResult) {
        if (!callbacks.containsKey(key)) {
            throw new IllegalStateException("do not have callback for key " + key);
        }

        callbacks.get(key).onPermissionResult(result, overallResult);
        // The callback is removed after it runs, so the key can be registered again, but a second
        // execute without a new registration throws.
        callbacks.remove(key);
    }
}
