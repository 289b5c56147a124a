/*
 * Downloads files over HTTP into local paths with one shared OkHttp client that has 5-second
 * connect and read timeouts. Each download becomes a status-bearing result object rather than an
 * exception. Single files go through a blocking call or a one-off thread. Batches run on a fixed
 * pool of five threads that share one iterator over the requests. Progress is reported per file, a
 * finished callback fires once the last result arrives, and a cancellation token makes later tasks
 * stop before they start a download.
 */
package valmeMex.valmeMex.helpers;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.apache.commons.io.IOUtils;

import valmeMex.valmeMex.generic.Status;

public class FileDownloader {
    private static final int KEEP_ALIVE_TIME = 1;
    private static final TimeUnit KEEP_ALIVE_TIME_UNIT = TimeUnit.SECONDS;
    private static final int DOWNLOADER_THREAD_COUNT = 5;
    private static final int DEFAULT_TIMEOUT_MILLISECONDS = 5000;
    private static final OkHttpClient client = newOkHttpClient();
    private static final String ContentTypeHeaderName = "Content-Type";
    private static final int STATIC_DOWNLOAD_RETRIES = 3;
    private static LinkedBlockingQueue<Runnable> downloadQueue = new LinkedBlockingQueue<Runnable>();
    /**
     * Core and maximum size are both 5, so exactly five workers drain an unbounded queue. Tasks
     * from every batch share this pool, and extra tasks wait rather than being rejected.
     */
    private static ThreadPoolExecutor downloadThreadPool = new ThreadPoolExecutor(DOWNLOADER_THREAD_COUNT, DOWNLOADER_THREAD_COUNT, KEEP_ALIVE_TIME, KEEP_ALIVE_TIME_UNIT, downloadQueue);

    private FileDownloader() {
    }

    /**
     * Starts a new thread for each call, so the listener is invoked on that background thread and
     * not on the caller's thread.
     */
    public static void download(final String url, final String pathToStoreFile, final String authCookie, final SingleDownloadFinishedListener finishedListener) {
        final FileDownloader.SingleDownloadFinishedListener singleDownloadFinishedListener = finishedListener;
        new Thread(new Runnable() {
            public void run() {
                singleDownloadFinishedListener.onFinished(FileDownloader.downloadSync(url, pathToStoreFile, authCookie));
            }
        }).start();
    }

    /**
     * Makes at most three attempts, and only a thrown exception such as a timeout leads to another
     * try. A response with an error status is returned as is for the caller to check. When an auth
     * cookie is given, it is sent as the ".JEENEEATH" cookie. After three thrown attempts, this
     * throws a generic Exception naming the URL.
     */
    public static Response downloadFileSync(String url, String authCookie) throws Exception {
        Request.Builder builder = new Request.Builder().url(url);
        if (authCookie != null) {
            builder.addHeader("Cookie", ".JEENEEATH=" + authCookie);
        }
        Request okHttpRequest = builder.build();
        for (int i = 0; i < STATIC_DOWNLOAD_RETRIES; i++) {
            try {
                return client.newCall(okHttpRequest).execute();
            } catch (Exception ex) {
                Logger.logDebug("failed to download url " + url + ", retrying (" + (STATIC_DOWNLOAD_RETRIES - i) + " tries left)");
            }
        }

        throw new Exception("ran out of retries downloading from url: " + url);
    }

