// A stand-in for the update server that ForceUpdateSdk asks, which can't be had here. It computes each
// answer from the query, stubs/apps.properties and the clock. Start it from the project's root with
// `java stubs/UpdateServer.java PORT`; it listens on localhost.
package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import static java.nio.charset.StandardCharsets.UTF_8;

public class UpdateServer {

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]));
    }

    public static HttpServer start(int port) throws IOException {
        Properties apps = new Properties();
        try (InputStream in = new FileInputStream("stubs/apps.properties")) {
            apps.load(in);
        }
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/accessblocking/check.php", exchange -> {
            byte[] body = answer(apps, exchange.getRequestURI().getRawQuery()).getBytes(UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return server;
    }

    static String answer(Properties apps, String query) {
        Map<String, String> params = new HashMap<>();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            String[] keyValue = pair.split("=", 2);
            params.put(URLDecoder.decode(keyValue[0], UTF_8), keyValue.length > 1 ? URLDecoder.decode(keyValue[1], UTF_8) : "");
        }
        String id = params.get("id");
        String version = params.get("version");
        if (id == null || version == null || !"android".equals(params.get("os"))) {
            return error(400, "Expected id, version and os=android, got: " + query);
        }
        String latest = apps.getProperty(id + ".latest");
        if (latest == null) {
            return error(404, "Unknown app: " + id);
        }
        String forceUpdate = compare(version, apps.getProperty(id + ".minimum")) < 0 ? "yes"
                : compare(version, latest) < 0 ? "optional" : "no";
        long timestamp = System.currentTimeMillis() / 1000 + Long.parseLong(apps.getProperty("cachePeriod"));
        return "{\"statusCode\":200,\"forceUpdate\":" + quote(forceUpdate)
                + ",\"softwareVersion\":" + quote(latest)
                + ",\"recentChange\":" + quote(apps.getProperty(id + ".recentChange"))
                + ",\"datePublished\":" + quote(apps.getProperty(id + ".datePublished"))
                + ",\"timestamp\":" + timestamp + "}";
    }

    /** Compares versions numerically, part by part: 1.10 is above 1.9, and 1.0 equals 1. */
    static int compare(String a, String b) {
        String[] partsA = a.split("\\.");
        String[] partsB = b.split("\\.");
        for (int i = 0; i < Math.max(partsA.length, partsB.length); i++) {
            int partA = i < partsA.length ? Integer.parseInt(partsA[i]) : 0;
            int partB = i < partsB.length ? Integer.parseInt(partsB[i]) : 0;
            if (partA != partB) {
                return Integer.compare(partA, partB);
            }
        }
        return 0;
    }

    static String error(int statusCode, String description) {
        return "{\"statusCode\":" + statusCode + ",\"statusDescription\":" + quote(description) + "}";
    }

    static String quote(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n") + "\"";
    }
}
