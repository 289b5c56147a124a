// Stand-in for Firebase Auth (not served here): signing in with a custom token succeeds for any non-empty token.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FirebaseAuth {
    private static final FirebaseAuth instance = new FirebaseAuth();

    private volatile String currentUser;

    public static FirebaseAuth getInstance() {
        return instance;
    }

    public Task<String> signInWithCustomToken(String token) {
        if (token == null || token.isEmpty()) {
            return Tasks.forException(new IllegalArgumentException("the custom token is empty"));
        }
        currentUser = token;
        return Tasks.forResult(token);
    }

    public void signOut() {
        currentUser = null;
    }

    /** The custom token of the signed-in user, or null. */
    public String getCurrentUser() {
        // Real Firebase Auth returns a FirebaseUser here instead.
        return currentUser;
    }
}
