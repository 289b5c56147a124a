/*
 * Tests the offline file cache end to end against a local JDK HttpServer. The server answers each
 * path with text naming that path, records every request's Cookie header, and holds any /slow/
 * request on a latch. The tests start caching through page calls, wait for the completion script,
 * and then read files back through the WebView request interceptor. The interceptor gives null
 * when nothing is cached for the current template. The number of recorded cookies also shows that
 * serving or re-listing a cached file caused no further download. The request queue and the
 * singleton are reached by reflection.
 */
package valmeMex.valmeMex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.webkit.WebResourceResponse;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import valmeMex.valmeMex.storage.AppSheetDatabaseOpenHelper;
import valmeMex.valmeMex.storage.OfflineCache;

import android.database.sqlite.SQLiteDatabase;

import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.CopyOnWriteArrayList;

/** The page's files are cached with the auth cookie and served to the WebView from the cache. */
public class OfflineCacheTest extends AppTest {
    private HttpServer server;
    /**
     * A thread-safe list, because the server's handler threads add to it while the test thread
     * reads it.
     */
    private final List<String> cookies = new CopyOnWriteArrayList<>();
    /**
     * Released once to let a held /slow/ download finish. The handler waits at most 4 seconds for
     * it, so a test that never releases it does not hold the request forever.
     */
    private final CountDownLatch slowDownload = new CountDownLatch(1);

