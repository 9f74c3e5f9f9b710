// Stand-in for the app builder's server: serves one folder, its config.json and the files it
// names, on loopback, answering the API at https://admin.appbuilder.example/api/v3/ (getConfig,
// getFile, registerEvent) and keeping a log of the registered events; like the server, it answers
// over TLS only. useAsProxy points this JVM's HTTPS at it, so the app keeps the address it names;
// its certificate (appserver.p12, for that host) is the one this JVM trusts, as a device trusts the
// server's.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class AppServer {
    public final List<String> events = Collections.synchronizedList(new ArrayList<>());
    private final Path folder;
    private final HttpsServer https;
    private final SSLContext tls;
    private final ServerSocket proxy;

    public AppServer(Path folder) throws IOException {
        this.folder = folder.toAbsolutePath().normalize();
        try {
            KeyStore keys = KeyStore.getInstance("PKCS12");
            try (InputStream in = Files.newInputStream(Paths.get("stubs/host/appserver.p12"))) {
                keys.load(in, "appserver".toCharArray());
            }
            KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keyManagers.init(keys, "appserver".toCharArray());
            TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trustManagers.init(keys);
            tls = SSLContext.getInstance("TLS");
            tls.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
        https = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(tls));
        https.createContext("/", this::handle);
        https.start();
        proxy = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        daemon(() -> {
            while (!proxy.isClosed()) {
                try {
                    Socket client = proxy.accept();
                    daemon(() -> tunnel(client));
                } catch (IOException e) {
                    return;
                }
            }
        });
    }

    /** Sends this JVM's https:// requests, whatever their host, to this server. */
    public void useAsProxy() {
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(proxy.getLocalPort()));
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
    }

    public void stop() {
        https.stop(0);
        try {
            proxy.close();
        } catch (IOException e) {
            // already closed
        }
    }

    private static void daemon(Runnable work) {
        Thread thread = new Thread(work);
        thread.setDaemon(true);
        thread.start();
    }

    /** Answers a CONNECT as a proxy does, then relays the connection's bytes to the HTTPS side. */
    private void tunnel(Socket client) {
        try {
            InputStream in = client.getInputStream();
            // The request's head ends with an empty line: four line-break bytes in a row.
            for (int breaks = 0; breaks < 4; ) {
                int b = in.read();
                if (b < 0)
                    throw new IOException("no CONNECT");
                breaks = b == '\r' || b == '\n' ? breaks + 1 : 0;
            }
            client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            Socket target = new Socket(InetAddress.getLoopbackAddress(), https.getAddress().getPort());
            daemon(() -> relay(client, target));
            relay(target, client);
        } catch (IOException e) {
            close(client);
        }
    }

    private static void relay(Socket from, Socket to) {
        try {
            from.getInputStream().transferTo(to.getOutputStream());
        } catch (IOException e) {
            // either side closed
        }
        close(from);
        close(to);
    }

    private static void close(Socket socket) {
        try {
            socket.close();
        } catch (IOException e) {
            // already closed
        }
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
