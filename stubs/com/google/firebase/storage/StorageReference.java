// Stand-in for Firebase Storage (not served here): a path in the stand-in's folder.
package com.google.firebase.storage;

import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.tasks.Tasks;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class StorageReference {
    private final File file;

    StorageReference(File file) {
        this.file = file;
    }

    public StorageReference child(String path) {
        return new StorageReference(new File(file, path));
    }

    /** Copies the file at uri into the folder on a background thread. */
    public Task<Void> putFile(final Uri uri) {
        final TaskCompletionSource<Void> source = new TaskCompletionSource<>();
        new Thread(() -> {
            // Only local file paths are read, so content URIs fail here.
            try (InputStream in = new FileInputStream(uri.getPath())) {
                file.getParentFile().mkdirs();
                Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
                source.setResult(null);
            } catch (Exception e) {
                source.setException(e);
            }
        }).start();
        return source.getTask();
    }

    public Task<Uri> getDownloadUrl() {
        // Gives a file URI of the local copy where Firebase gives an https download URL.
        if (!file.isFile()) {
            return Tasks.forException(new FileNotFoundException("no object at " + file));
        }
        return Tasks.forResult(Uri.fromFile(file));
    }
}