    /**
     * Never throws: network failures, error statuses and write failures all come back as a failure
     * result carrying only the URL. The caller must branch on the status.
     */
    public static SingleFileDownloadResult downloadSync(final String url, final String pathToStoreFile, String authCookie) {
        Response response = null;
        try {
            response = downloadFileSync(url, authCookie);
        } catch (IOException ex) {
            Logger.logDebugException("failed to download file from url due to exception: " + url, ex);
            return SingleFileDownloadResult.newFailureResult(url);
        } catch (Exception ex) {
            Logger.logDebug("failed to download file from url: " + url);
            return SingleFileDownloadResult.newFailureResult(url);
        }

        // A non-2xx response is closed here so its connection is released before returning
        // failure.
        if (response == null || !response.isSuccessful()) {
            Logger.logDebug("failed to download file from url: " + url + "  response is null or failed");
            if (response != null) {
                response.close();
            }
            return SingleFileDownloadResult.newFailureResult(url);
        }

        FileOutputStream outputStream = null;
        try {
            outputStream = new FileOutputStream(pathToStoreFile);
            IOUtils.copy(response.body().byteStream(), outputStream);
        } catch (IOException ex) {
            Logger.logDebugException("failed to write pdf to output file", ex);
            return SingleFileDownloadResult.newFailureResult(url);
        } finally {
            if (response != null) {
                response.close();
            }
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException ex) {
                    Logger.logDebug("failed to close the output stream of a cached file: " + pathToStoreFile);
                }
            }
        }

        // The MIME type falls back to "unknown" when the server sends no Content-Type. The size is
        // the body's declared content length, and the saved path is stored as the file name.
        return new SingleFileDownloadResult(Status.Success, response.header(ContentTypeHeaderName, "unknown"), url, pathToStoreFile, response.body().contentLength());
    }

    /**
     * Queues one pool task per request. Each task pulls the next request from the shared iterator,
     * so tasks are not tied to particular requests. It returns at once with a token whose cancel()
     * stops tasks that have not yet begun.
     */
    public static MultipleFileDownloadCancellation downloadMultipleFiles(final Collection<DownloadRequest> filesToDownload, final String authCookie, final MultipleFileDownloadProgressListener progressListener, final MultipleFileDownloadFinishedListener finishedListener) {
        final MultipleFileDownloadCancellation cancellation = new MultipleFileDownloadCancellation();
        final ArrayList<SingleFileDownloadResult> result = new ArrayList<>();
        final Iterator<DownloadRequest> iterator = filesToDownload.iterator();
        final Object collectionLocker = new Object();
        final int totalInstances = filesToDownload.size();

        // With an empty collection no task is queued, so neither listener is ever called.
        for (int i = 0; i < totalInstances; i++) {
            downloadThreadPool.execute(new Runnable() {
                @Override
                public void run() {
                    // A task that sees cancellation returns without taking a request or adding a
                    // result. The result count then stays below totalInstances, and onFinished is
                    // not reached.
                    synchronized (cancellation.locker) {
                        if (cancellation.isCancelled) {
                            Logger.logDebug("offline caching cancelled");
                            return;
                        }
                    }

                    DownloadRequest currentRequest;
                    // The iterator is not thread-safe, so next() is guarded by the same lock that
                    // protects the result list.
                    synchronized (collectionLocker) {
                        currentRequest = iterator.next();
                    }

                    SingleFileDownloadResult singleFileDownloadResult = FileDownloader.downloadSync(currentRequest.url, currentRequest.pathToStoreFile, authCookie);
                    // Called on a pool thread, once per file, in completion order rather than
                    // request order.
                    progressListener.onProgress(singleFileDownloadResult);

                    // finish only once every requested file has produced a result
                    boolean noMoreDownloads;
                    synchronized (collectionLocker) {
                        result.add(singleFileDownloadResult);
                        noMoreDownloads = result.size() == totalInstances;
                    }

                    if (noMoreDownloads) {
                        finishedListener.onFinished(new MultipleFileDownloadResult(result));
                    }
                }
            });
        }
        return cancellation;
    }

    private static OkHttpClient newOkHttpClient() {
        return new OkHttpClient.Builder()
                .connectTimeout(DEFAULT_TIMEOUT_MILLISECONDS, TimeUnit.MILLISECONDS)
                .readTimeout(DEFAULT_TIMEOUT_MILLISECONDS, TimeUnit.MILLISECONDS)
                .build();
    }

    public static class SingleFileDownloadResult {
        private Status status;
        private String mimeType;
        private long size;
        private String url;
        private String fileName;

        /**
         * A failure has no MIME type, no file name and size 0, so only the URL identifies which
         * download failed.
         */
        public static SingleFileDownloadResult newFailureResult(String url) {
            return new SingleFileDownloadResult(Status.Failure, null, url, null, 0);
        }

        public SingleFileDownloadResult(Status status, String mimeType, String url, String fileName, long size) {
            this.status = status;
            this.mimeType = mimeType;
            this.url = url;
            this.fileName = fileName;
            this.size = size;
        }

        public Status getStatus() {
            return this.status;
        }

        public String getMimeType() {
            return this.mimeType;
        }

        public long getSize() {
            return this.size;
        }

        public String getUrl() {
            return this.url;
        }

        public String getFileName() {
            return this.fileName;
        }
    }

    public interface MultipleFileDownloadProgressListener {
        void onProgress(SingleFileDownloadResult singleFileDownloadResult);
    }

    public interface MultipleFileDownloadFinishedListener {
        void onFinished(MultipleFileDownloadResult result);
    }

    public static class MultipleFileDownloadResult {
        private ArrayList<SingleFileDownloadResult> singleFileDownloadResults;

        public MultipleFileDownloadResult(ArrayList<SingleFileDownloadResult> singleFileDownloadResults) {
            this.singleFileDownloadResults = singleFileDownloadResults;
        }

        public ArrayList<SingleFileDownloadResult> getSingleFileDownloadResults() {
            return singleFileDownloadResults;
        }
    }

    public interface SingleDownloadFinishedListener {
        void onFinished(SingleFileDownloadResult result);
    }

    public static class MultipleFileDownloadCancellation {
        private final Object locker = new Object();
        private boolean isCancelled = false;

        /**
         * A second call throws IllegalStateException, so callers must cancel a given token only
         * once.
         */
        public void cancel() {
            synchronized (this.locker) {
                if (this.isCancelled) {
                    throw new IllegalStateException("already cancelled");
                }
                this.isCancelled = true;
            }
        }
    }

    public static class DownloadRequest {
        private String url;
        private String pathToStoreFile;

        public DownloadRequest(String url, String pathToStoreFile) {
            this.url = url;
            this.pathToStoreFile = pathToStoreFile;
        }

        public String getUrl() {
            return url;
        }

        public String getPathToStoreFile() {
            return pathToStoreFile;
        }
    }
}
