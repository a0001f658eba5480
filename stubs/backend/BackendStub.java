/*
 * Stand-in for the SDK's backend server, which cannot be had. It listens on 127.0.0.1 (the
 * library's backend-address setting) and answers, all POST with JSON replies
 * {"code":0,"message":"ok","data":...}:
 *   /sdk/ab_config                  the operator's AB config: "ab_config" of the config file
 *   /sdk/cross_diversion/entrance   "entrances"[activity_point of the body] of the config file
 *                                   (unknown point: {"is_active":false,"url":""})
 *   /sdk/activation/verify          refuses every code with 70101
 * The config file is read again on every request, so it can be edited while the stand-in runs.
 * Run: java stubs/backend/BackendStub.java stubs/backend/sample.json [port, default 18480]
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class BackendStub {

    private static final String NO_ENTRANCE = "{\"is_active\":false,\"url\":\"\"}";

    private final HttpServer server;
    private final Path configFile;

    private BackendStub(HttpServer server, Path configFile) {
        this.server = server;
        this.configFile = configFile;
    }

    public static BackendStub start(int port, Path configFile) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        BackendStub stub = new BackendStub(server, configFile);
        server.createContext("/", stub::handle);
        server.start();
        return stub;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String path = exchange.getRequestURI().getPath();
        int status = 200;
        String reply;
        try {
            String config = Files.readString(configFile);
            if ("/sdk/ab_config".equals(path)) {
                String abConfig = valueOf(config, "ab_config");
                reply = ok(abConfig != null ? abConfig : "{}");
            } else if ("/sdk/cross_diversion/entrance".equals(path)) {
                String point = valueOf(body, "activity_point");
                String entrances = valueOf(config, "entrances");
                String entrance = point == null || entrances == null ? null
                        : valueOf(entrances, point.replace("\"", ""));
                reply = ok(entrance != null ? entrance : NO_ENTRANCE);
            } else if ("/sdk/activation/verify".equals(path)) {
                reply = "{\"code\":70101,\"message\":\"activation code refused\"}";
            } else {
                status = 404;
                reply = "{\"code\":404,\"message\":\"unknown path\"}";
            }
        } catch (IOException e) {
            status = 500;
            reply = "{\"code\":500,\"message\":\"config file not readable\"}";
        }
        System.out.println(path + " " + body + " -> " + reply);
        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String ok(String data) {
        return "{\"code\":0,\"message\":\"ok\",\"data\":" + data + "}";
    }

    /** Raw JSON text of the value of key in the top-level object json, or null. */
    static String valueOf(String json, String key) {
        int depth = 0;
        for (int i = 0; i < json.length(); i++) {
            char c = json.charAt(i);
            if (c == '"') {
                int end = endOfString(json, i);
                int colon = skipSpace(json, end + 1);
                if (depth == 1 && colon < json.length() && json.charAt(colon) == ':'
                        && json.substring(i + 1, end).equals(key)) {
                    int start = skipSpace(json, colon + 1);
                    return json.substring(start, endOfValue(json, start)).trim();
                }
                i = end;
            } else if (c == '{' || c == '[') {
                depth++;
            } else if (c == '}' || c == ']') {
                depth--;
            }
        }
        return null;
    }

    private static int endOfString(String s, int quote) {
        int i = quote + 1;
        while (i < s.length() && s.charAt(i) != '"') {
            i += s.charAt(i) == '\\' ? 2 : 1;
        }
        return i;
    }

    private static int skipSpace(String s, int i) {
        while (i < s.length() && Character.isWhitespace(s.charAt(i))) {
            i++;
        }
        return i;
    }

    private static int endOfValue(String s, int start) {
        int depth = 0;
        for (int i = start; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '"') {
                i = endOfString(s, i);
            } else if (c == '{' || c == '[') {
                depth++;
            } else if (c == '}' || c == ']') {
                if (depth-- == 0) {
                    return i;
                }
            } else if (c == ',' && depth == 0) {
                return i;
            }
        }
        return s.length();
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 1) {
            System.err.println("usage: java stubs/backend/BackendStub.java <config.json> [port]");
            System.exit(2);
        }
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 18480;
        start(port, Paths.get(args[0]));
        System.out.println("Backend stand-in on http://127.0.0.1:" + port + " serving " + args[0]);
    }
}
