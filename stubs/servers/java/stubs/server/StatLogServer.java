// Stand-in for the stat server that takes the SDK's gzipped error-log uploads (statlog hosts).
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;

/**
 * Answers POST /sdk/api/v10/sdk-error-log: the body is the gzip of a ConvertData JSON
 * ({"errorList":[ErrorList…],"clientIp":…,"sendTime":…}). A readable one is kept in
 * {@link #UPLOADS} and answered {"success":true}; anything else gets {"success":false}.
 */
public final class StatLogServer {

    public static final String PATH = "/sdk/api/v10/sdk-error-log";
    private static final String[] HOSTS = {"statlog.example", "statlog-dev.example", "statlog-stg.example"};

    /** One upload the server could read: the host it was sent to and its ConvertData JSON. */
    public static final class Upload {
        public final String host;
        public final JsonObject data;

        Upload(String host, JsonObject data) {
            this.host = host;
            this.data = data;
        }
    }

    /** Every readable upload, in the order received. */
    public static final List<Upload> UPLOADS = new CopyOnWriteArrayList<>();
    /** When true, readable uploads are kept but answered {"success":false}. */
    public static volatile boolean refuse;
    /** When set, answers wait until it is counted down (the upload is kept first). */
    public static volatile CountDownLatch hold;

    private StatLogServer() {
    }

    /** Registers the handler for the three stat hosts and starts the servers. */
    public static void install() throws Exception {
        for (String host : HOSTS) {
            StandInServers.register(host, StatLogServer::handle);
        }
        StandInServers.start();
    }

    /** Forgets what was received and answers normally again. */
    public static void reset() {
        UPLOADS.clear();
        refuse = false;
        hold = null;
    }

    private static void handle(HttpExchange exchange) throws IOException {
        if (!PATH.equals(exchange.getRequestURI().getPath())) {
            StandInServers.respond(exchange, 404, "text/plain", "not found");
            return;
        }
        if (!"POST".equals(exchange.getRequestMethod())) {
            StandInServers.respond(exchange, 405, "text/plain", "POST only");
            return;
        }
        JsonObject data = read(exchange);
        boolean ok = data != null;
        if (ok) {
            String host = exchange.getRequestHeaders().getFirst("Host").replaceFirst(":\\d+$", "");
            UPLOADS.add(new Upload(host, data));
            CountDownLatch latch = hold;
            if (latch != null) {
                try {
                    latch.await(30, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        }
        String answer = "{\"success\":" + (ok && !refuse) + "}";
        StandInServers.respond(exchange, 200, "application/json; charset=utf-8", answer);
    }

    /** The gunzipped ConvertData, or null when the body is not one. */
    private static JsonObject read(HttpExchange exchange) {
        try {
            byte[] body = StandInServers.body(exchange);
            if (!"gzip".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
                return null;
            }
            String json;
            try (InputStream in = new GZIPInputStream(new ByteArrayInputStream(body))) {
                json = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
            JsonObject data = JsonParser.parseString(json).getAsJsonObject();
            JsonArray lists = data.getAsJsonArray("errorList");
            if (lists == null || lists.isEmpty()) {
                return null;
            }
            for (JsonElement element : lists) {
                JsonObject list = element.getAsJsonObject();
                for (String part : new String[] {"error", "versionInfo", "sdkInfo", "deviceInfo"}) {
                    if (!list.get(part).isJsonObject()) {
                        return null;
                    }
                }
                if (!list.getAsJsonObject("error").get("errorCode").isJsonPrimitive()) {
                    return null;
                }
            }
            return data;
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }
}
