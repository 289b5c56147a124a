/*
 * Uploads local files to Firebase Storage and answers requests for their download URLs by media
 * token. Each upload is first recorded as a session in StorageUploadSessionDataBase, then kept in
 * uploadsInProgress until it completes, when its URL or failure is written back to that session.
 * getFileDownloadUrl waits on an upload that is still running; otherwise it answers from the
 * stored session. Storage calls need a Firebase user, signed in with setAuthToken and signed out
 * with revokeStorageAuth.
 */
package valmeMex.valmeMex.FileStorage;

import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;

import org.json.JSONObject;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import valmeMex.valmeMex.helpers.Logger;

/**
 * Uploads the photos, videos and files the user adds to Firebase Storage and answers the page's requests
 * for their download URLs.
 */
public class FireBaseStorageHelper {
    /**
     * Failure reason given to the listener when no Firebase user is signed in.
     */
    public static final String MISSING_AUTH_TOKEN = "missing_auth_token";
    private static FireBaseStorageHelper instance;

    /**
     * Holds each upload from its start until its completion listener runs, so getFileDownloadUrl
     * can wait instead of reading an unfinished session.
     */
    private final Map<String, Task<Uri>> uploadsInProgress = new ConcurrentHashMap<>();

    public interface GetFileDownloadUrlListener {
        void onSuccess(String downloadUrl);

        void onFailure(String failureReason);
    }

    public static synchronized FireBaseStorageHelper getInstance() {
        if (instance == null) {
            instance = new FireBaseStorageHelper();
        }
        return instance;
    }

    /**
     * Sign-in is asynchronous and a failure is only logged. While no user is signed in,
     * getFileDownloadUrl reports MISSING_AUTH_TOKEN.
     */
    public void setAuthToken(String authToken) {
        FirebaseAuth.getInstance().signInWithCustomToken(authToken)
                .addOnFailureListener(e -> Logger.logDebugException("storage sign in failed", e));
    }

    public void revokeStorageAuth() {
        FirebaseAuth.getInstance().signOut();
    }

    public void processFile(File file, String mediaToken, String appId, boolean hasAutomaticUpdates, String drzZone) {
        if (file == null) {
            Logger.logDebug("FireBaseStorageHelper: no file for token " + mediaToken);
            return;
        }
        // For example, zone "eu", app "a1", token "t9" and photo.jpg give "eu/a1/t9/photo.jpg"; a
        // null zone drops the first segment.
        String path = (drzZone != null ? drzZone + "/" : "") + appId + "/" + mediaToken + "/" + file.getName();
        final StorageReference reference = FirebaseStorage.getInstance().getReference().child(path);
        Task<Uri> upload;
        // Session creation and upload registration share the lock that getFileDownloadUrl reads
        // under, so a reader never sees the new session without its running upload.
        synchronized (this) {
            StorageUploadSessionDataBase.createSession(mediaToken, file.getAbsolutePath(), appId);
            // The URL is requested only after putFile succeeds. A failed put keeps its exception,
            // so the listener below records the real cause.
            upload = reference.putFile(Uri.fromFile(file))
                    .continueWithTask(Runnable::run, putTask -> putTask.isSuccessful() ? reference.getDownloadUrl()
                            : Tasks.forException(putTask.getException()));
            uploadsInProgress.put(mediaToken, upload);
        }
        // Runs on the thread that completes the task, because Runnable::run executes inline. The
        // session is written before the token leaves uploadsInProgress, so once the token is gone
        // the session already holds the URL or the failure.
        upload.addOnCompleteListener(Runnable::run, task -> {
            if (task.isSuccessful()) {
                StorageUploadSessionDataBase.updateSession(mediaToken, StorageUploadSessionDataBase.DOWNLOAD_URL, task.getResult().toString());
            } else {
                Logger.logDebugException("upload failed for token " + mediaToken, task.getException());
                StorageUploadSessionDataBase.updateSession(mediaToken, StorageUploadSessionDataBase.FAILURE, String.valueOf(task.getException()));
            }
            uploadsInProgress.remove(mediaToken);
        });
    }

    /**
     * Possible results: MISSING_AUTH_TOKEN, the stored URL, "unknown_token" when there is no
     * session, or "upload_failed" when the session has no URL.
     */
    public void getFileDownloadUrl(final String token, final GetFileDownloadUrlListener listener) {
        if (FirebaseAuth.getInstance().getCurrentUser() == null) {
            listener.onFailure(MISSING_AUTH_TOKEN);
            return;
        }
        Task<Uri> upload;
        JSONObject session;
        synchronized (this) {
            upload = uploadsInProgress.get(token);
            session = StorageUploadSessionDataBase.getSession(token);
        }
        // A running upload is waited for, and then the whole check repeats on the completing
        // thread.
        if (upload != null) {
            upload.addOnCompleteListener(Runnable::run, task -> getFileDownloadUrl(token, listener));
            return;
        }
        if (session == null) {
            listener.onFailure("unknown_token");
        } else if (session.has(StorageUploadSessionDataBase.DOWNLOAD_URL)) {
            listener.onSuccess(session.optString(StorageUploadSessionDataBase.DOWNLOAD_URL));
        } else {
            listener.onFailure("upload_failed");
        }
    }
}
