/*
 * Keeps an offline copy, per app template, of files identified by URL. A SQLite table,
 * CachedFilesForTemplate, stores each template and URL pair with its downloaded file name, MIME
 * type and an optional deletion timestamp, and two in-memory maps mirror those rows for fast
 * lookup. The shared instance loads the rows at start, drops rows past their grace period, and
 * deletes files that no entry refers to. setCachedFilesForAppTemplate matches a template's URL
 * list against the stored entries: it marks dropped entries pending deletion, revives returning
 * ones, inserts new ones and downloads every entry that has no file yet, reporting to optional
 * listeners. Update requests that arrive while one is running are queued and replayed once it
 * finishes.
 */
package valmeMex.valmeMex.storage;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.io.FileUtils;

import valmeMex.valmeMex.AppSheetApplication;
import valmeMex.valmeMex.data.CachingCompletionInfo;
import valmeMex.valmeMex.data.CachingCompletionType;
import valmeMex.valmeMex.data.CachingProgressInfo;
import valmeMex.valmeMex.debug.OfflineCacheDumpAppPlugin;
import valmeMex.valmeMex.generic.Status;
import valmeMex.valmeMex.helpers.EventLogManager;
import valmeMex.valmeMex.helpers.FileDownloader;
import valmeMex.valmeMex.helpers.Logger;
import valmeMex.valmeMex.helpers.ThreadPoolManager;
import valmeMex.valmeMex.util.Util;

public class OfflineCache
{
    private static final String TAG = "OfflineCache";
    /**
     * Grace period before a pending-deletion entry is removed: 7 days is 604,800,000 ms.
     */
    private static final long PENDING_DELETION_TTL = TimeUnit.DAYS.toMillis(7);
    /**
     * Static, so it guards creation of the single instance across all callers of getInstance.
     */
    private static final Object initializationLock = new Object();
    /**
     * Guards requestQueue only; setCachedFilesForAppTemplate and the replay runnable take it
     * briefly and release it before starting other work.
     */
    private final Object requestQueueLock = new Object();
    /**
     * Held around every database write and every compound read or update of the two metadata maps,
     * so the rows and their in-memory mirrors change together.
     */
    private final Object databaseAndInMemoryCacheLock = new Object();
    private static OfflineCache instance;
    /**
     * Computed once on first use and then reused for every later call, whatever Context is passed.
     */
    private static String offlineCachePath;

    /**
     * The head is the request now being processed; any later entries wait and are replayed when
     * the head's downloads finish.
     */
    private final Queue<CacheRequest> requestQueue;
    /**
     * Template id to its entries, including entries pending deletion but not expired ones. It
     * holds the same CachedFileMetadata objects as cachedUrlMetadataMap, so setting filePath on
     * one is seen through both.
     */
    private final Map<String, List<CachedFileMetadata>> cachedFileMetadataMap;
    /**
     * Keyed by template id joined directly to the URL (see getLookupKeyFromUrlAndTemplate).
     */
    private final Map<String, CachedFileMetadata> cachedUrlMetadataMap;

    private OfflineCache.CacheCompletedListener cacheCompletedListener;
    private OfflineCache.CacheProgressListener cacheProgressListener;
    /**
     * Set when a batch download starts; clearCache uses it to stop that batch.
     */
    private FileDownloader.MultipleFileDownloadCancellation currentCachingCancellation;

    public OfflineCache() {
        requestQueue = new LinkedList<>();
        cachedFileMetadataMap = Collections.synchronizedMap(new HashMap<String, List<CachedFileMetadata>>());
        cachedUrlMetadataMap = Collections.synchronizedMap(new HashMap<String, CachedFileMetadata>());
    }

    /**
     * initialize runs while the lock is held, so the first caller pays for loading the database
     * and scanning the cache directory. The Context from that first call is the one the dump
     * listeners keep.
     */
    public static OfflineCache getInstance(Context context) {
        synchronized (initializationLock) {
            if (instance == null) {
                instance = new OfflineCache();
                instance.initialize(context);
            }
        }

        return instance;
    }

