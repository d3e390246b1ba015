/*
 * Drives the FIDO app-to-app flow through Robolectric as another app would, against FidoServer.
 * requestFido builds BaseAppToAppProcessActivity from an intent made by fido and plays every
 * activity the provider starts. For ASMActivity it uses the user's part taken in turn from its
 * arguments; for the consent page it follows the server's redirect. It then returns the intent
 * sent back to the caller. Tests that reach the server call playFidoClientSetup first, which
 * points RpClient at the server host and gives the app a signing certificate. Callbacks set
 * through RpClient's static setters append to got, which tests read by position, and each
 * receiving activity clears its callback once used.
 */
package com.skplanet.fido.uaf.tidclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.database.Cursor;
import android.hardware.fingerprint.FingerprintManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.skplanet.fido.uaf.tidclient.combolib.authenticator.asm.ASMActivity;
import com.skplanet.fido.uaf.tidclient.combolib.authenticator.authenticator.AuthenticatorStatus;
import com.skplanet.fido.uaf.tidclient.data.AuthorizeResult;
import com.skplanet.fido.uaf.tidclient.data.FidoResult;
import com.skplanet.fido.uaf.tidclient.data.OIDCError;
import com.skplanet.fido.uaf.tidclient.data.ProviderFidoData;
import com.skplanet.fido.uaf.tidclient.scenes.BaseAppToAppProcessActivity;
import com.skplanet.fido.uaf.tidclient.scenes.RpCustomWebActivity;
import com.skplanet.fido.uaf.tidclient.scenes.RpExternalReceptionActivity;
import com.skplanet.fido.uaf.tidclient.util.AdIdManager;
import com.skplanet.fido.uaf.tidclient.util.FidoJavascriptBridge;
import com.skplanet.fido.uaf.tidclient.util.RpClientHelper;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadow.api.Shadow;

import java.io.FileInputStream;
import java.net.HttpURLConnection;
import java.time.Duration;
import java.net.URL;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import crypto.UserNameCipher;
import fido.asm.impl.DatabaseKeyStore;
import stubs.device.AndroidKeyStoreProvider;
import stubs.server.FidoServer;
import stubs.server.StandInServers;