    @Before
    public void startServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            cookies.add(exchange.getRequestHeaders().getFirst("Cookie"));
            if (exchange.getRequestURI().getPath().startsWith("/slow/")) {
                try {
                    slowDownload.await(4, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    // HttpHandler.handle may throw only IOException, so the interrupt is wrapped
                    // in one.
                    throw new IOException(e);
                }
            }
            // The body names the path, so /a.txt gives "content of /a.txt" and each assertion can
            // tell which file was served.
            byte[] body = ("content of " + exchange.getRequestURI().getPath()).getBytes();
            exchange.getResponseHeaders().add("Content-Type", "text/plain");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    @Test
    public void filesAreCachedServedAndCleared() throws Exception {
        startLoaded();
        page("setAuthCookie", "secret");
        page("setCurrentTemplate", "MyApp");
        page("cacheFiles", "[\"" + url("/a.txt") + "\",\"" + url("/b.txt") + "\"]", "MyApp", "cachingDone()");
        // cachingDone() is the script passed to run once caching for the template has finished.
        await(() -> evaluatedContains("cachingDone()"));

        // One request per URL, and the first one carries the auth cookie as .JEENEEATH.
        assertEquals(2, cookies.size());
        assertTrue(cookies.toString(), cookies.get(0).contains(".JEENEEATH=secret"));
        assertTrue(evaluatedContains("JeeneeBrowserAPI.offlineProgressChanged("));
        await(() -> evaluatedContains("nativeCacheComplete"));

        WebResourceResponse cached = intercept(url("/a.txt"));
        assertEquals("text/plain", cached.getMimeType());
        assertEquals("content of /a.txt", new String(cached.getData().readAllBytes()));
        // Still two requests: serving from the cache made no new download.
        assertEquals(2, cookies.size());

        page("clearCache");
        // After clearCache the interceptor returns null, which leaves the WebView to load from the
        // network.
        assertNull(intercept(url("/a.txt")));
    }

    @Test
    public void removedUrlsWaitSevenDaysThenAreDeletedUnlessRecovered() throws Exception {
        startLoaded();
        page("setCurrentTemplate", "MyApp");
        String a = url("/a.txt");
        String b = url("/b.txt");
        cache("[\"" + a + "\",\"" + b + "\"]", "first()");
        // Path of b's cached file, kept so the test can watch the file on disk after b leaves the
        // list.
        String bPath = OfflineCache.getInstance(activity).getCachedDataForUrl(activity, "MyApp", b).getFilePath();

        // A list without b hides b from the interceptor at once but keeps its file, marked for
        // later deletion.
        cache("[\"" + a + "\"]", "second()");
        assertNull(intercept(b));
        assertTrue(new File(bPath).exists());

        // Listing b again brings it back from the kept file.
        cache("[\"" + a + "\",\"" + b + "\"]", "third()");
        assertEquals("content of /b.txt", new String(intercept(b).getData().readAllBytes()));

        cache("[\"" + a + "\"]", "fourth()");
        SQLiteDatabase db = new AppSheetDatabaseOpenHelper(activity).getWritableDatabase();
        // Backdates every pending deletion to eight days ago, beyond the seven-day wait.
        db.execSQL("UPDATE CachedFilesForTemplate SET DeletionTimeStamp = ? WHERE DeletionTimeStamp IS NOT NULL",
                new Object[]{System.currentTimeMillis() - TimeUnit.DAYS.toMillis(8)});
        db.close();
        // Clearing the singleton makes getInstance build a new cache, and the test expects the
        // expired file to be removed once that happens.
        ReflectionHelpers.setStaticField(OfflineCache.class, "instance", null);
        OfflineCache.getInstance(activity);
        await(() -> !new File(bPath).exists());
        // Still two requests: re-listing b and the later runs reused the cached copies.
        assertEquals(2, cookies.size());
    }

    @Test
    public void cachingAskedForWhileAnotherRunsIsDoneInTurn() throws Exception {
        startLoaded();
        // The live queue is read once and then polled. Each cacheFiles call should add one entry
        // while the first is held on its slow download.
        Queue<?> requestQueue = ReflectionHelpers.getField(OfflineCache.getInstance(activity), "requestQueue");
        page("cacheFiles", "[\"" + url("/slow/app/index.js") + "\"]", "First", "firstSync()");
        await(() -> requestQueue.size() == 1);
        page("cacheFiles", "[\"" + url("/app/index.js") + "\",\"" + url("/app/styles.css") + "\"]", "Second", "secondSync()");
        await(() -> requestQueue.size() == 2);
        page("cacheFiles", "[\"" + url("/img/logo.png") + "\"]", "Third", "thirdSync()");
        await(() -> requestQueue.size() == 3);
        // Releasing the held download lets all three queued requests run.
        slowDownload.countDown();

        await(() -> evaluatedContains("firstSync()") && evaluatedContains("secondSync()") && evaluatedContains("thirdSync()"));
        // Each request cached under its own template, so each file is checked with that template
        // set as current.
        page("setCurrentTemplate", "Second");
        assertEquals("content of /app/styles.css", new String(intercept(url("/app/styles.css")).getData().readAllBytes()));
        page("setCurrentTemplate", "Third");
        assertEquals("content of /img/logo.png", new String(intercept(url("/img/logo.png")).getData().readAllBytes()));
    }

    @Test
    public void cachingAskedForJustAsAnotherFinishesDoesNotHang() throws Exception {
        startLoaded();
        OfflineCache cache = OfflineCache.getInstance(activity);
        Queue<?> requestQueue = ReflectionHelpers.getField(cache, "requestQueue");
        page("cacheFiles", "[\"" + url("/slow/app/index.js") + "\"]", "First", "firstSync()");
        await(() -> requestQueue.size() == 1);
        page("cacheFiles", "[\"" + url("/app/index.js") + "\"]", "Second", "secondSync()");
        await(() -> requestQueue.size() == 2);

        // a third request from the page is inside setCachedFilesForAppTemplate when the first download finishes
        CountDownLatch thirdStarted = new CountDownLatch(1);
        // Holds the cache's monitor while releasing the slow download, then calls
        // setCachedFilesForAppTemplate. The finishing first request and this new one therefore
        // compete for the same lock, and the one-second sleep widens that window.
        Thread pageCall = new Thread(() -> {
            synchronized (cache) {
                slowDownload.countDown();
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    return;
                }
                cache.setCachedFilesForAppTemplate(activity, "Third", null, new String[]{url("/img/logo.png")}, thirdStarted::countDown);
            }
        });
        pageCall.setDaemon(true);
        pageCall.start();
        // join waits at most ten seconds, so a deadlock shows up as a thread that is still alive
        // rather than a hung test. Being a daemon, the thread cannot keep the JVM from exiting.
        pageCall.join(10000);
        assertFalse("deadlocked", pageCall.isAlive());

        // thirdStarted is counted down by the callback given to setCachedFilesForAppTemplate.
        await(() -> evaluatedContains("firstSync()") && evaluatedContains("secondSync()") && thirdStarted.getCount() == 0);
    }

    @Test
    public void clearingTheCacheTwiceLeavesItEmpty() {
        startLoaded();
        page("setCurrentTemplate", "MyApp");
        cache("[\"" + url("/a.txt") + "\"]", "done()");
        page("clearCache");
        // A second clear on an empty cache must neither fail nor leave anything behind.
        page("clearCache");
        assertNull(intercept(url("/a.txt")));
        // The offline folder under the app's files must still exist and be empty.
        assertEquals(0, new File(activity.getFilesDir(), "offline").list().length);
    }

    private void cache(String urls, String done) {
        // Always caches under the MyApp template and waits for the given done script.
        page("cacheFiles", urls, "MyApp", done);
        await(() -> evaluatedContains(done));
    }
}
