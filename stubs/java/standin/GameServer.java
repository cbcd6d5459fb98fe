/*
 * Stand-in for the game's server (not the real one), for runs and tests on this machine: HTTPS on
 * 127.0.0.1:443 under the name app.downloads.example (stubs/hosts), with the certificate that the
 * build makes (target/standin.p12, also the JVM's trust store).
 *
 * It answers from a data folder: <app_id>.properties (lowest_code, market) and <app_id>.zip, the
 * game's pack.
 *   GET /app_download?app_id=..&code=..&sign=..  unknown game: code 0 and a message; code below
 *       lowest_code: code 103 with the market address as message; else code 200 with data.url and
 *       data.size of the pack
 *   GET /packs/<app_id>.zip  the pack, with Range: 206 from the offset asked, 416 past the end
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class GameServer {
    public static final String HOST = "https://app.downloads.example";

    private final HttpsServer server;
    private final File dataDir;

    public GameServer(File dataDir) throws Exception {
        this.dataDir = dataDir;
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            store.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);

        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/app_download", this::answer);
        server.createContext("/packs/", this::servePack);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private void answer(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getQuery();
        for (String pair : (raw == null ? "" : raw).split("&")) {
            int at = pair.indexOf('=');
            if (at > 0) {
                query.put(pair.substring(0, at), pair.substring(at + 1));
            }
        }
        String appId = query.getOrDefault("app_id", "").replaceAll("[^0-9A-Za-z_]", "");
        File game = new File(dataDir, appId + ".properties");
        String json;
        if (appId.isEmpty() || !game.isFile()) {
            json = "{\"code\":0,\"message\":\"游戏不存在\"}";
        } else {
            Properties props = new Properties();
            try (InputStream in = new FileInputStream(game)) {
                props.load(in);
            }
            long code = Long.parseLong(query.getOrDefault("code", "0"));
            if (code < Long.parseLong(props.getProperty("lowest_code", "0"))) {
                json = "{\"code\":103,\"message\":\"" + props.getProperty("market") + "\"}";
            } else {
                json = "{\"code\":200,\"data\":{\"url\":\"" + HOST + "/packs/" + appId + ".zip\",\"size\":"
                        + new File(dataDir, appId + ".zip").length() + "}}";
            }
        }
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private void servePack(HttpExchange exchange) throws IOException {
        String name = new File(exchange.getRequestURI().getPath()).getName();
        File pack = new File(dataDir, name);
        if (!pack.isFile()) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        long length = pack.length();
        long from = 0;
        String range = exchange.getRequestHeaders().getFirst("Range");
        if (range != null && range.startsWith("bytes=")) {
            from = Long.parseLong(range.substring(6, range.indexOf('-')));
            if (from >= length) {
                exchange.getResponseHeaders().set("Content-Range", "bytes */" + length);
                exchange.sendResponseHeaders(416, -1);
                exchange.close();
                return;
            }
            exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (length - 1) + "/" + length);
        }
        exchange.sendResponseHeaders(range == null ? 200 : 206, length - from);
        try (RandomAccessFile in = new RandomAccessFile(pack, "r"); OutputStream out = exchange.getResponseBody()) {
            in.seek(from);
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
            }
        } catch (IOException e) {
            // the app paused or left mid-transfer
        }
    }
}
