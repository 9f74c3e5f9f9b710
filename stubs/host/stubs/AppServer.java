// Stand-in for the app builder's server: serves one folder, its config.json and the files it
// names, on loopback, answering the API at http://admin.appbuilder.example/api/v3/ (getConfig,
// getFile, registerEvent) and keeping a log of the registered events. useAsProxy points this JVM's
// HTTP at it, so the app keeps the address it names.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AppServer {
    public final List<String> events = Collections.synchronizedList(new ArrayList<>());
    private final Path folder;
    private final HttpServer server;

    public AppServer(Path folder) throws IOException {
        this.folder = folder.toAbsolutePath().normalize();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Sends this JVM's http:// requests, whatever their host, to this server. */
    public void useAsProxy() {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        System.setProperty("http.nonProxyHosts", "");
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0)
                query.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        String method = String.valueOf(query.get("m"));
        if (!exchange.getRequestURI().getPath().startsWith("/api/v3")) {
            answer(exchange, 404, new byte[0]);
        } else if (method.equals("getConfig")) {
            send(exchange, folder.resolve("config.json"));
        } else if (method.equals("getFile") && query.containsKey("file")) {
            send(exchange, folder.resolve(query.get("file")).normalize());
        } else if (method.equals("registerEvent")) {
            events.add(raw);
            answer(exchange, 200, "OK".getBytes(StandardCharsets.UTF_8));
        } else {
            answer(exchange, 400, new byte[0]);
        }
    }

    private void send(HttpExchange exchange, Path file) throws IOException {
        if (file.startsWith(folder) && Files.isRegularFile(file))
            answer(exchange, 200, Files.readAllBytes(file));
        else
            answer(exchange, 404, new byte[0]);
    }

    private static void answer(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