    /**
     * The order matters: the maps must be loaded from the database before orphans are found, or
     * every cached file would look unreferenced and be deleted.
     */
    private void initialize(final Context context) {
        initializeInMemoryCachesFromDatabase(context);

        deleteOrphanedFilesFromCache(context);
        OfflineCacheDumpAppPlugin.setListener(new OfflineCacheDumpAppPlugin.CacheCommandListener() {
            @Override
            public void doList(PrintStream writer) {
                // Iterates a copy of the synchronized map, so listing does not walk the live map
                // while other threads change it.
                for (Map.Entry<String, CachedFileMetadata> entry : new HashMap<>(cachedUrlMetadataMap).entrySet()) {
                    writer.println(entry.getKey() + " -> " + entry.getValue().getFilePath());
                }
            }

            @Override
            public void doPrint(String filename, PrintStream writer) {
                try {
                    writer.println(FileUtils.readFileToString(new File(getOfflineCachePath(context), filename), StandardCharsets.UTF_8));
                } catch (IOException e) {
                    writer.println("can't read " + filename + ": " + e.getMessage());
                }
            }

            @Override
            public void doClear(PrintStream writer) {
                // Clears through the same path as the public API, which also cancels any running
                // download.
                clearCache(context);
                writer.println("cache cleared");
            }
        });
    }

    // files in the cache directory that no cached entry refers to
    private Set<String> getOrphanedFilesInCache(Context context) {
        // Starts from every name in the cache directory and removes each name that an in-memory
        // entry's filePath ends in. Only the last path component is compared. Entries skipped as
        // expired at load time are not in the map, so their files count as orphaned here.
        synchronized (databaseAndInMemoryCacheLock) {
            Set<String> cacheFileNames = getCacheFileNames(context);

            for (String templateId : cachedFileMetadataMap.keySet()) {
                for (CachedFileMetadata ms : cachedFileMetadataMap.get(templateId)) {
                    if (ms.filePath == null) continue;

                    String fileName = new File(ms.filePath).getName();

                    if (cacheFileNames.contains(fileName)) {
                        cacheFileNames.remove(fileName);
                    }
                }
            }

            return cacheFileNames;
        }
    }

    /**
     * Runs only from initialize, after the maps are loaded. A file that cannot be deleted is
     * counted and logged, not retried.
     */
    private void deleteOrphanedFilesFromCache(Context context) {
        synchronized (databaseAndInMemoryCacheLock) {
            Logger.logDebug("Starting to delete orphaned files");
            int count = 0;
            int failed = 0;

            for (String fileName : getOrphanedFilesInCache(context)) {
                if (deleteFileFromCache(context, fileName)) {
                    count++;
                } else {
                    failed++;
                }
            }

            Logger.logDebug("deleted " + count + " orphaned cache files");
            Logger.logDebug(failed + " cache files were not able to be deleted");
        }
    }

    private static Set<String> getCacheFileNames(Context context) {
        createCacheDirectoryIfNotExists(context);
        File cacheDirectory = new File(getOfflineCachePath(context));
        HashSet<String> names = new HashSet<>();

        // File.list returns null if the path is not a readable directory. In that case
        // Arrays.asList would throw here.
        List<String> fileNames = Arrays.asList(cacheDirectory.list());
        names.addAll(fileNames);

        return names;
    }

    private static void createCacheDirectoryIfNotExists(Context context) {
        if (!new File(getOfflineCachePath(context)).exists()) {
            new File(getOfflineCachePath(context)).mkdir();
        }
    }

    /**
     * Lazily builds the cache directory path under the app files directory and makes sure the
     * directory exists on that first call.
     */
    static String getOfflineCachePath(Context context) {
        if (offlineCachePath == null) {
            offlineCachePath = Util.combinePaths(AppSheetApplication.getFilesDirPath(context), "/offline/");
            createCacheDirectoryIfNotExists(context);
        }

        return offlineCachePath;
    }

