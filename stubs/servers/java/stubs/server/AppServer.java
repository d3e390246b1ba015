// Stand-in for the app's own servers (service API, app/push server, ad tracker, mobile web): answers computed from each request and from the data under stubs/data.
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The hosts the app's start and home screen call: m.service.example (server check, base info,
 * member channel id, login and error logs), m.app-server.example (splash artwork, HTML bundle,
 * push token), dbp.service.example (tracker) and m.mobile-web.example (files). Its data is
 * stubs/data/app-server.properties plus the folders beside it; {@link #set} changes a value for
 * the running servers, {@link #reset} reads the file again.
 */
public final class AppServer {

    private static final String[] SPLASH_SIZES = {"360x480", "480x800", "640x1136", "720x1280", "1080x1920", "1440x2560", "1440x2960"};
    private static final Properties DATA = new Properties();
    private static final List<String> REQUESTS = new ArrayList<>();
    private static final Map<String, String> BODIES = new LinkedHashMap<>();
    private static File dir;

    private AppServer() {
    }

    /** Reads the data and registers the hosts; then StandInServers.start() serves them. */
    public static synchronized void install() throws IOException {
        dir = new File(System.getProperty("standin.data", "stubs/data"));
        reset();
        StandInServers.register("m.service.example", handler(AppServer::service));
        StandInServers.register("m.app-server.example", handler(AppServer::appServer));
        StandInServers.register("dbp.service.example", handler(AppServer::tracker));
        StandInServers.register("m.mobile-web.example", handler(AppServer::mobileWeb));
        StandInServers.delivery = path -> listed("cut", path) ? "cut" : listed("chunked", path) ? "chunked" : "";
    }

    private interface Answer {
        void handle(HttpExchange exchange) throws Exception;
    }

    private static HttpHandler handler(Answer answer) {
        return exchange -> {
            try {
                String path = exchange.getRequestURI().getPath();
                for (String down : get("unavailable").split(",")) {
                    if (!down.trim().isEmpty() && path.equals(down.trim())) {
                        StandInServers.body(exchange);
                        StandInServers.respond(exchange, 503, "text/plain", "unavailable: " + path);
                        return;
                    }
                }
                answer.handle(exchange);
            } catch (IOException e) {
                throw e;
            } catch (Exception e) {
                throw new IOException(e);
            }
        };
    }

    /** Reads app-server.properties again and forgets the requests seen. */
    public static synchronized void reset() throws IOException {
        DATA.clear();
        try (Reader in = new InputStreamReader(new FileInputStream(new File(dir, "app-server.properties")), StandardCharsets.UTF_8)) {
            DATA.load(in);
        }
        REQUESTS.clear();
        BODIES.clear();
    }

    /** Changes one data value (a key of app-server.properties) for the following requests. */
    public static synchronized void set(String key, String value) {
        DATA.setProperty(key, value);
    }

    /** The requests received so far, each as "METHOD host path?query". */
    public static synchronized List<String> requests() {
        return new ArrayList<>(REQUESTS);
    }

    /** The body of the last request to this path (m.service.example's logs), or null. */
    public static synchronized String body(String path) {
        return BODIES.get(path);
    }

    private static synchronized String get(String key) {
        return DATA.getProperty(key, "");
    }

    /** Whether the comma-separated paths of this data key name the path. */
    private static boolean listed(String key, String path) {
        for (String listed : get(key).split(",")) {
            if (listed.trim().equals(path)) {
                return true;
            }
        }
        return false;
    }

    private static synchronized void record(HttpExchange exchange, String host) {
        REQUESTS.add(exchange.getRequestMethod() + " " + host + exchange.getRequestURI());
    }

    private static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> params = new LinkedHashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                String name = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                params.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }
        return params;
    }

    private static JSONObject envelope(String code, String message, JSONObject result) throws Exception {
        JSONObject ytApp = new JSONObject().put("rstCd", code).put("rstMg", message);
        if (result != null) {
            ytApp.put("rstLt", result);
        }
        return new JSONObject().put("ytApp", ytApp);
    }

    // m.service.example:9443

    private static void service(HttpExchange exchange) throws Exception {
        record(exchange, "m.service.example");
        String path = exchange.getRequestURI().getPath();
        String method = exchange.getRequestMethod();
        Map<String, String> q = query(exchange);
        if (path.equals("/repository/helthChk2.json")) {
            StandInServers.body(exchange);
            if (!method.equals("POST")) {
                StandInServers.respond(exchange, 405, "text/plain", "POST only");
                return;
            }
            json(exchange, envelope("I0000", "정상", serverCheck()));
        } else if (path.equals("/appweb/api/baseInfo") || path.equals("/secured/api/scureKey")) {
            baseInfo(exchange, q);
        } else if (path.equals("/appweb/api/mbrChnlId")) {
            String token = q.getOrDefault("idToken", "");
            json(exchange, new JSONObject().put("mbrChnlId", token.isEmpty() ? JSONObject.NULL : "MC" + digest(token).substring(0, 16)));
        } else if (path.equals("/appweb/api/logHist") || path.equals("/appweb/api/AppErrorHist")) {
            String body = new String(StandInServers.body(exchange), StandardCharsets.UTF_8);
            synchronized (AppServer.class) {
                BODIES.put(path, body);
            }
            boolean complete = q.containsKey("appType") && q.containsKey("appVer");
            json(exchange, envelope(complete ? "SUC_PROC_0000" : "ERR_PARAM", complete ? "저장되었습니다." : "필수 값이 없습니다.", null));
        } else {
            StandInServers.respond(exchange, 404, "text/plain", "no such page: " + path);
        }
    }

    /** The health check's rstLt: open/closed flag, versions, update texts, splash and HTML bundle. */
    private static JSONObject serverCheck() throws Exception {
        JSONObject splash = new JSONObject().put("splash_ver", get("splash_ver"));
        String splashJson = get("splash_json");
        splash.put("splash_json", !splashJson.isEmpty() && new File(dir, "splash/" + splashJson).isFile() ? "/splash/" + splashJson : "");
        for (String size : SPLASH_SIZES) {
            for (String ext : new String[]{".png", ".jpg"}) {
                if (new File(dir, "splash/" + size + ext).isFile()) {
                    splash.put(size, "/splash/" + size + ext);
                }
            }
        }
        JSONObject aos = new JSONObject()
                .put("app_content", get("app_content"))
                .put("app_content_force", get("app_content_force"))
                .put("app_ver", get("app_ver"))
                .put("app_min_ver", get("app_min_ver"))
                .put("splash", splash);
        String[] html = new File(dir, "html").list();
        return new JSONObject()
                .put("close_gb", get("close_gb"))
                .put("close_content", get("close_content"))
                .put("html_zip_path", html != null && html.length > 0 ? "/html/yt_html.zip" : "")
                .put("html_welcome_page", get("html_welcome_page"))
                .put("html_zip_ver", get("html_zip_ver"))
                .put("aos", aos);
    }

    /** Login parameters for this device, with a new web session (JSESSIONID) and state/nonce each time. */
    private static void baseInfo(HttpExchange exchange, Map<String, String> q) throws Exception {
        if (!"A".equals(q.get("app_type")) && !"A".equals(q.get("OSTYPE"))) {
            json(exchange, envelope("ERR_PARAM", "app_type이 없습니다.", null));
            return;
        }
        SecureRandom random = new SecureRandom();
        JSONObject result = new JSONObject()
                .put("clientId", get("clientId"))
                .put("clientSecret", get("clientSecret"))
                .put("redirectUri", get("redirectUri"))
                .put("scope", get("scope"))
                .put("responseType", get("responseType"))
                .put("state", Long.toHexString(random.nextLong()))
                .put("nonce", Long.toHexString(random.nextLong()))
                .put("clientType", "AND")
                .put("serviceType", "APP")
                .put("loginId", "")
                .put("internalProcYn", "N")
                .put("popupRequestYn", "N")
                .put("twddType", "")
                .put("chnlQ", "")
                .put("frgnrYn", "N")
                .put("close_gb", get("intro_close_gb"))
                .put("close_content", get("intro_close_content"));
        exchange.getResponseHeaders().add("Set-Cookie",
                "JSESSIONID=" + UUID.randomUUID().toString().replace("-", "").toUpperCase() + "; Path=/; Secure; HttpOnly");
        json(exchange, envelope("SUC_PROC_0000", "정상", result));
    }

    // m.app-server.example:9443

    private static void appServer(HttpExchange exchange) throws Exception {
        record(exchange, "m.app-server.example");
        String path = exchange.getRequestURI().getPath();
        if (path.equals("/html/yt_html.zip")) {
            StandInServers.respond(exchange, 200, "application/zip", zip(new File(dir, "html")));
        } else if (path.startsWith("/splash/")) {
            file(exchange, new File(dir, "splash"), path.substring("/splash/".length()));
        } else if (path.equals("/target/oa")) {
            pushToken(exchange, query(exchange));
        } else {
            StandInServers.respond(exchange, 404, "text/plain", "no such file: " + path);
        }
    }

    /** Push-token registration: accepted when the token and the profile id are there, echoing the consents. */
    private static void pushToken(HttpExchange exchange, Map<String, String> q) throws IOException {
        boolean ok = "yt_app_push_token_info".equals(q.get("oa_id")) && !q.getOrDefault("device_tk", "").isEmpty();
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><response><header>"
                + "<code>" + (ok ? "0000" : "9001") + "</code><reason>" + (ok ? "OK" : "device_tk missing") + "</reason></header><body>"
                + "<agree_yn>" + xmlText(q.getOrDefault("agree_yn", "")) + "</agree_yn>"
                + "<ad_agree_yn>" + xmlText(q.getOrDefault("ad_agree_yn", "")) + "</ad_agree_yn>"
                + "<app_push_token_date>" + xmlText(q.getOrDefault("app_push_token_date", "")) + "</app_push_token_date>"
                + "<result>" + (ok ? "SUCCESS" : "FAIL") + "</result></body></response>";
        StandInServers.respond(exchange, 200, "text/xml; charset=UTF-8", xml);
    }

    // dbp.service.example and m.mobile-web.example:9443

    private static void tracker(HttpExchange exchange) throws Exception {
        record(exchange, "dbp.service.example");
        boolean ok = exchange.getRequestURI().getPath().equals("/tracker") && query(exchange).containsKey("site");
        StandInServers.respond(exchange, ok ? 200 : 400, "text/plain", ok ? "OK" : "site missing");
    }

    private static void mobileWeb(HttpExchange exchange) throws Exception {
        record(exchange, "m.mobile-web.example");
        file(exchange, new File(dir, "mobile-web"), exchange.getRequestURI().getPath().substring(1));
    }

    // helpers

    private static void json(HttpExchange exchange, JSONObject body) throws IOException {
        StandInServers.respond(exchange, 200, "application/json; charset=UTF-8", body.toString());
    }

    private static void file(HttpExchange exchange, File root, String name) throws IOException {
        File f = new File(root, name);
        if (name.contains("..") || !f.isFile()) {
            StandInServers.respond(exchange, 404, "text/plain", "no such file: " + name);
            return;
        }
        String type = name.endsWith(".png") ? "image/png" : name.endsWith(".jpg") ? "image/jpeg"
                : name.endsWith(".json") ? "application/json" : "application/octet-stream";
        StandInServers.respond(exchange, 200, type, Files.readAllBytes(f.toPath()));
    }

    /** The folder's files as a zip archive, names relative to the folder. */
    private static byte[] zip(File folder) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            addToZip(zip, folder, "");
        }
        return bytes.toByteArray();
    }

    private static void addToZip(ZipOutputStream zip, File folder, String prefix) throws IOException {
        File[] files = folder.listFiles();
        if (files == null) {
            return;
        }
        java.util.Arrays.sort(files);
        for (File f : files) {
            if (f.isDirectory()) {
                addToZip(zip, f, prefix + f.getName() + "/");
            } else {
                zip.putNextEntry(new ZipEntry(prefix + f.getName()));
                zip.write(Files.readAllBytes(f.toPath()));
                zip.closeEntry();
            }
        }
    }

    private static String digest(String text) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8))) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    private static String xmlText(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
