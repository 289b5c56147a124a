/*
 * Receives the per-permission grant results and one overall Status for a permission request.
 */
package valmeMex.valmeMex.generic;

public interface PermissionResultCallback {
    void onPermissionResult(int[] grantResults, Status status);
}
