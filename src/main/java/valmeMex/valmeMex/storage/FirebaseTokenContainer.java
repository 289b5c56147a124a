/*
 * Keeps the current Firebase token in memory and in private SharedPreferences and tells listeners
 * about it. One refresh listener is called on each token update, and also when it registers if a
 * token is already known. One-shot listeners added with waitForToken are called once a non-null
 * token exists, then dropped.
 */
package valmeMex.valmeMex.storage;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

/**
 * This class stores the Firebase token.
 */
public class FirebaseTokenContainer {
    private static FirebaseTokenContainer instance;
    private static String NOTIFICATION_PREFERENCES = "notifications_preferences";
    private static String TOKEN_KEY = "token";
    private final Object lock = new Object();

    private String token;

    private OnTokenRefreshListener listener;
    private List<OnReceiveTokenListener> tokenListeners;

    /**
     * Loads any token saved by an earlier run, so getToken and listeners work before the next
     * refresh.
     */
    private FirebaseTokenContainer(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(NOTIFICATION_PREFERENCES, Context.MODE_PRIVATE);
        token = preferences.getString(TOKEN_KEY, null);
        tokenListeners = new ArrayList<>();
    }

    /**
     * The context is only used on the first call, to read the saved token.
     */
    public static synchronized FirebaseTokenContainer getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseTokenContainer(context);
        }
        return instance;
    }

    public void updateToken(Context context, String newToken) {
        synchronized (lock) {
            SharedPreferences preferences = context.getSharedPreferences(NOTIFICATION_PREFERENCES, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString(TOKEN_KEY, newToken);
            // apply writes to disk asynchronously, while the in-memory token below is updated at
            // once.
            editor.apply();

            this.token = newToken;
            if (listener != null) {
                listener.onTokenChange(token);
            }

            // A null newToken still reaches the refresh listener but leaves one-shot listeners
            // waiting.
            tryInvokeTokenListeners();
        }
    }

    public void setOnTokenRefreshListener(OnTokenRefreshListener notificationListener) {
        synchronized (lock) {
            this.listener = notificationListener;
            if (token != null && listener != null) {
                listener.onTokenChange(token);
            }
        }
    }

    public void waitForToken(OnReceiveTokenListener listener) {
        synchronized (lock) {
            tokenListeners.add(listener);
            tryInvokeTokenListeners();
        }
    }

    /**
     * Called with lock already held; Java monitors are reentrant, so the nested synchronized block
     * does not block.
     */
    private void tryInvokeTokenListeners() {
        synchronized (lock) {
            if (token != null) {
                for (OnReceiveTokenListener tokenListener : tokenListeners) {
                    tokenListener.withToken(token);
                }
                tokenListeners.clear();
            }
        }
    }

    public String getToken() {
        return token;
    }

    public interface OnTokenRefreshListener {
        void onTokenChange(String token);
    }

    public interface OnReceiveTokenListener {
        void withToken(String token);
    }
}
