/*
 * Creates and migrates the local SQLite database that holds asset mappings, notification
 * subscriptions, cached template files and the current URL. SQLiteOpenHelper calls onCreate for a
 * new database and onUpgrade when the stored version is below DB_VERSION. onUpgrade picks one of
 * two migration paths, depending on whether a SchemaVersion table can be read.
 */
package valmeMex.valmeMex.storage;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import java.io.File;

import valmeMex.valmeMex.helpers.Logger;
import valmeMex.valmeMex.util.Util;

public class AppSheetDatabaseOpenHelper extends SQLiteOpenHelper {
    private static final String DB_NAME = "appsheet";
    /**
     * Raising this makes the framework call onUpgrade, passing the version stored on the device as
     * oldVersion.
     */
    private static final int DB_VERSION = 6;
    /**
     * Kept so onUpgrade can find the offline cache directory whose files it deletes.
     */
    private Context context;

    public AppSheetDatabaseOpenHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
        this.context = context;
    }

    /**
     * Runs only when no database exists yet and builds each table in its newest layout, including
     * DeletionTimeStamp, so none of the upgrade steps are needed afterwards; CurrentUrl is seeded
     * with one empty-string row.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS assetmapping (id NVARCHAR(40) PRIMARY KEY, asseturl NVARCHAR(200))");
        db.execSQL("CREATE TABLE IF NOT EXISTS fileassetmapping (id NVARCHAR(40) PRIMARY KEY, fileuri NVARCHAR(200))");
        db.execSQL("CREATE TABLE IF NOT EXISTS AppsSubscribedForNotifications (id INTEGER PRIMARY KEY, galleryId NVARCHAR(40), subscribedAppId NVARCHAR(40))");
        db.execSQL("CREATE TABLE CachedFilesForTemplate (Id INTEGER PRIMARY KEY AUTOINCREMENT, TemplateId TEXT COLLATE NOCASE, Url TEXT COLLATE NOCASE, MimeType text TEXT COLLATE NOCASE, FileName TEXT COLLATE NOCASE, DeletionTimeStamp INTEGER)");
        db.execSQL("CREATE INDEX TemplateNameIDX ON CachedFilesForTemplate (TemplateId)");
        db.execSQL("CREATE TABLE CurrentUrl (Url TEXT)");
        db.execSQL("INSERT INTO CurrentUrl (Url) VALUES ('')");
        db.execSQL("DELETE FROM CachedFilesForTemplate");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Long oldDBSchemaVersion = null;
        // If the SchemaVersion table is absent, compiling or querying throws, the exception is
        // swallowed and the value stays null, which selects the version-number path below.
        try (SQLiteStatement schemaVersionStatement = db.compileStatement("SELECT Version FROM SchemaVersion")) {
            oldDBSchemaVersion = schemaVersionStatement.simpleQueryForLong();
        } catch (Exception e) {
        }

        if (oldDBSchemaVersion == null) {
            if (oldVersion < newVersion) {
                Logger.logDebug(String.format("upgrading from database version %s to version %s", oldVersion, newVersion));

                // Each check is independent, so steps accumulate: from version 4 both the table
                // creation and the column addition run, from version 5 only the column addition.
                if (oldVersion < 5) {
                    db.execSQL("CREATE TABLE IF NOT EXISTS fileassetmapping (id NVARCHAR(40) PRIMARY KEY, fileuri NVARCHAR(200))");
                }
                if (oldVersion < 6) {
                    db.execSQL("ALTER TABLE CachedFilesForTemplate ADD COLUMN DeletionTimeStamp INTEGER");
                }
            }
        } else {
            // When a SchemaVersion is found, the version-number steps above are skipped entirely.
            // Steps here run in order and each raises the local version, so a stored SchemaVersion
            // of 1 runs both the CurrentUrl creation and the cache wipe.
            if (oldDBSchemaVersion < 2) {
                SQLiteStatement createCurrentUrlTableStatement =
                        db.compileStatement("CREATE TABLE CurrentUrl (Url TEXT)");
                createCurrentUrlTableStatement.execute();
                createCurrentUrlTableStatement.close();
                SQLiteStatement insertEmptyUrlStatement =
                        db.compileStatement("INSERT INTO CurrentUrl (Url) VALUES ('')");
                insertEmptyUrlStatement.execute();
                insertEmptyUrlStatement.close();
                oldDBSchemaVersion = 2L;
            }
            if (oldDBSchemaVersion < 3) {
                SQLiteStatement deleteCachedStatement =
                        db.compileStatement("DELETE FROM CachedFilesForTemplate");
                deleteCachedStatement.execute();
                deleteCachedStatement.close();

                // The cache rows were just deleted, so the matching files in the offline cache
                // directory are removed as well, one by one.
                String[] stringFileNames = new File(OfflineCache.getOfflineCachePath(context)).list();
                for (String fileName : stringFileNames) {
                    Logger.logDebug("Deleting " + fileName);
                    File fileToDelete = new File(Util.combinePaths(OfflineCache.getOfflineCachePath(context), fileName));
                    fileToDelete.delete();
                }
                oldDBSchemaVersion = 3L;
            }
        }
    }
}