/** Jobs 31–32: the app-to-app activity, RpClient against the FIDO server stand-in, and the util helpers. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FidoAppToAppTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Collects what the callbacks receive, in order; authorize adds two items per call, a word and
     * then the result.
     */
    private final List<Object> got = new ArrayList<>();

    // --- job 31 -------------------------------------------------------------------------------

    @Test
    public void registrationAuthenticationAndDeregistrationReachTheCaller() throws Exception {
        // Sets up the server, RpClient's host and this app's signing certificate before any
        // request is made.
        playFidoClientSetup();
        // registration: the PIN is set in ASMActivity, then the user's first registration waits for web consent
        Intent result = requestFido(fido("reg", "\"pin\"", "tx-1", "dave"), "PIN");
        // Only one user part, PIN, is given: the registration starts ASMActivity once and then the
        // consent page, which requestFido plays without using a part. The answer goes to
        // RpExternalReceptionActivity in the package named by backPackageName.
        assertEquals(new ComponentName("com.other.rp", RpExternalReceptionActivity.class.getName()), result.getComponent());
        JSONObject answer = new JSONObject(result.getStringExtra("INTENT_FIDO_RESULT"));
        // 1202 is what this first registration reports after the consent page; the later calls
        // report 1200.
        assertEquals(1202, answer.getInt("statusCode"));
        assertEquals("tx-1", answer.getString("transactionId"));
        // The location is checked only for its shape: 22 characters of letters, digits, underscore
        // or dash.
        assertTrue(answer.getString("location").matches("[\\w-]{22}"));

        // authentication with the PIN: the server checks the signature against the registered key
        answer = new JSONObject(requestFido(fido("auth", "\"pin\"", "tx-2", "dave"), "PIN")
                .getStringExtra("INTENT_FIDO_RESULT"));
        assertEquals(1200, answer.getInt("statusCode"));
        assertTrue(answer.getString("location").matches("[\\w-]{22}"));

        // deregistration removes the key from this app and the server
        answer = new JSONObject(requestFido(fido("dereg", "\"pin\"", "tx-3", "dave"), "")
                .getStringExtra("INTENT_FIDO_RESULT"));
        // The empty user part given to deregistration leaves ASMActivity to finish without input,
        // and the answer carries that request's own transaction id.
        assertEquals(1200, answer.getInt("statusCode"));
        assertEquals("tx-3", answer.getString("transactionId"));
        // After deregistration the key at index 1 is gone from this app's key store.
        assertNull(new DatabaseKeyStore(app).getKey(1));
    }

    @Test
    public void cancelFallsBackToTheNextAuthenticatorAsTheOptionsSay() throws Exception {
        playFidoClientSetup();
        // The permission, the system feature, detected hardware and one enrolled fingerprint make
        // the fingerprint authenticator usable. The first registration then uses it, and the
        // second adds the PIN for the same user.
        shadowOf(app).grantPermissions(Manifest.permission.USE_FINGERPRINT);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_FINGERPRINT, true);
        ShadowFingerprintManager sensor = Shadow.extract(app.getSystemService(FingerprintManager.class));
        sensor.setIsHardwareDetected(true);
        sensor.setDefaultFingerprints(1);
        requestFido(fido("reg", "\"fpt\"", "tx-4", "erin"), "FINGER");
        assertEquals(1200, new JSONObject(requestFido(fido("reg", "\"pin\"", "tx-5", "erin"), "PIN")
                .getStringExtra("INTENT_FIDO_RESULT")).getInt("statusCode"));

        // "Using FIDO password" on the fingerprint screen: the PIN authenticator takes over
        Intent result = requestFido(fido("auth", "\"fpt\",\"pin\"", "tx-6", "erin"), "TO_PIN", "PIN");
        // The amr list names fingerprint and then PIN. The first ASMActivity is cancelled with
        // TO_PIN and the second is given the PIN, so both user parts are used and the caller gets
        // a plain result.
        assertEquals("INTENT_FIDO_RESULT", result.getStringExtra("INTENT_TYPE"));
        assertEquals(1200, new JSONObject(result.getStringExtra("INTENT_FIDO_RESULT")).getInt("statusCode"));

        // told not to move on after a cancel, the cancel reaches the caller
        result = requestFido(fido("auth", "\"fpt\",\"pin\"", "tx-7", "erin").putExtra("isAutoNextStepByCancel", false), "TO_PIN");
        // With isAutoNextStepByCancel false, only one ASMActivity starts. Its cancel comes back as
        // INTENT_FIDO_RESULT_FAIL, with USER_CANCELLED as the code.
        assertEquals("INTENT_FIDO_RESULT_FAIL", result.getStringExtra("INTENT_TYPE"));
        assertEquals(AuthenticatorStatus.USER_CANCELLED.getCode(), new JSONObject(result.getStringExtra("INTENT_FIDO_RESULT")).getInt("code"));
    }

    @Test
    public void fidoResultSentToReceptionReachesRegisteredCallback() {
        RpClient.setRpFidoResultCallback(fidoCallback());
        // setup() runs the activity, which hands the JSON result to the registered callback before
        // setup returns, so got holds it right after.
        Activity reception = Robolectric.buildActivity(RpExternalReceptionActivity.class, typed("INTENT_FIDO_RESULT")
                .putExtra("INTENT_FIDO_RESULT", "{\"statusCode\":1200,\"location\":\"code-1\",\"transactionId\":\"tx-9\"}"))
                .setup().get();
        FidoResult result = (FidoResult) got.get(0);
        assertEquals("code-1", result.getLocation());
        assertEquals(1200, result.getStatusCode());
        assertEquals("tx-9", result.getTransactionId());
        assertTrue(reception.isFinishing());
        // The callback is cleared after one use, so a second result needs it set again, as the
        // next lines do.
        assertNull(RpClient.getRpFidoResultCallback());

        RpClient.setRpFidoResultCallback(fidoCallback());
        Robolectric.buildActivity(RpExternalReceptionActivity.class, typed("INTENT_FIDO_RESULT_FAIL")
                .putExtra("INTENT_FIDO_RESULT", "AMR type is Null")).setup();
        OIDCError error = (OIDCError) got.get(1);
        // A failure carries -1 as its code and the extra's text as its message.
        assertEquals(-1, error.getCode());
        assertEquals("AMR type is Null", error.getMessage());
    }

    @Test
    public void eachAuthorizeResultTypeReachesLoginCallback() {
        // Each authorize call adds two items to got, so the four calls fill positions 0 to 7 in
        // pairs.
        authorize(typed("INTENT_RESULT_TYPE_AUTHORIZE").putExtra("INTENT_AUTHORIZE_PROCESS_TYPE", 81)
                .putExtra("INTENT_WEB_CALLBACK_CODE", "c81"));
        authorize(typed("INTENT_RESULT_TYPE_AUTHORIZE").putExtra("INTENT_AUTHORIZE_PROCESS_TYPE", 82)
                .putExtra("INTENT_WEB_CALLBACK_ACCESS_TOKEN", "t82").putExtra("INTENT_WEB_CALLBACK_CLIENT_ID", "cid"));
        authorize(typed("INTENT_RESULT_TYPE_AUTHORIZE").putExtra("INTENT_AUTHORIZE_PROCESS_TYPE", 83)
                .setData(Uri.parse("rpclient://fido?callback=c83")));
        authorize(typed("INTENT_RESULT_TYPE_AUTHORIZE").putExtra("INTENT_AUTHORIZE_PROCESS_TYPE", 84)
                .putExtra("message", "{\"code\":7,\"error\":\"denied\"}"));

        // Process type 81 takes the code from INTENT_WEB_CALLBACK_CODE, and 82 takes the token and
        // client id from their extras. 83 takes the callback query parameter of the intent's data
        // URI.
        assertEquals("ok c81", got.get(0) + " " + ((AuthorizeResult) got.get(1)).getCallBackCode());
        assertEquals("ok t82 cid", got.get(2) + " " + ((AuthorizeResult) got.get(3)).getAccessToken()
                + " " + ((AuthorizeResult) got.get(3)).getClientId());
        assertEquals("ok c83", got.get(4) + " " + ((AuthorizeResult) got.get(5)).getCallBackCode());
        // Type 84 reads the message JSON and goes to onFailure with AUTHORIZE_FAIL, and the JSON's
        // code field becomes the detail code "7".
        AuthorizeResult refused = (AuthorizeResult) got.get(7);
        assertEquals("failed", got.get(6));
        assertEquals(AuthenticatorStatus.AUTHORIZE_FAIL.getCode(), refused.getCode());
        assertEquals("7", refused.getDetailCode());
    }

    @Test
    public void webConsentReturnsCodeOrToken() {
        // A code in the query reaches onResponseCode, and an access token with a client id in the
        // fragment reaches onResponseToken. An error parameter reaches onFailure as the message.
        assertEquals("code xyz", consent("rpclient://consent?code=xyz&state=s"));
        assertEquals("token at-1 client-1", consent("rpclient://consent#access_token=at-1&client_id=client-1"));
        assertEquals("failure access_denied", consent("rpclient://consent?error=access_denied"));
    }

    // --- job 32 -------------------------------------------------------------------------------

    @Test
    public void adIdManagerGivesAnIdWithoutPlayServices() {
        // The id arrives through a callback that may come later, so the test waits for it.
        AdIdManager.loadAdId(app, id -> got.add(id));
        await(() -> !got.isEmpty());
        // Throws unless the id is in UUID form, which fails the test.
        UUID.fromString((String) got.get(0));
        AdIdManager.loadAdId(app, id -> got.add(id));
        // A second load gives the same id as the first.
        assertEquals(got.get(0), got.get(1));
    }

    @Test
    public void fingerprintStateFollowsPermissionSensorAndEnrolment() {
        // Without USE_FINGERPRINT the state is NO_PERMISSION.
        assertEquals(RpClientHelper.FIDO_STATE.NO_PERMISSION, RpClientHelper.checkFingerprintState(app));
        shadowOf(app).grantPermissions(Manifest.permission.USE_FINGERPRINT);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_FINGERPRINT, true);
        ShadowFingerprintManager sensor = Shadow.extract(app.getSystemService(FingerprintManager.class));
        // Once the permission and the feature are present, undetected hardware reads as DISABLE.
        // Detected hardware without enrolled prints reads as NOT_HAS_ENROLLED_FINGERPRINT, and
        // both together read as OK.
        sensor.setIsHardwareDetected(false);
        assertEquals(RpClientHelper.FIDO_STATE.DISABLE, RpClientHelper.checkFingerprintState(app));
        sensor.setIsHardwareDetected(true);
        sensor.setHasEnrolledFingerprints(false);
        assertEquals(RpClientHelper.FIDO_STATE.NOT_HAS_ENROLLED_FINGERPRINT, RpClientHelper.checkFingerprintState(app));
        sensor.setHasEnrolledFingerprints(true);
        assertEquals(RpClientHelper.FIDO_STATE.OK, RpClientHelper.checkFingerprintState(app));
    }

    @Test
    public void providerFidoDataReadsTheOtherAppsKeysWithNamesEncrypted() {
        // Registers OtherAppProvider at the authority that getProviderFidoData is given as a
        // content URI.
        Robolectric.setupContentProvider(OtherAppProvider.class, "com.other.rp.fido");
        ProviderFidoData data = RpClientHelper.getProviderFidoData(app, "com.other.rp", "content://com.other.rp.fido");
        assertEquals("2.0.1", data.getSdkVersion());
        // The provider sends three entries, but the one without a userName is dropped, leaving
        // two.
        assertEquals(2, data.getKeyInformation().size());
        String alice = data.getKeyInformation().get(0).getUserName();
        // User names are handed over encrypted, and UserNameCipher.decrypt gives the plain name
        // back.
        assertNotEquals("alice", alice);
        assertEquals("alice", UserNameCipher.decrypt(alice));
        // The second kept entry is the provider's third one, with index 1.
        assertEquals(1, data.getKeyInformation().get(1).getAuthenticatorIndex());
    }

    @Test
    public void javascriptBridgeStartsTheAsmWithTheServersRequest() throws Exception {
        playFidoClientSetup();
        Activity page = Robolectric.buildActivity(Activity.class).setup().get();
        // bind returns the object the page's script would call, and the cast gives the test its
        // requestFido method.
        FidoJavascriptBridge.Script rpclient = (FidoJavascriptBridge.Script) new FidoJavascriptBridge(new WebView(page)).bind(page);
        rpclient.requestFido("reg", "tx-js", "carol", "pin", "done");
        // The ASM start may come after requestFido returns, so the test waits for it before
        // reading it.
        await(() -> shadowOf(page).peekNextStartedActivityForResult() != null);

        Intent asm = shadowOf(page).getNextStartedActivityForResult().intent;
        assertEquals("org.fidoalliance.intent.FIDO_OPERATION", asm.getAction());
        // The "pin" argument becomes fidoType PIN, and the message JSON for ASMActivity holds
        // Register with authenticatorIndex 1.
        assertEquals("PIN", asm.getStringExtra("fidoType"));
        JSONObject request = new JSONObject(asm.getStringExtra("message"));
        assertEquals("Register", request.getString("requestType"));
        assertEquals(1, request.getInt("authenticatorIndex"));
        JSONObject args = request.getJSONObject("args");
        assertEquals("carol", args.getString("username"));
        // finalChallenge is URL-safe Base64 of a JSON object that holds the server's app id and
        // this app's facet id.
        JSONObject finalChallenge = new JSONObject(new String(Base64.decode(args.getString("finalChallenge"), Base64.URL_SAFE)));
        assertEquals(FidoServer.APP_ID, finalChallenge.getString("appID"));
        assertTrue(finalChallenge.getString("facetID").startsWith("android:apk-key-hash:"));
    }

    // --- helpers ------------------------------------------------------------------------------

    /* Another app's FIDO request for user: op, the authenticators in turn (amr) and the transaction. */
    private static Intent fido(String op, String amr, String transactionId, String user) {
        // Builds the challenge JSON by concatenation, so amr is inserted as given. Callers pass
        // quoted names, comma-separated when there are several, such as "\"fpt\",\"pin\"".
        return typed("INTENT_REQUEST_FIDO").putExtra("backPackageName", "com.other.rp")
                .putExtra("host", "https://" + FidoServer.HOST).putExtra("INTENT_FIDO_CHALLENGE", "{\"op\":\"" + op
                        + "\",\"amr\":[" + amr + "],\"transaction_id\":\"" + transactionId
                        + "\",\"authenticators\":[{\"username\":\"" + user + "\"}]}");
    }

    /*
     * Plays the other app: sends the request, then plays ASMActivity each time it is started (the
     * user's part in turn: PIN, FINGER, TO_PIN or nothing) and the consent page when the server wants
     * one; returns what reaches the caller (null when the provider ends without starting it).
     */
    private Intent requestFido(Intent request, String... users) throws Exception {
        // setup() runs the provider, which either starts its first activity or finishes.
        Activity provider = Robolectric.buildActivity(BaseAppToAppProcessActivity.class, request).setup().get();
        for (int round = 0; ; ) {
            // Each pass waits until the provider has started something new or is finishing.
            await(() -> shadowOf(provider).peekNextStartedActivity() != null || provider.isFinishing());
            Intent next = shadowOf(provider).peekNextStartedActivity();
            // An ASM start is played as ASMActivity, using the next user part from users.
            if (next != null && "org.fidoalliance.intent.FIDO_OPERATION".equals(next.getAction())) {
                // The launch is taken off both queues before ASMActivity is built, so the next
                // peek sees only later launches.
                ShadowActivity.IntentForResult asmRequest = nextForResult(provider);
                ActivityController<ASMActivity> controller = Robolectric.buildActivity(ASMActivity.class, new Intent(next));
                // Set before setup so that ASMActivity sees this app as the package that called
                // it.
                shadowOf(controller.get()).setCallingPackage(app.getPackageName());
                Activity asm = controller.setup().get();
                // A flow that starts ASMActivity more often than there are user parts stops here
                // with an index out of range.
                String user = users[round++];
                if (user.equals("PIN")) {
                    // Each PIN digit is entered by finding, among keyPad0 to keyPad9, the key
                    // whose tag is that digit, so the test does not depend on which key shows
                    // which digit.
                    for (char digit : "314159".toCharArray()) {
                        for (int i = 0; i < 10; i++) {
                            View key = asm.findViewById(asm.getResources().getIdentifier("keyPad" + i, "id", app.getPackageName()));
                            if (String.valueOf(digit).equals(key.getTag())) {
                                key.performClick();
                                break;
                            }
                        }
                    }
                } else if (user.equals("FINGER")) {
                    ((ShadowFingerprintManager) Shadow.extract(app.getSystemService(FingerprintManager.class))).authenticationSucceeds();
                } else if (user.equals("TO_PIN")) {
                    asm.findViewById(asm.getResources().getIdentifier("fido_combo_cancel_button", "id", app.getPackageName())).performClick();
                }
                // The ASM result is then handed to the provider as the answer to its
                // startActivityForResult.
                await(asm::isFinishing);
                shadowOf(provider).receiveResult(asmRequest.intent, shadowOf(asm).getResultCode(), shadowOf(asm).getResultIntent());
            } else if (next != null && next.getComponent().getClassName().equals(RpCustomWebActivity.class.getName())) {
                // the consent page: what a WebView would do with it
                ShadowActivity.IntentForResult web = nextForResult(provider);
                // The consent is played over HTTP. The agree URL is requested with the cookie the
                // provider passed, without following redirects, so the 302's Location can be read.
                HttpURLConnection agree = (HttpURLConnection) new URL("https://" + FidoServer.HOST + "/fido/consent/agree").openConnection();
                agree.setInstanceFollowRedirects(false);
                agree.setRequestProperty("Cookie", web.intent.getStringExtra("INTENT_COOKIE"));
                assertEquals(302, agree.getResponseCode());
                Activity page = Robolectric.buildActivity(RpCustomWebActivity.class, web.intent).setup().get();
                WebView webView = (WebView) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
                // The Location is given to RpCustomWebActivity's WebViewClient, as a WebView
                // following the redirect would, and the page's result goes back to the provider.
                shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, agree.getHeaderField("Location"));
                shadowOf(provider).receiveResult(web.intent, shadowOf(page).getResultCode(), shadowOf(page).getResultIntent());
            } else {
                // Anything else must be the end: the provider is finishing and every user part has
                // been used. What it started last is the answer to the caller, or null when
                // nothing was started.
                assertTrue(provider.isFinishing());
                assertEquals(users.length, round);
                return shadowOf(provider).getNextStartedActivity();
            }
        }
    }

    /** The FIDO server stand-in at the host the caller names, and this app's signing certificate. */
    static void playFidoClientSetup() throws Exception {
        // The server and RpClient's host are set up first, then the keystore's certificate becomes
        // the only signature in this app's package info.
        FidoServer.install();
        StandInServers.start();
        RpClient.setHost("https://" + FidoServer.HOST);
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        // A system property can replace the keystore path.
        try (FileInputStream in = new FileInputStream(System.getProperty("standin.keystore", "stubs/tls/stand-in.p12"))) {
            keyStore.load(in, "standin".toCharArray());
        }
        AndroidKeyStoreProvider.install();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[]{new Signature(keyStore.getCertificate("standin").getEncoded())};
    }

    private static ShadowActivity.IntentForResult nextForResult(Activity activity) {
        // Robolectric records a start for result in both the started and the for-result queues;
        // popping both means later peeks see only newer launches.
        shadowOf(activity).getNextStartedActivity();
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    static void await(BooleanSupplier done) {
        // Waits up to 15 seconds, then fails with "timed out".
        long end = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            // Runs main-looper work that is due within 10 ms, then sleeps so background threads
            // can progress between checks.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // An interrupt fails the test.
                throw new AssertionError(e);
            }
        }
    }

    private static Intent typed(String type) {
        // INTENT_TYPE is the extra the activities here read to decide what to do.
        return new Intent().putExtra("INTENT_TYPE", type);
    }

    private RpClient.RpFidoResultCallback fidoCallback() {
        return new RpClient.RpFidoResultCallback() {
            @Override
            public void onResponse(FidoResult result) {
                got.add(result);
            }

            @Override
            public void onFailure(OIDCError error) {
                got.add(error);
            }
        };
    }

    private void authorize(Intent intent) {
        RpClient.setLoginCallbackByConsumer(new RpClient.LoginCallback() {
            @Override
            public void onResponse(AuthorizeResult result) {
                got.add("ok");
                got.add(result);
            }

            @Override
            public void onFailure(AuthorizeResult result) {
                got.add("failed");
                got.add(result);
            }
        });
        Robolectric.buildActivity(RpExternalReceptionActivity.class, intent).setup();
        // The reception activity clears the login callback after delivering to it.
        assertNull(RpClient.getLoginCallbackByConsumer());
    }

    /* Another app asks for web consent; the page ends at redirect; what the consent callback got. */
    private String consent(String redirect) {
        // An array, so that the anonymous callback can set the answer.
        final String[] answer = new String[1];
        RpClient.setRpConsentCallBack(new RpClient.RpConsentCallBack() {
            @Override
            public void onResponseCode(String code) {
                answer[0] = "code " + code;
            }

            @Override
            public void onResponseToken(String accessToken, String clientId) {
                answer[0] = "token " + accessToken + " " + clientId;
            }

            @Override
            public void onFailure(OIDCError error) {
                answer[0] = "failure " + error.getMessage();
            }
        });
        Activity provider = Robolectric.buildActivity(BaseAppToAppProcessActivity.class, typed("INTENT_REQUEST_WEB_CONSENT")
                .putExtra("INTENT_URL", "https://" + FidoServer.HOST + "/oauth/consent")
                .putExtra("INTENT_COOKIE", "SID=1")).setup().get();
        // The provider starts the consent page for a result, and the test builds that page from
        // the same intent.
        ShadowActivity.IntentForResult web = shadowOf(provider).getNextStartedActivityForResult();
        Activity page = Robolectric.buildActivity(RpCustomWebActivity.class, web.intent).setup().get();
        WebView webView = (WebView) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
        // shouldOverrideUrlLoading must return true for the redirect, meaning the page took it and
        // set its result.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, redirect));
        shadowOf(provider).receiveResult(web.intent, shadowOf(page).getResultCode(), shadowOf(page).getResultIntent());
        assertTrue(provider.isFinishing());
        // The consent callback is cleared after its answer, like the other callbacks.
        assertNull(RpClient.getRpConsentCallBack());
        return answer[0];
    }

    /** Another app's provider of its FIDO keys; one entry without a user is left out by the reader. */
    public static class OtherAppProvider extends ContentProvider {
        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            Bundle bundle = new Bundle();
            // Only this method name is answered; any other gives back an empty Bundle.
            if ("getProviderFidoInformation()".equals(method)) {
                bundle.putString("sdkVersion", "2.0.1");
                // The middle entry has no userName and is the one the reader drops.
                bundle.putStringArray("keyInformation", new String[]{"{\"userName\":\"alice\",\"authenticatorIndex\":0}",
                        "{\"authenticatorIndex\":0}", "{\"userName\":\"bob\",\"authenticatorIndex\":1}"});
            }
            return bundle;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // The other provider operations return nothing; only call is used by the reader.
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    // --- issue 16 -----------------------------------------------------------------------------

    @Test
    public void providerThatAnswersTheCallWithNothingGivesNoData() {
        Robolectric.setupContentProvider(SilentProvider.class, "com.silent.rp.fido");
        // A provider whose call returns null gives data with no SDK version and an empty key list,
        // and no exception.
        ProviderFidoData data = RpClientHelper.getProviderFidoData(app, "com.silent.rp", "content://com.silent.rp.fido");
        assertNull(data.getSdkVersion());
        assertEquals(0, data.getKeyInformation().size());
    }

    @Test
    public void webConsentForThisAppsOwnRequestAnswersItsCallbackAndFinishes() throws Exception {
        playFidoClientSetup();
        RpClient.setRpFidoResultCallback(fidoCallback());
        // With backPackageName set to this app, no activity is started back, so requestFido
        // returns null and the result goes to the registered callback instead.
        assertNull(requestFido(fido("reg", "\"pin\"", "tx-8", "gina").putExtra("backPackageName", app.getPackageName()), "PIN"));
        assertEquals(1202, ((FidoResult) got.get(0)).getStatusCode());
        assertNull(RpClient.getRpFidoResultCallback());
    }

    /** Another app's provider that does not handle the method: call answers null. */
    public static class SilentProvider extends OtherAppProvider {
        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            // Returns null rather than a Bundle, for the empty-data case.
            return null;
        }
    }
}
