/*
 * Receives an activity's returned Intent along with the request code that started it.
 */
package valmeMex.valmeMex.generic;

import android.content.Intent;

public interface ActivityResultHandler {
    void onActivityResult(int requestCode, Intent result);
}
