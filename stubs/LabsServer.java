/*
 * Stand-in for the Labs server, which can't be reached here. It serves only the call the library
 * makes, GET /api/check_version?token=...&platform=..., from a tab-separated apps file read again
 * on each request: token, platform, latest_version, application_url, changelog, last_deployed.
 * Start: java stubs/LabsServer.java <port> <apps file>; it listens on 127.0.0.1.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

public class LabsServer {

    private static final String[] KEYS = {"latest_version", "application_url", "changelog", "last_deployed"};

    public static void main(String[] args) throws IOException {
        final Path apps = Paths.get(args[1]);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/api/check_version", exchange -> checkVersion(exchange, apps));
        server.start();
        System.out.println("Labs stand-in listening on http://127.0.0.1:" + server.getAddress().getPort() + "/api");
    }

    private static void checkVersion(HttpExchange exchange, Path apps) throws IOException {
        Map<String, String> query = new HashMap<>();
        String rawQuery = exchange.getRequestURI().getRawQuery();
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            String[] keyValue = pair.split("=", 2);
            query.put(URLDecoder.decode(keyValue[0], StandardCharsets.UTF_8),
                    keyValue.length > 1 ? URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8) : "");
        }

        int status = 404;
        String body = "{\"error\":\"unknown token\"}";
        for (String line : Files.readAllLines(apps, StandardCharsets.UTF_8)) {
            String[] fields = line.split("\t", -1);
            if (fields.length >= 6 && fields[0].equals(query.get("token")) && fields[1].equals(query.get("platform"))) {
                StringBuilder json = new StringBuilder("{");
                for (int i = 0; i < KEYS.length; i++) {
                    json.append(i > 0 ? "," : "").append('"').append(KEYS[i]).append("\":").append(quote(fields[i + 2]));
                }
                status = 200;
                body = json.append('}').toString();
                break;
            }
        }

        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String quote(String value) {
        StringBuilder quoted = new StringBuilder("\"");
        for (char c : value.toCharArray()) {
            if (c == '"' || c == '\\') {
                quoted.append('\\').append(c);
            } else if (c < 0x20) {
                quoted.append(String.format("\\u%04x", (int) c));
            } else {
                quoted.append(c);
            }
        }
        return quoted.append('"').toString();
    }
}
