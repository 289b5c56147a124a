package valmeMex.valmeMex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebViewClient;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Shadows;

import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/** Job 15: the page's files are cached with the auth cookie and served to the WebView from the cache. */
public class OfflineCacheTest extends AppTest {
    private HttpServer server;
    private final List<String> cookies = new CopyOnWriteArrayList<>();

    @Before
    public void startServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            cookies.add(exchange.getRequestHeaders().getFirst("Cookie"));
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

    private WebResourceResponse intercept(String url) {
        WebResourceRequest request = new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return false; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return new HashMap<>(); }
        };
        WebViewClient client = Shadows.shadowOf(webView).getWebViewClient();
        return client.shouldInterceptRequest(webView, request);
    }

    @Test
    public void filesAreCachedServedAndCleared() throws Exception {
        startLoaded();
        page("setAuthCookie", "secret");
        page("setCurrentTemplate", "MyApp");
        page("cacheFiles", "[\"" + url("/a.txt") + "\",\"" + url("/b.txt") + "\"]", "MyApp", "cachingDone()");
        await(() -> evaluatedContains("cachingDone()"));

        assertEquals(2, cookies.size());
        assertTrue(cookies.toString(), cookies.get(0).contains(".JEENEEATH=secret"));
        assertTrue(evaluatedContains("JeeneeBrowserAPI.offlineProgressChanged("));
        await(() -> evaluatedContains("nativeCacheComplete"));

        WebResourceResponse cached = intercept(url("/a.txt"));
        assertEquals("text/plain", cached.getMimeType());
        assertEquals("content of /a.txt", new String(cached.getData().readAllBytes()));
        assertEquals(2, cookies.size());

        page("clearCache");
        assertNull(intercept(url("/a.txt")));
    }
}