    /**
     * Builds both maps from every row, ordered by TemplateId. Each row's FileName column becomes
     * the entry's filePath, and it stays null until a download has finished. Rows whose grace
     * period has run out are not added to the maps and are deleted on a background thread instead.
     */
    private void initializeInMemoryCachesFromDatabase(final Context context) {
        synchronized (databaseAndInMemoryCacheLock) {
            List<CachedFileMetadata> cachedFilesToDelete = new ArrayList<>();
            final AppSheetDatabaseOpenHelper dbHelper = new AppSheetDatabaseOpenHelper(context);
            SQLiteDatabase database = dbHelper.getReadableDatabase();
            String sqlQuery = "Select * from CachedFilesForTemplate Order By TemplateId";
            Cursor cursor = database.rawQuery(sqlQuery, new String[0]);

            while (cursor.moveToNext()) {
                String templateId = cursor.getString(cursor.getColumnIndex("TemplateId"));

                if (!cachedFileMetadataMap.containsKey(templateId)) {
                    cachedFileMetadataMap.put(templateId, Collections.<CachedFileMetadata> synchronizedList(new ArrayList<CachedFileMetadata>()));
                }

                int deletionTimestampColIndex = cursor.getColumnIndex("DeletionTimeStamp");
                // A NULL DeletionTimeStamp means the entry is live. A value marks when it became
                // pending deletion.
                Long deletionTimeStampCol = cursor.isNull(deletionTimestampColIndex) ? null : cursor.getLong(deletionTimestampColIndex);

                CachedFileMetadata metadata = new CachedFileMetadata(cursor.getLong(cursor.getColumnIndex("Id")),
                        cursor.getString(cursor.getColumnIndex("Url")),
                        cursor.getString(cursor.getColumnIndex("MimeType")),
                        cursor.getString(cursor.getColumnIndex("FileName")),
                        deletionTimeStampCol);

                // Pending rows still inside the 7-day window stay in the maps, so a later URL list
                // can revive them.
                if (metadata.shouldDelete()) {
                    cachedFilesToDelete.add(metadata);
                    continue;
                }

                cachedFileMetadataMap.get(templateId).add(metadata);
                cachedUrlMetadataMap.put(getLookupKeyFromUrlAndTemplate(templateId, metadata.url), metadata);
            }

            // The read-only connection is closed before the background task opens its own writable
            // one from the same helper.
            cursor.close();
            database.close();

            if (!cachedFilesToDelete.isEmpty()) {
                Logger.logDebug(TAG, "files to delete: " + cachedFilesToDelete.size());

                // expired entries are removed on the thread pool
                ThreadPoolManager.execute(() -> {
                    // Each removeCachedItem call takes databaseAndInMemoryCacheLock, so this task
                    // waits until initialization releases it. A failed row is logged and skipped,
                    // and only the successful removals are counted toward the event.
                    int deleted = 0;
                    SQLiteDatabase db = dbHelper.getWritableDatabase();
                    for (CachedFileMetadata fileToDelete : cachedFilesToDelete) {
                        try {
                            removeCachedItem(context, fileToDelete, db);
                            deleted++;
                        } catch (Exception e) {
                            Logger.logDebugException("Exception thrown while removing file from cache. file URL: " + fileToDelete.url, e);
                        }
                    }
                    db.close();
                    Logger.logDebug(TAG, "done deleting files");
                    if (deleted > 0) {
                        EventLogManager.getInstance().logCachedFilesDeletedEvent(deleted);
                    }
                });
            }
        }
    }

    /**
     * Plain concatenation with no separator between the template id and the URL.
     */
    private String getLookupKeyFromUrlAndTemplate(String appTemplateId, String url) {
        return appTemplateId + url;
    }

    /**
     * Returns true only if the file was actually removed. Errors are logged, not thrown, so
     * callers can keep deleting other files.
     */
    private boolean deleteFileFromCache(Context context, String fileNameOrPath) {
        try {
            // Stored file names may be bare, as listed from the cache directory, so they are
            // resolved against the cache path first.
            if (!Util.isAbsolutePath(fileNameOrPath)) {
                fileNameOrPath = Util.combinePaths(getOfflineCachePath(context), fileNameOrPath);
            }

            File fileToDelete = new File(fileNameOrPath);
            boolean deleted = fileToDelete.delete();

            if (deleted) {
                Logger.logDebug("deleted file " + fileNameOrPath + " from offline cache");
            } else {
                Logger.logDebug("failed to deleted file " + fileNameOrPath + " from offline cache");
            }

            return deleted;
        } catch (Exception e) {
            Logger.logDebugException("failed to delete file in offline cache", e);
            return false;
        }
    }

