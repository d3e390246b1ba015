// Stand-in for the FIDO UAF server RpClient talks to (fido.service.example): issues UAF requests, checks the responses, keeps registrations.
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The UAF HTTP transport at https://fido.service.example: POST /fido/uaf/request (GetUAFRequest
 * {op, context}) answers a ReturnUAFRequest with a fresh challenge; POST /fido/uaf/response
 * (SendUAFResponse {uafResponse, context}) answers a ServerResponse {statusCode, description, location,
 * transactionId, newUAFRequest}. A registration is checked (the challenge issued, the final challenge
 * hash, the surrogate attestation signature) and kept; an authentication must be signed by a kept key
 * with a raised counter; a deregistration drops the key. A user's first registration waits for the
 * user's consent on GET /fido/consent (session cookie), whose agree link leads to the app's callback URL.
 * The context is RpClient's: userName, amr ("fpt" or "pin"), transactionId, isSync.
 */
public final class FidoServer {

    public static final String HOST = "fido.service.example";
    public static final String APP_ID = "https://" + HOST + "/fido/facets";
    private static final String CALLBACK = "rpclient://fido?callback=";

    /* TLV tags [spec UAF Registry of Predefined Values] */
    private static final int TAG_UAFV1_KRD = 0x3E03;
    private static final int TAG_UAFV1_SIGNED_DATA = 0x3E04;
    private static final int TAG_ATTESTATION_BASIC_SURROGATE = 0x3E08;
    private static final int TAG_SIGNATURE = 0x2E06;
    private static final int TAG_KEYID = 0x2E09;
    private static final int TAG_FINAL_CHALLENGE_HASH = 0x2E0A;
    private static final int TAG_AAID = 0x2E0B;
    private static final int TAG_PUB_KEY = 0x2E0C;
    private static final int TAG_COUNTERS = 0x2E0D;

    private static final SecureRandom RANDOM = new SecureRandom();
    private static final Map<String, Pending> PENDING = new HashMap<>();
    private static final List<Registration> REGISTRATIONS = new ArrayList<>();
    private static final Map<String, String> CONSENTS = new HashMap<>();

    private FidoServer() {
    }

    public static void install() {
        StandInServers.register(HOST, FidoServer::handle);
    }

