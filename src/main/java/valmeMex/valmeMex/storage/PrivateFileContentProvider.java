package valmeMex.valmeMex.storage;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.AbstractCursor;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import androidx.annotation.Nullable;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import valmeMex.valmeMex.AppSheetApplication;
import valmeMex.valmeMex.helpers.Logger;

public class PrivateFileContentProvider extends ContentProvider {

    /**
     * Registered files for the whole process; no entry is ever removed. It is read and written
     * only while holding its own lock.
     */
    private static final List<FileAccessInfo> allowedFiles = new ArrayList<FileAccessInfo>();
    /**
     * Linear search run while the caller holds the allowedFiles lock; returns the first match or
     * null.
     */
    private static FileAccessInfo getFileAccessInfoByPath(String path) {
        for (FileAccessInfo fileInfo : allowedFiles) {
            if (fileInfo.path.equals(path)) {
                return fileInfo;
            }
        }

        return null;
    }

    /**
     * When real file names are used as ids, two paths with the same name share an id, and this
     * returns the entry registered first.
     */
    private static FileAccessInfo getFileAccessInfoByGuid(String guid) {
        for (FileAccessInfo fileInfo : allowedFiles) {
            if (fileInfo.id.equals(guid)) {
                return fileInfo;
            }
        }

        return null;
    }

    /**
     * Registering the same path again reuses its entry, so the returned Uri stays the same across
     * calls. With useRealFileName the id is the file's name, so temp_files/report.pdf gives
     * .../private_files/report.pdf; otherwise the id is a random UUID. The id is Uri-encoded here
     * and decoded by getPath in openFile.
     */
    public static Uri allowFile(String path, boolean useRealFileName) {
        synchronized(allowedFiles) {
            FileAccessInfo fileInfo = getFileAccessInfoByPath(path);
            if (fileInfo == null) {
                fileInfo = useRealFileName ? new FileAccessInfo(path, new File(path).getName()) : new FileAccessInfo(path);
                allowedFiles.add(fileInfo);
                Logger.logDebug("allowed file: " + path + " to be accessed from outside the app");
            } else {
                Logger.logDebug("file: " + path + " is already allowed to be accessed");

            }

            // The authority is the package name, so the provider has to be declared under that
            // authority for the Uri to resolve.
            String authority = AppSheetApplication.getContext().getPackageName();
            return Uri.parse("content://" + authority + "/private_files/" + Uri.encode(fileInfo.id));
        }
    }

    private static class FileAccessInfo {
        public final String id;
        public final String path;

        public FileAccessInfo(String path) {
            this.id = UUID.randomUUID().toString();
            this.path = path;
        }

        public FileAccessInfo(String path, String id) {
            this.id = id;
            this.path = path;
        }
    }

    @Override
    public boolean onCreate() {
        return false;
    }

    @Nullable
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return getCursorForQuery(uri, projection);
    }

    @Nullable
    @Override
    public String getType(Uri uri) {
        // Every Uri is reported as PDF, whatever file it names.
        return "application/pdf";
    }

    @Nullable
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    @Nullable
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        synchronized(allowedFiles) {
            String path = uri.getPath();
            String guid = path.substring(path.lastIndexOf("/") + 1);
            FileAccessInfo fileInfo = getFileAccessInfoByGuid(guid);
            if (fileInfo != null) {
                return ParcelFileDescriptor.open(new File(fileInfo.path), ParcelFileDescriptor.MODE_READ_ONLY);
            } else {
                return null;
            }
        }
    }

    /**
     * Returns a one-column cursor whose display name is the Uri's last segment, which is the
     * allowFile id and so the real file name when useRealFileName was set. A projection asking for
     * SIZE or for more than one column gets null.
     */
    private Cursor getCursorForQuery(Uri uri, String[] projection) {
        if (projection == null) {
            // all columns: the display name is the only one
            projection = new String[] { OpenableColumns.DISPLAY_NAME };
        }
        if (projection.length == 1 && projection[0].equals(OpenableColumns.DISPLAY_NAME)) {
            return new SingleFileCursor(projection, new Object[] { uri.getLastPathSegment() });
        }

        return null;
    }

    /**
     * Minimal in-memory cursor with one value per projected column, read through getString, while
     * the numeric getters return 0. getCount returns the column count, which is 1 for every
     * projection getCursorForQuery accepts, so it holds one row.
     */
    private class SingleFileCursor extends AbstractCursor {
        String[] projection;
        Object[] data;

        public SingleFileCursor(String[] projection, Object[] data) {
            this.projection = projection;
            this.data = data;
        }

        @Override
        public int getCount() {
            return projection.length;
        }

        @Override
        public String[] getColumnNames() {
            return projection;
        }

        @Override
        public String getString(int column) {
            return String.valueOf(data[column]);
        }

        @Override
        public short getShort(int column) {
            return 0;
        }

        @Override
        public int getInt(int column) {
            return 0;
        }

        @Override
        public long getLong(int column) {
            return 0;
        }

        @Override
        public float getFloat(int column) {
            return 0;
        }

        @Override
        public double getDouble(int column) {
            return 0;
        }

        @Override
        public boolean isNull(int column) {
            return data[column] == null;
        }
    }
}