    /**
     * Downloads every entry of the template that has no file and is not pending deletion.
     * totalRequestedFiles is the caller's URL count before filtering and is only passed through to
     * progress reports. onDone runs exactly once, either right away or after the batch finishes.
     */
    private void updateFilesInCacheForTemplate(final Context context,
                                               final String appId,
                                               final String authCookie,
                                               final int totalRequestedFiles,
                                               final Runnable onDone) {
        Logger.logDebug("updating files in cache for template");

        synchronized (databaseAndInMemoryCacheLock) {
            List<CachedFileMetadata> newFileMetadata = new ArrayList<>();
            // A template with no entries gets an empty list, so the loop below has something to
            // iterate.
            if (!cachedFileMetadataMap.containsKey(appId)) {
                cachedFileMetadataMap.put(appId, new ArrayList<CachedFileMetadata>());
            }

            for (CachedFileMetadata f : cachedFileMetadataMap.get(appId)) {
                if (f.filePath == null && !f.isPendingDeletion()) {
                    newFileMetadata.add(f);
                }
            }

            List<FileDownloader.DownloadRequest> requests = new ArrayList<>();
            final Map<String, CachedFileMetadata> urlToMetadataMap = new HashMap<>();

            for (CachedFileMetadata f : newFileMetadata) {
                // A random UUID plus the URL's extension keeps names unique in the shared
                // directory. Example: "…/x.jpg" becomes something like "<uuid>.jpg".
                String fileName = UUID.randomUUID().toString() + Util.getFileExtensionFromUrl(f.url);
                String fullPath = Util.combinePaths(getOfflineCachePath(context), fileName);
                File file = new File(fullPath);
                String absolutePath = file.getAbsolutePath();

                requests.add(new FileDownloader.DownloadRequest(f.url, absolutePath));

                urlToMetadataMap.put(f.url, f);
            }

            // With nothing to download, the completion listener receives NoUpdate before onDone
            // runs. In the download branch, onDone runs before the CacheChanged notice.
            if (requests.size() == 0) {
                Logger.logDebug("no files to cache");

                if (cacheCompletedListener != null) {
                    CachingCompletionInfo completionInfo = new CachingCompletionInfo(CachingCompletionType.NoUpdate);
                    cacheCompletedListener.onCachingComplete(completionInfo);
                }

                onDone.run();
            } else {
                Logger.logDebug("starting to cache files");

                // Progress counters are atomic because onProgress may be called from the
                // downloader's threads.
                final int totalFilesToCache = requests.size();

                final AtomicInteger filesCached = new AtomicInteger(0);
                final AtomicInteger filesFailedToCache = new AtomicInteger(0);

                currentCachingCancellation = FileDownloader.downloadMultipleFiles(requests, authCookie, new FileDownloader.MultipleFileDownloadProgressListener() {
                    @Override
                    public void onProgress(FileDownloader.SingleFileDownloadResult result) {
                        // Only successful downloads write their file name and MIME type back to
                        // the row and the metadata. A failed entry keeps a null filePath, so the
                        // next update tries it again.
                        if (result.getStatus() == Status.Success) {
                            Logger.logDebug("cached url (" + filesCached + "/" + totalFilesToCache + ") : " + result.getUrl());
                            filesCached.getAndIncrement();
                            updateCacheForDownloadedFile(context, urlToMetadataMap.get(result.getUrl()), result.getFileName(), result.getMimeType());
                        } else {
                            Logger.logDebug("did NOT cache url: " + result.getUrl());
                            filesFailedToCache.getAndIncrement();
                        }

                        // Example: 10 URLs requested, 4 needing a download, 3 done and 1 failed
                        // give the report (10, 4, 3, 1).
                        if (cacheProgressListener != null) {
                            CachingProgressInfo info = new CachingProgressInfo(totalRequestedFiles, totalFilesToCache, filesCached.get(), filesFailedToCache.get());
                            cacheProgressListener.onProgress(info);
                        }
                    }
                }, new FileDownloader.MultipleFileDownloadFinishedListener() {
                    @Override
                    public void onFinished(FileDownloader.MultipleFileDownloadResult result) {
                        // onDone here is the replay runnable, which pops this request and starts
                        // any queued ones.
                        Logger.logDebug("finished caching offline content");
                        onDone.run();

                        if (cacheCompletedListener != null) {
                            CachingCompletionInfo completionInfo = new CachingCompletionInfo(CachingCompletionType.CacheChanged);
                            cacheCompletedListener.onCachingComplete(completionInfo);
                        }
                    }
                });
            }
        }
    }

