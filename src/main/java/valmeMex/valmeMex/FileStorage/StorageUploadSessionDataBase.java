/*
 * Stores one JSON object per media token in a private SharedPreferences file, written
 * synchronously with commit. createSession writes the path, app id and creation time,
 * updateSession adds a key to an existing session, and getSession parses a session back.
 * clearOldSessions removes one app's older sessions. The methods that change sessions, and
 * getSession, are synchronized on the class, so the read-modify-write in updateSession is not
 * interleaved with another write.
 */
package valmeMex.valmeMex.FileStorage;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;

import valmeMex.valmeMex.AppSheetApplication;
import valmeMex.valmeMex.helpers.Logger;

/**
 * The upload sessions of the files given to cloud storage, by media token: the local path, the app, the time,
 * and the download URL or the reason the upload failed. Kept in shared preferences so they outlive a restart.
 */
public class StorageUploadSessionDataBase {
    private static final String PREFERENCES_NAME = "storage_upload_sessions";
    static final String LOCAL_PATH = "localPath";
    static final String APP_ID = "appId";
    static final String TIME = "time";
    static final String DOWNLOAD_URL = "downloadUrl";
    static final String FAILURE = "failure";

    /**
     * Depends on AppSheetApplication.onCreate having set the static context.
     */
    private static SharedPreferences getPreferences() {
        return AppSheetApplication.getContext().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Replaces any earlier session stored under the same token.
     */
    static synchronized void createSession(String token, String localPath, String appId) {
        JSONObject session = new JSONObject();
        try {
            // If put throws, the object is still stored with the fields that were set before the
            // failure.
            session.put(LOCAL_PATH, localPath).put(APP_ID, appId).put(TIME, System.currentTimeMillis());
        } catch (JSONException e) {
            Logger.logDebugException("failed to create upload session", e);
        }
        // commit writes on the calling thread, so the session is saved before processFile starts
        // the upload.
        getPreferences().edit().putString(token, session.toString()).commit();
    }

    static synchronized void updateSession(String token, String key, String value) {
        JSONObject session = getSession(token);
        // Updates for a token that has no session, or whose JSON cannot be parsed, are dropped.
        if (session == null) {
            return;
        }
        try {
            session.put(key, value);
        } catch (JSONException e) {
            Logger.logDebugException("failed to update upload session", e);
        }
        getPreferences().edit().putString(token, session.toString()).commit();
    }

    static synchronized JSONObject getSession(String token) {
        String session = getPreferences().getString(token, null);
        try {
            // Unparseable JSON is treated the same as a missing session.
            return session == null ? null : new JSONObject(session);
        } catch (JSONException e) {
            return null;
        }
    }

    public static String getLocalPath(String token) {
        JSONObject session = getSession(token);
        // Null when there is no session or the session has no local path.
        return session == null ? null : session.optString(LOCAL_PATH, null);
    }

    // Forgets the sessions of the app that started before the timestamp
    public static synchronized void clearOldSessions(String appId, long timestamp) {
        // Removals are gathered in one editor and committed after the loop, so the stored map is
        // not changed while its keys are read.
        SharedPreferences.Editor editor = getPreferences().edit();
        for (String token : getPreferences().getAll().keySet()) {
            JSONObject session = getSession(token);
            // A session without a time reads as 0. For example, timestamp 1000 removes that app's
            // sessions stamped 999 but keeps one stamped 1000; other apps' sessions always stay.
            if (session != null && appId.equals(session.optString(APP_ID)) && session.optLong(TIME) < timestamp) {
                editor.remove(token);
            }
        }
        editor.commit();
    }

    public static void printStorage() {
        for (Map.Entry<String, ?> session : getPreferences().getAll().entrySet()) {
            Logger.logDebug("upload session " + session.getKey() + ": " + session.getValue());
        }
    }
}
