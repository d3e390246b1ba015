// Stand-in for the single-sign-on server at login.service.example: login pages, token endpoints, its RSA key, clientvalidate.do.
package stubs.server;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.math.BigInteger;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.interfaces.RSAPublicKey;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Accounts and registered client apps are fixed below; sessions (SSO tokens) are issued by the
 * web login and live as long as the JVM. Answers are computed from each request: ids and tokens
 * issued, nonce and state echoed, a wrong password, an unknown token or a caller that does not
 * verify refused.
 */
public final class SsoServer implements HttpHandler {
    public static final String HOST = "login.service.example";
    /** Login id → password. */
    public static final Map<String, String> USERS = Map.of("tester", "secret1");
    /** A registered third-party app: its package and the bytes of its signing certificate. */
    public static final String PARTNER_PACKAGE = "com.example.partner";
    public static final byte[] PARTNER_CERT = "partner signing certificate".getBytes(StandardCharsets.UTF_8);
    static final String CLIENT_APP_HASH_KEY = "YOUR_CLIENT_APP_HASH_KEY";

    private static final KeyPair RSA = rsaKeyPair();
    private static final String KID = "k" + Integer.toHexString(RSA.getPublic().hashCode() & 0xffff);
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final Gson GSON = new Gson();
    /** SSO token → session. */
    private static final Map<String, Session> SESSIONS = new ConcurrentHashMap<>();
    /** One-time app-to-web code → login result. */
    private static final Map<String, Map<String, String>> CODES = new ConcurrentHashMap<>();

    private static final class Session {
        final String loginId, sessionId, token, clientId;
        final long created = System.currentTimeMillis();

        Session(String loginId, String clientId) {
            this.loginId = loginId;
            this.clientId = clientId;
            this.sessionId = "S" + random(9);
            this.token = random(32);
        }
    }

    /** Registers this stand-in for its host and starts the stand-in servers. */
    public static void install() throws Exception {
        StandInServers.register(HOST, new SsoServer());
        StandInServers.start();
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        boolean post = "POST".equals(ex.getRequestMethod());
        try {
            if (path.equals("/sso/api/v1/publickey.do") && post) {
                RSAPublicKey key = (RSAPublicKey) RSA.getPublic();
                json(ex, Map.of("kid", KID, "modulus", b64u(key.getModulus().toByteArray()),
                        "exponent", b64u(key.getPublicExponent().toByteArray())));
            } else if (path.equals("/sso/web/v1/login.do") && !post) {
                loginPage(ex, query(ex.getRequestURI().getRawQuery()));
            } else if (path.equals("/sso/web/v1/login.do")) {
                webLogin(ex, query(new String(StandInServers.body(ex), StandardCharsets.UTF_8)));
            } else if (path.equals("/sso/api/v1/tokenlogin.do") && post) {
                json(ex, tokenLogin(body(ex)));
            } else if (path.equals("/sso/api/v1/app2web.do") && post) {
                app2web(ex, body(ex));
            } else if (path.equals("/sso/web/v1/app2web.do")) {
                app2webPage(ex, query(ex.getRequestURI().getRawQuery()).get("code"));
            } else if (path.equals("/sso/api/v1/clientvalidate.do") && post) {
                json(ex, clientValidate(GSON.fromJson(new String(StandInServers.body(ex), StandardCharsets.UTF_8), JsonObject.class)));
            } else {
                StandInServers.respond(ex, 404, "text/plain", "no such page: " + path);
            }
        } catch (Exception e) {
            StandInServers.respond(ex, 400, "text/plain", "bad request: " + e);
        }
    }