    /**
     * Writes the downloaded file name and MIME type to the row first, then into the shared
     * metadata object, so lookups see the file once it is recorded.
     */
    private void updateCacheForDownloadedFile(Context context, CachedFileMetadata metadata, String fileName, String mimeType) {
        synchronized (databaseAndInMemoryCacheLock) {
            AppSheetDatabaseOpenHelper dbHelper = new AppSheetDatabaseOpenHelper(context);
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            SQLiteStatement statement = db.compileStatement("UPDATE CachedFilesForTemplate SET FileName = ?, MimeType = ? WHERE Id = ?");
            statement.bindAllArgsAsStrings(new String[]{fileName, mimeType, String.valueOf(metadata.id)});
            statement.execute();
            db.close();

            metadata.filePath = fileName;
            metadata.mimeType = mimeType;
        }
    }

    /**
     * Both this object's monitor and the queue lock are taken. If another request is already at
     * the head of the queue, this one just waits there and returns. Otherwise it updates the rows
     * and then starts the downloads. The new URL list replaces the template's old set: URLs that
     * are no longer listed become pending deletion.
     */
    public synchronized void setCachedFilesForAppTemplate(final Context context,
                                                          final String appId,
                                                          final String authCookie,
                                                          String[] urls,
                                                          final Runnable onDone) {
        synchronized (requestQueueLock) {
            requestQueue.add(new CacheRequest(appId, urls, onDone));

            // A size above one means a request is already running, and this one will be replayed
            // by that request's nextRequestRunnable.
            if (requestQueue.size() > 1) {
                return;
            }
        }

        // Runs when this request's downloads finish. It removes this request from the head,
        // replays all waiting ones in order and then calls this request's own onDone. Each replay
        // uses the authCookie captured by this call.
        final Runnable nextRequestRunnable = new Runnable() {
            @Override
            public void run() {
                List<CacheRequest> waitingRequests;
                synchronized (requestQueueLock) {
                    if (requestQueue.isEmpty()) {
                        return;
                    }
                    // Polling the head first means the first replayed request finds an empty queue
                    // and runs, while the later ones queue behind it.
                    requestQueue.poll();
                    waitingRequests = new ArrayList<>(requestQueue);
                    requestQueue.clear();
                }
                // started outside the queue lock: setCachedFilesForAppTemplate takes this object's lock first
                for (CacheRequest nextRequest : waitingRequests) {
                    setCachedFilesForAppTemplate(context, nextRequest.appId, authCookie, nextRequest.urls, nextRequest.callback);
                }
                onDone.run();
            }
        };

        // The rest of the work runs under the data lock, so the maps and rows cannot change
        // between the diff and the writes.
        synchronized (databaseAndInMemoryCacheLock) {
            int originalUrlsCount = urls.length;

            HashSet<String> uniqueUrlSet = new HashSet<>();
            for (String url : urls) {
                // Drops empty and whitespace-only URLs, and the HashSet removes duplicates.
                // Example: ["a", "", "  ", "a", "b"] leaves {a, b}, while originalUrlsCount stays
                // 5.
                if (url.length() != 0 && !url.equals(" ") && !url.matches("^\\s+$")) {
                    uniqueUrlSet.add(url);
                }
            }

            urls = uniqueUrlSet.toArray(new String[0]);
            Logger.logDebug("filtered out empty and duplicate urls from cache list, left with this many: " + urls.length);

            List<CachedFileMetadata> existingItems;

            if (cachedFileMetadataMap.containsKey(appId)) {
                // A copy, so removing matched entries below leaves the stored list alone. Whatever
                // stays in it afterwards is no longer wanted.
                existingItems = new ArrayList<>(cachedFileMetadataMap.get(appId));
            } else {
                existingItems = new ArrayList<>();
            }

            List<String> itemsToInsert = new ArrayList<>();
            SQLiteDatabase database = null;

            for (String newItemUrl : urls) {
                // A URL already known for this template is not inserted again. Its existing entry
                // and any downloaded file are reused.
                if (cachedUrlMetadataMap.containsKey(getLookupKeyFromUrlAndTemplate(appId, newItemUrl))) {
                    CachedFileMetadata existingItem = cachedUrlMetadataMap.get(getLookupKeyFromUrlAndTemplate(appId, newItemUrl));
                    existingItems.remove(existingItem);

                    // A URL that comes back within the grace period gets its deletion mark cleared
                    // instead of being inserted again, which keeps its file.
                    if (existingItem.isPendingDeletion()) {
                        // this is a recovery
                        if (database == null)
                            database = getWriteableDb(context);

                        recoverCachedItemPendingDeletion(existingItem, database);
                    }

                    continue;
                }

                itemsToInsert.add(newItemUrl);
            }

            // The writable database is opened lazily and only when there is something to write. It
            // is shared by all the writes in this call and closed once afterwards.
            if (existingItems.size() > 0 || itemsToInsert.size() > 0) {
                if (database == null)
                    database = getWriteableDb(context);

                // Marking only stamps the time. The rows and files stay until a start-up after the
                // 7-day window.
                for (int i = 0; i < existingItems.size(); i++) {
                    markCachedItemPendingDeletion(existingItems.get(i), database);
                }

                for (String item : itemsToInsert) {
                    addCachedItem(appId, item, database);
                }
            }

            if (database != null) {
                database.close();
            }

            // Called even when nothing changed, so entries left without a file by earlier failed
            // downloads get another attempt.
            updateFilesInCacheForTemplate(context, appId, authCookie, originalUrlsCount, nextRequestRunnable);
        }
    }

