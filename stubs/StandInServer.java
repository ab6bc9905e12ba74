/*
 * STAND-IN, not part of the app: replaces the two servers GardeVex talks to, which can't be had
 * here, on 127.0.0.1 only.
 *   POST /api/webhook/<id>  Home Assistant's webhook endpoint: prints the JSON body it receives
 *                           and answers 200.
 *   GET  /update/<file>     the update server: serves <file> from a folder (the update manifest
 *                           version.json and the APK that it names).
 * Run: java stubs/StandInServer.java [port, default 8123] [folder, default stubs/update]
 */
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

public class StandInServer {
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8123;
        Path folder = Paths.get(args.length > 1 ? args[1] : "stubs/update").toAbsolutePath().normalize();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);

        server.createContext("/api/webhook/", exchange -> {
            if (!"POST".equals(exchange.getRequestMethod())) {
                reply(exchange, 405, new byte[0], "text/plain");
                return;
            }
            String id = exchange.getRequestURI().getPath().substring("/api/webhook/".length());
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            System.out.println("webhook " + id + ": " + body);
            reply(exchange, 200, new byte[0], "text/plain");
        });

        server.createContext("/update/", exchange -> {
            Path file = folder.resolve(exchange.getRequestURI().getPath().substring("/update/".length())).normalize();
            if (!file.startsWith(folder) || !Files.isRegularFile(file)) {
                System.out.println("update: " + exchange.getRequestURI().getPath() + " not found");
                reply(exchange, 404, new byte[0], "text/plain");
                return;
            }
            System.out.println("update: sending " + file.getFileName());
            String type = file.toString().endsWith(".json") ? "application/json" : "application/vnd.android.package-archive";
            reply(exchange, 200, Files.readAllBytes(file), type);
        });

        server.start();
        System.out.println("Stand-in listening on http://127.0.0.1:" + port + " (update files from " + folder + ")");
    }

    private static void reply(HttpExchange exchange, int status, byte[] body, String type) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
