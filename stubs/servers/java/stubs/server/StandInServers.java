// Stand-in for the app's outside HTTPS servers: serves each request of this machine's hosts file to the handler of its host.
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the app's outside servers (they can't be had here). The app keeps its own https
 * URLs; the JVM settings of the test and start commands (jdk.net.hosts.file=stubs/hosts and a trust
 * store holding stubs/tls' certificate) point those names at 127.0.0.1, where these HTTPS servers
 * listen on the ports the URLs name (9443, and 443 for URLs without a port). Each request goes to
 * the handler registered for its Host name.
 */
public final class StandInServers {

    /** The loopback address that stubs/hosts names (another one lets two runs go side by side). */
    public static final String HOST = System.getProperty("standin.address", "127.0.0.1");
    public static final int[] PORTS = {9443, 443};

    private static final Map<String, HttpHandler> HANDLERS = new HashMap<>();
    private static boolean started;
    /**
     * How the answer to a request path goes: "chunked" (without a Content-Length), "cut" (chunked,
     * and the connection drops halfway through the body) or "" (whole, with its length).
     */
    public static volatile Function<String, String> delivery = path -> "";

    private StandInServers() {
    }

    /** Starts the servers once per JVM; later calls do nothing. */
    public static synchronized void start() throws Exception {
        if (started) {
            return;
        }
        SSLContext ssl = sslContext();
        for (int port : PORTS) {
            HttpsServer server = HttpsServer.create(new InetSocketAddress(HOST, port), 0);
            server.setHttpsConfigurator(new HttpsConfigurator(ssl));
            server.createContext("/", StandInServers::dispatch);
            server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "stand-in-server");
                t.setDaemon(true);
                return t;
            }));
            server.start();
        }
        started = true;
    }

    /** Registers the handler that answers for a host name (without port). */
    public static synchronized void register(String host, HttpHandler handler) {
        HANDLERS.put(host.toLowerCase(Locale.ROOT), handler);
    }

    private static void dispatch(HttpExchange exchange) throws IOException {
        String host = exchange.getRequestHeaders().getFirst("Host");
        host = host == null ? "" : host.replaceFirst(":\\d+$", "").toLowerCase(Locale.ROOT);
        HttpHandler handler;
        synchronized (StandInServers.class) {
            handler = HANDLERS.get(host);
        }
        try {
            if (handler == null) {
                respond(exchange, 404, "text/plain", "no stand-in for host " + host);
            } else {
                handler.handle(exchange);
            }
        } catch (Exception e) {
            respond(exchange, 500, "text/plain", String.valueOf(e));
        } finally {
            exchange.close();
        }
    }

    /** Sends a whole text answer. */
    public static void respond(HttpExchange exchange, int status, String contentType, String body) throws IOException {
        respond(exchange, status, contentType, body.getBytes(StandardCharsets.UTF_8));
    }

    /** Sends a whole answer with its Content-Length, or as {@link #delivery} says for its path. */
    public static void respond(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        String how = delivery.apply(exchange.getRequestURI().getPath());
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, !how.isEmpty() ? 0 : body.length == 0 ? -1 : body.length);
        if (how.equals("cut")) {
            OutputStream out = exchange.getResponseBody();
            out.write(body, 0, body.length / 2);
            out.flush();
            // the exchange's close fails on this stream and so drops the connection without the last chunk
            exchange.setStreams(null, new OutputStream() {
                @Override
                public void write(int b) throws IOException {
                    throw new IOException("connection dropped");
                }

                @Override
                public void close() throws IOException {
                    throw new IOException("connection dropped");
                }
            });
            return;
        }
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** The request body as bytes. */
    public static byte[] body(HttpExchange exchange) throws IOException {
        try (InputStream in = exchange.getRequestBody()) {
            return in.readAllBytes();
        }
    }

    private static SSLContext sslContext() throws Exception {
        char[] password = "standin".toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("standin.keystore", "stubs/tls/stand-in.p12"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        return ssl;
    }
}