    /**
     * True only if an entry exists, is not pending deletion, has a filePath and that file is still
     * on disk.
     */
    public boolean containsCachedDataForUrl(Context context, String appId, String url) {
        synchronized (databaseAndInMemoryCacheLock) {
            String lookupKey = getLookupKeyFromUrlAndTemplate(appId, url);
            if (cachedUrlMetadataMap.containsKey(lookupKey)) {
                CachedFileMetadata metadata = cachedUrlMetadataMap.get(lookupKey);

                // The map may hold a null value for a key, so presence alone is not enough.
                if (metadata == null) return false;

                // Logs a stack trace so that reads of a dropped entry can be found, then reports
                // the entry as missing.
                if (metadata.isPendingDeletion()) {
                    String errorMessage = "Attempting to access cached file pending deletion. file url: " + metadata.url;
                    Logger.logDebugException(errorMessage, new Throwable("Attempting to access cached file pending deletion"));
                    return false;
                }

                // A missing file gives false even when the row says it was downloaded.
                if (!Util.isNullOrEmpty(metadata.filePath)) {
                    return new File(metadata.filePath).exists();
                }

                return false;
            }

            return false;
        }
    }

    /**
     * Gives the live shared metadata object, not a copy. It is null under every condition in which
     * containsCachedDataForUrl is false.
     */
    public CachedFileMetadata getCachedDataForUrl(Context context, String appId, String url) {
        synchronized (databaseAndInMemoryCacheLock) {
            if (containsCachedDataForUrl(context, appId, url)) {
                return cachedUrlMetadataMap.get(getLookupKeyFromUrlAndTemplate(appId, url));
            }

            return null;
        }
    }

