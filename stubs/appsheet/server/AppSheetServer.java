// Stand-in for the AppSheet server (www.appsheet.com), which can't be had here: answers
// GET /template/homescreenshortcutconfig?appid=… from the apps it is given and serves the files it is given, over
// HTTPS on this machine. Tests point www.appsheet.com at it with the JVM settings in pom.xml (hosts file and
// trust store beside this file); the app's code is unchanged.
package appsheet.server;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.Closeable;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class AppSheetServer implements Closeable {
    private static final String SHORTCUT_CONFIG_PATH = "/template/homescreenshortcutconfig";

    private final HttpsServer server;
    private final Map<String, JsonObject> shortcutConfigs = new ConcurrentHashMap<>();
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();

    /** Starts serving on 127.0.0.1:port with the key in the PKCS12 key store. */
    public AppSheetServer(int port, String keyStorePath, String password) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStorePath)) {
            keyStore.load(in, password.toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, password.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);

        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", this::handle);
        server.start();
    }

    public void addApp(String appId, String homescreenAppName, String iconUrl) {
        JsonObject config = new JsonObject();
        config.addProperty("HomescreenAppName", homescreenAppName);
        config.addProperty("IconUrl", iconUrl);
        config.addProperty("Success", "true");
        shortcutConfigs.put(appId, config);
    }

    public void addFile(String path, byte[] content) {
        files.put(path, content);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body = files.get(path);
        if (SHORTCUT_CONFIG_PATH.equals(path)) {
            JsonObject config = shortcutConfigs.get(queryParameter(exchange.getRequestURI().getRawQuery(), "appid"));
            body = config == null ? null : config.toString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/json");
        }
        if (body == null) {
            exchange.sendResponseHeaders(404, -1);
        } else {
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
        }
        exchange.close();
    }

    private static String queryParameter(String query, String name) {
        if (query != null) {
            for (String pair : query.split("&")) {
                String[] keyValue = pair.split("=", 2);
                if (keyValue.length == 2 && keyValue[0].equals(name)) {
                    return URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8);
                }
            }
        }
        return null;
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