    private static void loginPage(HttpExchange ex, Map<String, String> q) throws IOException {
        if (isEmpty(q.get("client_id")) || isEmpty(q.get("redirect_uri"))) {
            StandInServers.respond(ex, 400, "text/plain", "client_id and redirect_uri are required");
            return;
        }
        StringBuilder html = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>Sign in</title></head><body>\n"
                + "<form method=\"post\" action=\"/sso/web/v1/login.do\">\n");
        for (String name : new String[]{"client_id", "redirect_uri", "state", "nonce", "service_type"}) {
            html.append("<input type=\"hidden\" name=\"").append(name).append("\" value=\"")
                    .append(escape(q.getOrDefault(name, ""))).append("\">\n");
        }
        html.append("<input type=\"text\" name=\"login_id\"><input type=\"password\" name=\"password\">\n"
                + "<label><input type=\"checkbox\" name=\"auto_login_yn\" value=\"Y\">Keep me signed in</label>\n"
                + "<button type=\"submit\">Sign in</button>\n"
                + "<button type=\"button\" onclick=\"AndroidAppSSO.cancel()\">Cancel</button>\n</form></body></html>");
        StandInServers.respond(ex, 200, "text/html; charset=utf-8", html.toString());
    }

    /** Checks the password and redirects to redirect_uri with the OIDC answer in the fragment. */
    private static void webLogin(HttpExchange ex, Map<String, String> form) throws Exception {
        Map<String, String> answer = new LinkedHashMap<>();
        String loginId = form.get("login_id");
        if (loginId == null || !form.getOrDefault("password", "").equals(USERS.get(loginId))) {
            answer.put("error", "3101");
            answer.put("error_description", "wrong login id or password");
        } else {
            Session s = new Session(loginId, form.get("client_id"));
            SESSIONS.put(s.token, s);
            answer.putAll(loginResult(s, form.get("client_id"), form.get("nonce"), "Y".equals(form.get("auto_login_yn")) ? "Y" : "N",
                    isEmpty(form.get("service_type")) ? "10" : form.get("service_type")));
            answer.put("sso_token", s.token);
        }
        answer.put("state", form.getOrDefault("state", ""));
        StringBuilder location = new StringBuilder(form.get("redirect_uri")).append('#');
        for (Map.Entry<String, String> e : answer.entrySet()) {
            location.append(e.getKey()).append('=').append(URLEncoder.encode(e.getValue(), StandardCharsets.UTF_8)).append('&');
        }
        location.setLength(location.length() - 1);
        ex.getResponseHeaders().set("Location", location.toString());
        StandInServers.respond(ex, 302, "text/plain", "");
    }

    /** The session a token request names, or null when token, login id or session id do not match. */
    private static Session session(Map<String, String> body) {
        Session s = SESSIONS.get(body.getOrDefault("sso_token", ""));
        return s != null && s.loginId.equals(body.get("sso_login_id")) && s.sessionId.equals(body.get("sso_session_id")) ? s : null;
    }

    private static Map<String, String> tokenLogin(Map<String, String> body) throws Exception {
        Session s = session(body);
        if (s == null) {
            return Map.of("error", "2101", "error_description", "unknown or expired SSO token");
        }
        Map<String, String> answer = loginResult(s, body.get("client_id"), body.get("nonce"),
                "Y".equals(body.get("auto_login_yn")) ? "Y" : "N", "20");
        answer.put("state", body.getOrDefault("state", ""));
        return answer;
    }

    private static void app2web(HttpExchange ex, Map<String, String> body) throws Exception {
        Map<String, String> answer = tokenLogin(body);
        if (answer.containsKey("error")) {
            json(ex, answer);
            return;
        }
        String code = random(16);
        CODES.put(code, answer);
        json(ex, Map.of("web_url", "https://" + HOST + "/sso/web/v1/app2web.do?code=" + code));
    }

    /** The page of a one-time code hands its login result to the app's AndroidAppSSO object. */
    private static void app2webPage(HttpExchange ex, String code) throws IOException {
        Map<String, String> answer = code == null ? null : CODES.remove(code);
        if (answer == null) {
            answer = Map.of("error", "2102", "error_description", "unknown or used code");
        }
        StandInServers.respond(ex, 200, "text/html; charset=utf-8", "<!DOCTYPE html><html><body>\n"
                + "<script id=\"result\" type=\"application/json\">" + GSON.toJson(answer) + "</script>\n"
                + "<script>AndroidAppSSO.loginResult(document.getElementById('result').textContent, '"
                + answer.getOrDefault("ist", "20") + "');</script>\n</body></html>");
    }

    /**
     * clientvalidate.do: the session key is the AES key, RSA-encrypted with this server's key;
     * the unified device id must decrypt with it (and match the device id when one is sent); the
     * client app hash must equal the HMAC over the client id, the registered certificate's digest
     * of the calling package and the timestamp. The client's live sessions come back with their
     * tokens AES-encrypted (the newest one per login id); a client with none gets no token list.
     */
    private static Map<String, Object> clientValidate(JsonObject req) throws Exception {
        JsonObject oidc = req.getAsJsonObject("oidc");
        JsonObject device = req.getAsJsonObject("device_info");
        JsonObject body = req.getAsJsonObject("body_data");
        if (!KID.equals(text(body, "kid"))) {
            return Map.of("error_code", "4001", "error_description", "unknown key id");
        }
        if (!PARTNER_PACKAGE.equals(text(body, "client_app_name"))) {
            return Map.of("error_code", "4004", "error_description", "unregistered client app");
        }
        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsa.init(Cipher.DECRYPT_MODE, RSA.getPrivate());
        byte[] aesKey = b64uDecode(new String(rsa.doFinal(b64uDecode(text(body, "session_key"))), StandardCharsets.UTF_8));
        String deviceId = aes(Cipher.DECRYPT_MODE, aesKey, text(body, "unified_device_id"));
        String sentDeviceId = text(device, "device_id");
        String clientId = text(oidc, "client_id");
        String digest = new BigInteger(1, MessageDigest.getInstance("SHA-256").digest(PARTNER_CERT)).toString();
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(CLIENT_APP_HASH_KEY.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        String hash = b64u(mac.doFinal((clientId + "#T" + digest + "#I" + text(body, "timestamp") + "#D").getBytes(StandardCharsets.UTF_8)));
        if (deviceId.isEmpty() || (sentDeviceId != null && !sentDeviceId.equals(deviceId)) || !hash.equals(text(body, "client_app_hash"))
                || Math.abs(System.currentTimeMillis() - Long.parseLong(text(body, "timestamp"))) > 300_000) {
            return Map.of("validate_yn", "N");
        }
        Map<String, Session> newest = new LinkedHashMap<>();
        for (Session s : SESSIONS.values()) {
            if (s.clientId.equals(clientId)) {
                newest.merge(s.loginId, s, (a, b) -> a.created >= b.created ? a : b);
            }
        }
        List<Map<String, String>> tokens = new ArrayList<>();
        for (Session s : newest.values()) {
            tokens.add(Map.of("sso_token", aes(Cipher.ENCRYPT_MODE, aesKey, s.token), "sso_login_id", s.loginId,
                    "sso_session_id", s.sessionId, "sso_real_yn", "Y",
                    "sso_create_date", new SimpleDateFormat("yyyyMMddHHmmss").format(new Date(s.created))));
        }
        return tokens.isEmpty() ? Map.of("validate_yn", "Y") : Map.of("validate_yn", "Y", "sso_token_set_list", tokens);
    }

    private static Map<String, String> loginResult(Session s, String clientId, String nonce, String autoLoginYn, String ist) throws Exception {
        Map<String, String> r = new LinkedHashMap<>();
        r.put("id_token", idToken(s.loginId, clientId, nonce));
        r.put("sso_login_id", s.loginId);
        r.put("sso_session_id", s.sessionId);
        r.put("login_id", s.loginId);
        r.put("auto_login_yn", autoLoginYn);
        r.put("ist", ist);
        r.put("sso_real_yn", "Y");
        return r;
    }

    /** An RS256 ID token for the login id, the client and the request's nonce. */
    private static String idToken(String loginId, String clientId, String nonce) throws Exception {
        long now = System.currentTimeMillis() / 1000;
        Map<String, Object> claims = new LinkedHashMap<>();
        claims.put("iss", "https://" + HOST);
        claims.put("sub", loginId);
        claims.put("aud", clientId);
        claims.put("nonce", nonce == null ? "" : nonce);
        claims.put("iat", now);
        claims.put("exp", now + 600);
        String signed = b64u(GSON.toJson(Map.of("alg", "RS256", "kid", KID)).getBytes(StandardCharsets.UTF_8)) + "."
                + b64u(GSON.toJson(claims).getBytes(StandardCharsets.UTF_8));
        Signature sig = Signature.getInstance("SHA256withRSA");
        sig.initSign(RSA.getPrivate());
        sig.update(signed.getBytes(StandardCharsets.US_ASCII));
        return signed + "." + b64u(sig.sign());
    }

    private static String aes(int mode, byte[] key, String text) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(key, "AES"));
        return mode == Cipher.ENCRYPT_MODE ? b64u(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)))
                : new String(cipher.doFinal(b64uDecode(text)), StandardCharsets.UTF_8);
    }

    private static String text(JsonObject o, String name) {
        return o == null || !o.has(name) || o.get(name).isJsonNull() ? null : o.get(name).getAsString();
    }

    @SuppressWarnings("unchecked")
    private static Map<String, String> body(HttpExchange ex) throws IOException {
        return GSON.fromJson(new String(StandInServers.body(ex), StandardCharsets.UTF_8), Map.class);
    }

    private static void json(HttpExchange ex, Object answer) throws IOException {
        StandInServers.respond(ex, 200, "application/json; charset=utf-8", GSON.toJson(answer));
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new LinkedHashMap<>();
        if (raw != null && !raw.isEmpty()) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                q.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return q;
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    private static String random(int bytes) {
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        return b64u(b);
    }

    private static String b64u(byte[] b) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
    }

    private static byte[] b64uDecode(String s) {
        return Base64.getUrlDecoder().decode(s);
    }

    private static KeyPair rsaKeyPair() {
        try {
            KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
            gen.initialize(2048);
            return gen.generateKeyPair();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