    /**
     * The listener is called from the download callbacks as well as from the calling thread of
     * setCachedFilesForAppTemplate.
     */
    public void setCacheCompletedListener(CacheCompletedListener listener) {
        this.cacheCompletedListener = listener;
    }

    public void setCacheProgressListener(CacheProgressListener listener) {
        this.cacheProgressListener = listener;
    }

    public void clearCacheCompletedListener() {
        this.cacheCompletedListener = null;
    }

    public void clearCacheProgressListener() {
        this.cacheProgressListener = null;
    }

    // removes all cached entries from the database and deletes their files
    public void clearCache(Context context) {
        synchronized (databaseAndInMemoryCacheLock) {
            // Cancels the running batch and drops queued requests before any rows are removed.
            cancelCurrentCaching();

            // Template keys stay in the map with empty lists. Only their entries are removed.
            for (String appTemplateId : cachedFileMetadataMap.keySet()) {
                removeAllCachedItemsForAppTemplate(context, appTemplateId);
            }
        }
    }

    /**
     * Takes index 0 until the list is empty. Each pass removes the entry from both maps, deletes
     * its row and deletes its file, and all passes share one writable connection.
     */
    private void removeAllCachedItemsForAppTemplate(Context context, String appTemplateId) {
        synchronized (databaseAndInMemoryCacheLock) {
            List<CachedFileMetadata> appCache = cachedFileMetadataMap.get(appTemplateId);

            if (appCache != null) {
                SQLiteDatabase db = getWriteableDb(context);

                while (!appCache.isEmpty()) {
                    CachedFileMetadata cachedItem = appCache.get(0);
                    cachedUrlMetadataMap.remove(getLookupKeyFromUrlAndTemplate(appTemplateId, cachedItem.url));
                    cachedFileMetadataMap.get(appTemplateId).remove(cachedItem);
                    removeCachedItem(context, cachedItem, db);
                }

                db.close();
            }
        }
    }

    /**
     * Each call makes a new helper. The caller must close the returned database.
     */
    private SQLiteDatabase getWriteableDb(Context context) {
        AppSheetDatabaseOpenHelper dbHelper = new AppSheetDatabaseOpenHelper(context);
        return dbHelper.getWritableDatabase();
    }

    /**
     * Deletes the row by id and then its file, if one was downloaded. The in-memory maps are left
     * to the caller.
     */
    private void removeCachedItem(Context context, CachedFileMetadata item, SQLiteDatabase db) {
        synchronized (databaseAndInMemoryCacheLock) {
            SQLiteStatement statement = db.compileStatement("DELETE FROM CachedFilesForTemplate WHERE ID = ? ");
            statement.bindString(1, String.valueOf(item.id));
            statement.execute();

            if (!Util.isNullOrEmpty(item.filePath)) {
                deleteFileFromCache(context, item.filePath);
            }
        }
    }

    /**
     * Inserts a row with only the template and URL, reads back its id, and registers a metadata
     * object with a null filePath, so the next download pass picks it up.
     */
    private void addCachedItem(String appId, String url, SQLiteDatabase db) {
        synchronized (databaseAndInMemoryCacheLock) {
            SQLiteStatement statement = db.compileStatement("INSERT INTO CachedFilesForTemplate (TemplateId, Url) Values (?, ?)");

            statement.bindAllArgsAsStrings(new String[]{appId, url});
            statement.execute();

            // last_insert_rowid is per connection, so it must run on the same db that did the
            // insert.
            statement = db.compileStatement("SELECT last_insert_rowid() FROM CachedFilesForTemplate");

            long newId = statement.simpleQueryForLong();
            CachedFileMetadata metadata = new CachedFileMetadata(newId, url, null, null, null);

            if (!cachedFileMetadataMap.containsKey(appId)) {
                cachedFileMetadataMap.put(appId, Collections.<CachedFileMetadata> synchronizedList(new ArrayList<CachedFileMetadata>()));
            }

            cachedFileMetadataMap.get(appId).add(metadata);

            cachedUrlMetadataMap.put(getLookupKeyFromUrlAndTemplate(appId, url), metadata);
        }
    }