    private static synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String session = cookie(exchange, "FIDO_SESSION");
        if (path.equals("/fido/uaf/request")) {
            json(exchange, request(JsonParser.parseString(body(exchange)).getAsJsonObject()));
        } else if (path.equals("/fido/uaf/response")) {
            try {
                json(exchange, response(exchange, JsonParser.parseString(body(exchange)).getAsJsonObject()));
            } catch (GeneralSecurityException e) {
                throw new IOException(e);
            }
        } else if (path.equals("/fido/consent") && CONSENTS.containsKey(session)) {
            StandInServers.respond(exchange, 200, "text/html; charset=utf-8", "<html><body>"
                    + "<p>Use FIDO sign-in with this device?</p><a id=\"agree\" href=\"/fido/consent/agree\">Agree</a>"
                    + "</body></html>");
        } else if (path.equals("/fido/consent/agree") && CONSENTS.containsKey(session)) {
            exchange.getResponseHeaders().set("Location", CALLBACK + CONSENTS.remove(session));
            StandInServers.respond(exchange, 302, "text/plain", "");
        } else {
            StandInServers.respond(exchange, 404, "text/plain", "not found");
        }
    }

    /* GetUAFRequest → ReturnUAFRequest with a UAF request message [spec UAF protocol] */
    private static JsonObject request(JsonObject in) {
        JsonObject context = JsonParser.parseString(in.get("context").getAsString()).getAsJsonObject();
        Pending pending = new Pending(in.get("op").getAsString(), context);
        JsonObject header = new JsonObject();
        JsonObject upv = new JsonObject();
        upv.addProperty("major", 1);
        upv.addProperty("minor", 0);
        header.add("upv", upv);
        header.addProperty("op", pending.op);
        header.addProperty("appID", APP_ID);
        header.addProperty("serverData", random(16));
        JsonObject message = new JsonObject();
        message.add("header", header);
        JsonArray keyIds = new JsonArray();
        for (Registration registration : registrations(pending.user, pending.aaid)) {
            keyIds.add(registration.keyId);
        }
        if (pending.op.equals("Dereg")) {
            if (keyIds.size() == 0) {
                keyIds.add(""); // an empty keyID: every key of the authenticator [spec UAF protocol]
            }
            JsonArray authenticators = new JsonArray();
            for (JsonElement keyId : keyIds) {
                JsonObject authenticator = new JsonObject();
                authenticator.addProperty("aaid", pending.aaid);
                authenticator.add("keyID", keyId);
                authenticators.add(authenticator);
            }
            message.add("authenticators", authenticators);
        } else {
            message.addProperty("challenge", pending.challenge);
            JsonObject criteria = new JsonObject();
            JsonArray aaids = new JsonArray();
            aaids.add(pending.aaid);
            criteria.add("aaid", aaids);
            if (pending.op.equals("Reg")) {
                message.addProperty("username", pending.user);
            } else if (keyIds.size() > 0) {
                criteria.add("keyIDs", keyIds);
            }
            JsonArray set = new JsonArray();
            set.add(criteria);
            JsonArray accepted = new JsonArray();
            accepted.add(set);
            JsonObject policy = new JsonObject();
            policy.add("accepted", accepted);
            message.add("policy", policy);
        }
        PENDING.put(header.get("serverData").getAsString(), pending);
        JsonArray uafRequest = new JsonArray();
        uafRequest.add(message);
        JsonObject out = new JsonObject();
        out.addProperty("statusCode", 1200);
        out.addProperty("uafRequest", uafRequest.toString());
        out.addProperty("op", pending.op);
        out.addProperty("lifetimeMillis", 60000);
        return out;
    }

    /* SendUAFResponse → ServerResponse */
    private static JsonObject response(HttpExchange exchange, JsonObject in) throws GeneralSecurityException {
        JsonObject message = JsonParser.parseString(in.get("uafResponse").getAsString()).getAsJsonArray().get(0).getAsJsonObject();
        JsonObject header = message.getAsJsonObject("header");
        Pending pending = PENDING.remove(header.get("serverData").getAsString());
        if (pending == null || !pending.op.equals(header.get("op").getAsString())) {
            return answer(1491, "unknown or reused request", null);
        }
        if (System.currentTimeMillis() > pending.expires) {
            return answer(1408, "request timed out", pending);
        }
        if (pending.op.equals("Dereg")) {
            for (JsonElement authenticator : message.getAsJsonArray("authenticators")) {
                String keyId = authenticator.getAsJsonObject().get("keyID").getAsString();
                REGISTRATIONS.removeIf(r -> r.user.equals(pending.user) && r.aaid.equals(pending.aaid)
                        && (keyId.isEmpty() || r.keyId.equals(keyId)));
            }
            return answer(1200, "deregistered", pending);
        }
        String fcParams = message.get("fcParams").getAsString();
        JsonObject finalChallenge = JsonParser.parseString(
                new String(Base64.getUrlDecoder().decode(fcParams), StandardCharsets.UTF_8)).getAsJsonObject();
        if (!pending.challenge.equals(finalChallenge.get("challenge").getAsString())
                || !APP_ID.equals(finalChallenge.get("appID").getAsString())) {
            return answer(1491, "challenge or appID not issued", pending);
        }
        byte[] fcHash = MessageDigest.getInstance("SHA-256").digest(fcParams.getBytes(StandardCharsets.UTF_8));
        byte[] assertion = Base64.getUrlDecoder().decode(message.getAsJsonArray("assertions").get(0)
                .getAsJsonObject().get("assertion").getAsString());
        Map<Integer, byte[]> outer = tlv(value(assertion));
        if (pending.op.equals("Reg")) {
            Map<Integer, byte[]> krd = tlv(value(outer.get(TAG_UAFV1_KRD)));
            PublicKey key = KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(krd.get(TAG_PUB_KEY)));
            byte[] signature = tlv(value(outer.get(TAG_ATTESTATION_BASIC_SURROGATE))).get(TAG_SIGNATURE);
            if (!Arrays.equals(fcHash, krd.get(TAG_FINAL_CHALLENGE_HASH))
                    || !pending.aaid.equals(new String(krd.get(TAG_AAID), StandardCharsets.UTF_8))
                    || !verify(key, outer.get(TAG_UAFV1_KRD), signature)) {
                return answer(1496, "registration assertion does not verify", pending);
            }
            boolean first = registrations(pending.user, null).isEmpty();
            REGISTRATIONS.add(new Registration(pending, base64Url(krd.get(TAG_KEYID)), key));
            if (first) {
                String session = random(16);
                CONSENTS.put(session, random(16));
                exchange.getResponseHeaders().add("Set-Cookie", "FIDO_SESSION=" + session + "; Path=/; Secure");
                JsonObject out = answer(1202, "consent required", pending);
                out.addProperty("location", "https://" + HOST + "/fido/consent");
                return out;
            }
            return answer(1200, "registered", pending);
        }
        Map<Integer, byte[]> signedData = tlv(value(outer.get(TAG_UAFV1_SIGNED_DATA)));
        String keyId = base64Url(signedData.get(TAG_KEYID));
        Registration registration = null;
        for (Registration r : registrations(pending.user, pending.aaid)) {
            registration = r.keyId.equals(keyId) ? r : registration;
        }
        if (registration == null) {
            JsonObject out = answer(1481, "unknown key", pending);
            if (pending.isSync) {
                JsonObject next = new JsonObject();
                next.addProperty("op", "reg");
                next.addProperty("amr", pending.amr);
                next.addProperty("transaction_id", pending.transactionId);
                JsonObject user = new JsonObject();
                user.addProperty("username", pending.user);
                JsonArray authenticators = new JsonArray();
                authenticators.add(user);
                next.add("authenticators", authenticators);
                out.add("newUAFRequest", next);
            }
            return out;
        }
        long counter = ByteBuffer.wrap(signedData.get(TAG_COUNTERS)).order(ByteOrder.LITTLE_ENDIAN).getInt() & 0xFFFFFFFFL;
        if (!Arrays.equals(fcHash, signedData.get(TAG_FINAL_CHALLENGE_HASH))
                || !verify(registration.key, outer.get(TAG_UAFV1_SIGNED_DATA), outer.get(TAG_SIGNATURE))
                || (counter != 0 && counter <= registration.counter)) {
            return answer(1401, "authentication assertion does not verify", pending);
        }
        registration.counter = counter;
        return answer(1200, "authenticated", pending);
    }

    private static JsonObject answer(int statusCode, String description, Pending pending) {
        JsonObject out = new JsonObject();
        out.addProperty("statusCode", statusCode);
        out.addProperty("description", description);
        if (pending != null) {
            out.addProperty("transactionId", pending.transactionId);
            if (statusCode == 1200) {
                out.addProperty("location", CALLBACK + random(16));
            }
        }
        return out;
    }

    private static List<Registration> registrations(String user, String aaid) {
        List<Registration> found = new ArrayList<>();
        for (Registration registration : REGISTRATIONS) {
            if (registration.user.equals(user) && (aaid == null || registration.aaid.equals(aaid))) {
                found.add(registration);
            }
        }
        return found;
    }

    private static boolean verify(PublicKey key, byte[] signedTlv, byte[] signature) throws GeneralSecurityException {
        Signature verifier = Signature.getInstance("SHA256withECDSA");
        verifier.initVerify(key);
        verifier.update(signedTlv);
        return signature != null && verifier.verify(signature);
    }

    /* The tags of a TLV sequence (2-byte tag, 2-byte length, little endian): a composite tag with its whole TLV (what is signed), others with their value. */
    private static Map<Integer, byte[]> tlv(byte[] data) {
        Map<Integer, byte[]> tags = new HashMap<>();
        ByteBuffer buffer = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        while (buffer.remaining() >= 4) {
            int start = buffer.position();
            int tag = buffer.getShort() & 0xFFFF;
            int length = buffer.getShort() & 0xFFFF;
            buffer.position(buffer.position() + length);
            byte[] whole = Arrays.copyOfRange(data, start, start + 4 + length);
            tags.putIfAbsent(tag, (tag & 0x1000) != 0 ? whole : value(whole)); // 0x1000: a composite tag
        }
        return tags;
    }

    private static byte[] value(byte[] tlv) {
        return Arrays.copyOfRange(tlv, 4, tlv.length);
    }

    private static String cookie(HttpExchange exchange, String name) {
        String cookies = exchange.getRequestHeaders().getFirst("Cookie");
        for (String cookie : cookies == null ? new String[0] : cookies.split(";\\s*")) {
            if (cookie.startsWith(name + "=")) {
                return cookie.substring(name.length() + 1);
            }
        }
        return null;
    }

    private static String body(HttpExchange exchange) throws IOException {
        return new String(StandInServers.body(exchange), StandardCharsets.UTF_8);
    }

    private static void json(HttpExchange exchange, JsonObject out) throws IOException {
        StandInServers.respond(exchange, 200, "application/fido+uaf; charset=utf-8", out.toString());
    }

    private static String random(int bytes) {
        byte[] value = new byte[bytes];
        RANDOM.nextBytes(value);
        return base64Url(value);
    }

    private static String base64Url(byte[] bytes) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    private static final class Pending {
        final String op;
        final String user;
        final String amr;
        final String aaid;
        final String transactionId;
        final boolean isSync;
        final String challenge = random(32);
        final long expires = System.currentTimeMillis() + 60000;

        Pending(String op, JsonObject context) {
            this.op = op;
            user = context.get("userName").getAsString();
            amr = context.has("amr") ? context.get("amr").getAsString() : "fpt";
            aaid = amr.equals("pin") ? "CD01#07D1" : "CD01#07D2";
            transactionId = context.has("transactionId") ? context.get("transactionId").getAsString() : random(8);
            isSync = context.has("isSync") && context.get("isSync").getAsBoolean();
        }
    }

    private static final class Registration {
        final String user;
        final String aaid;
        final String keyId;
        final PublicKey key;
        long counter;

        Registration(Pending pending, String keyId, PublicKey key) {
            user = pending.user;
            aaid = pending.aaid;
            this.keyId = keyId;
            this.key = key;
        }
    }
}