    /**
     * An entry that is already pending keeps its first timestamp, so being dropped again does not
     * restart the 7-day window.
     */
    private void markCachedItemPendingDeletion(CachedFileMetadata metadata, SQLiteDatabase db) {
        if (metadata.isPendingDeletion()) {
            return;
        }

        synchronized (databaseAndInMemoryCacheLock) {
            long currentTimeStamp = System.currentTimeMillis();
            SQLiteStatement statement = db.compileStatement("UPDATE CachedFilesForTemplate SET DeletionTimeStamp = ? WHERE Id = ?");
            statement.bindLong(1, currentTimeStamp);
            statement.bindLong(2, metadata.id);
            statement.execute();

            metadata.setDeletionTimestamp(currentTimeStamp);
        }
    }

    private void recoverCachedItemPendingDeletion(CachedFileMetadata metadata, SQLiteDatabase db) {
        // The time spent pending is read before the timestamp is cleared. Once cleared,
        // getSecondsInPending would return 0.
        EventLogManager.getInstance().logCachedFileRecoveredEvent(metadata.getSecondsInPending());

        synchronized (databaseAndInMemoryCacheLock) {
            SQLiteStatement statement = db.compileStatement("UPDATE CachedFilesForTemplate SET DeletionTimeStamp = ? WHERE Id = ?");
            statement.bindNull(1);
            statement.bindLong(2, metadata.id);
            statement.execute();

            metadata.setDeletionTimestamp(null);
        }
    }

    /**
     * Does nothing to the download if no batch is running, but it always empties the queue.
     */
    private void cancelCurrentCaching() {
        if (currentCachingCancellation != null) {
            currentCachingCancellation.cancel();
            currentCachingCancellation = null;
        }

        synchronized (requestQueueLock) {
            requestQueue.clear();
        }
    }

    /**
     * One cached URL of one template: row id, URL, and the MIME type and file path filled in after
     * download. The deletion timestamp decides whether the entry is live, pending or expired.
     */
    public static class CachedFileMetadata {
        private final long id;
        private final String url;
        private String mimeType;
        private String filePath;

        // null unless the entry is pending deletion
        private Long deletionTimestamp;

        CachedFileMetadata(long id, String url, String mimeType, String filePath, Long deletionTimestamp) {
            this.id = id;
            this.url = url;
            this.mimeType = mimeType;
            this.filePath = filePath;
            this.deletionTimestamp = deletionTimestamp;
        }

        public String getFilePath() {
            return filePath;
        }

        public String getMimeType() {
            return mimeType;
        }

        public void setDeletionTimestamp(Long timestamp) {
            deletionTimestamp = timestamp;
        }

        public boolean isPendingDeletion() {
            return deletionTimestamp != null;
        }

        /**
         * Example: marked at T, this turns true only once the current time passes T + 604,800,000
         * ms.
         */
        public boolean shouldDelete() {
            return isPendingDeletion() && System.currentTimeMillis() > (deletionTimestamp + PENDING_DELETION_TTL);
        }

        /**
         * Integer division by 1000: 90,500 ms pending gives 90 seconds. An entry that is not
         * pending gives 0.
         */
        public long getSecondsInPending() {
            return isPendingDeletion() ? (System.currentTimeMillis() - deletionTimestamp) / 1000 : 0;
        }
    }

    public interface CacheProgressListener {
        void onProgress(CachingProgressInfo info);
    }

    public interface CacheCompletedListener {
        void onCachingComplete(CachingCompletionInfo completionInfo);
    }

    /**
     * Holds the arguments needed to replay a queued update. The auth cookie is not kept here.
     */
    private static class CacheRequest {
        private final String appId;
        private final String[] urls;
        private final Runnable callback;

        CacheRequest(String appId, String[] urls, Runnable callback) {
            this.appId = appId;
            this.urls = urls;
            this.callback = callback;
        }
    }
}
