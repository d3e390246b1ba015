/*
 * Drives ASMActivity under Robolectric the way a FIDO client would, with one ASM JSON request per
 * launch, and checks each JSON response it finishes with. Each test calls send to build the
 * request intent and start the activity as the installed client package. It then acts as the user
 * through the shadow fingerprint sensor, keypad clicks, dialog buttons or back, and reads the
 * response with result. Assertions are decoded from base64url and parsed as little-endian TLV, and
 * verify and signedBy check their ECDSA signatures. Keys persist in the AndroidKeyStore provider
 * and the key information database between requests of one test, so Register must run before
 * Authenticate, Deregister or GetRegistrations can find anything.
 */
package com.skplanet.fido.uaf.tidclient.combolib.authenticator.asm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.DialogFragment;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Looper;
import android.provider.Settings;
import android.util.Base64;
import android.view.View;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.skplanet.fido.uaf.tidclient.combolib.authenticator.authenticator.AuthenticatorStatus;
import com.skplanet.fido.uaf.tidclient.util.PrefStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileInputStream;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.time.Duration;
import java.util.Collections;
import java.util.List;

import app.keyinfo.KeyInformationDbHelper;
import stubs.device.AndroidKeyStoreProvider;
import tid.weldano.ssolib.R;
import tlv.TlvReader;

/** Plays a FIDO client: each job is an ASM request sent to ASMActivity through the ASM intent. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ASMActivityTest {
    /**
     * Package name the activity sees as its caller; setUp installs a package under this name,
     * signed with the trust store's certificate.
     */
    private static final String CLIENT = "com.example.fidoclient";
    private static final String APP = "https://fido.service.example/app";
    /**
     * Register args as a complete JSON object; the attestationType number is passed through
     * unchanged.
     */
    private static final String REGISTER = "{\"appID\":\"" + APP + "\",\"username\":\"alice\",\"finalChallenge\":\"Y2hhbGxlbmdl\",\"attestationType\":15880}";
    /**
     * Left without its closing brace so a test can append "}" alone, or a transaction array
     * followed by "}".
     */
    private static final String AUTHENTICATE = "{\"appID\":\"" + APP + "\",\"finalChallenge\":\"c2lnbg\"";
    /**
     * Base64url without line breaks or padding, used both to decode assertions and to encode key
     * IDs and transaction content.
     */
    private static final int FLAGS = Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING;

    /**
     * Shadow of the system FingerprintManager; tests use it to change the enrolled count and to
     * report a successful touch.
     */
    private ShadowFingerprintManager sensor;
    /**
     * Holds the last launched activity so a test can drive its lifecycle after send returns.
     */
    private ActivityController<ASMActivity> controller;

    @Before
    public void setUp() throws Exception {
        // Installed before any activity runs, so the keys the authenticators create land in a key
        // store this test can list through keyStore().
        AndroidKeyStoreProvider.install();
        // Clears the database helper singleton so this test's activity opens the database with the
        // current application context.
        ReflectionHelpers.setStaticField(KeyInformationDbHelper.class, "instance", null);
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.USE_FINGERPRINT);
        sensor = Shadow.extract(app.getSystemService(FingerprintManager.class));
        // Detected hardware with one enrolled finger is the default state;
        // registerWithoutEnrolledFingerGoesToSecuritySettingsFirst lowers the count to zero.
        sensor.setIsHardwareDetected(true);
        sensor.setDefaultFingerprints(1);

        // The client package's signature is taken from the first certificate in this store, so the
        // activity's caller check accepts CLIENT; unknownCallerIsRefused shows what happens to any
        // other caller.
        KeyStore trust = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream("stubs/tls/truststore.p12")) {
            trust.load(in, "standin".toCharArray());
        }
        PackageInfo client = new PackageInfo();
        client.packageName = CLIENT;
        client.signatures = new android.content.pm.Signature[]{
                new android.content.pm.Signature(trust.getCertificate(trust.aliases().nextElement()).getEncoded())};
        shadowOf(app.getPackageManager()).installPackage(client);
    }

    /** The database helper keeps the first context it gets; a later test must not reach this one's. */
    @After
    public void tearDown() {
        ReflectionHelpers.setStaticField(KeyInformationDbHelper.class, "instance", null);
    }

    /**
     * Wraps requestType, ASM version 1.0, authenticatorIndex and, when args is not null, the args
     * JSON into the message extra; fidoType picks the authenticator screen and nextFidoType the
     * fallback offered by the cancel button.
     */
    private ASMActivity send(String fidoType, String nextFidoType, String requestType, int index, String args) {
        Intent intent = new Intent("org.fidoalliance.intent.FIDO_OPERATION").setType("application/fido.uaf_asm+json")
                .putExtra("message", "{\"requestType\":\"" + requestType + "\",\"asmVersion\":{\"major\":1,\"minor\":0},"
                        + "\"authenticatorIndex\":" + index + (args == null ? "" : ",\"args\":" + args) + "}")
                .putExtra("userName", "alice").putExtra("fidoType", fidoType).putExtra("nextFidoType", nextFidoType);
        controller = Robolectric.buildActivity(ASMActivity.class, intent);
        // Must be set before setup(), because the caller is checked while the activity is being
        // created.
        shadowOf(controller.get()).setCallingPackage(CLIENT);
        controller.setup();
        // Lets the work the activity posts during start-up run before the test interacts with it.
        idle();
        return controller.get();
    }

    private static void idle() {
        // Each call advances the main looper clock by 600 ms, so repeated calls add up in tests
        // that depend on elapsed time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
    }

    /**
     * Fails unless the activity has finished with RESULT_OK, so an error status only shows up as a
     * statusCode inside a well-formed response, never as a cancelled result.
     */
    private static JsonObject result(Activity activity) {
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        return JsonParser.parseString(shadowOf(activity).getResultIntent().getStringExtra("message")).getAsJsonObject();
    }

    private static int status(Activity activity) {
        return result(activity).get("statusCode").getAsInt();
    }

    /**
     * Reports a successful touch on the pending sensor request, lets the activity finish, and
     * returns its response.
     */
    private JsonObject fingerprint(ASMActivity activity) {
        sensor.authenticationSucceeds();
        idle();
        return result(activity);
    }

    /**
     * Each key is found by the digit held in its tag, not by its id number, so the test does not
     * depend on the order of digits on the keypad; a digit that matches no tag is skipped.
     */
    private static void enterPasscode(Activity activity, String digits) {
        for (char digit : digits.toCharArray()) {
            for (int i = 0; i < 10; i++) {
                View key = activity.findViewById(activity.getResources().getIdentifier("keyPad" + i, "id", activity.getPackageName()));
                if (String.valueOf(digit).equals(key.getTag())) {
                    key.performClick();
                    break;
                }
            }
        }
        // Idles once after the whole code is entered, so checks of the passcode happen only after
        // the last digit.
        idle();
    }

    /**
     * Works only on the most recently shown dialog, so it must be called right after the dialog in
     * question appears.
     */
    private static void clickDialogButton(int id) {
        ShadowDialog.getLatestDialog().findViewById(id).performClick();
        idle();
    }

    private static List<TlvReader.TlvEntry> tlv(byte[] bytes) {
        return new TlvReader(ByteOrder.LITTLE_ENDIAN).read(4096, bytes);
    }

    /**
     * Returns the value of the first entry with this tag among those tlv yields, and fails the
     * test naming the tag in hex when none has it.
     */
    private static byte[] value(byte[] assertion, int tag) {
        for (TlvReader.TlvEntry entry : tlv(assertion)) {
            if (entry.getTag() == tag) return entry.getValue();
        }
        throw new AssertionError("no tag " + Integer.toHexString(tag));
    }

    /** Whether the signature of the assertion over its KRD or signed data verifies with key. */
    private static boolean signedBy(byte[] assertion, PublicKey key) throws Exception {
        // The second parsed entry is the signed block; the verified range starts four bytes before
        // its offset and is four bytes longer than its length, so the entry's header bytes are
        // signed along with its value.
        TlvReader.TlvRoot signed = (TlvReader.TlvRoot) tlv(assertion).get(1);
        Signature verifier = Signature.getInstance("SHA256withECDSA");
        verifier.initVerify(key);
        verifier.update(assertion, signed.getOffset() - 4, signed.getLength() + 4);
        // The value of tag 0x2E06 is the signature that is checked.
        return verifier.verify(value(assertion, 0x2E06));
    }

    /** Checks an OK response's assertion against key, or the public key it carries; returns that key. */
    private static PublicKey verify(JsonObject response, PublicKey key) throws Exception {
        // Status 0 and the UAFV1TLV scheme must hold before any byte of the assertion is read.
        assertEquals(0, response.get("statusCode").getAsInt());
        assertEquals("UAFV1TLV", response.getAsJsonObject("responseData").get("assertionScheme").getAsString());
        byte[] assertion = assertion(response);
        if (key == null) {
            // With no key given, the response is a registration and the key comes from the
            // X.509-encoded value under tag 0x2E0C, so the assertion must verify with the key it
            // carries.
            key = KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(value(assertion, 0x2E0C)));
        }
        assertTrue(signedBy(assertion, key));
        return key;
    }

    private static byte[] assertion(JsonObject response) {
        return Base64.decode(response.getAsJsonObject("responseData").get("assertion").getAsString(), FLAGS);
    }

    private PublicKey registerFingerprint() throws Exception {
        return verify(fingerprint(send("FINGER", null, "Register", 0, REGISTER)), null);
    }

    @Test
    public void getInfoListsTheFingerprintAndThePasscodeAuthenticator() {
        // Each row gives the fidoType to send, then the aaid, authenticatorIndex and
        // userVerification that GetInfo must report for it.
        for (String[] type : new String[][]{{"FINGER", "CD01#07D2", "0", "2"}, {"PIN", "CD01#07D1", "1", "4"}}) {
            JsonObject response = result(send(type[0], null, "GetInfo", 0, null));
            JsonObject info = response.getAsJsonObject("responseData").getAsJsonArray("authenticators").get(0).getAsJsonObject();
            assertEquals(1, response.getAsJsonObject("responseData").get("apiVersion").getAsInt());
            assertEquals(type[1], info.get("aaid").getAsString());
            assertEquals(type[2], info.get("authenticatorIndex").getAsString());
            assertEquals(type[3], info.get("userVerification").getAsString());
            assertEquals("image/png", info.get("tcDisplayContentType").getAsString());
        }
    }

    @Test
    public void fingerprintRegisterAndAuthenticateSignWithTheRegisteredKey() throws Exception {
        PublicKey key = registerFingerprint();

        // Starting right after registration, the first byte of the 0x2E0D value must read 1 and
        // then 2, so each authentication raises it by one.
        for (int counter = 1; counter <= 2; counter++) {
            JsonObject response = fingerprint(send("FINGER", null, "Authenticate", 0, AUTHENTICATE + "}"));
            verify(response, key);
            assertEquals(counter, value(assertion(response), 0x2E0D)[0]);
        }
    }

    @Test
    public void severalKeysOfTheUserAreNarrowedToOne() throws Exception {
        // With duplication enabled, a second Register for the same user and app keeps both keys
        // instead of refusing.
        PrefStore.getInstance(RuntimeEnvironment.getApplication()).setDuplicationEnabled(true);
        PublicKey first = registerFingerprint();
        PublicKey second = registerFingerprint();

        byte[] assertion = assertion(fingerprint(send("FINGER", null, "Authenticate", 0, AUTHENTICATE + "}")));

        assertTrue(signedBy(assertion, first) || signedBy(assertion, second));
        // The value 1 shows the chosen key had not been used to authenticate before.
        assertEquals(1, value(assertion, 0x2E0D)[0]);
    }

    @Test
    public void passcodeRegistersAndAuthenticates() throws Exception {
        // Index 1 with fidoType PIN opens the passcode keypad; the same six digits entered at
        // Register must be accepted at Authenticate.
        ASMActivity activity = send("PIN", null, "Register", 1, REGISTER);
        enterPasscode(activity, "135790");
        PublicKey key = verify(result(activity), null);

        activity = send("PIN", null, "Authenticate", 1, AUTHENTICATE + "}");
        enterPasscode(activity, "135790");
        verify(result(activity), key);
    }

    @Test
    public void wrongPasscodeCountsUpToTheLockOut() throws Exception {
        ASMActivity activity = send("PIN", null, "Register", 1, REGISTER);
        enterPasscode(activity, "135790");
        verify(result(activity), null);

        activity = send("PIN", null, "Authenticate", 1, AUTHENTICATE + "}");
        enterPasscode(activity, "000000");
        // After the first wrong code the error text carries the count as (1/5); four more wrong
        // codes make five, which brings up a dialog whose submit button ends the request.
        assertTrue(String.valueOf(((android.widget.TextView) activity.findViewById(R.id.errorDescription)).getText()).contains("(1/5)"));
        for (int i = 0; i < 4; i++) enterPasscode(activity, "000000");
        clickDialogButton(R.id.submit);

        assertEquals(AuthenticatorStatus.PIN_FAILURE_COUNT.getCode(), status(activity));
        // Reaching the limit deletes the key from the key store and the registration from the
        // database, so GetRegistrations then lists no app.
        assertEquals(Collections.emptyList(), Collections.list(keyStore().aliases()));
        assertEquals(0, result(send("PIN", null, "GetRegistrations", 1, null)).getAsJsonObject("responseData").getAsJsonArray("appRegs").size());
    }

    @Test
    public void cancelBackAndLockOutGiveTheirStatusCodes() throws Exception {
        registerFingerprint();

        // Passing PIN as nextFidoType makes the cancel button visible; clicking it answers
        // USER_CANCELLED rather than switching authenticators inside this request.
        ASMActivity activity = send("FINGER", "PIN", "Authenticate", 0, AUTHENTICATE + "}");
        View usePasscode = activity.findViewById(R.id.fido_combo_cancel_button);
        assertEquals(View.VISIBLE, usePasscode.getVisibility());
        usePasscode.performClick();
        idle();
        assertEquals(AuthenticatorStatus.USER_CANCELLED.getCode(), status(activity));

        activity = send("FINGER", null, "Authenticate", 0, AUTHENTICATE + "}");
        // Back answers USER_FORCE_CANCEL, a different code from the cancel button.
        activity.onBackPressed();
        idle();
        assertEquals(AuthenticatorStatus.USER_FORCE_CANCEL.getCode(), status(activity));

        activity = send("FINGER", null, "Authenticate", 0, AUTHENTICATE + "}");
        // The activity's pending callback is read from the shadow so the test can deliver a
        // lockout error that the sensor shadow itself does not report.
        FingerprintManager.AuthenticationCallback callback = ReflectionHelpers.getStaticField(ShadowFingerprintManager.class, "pendingCallback");
        callback.onAuthenticationError(FingerprintManager.FINGERPRINT_ERROR_LOCKOUT, "Too many attempts");
        clickDialogButton(R.id.submit);
        assertEquals(AuthenticatorStatus.USER_LOCKOUT.getCode(), status(activity));
    }

    private static KeyStore keyStore() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        return keyStore;
    }

    /**
     * Key IDs are the 0x2E09 value of a registration assertion, re-encoded as base64url so they
     * match the strings the ASM JSON uses.
     */
    private static String keyId(JsonObject registration) {
        return Base64.encodeToString(value(assertion(registration), 0x2E09), FLAGS);
    }

    @Test
    public void deregisterRemovesTheKeyAndALaterAuthenticateFindsNone() throws Exception {
        JsonObject registration = fingerprint(send("FINGER", null, "Register", 0, REGISTER));
        String keyId = keyId(registration);
        // One Register creates exactly one key store alias; Deregister by appID and keyID must
        // remove it again.
        assertEquals(1, Collections.list(keyStore().aliases()).size());

        ASMActivity activity = send("FINGER", null, "Deregister", 0, "{\"appID\":\"" + APP + "\",\"keyID\":\"" + keyId + "\"}");
        assertEquals(0, status(activity));
        assertEquals(Collections.emptyList(), Collections.list(keyStore().aliases()));

        activity = send("FINGER", null, "Authenticate", 0, AUTHENTICATE + "}");
        // With no key left, Authenticate answers AUTHENTICATOR_ACCESS_DENIED without needing a
        // touch.
        assertEquals(AuthenticatorStatus.AUTHENTICATOR_ACCESS_DENIED.getCode(), status(activity));
    }

    @Test
    public void getRegistrationsListsWhatIsRegistered() {
        String keyId = keyId(fingerprint(send("FINGER", null, "Register", 0, REGISTER)));

        // After one Register the first app registration must carry APP and, as its first key ID,
        // the one taken from the Register assertion.
        JsonObject registration = result(send("FINGER", null, "GetRegistrations", 0, null))
                .getAsJsonObject("responseData").getAsJsonArray("appRegs").get(0).getAsJsonObject();

        assertEquals(APP, registration.get("appID").getAsString());
        assertEquals(keyId, registration.getAsJsonArray("keyIDs").get(0).getAsString());
    }

    @Test
    public void openSettingsAnswersItsStatusAndBackThenChangesNothing() {
        // OpenSettings followed by back answers UNSUPPORTED_VERSION.
        ASMActivity activity = send("FINGER", null, "OpenSettings", 0, null);
        activity.onBackPressed();
        idle();
        assertEquals(AuthenticatorStatus.UNSUPPORTED_VERSION.getCode(), status(activity));
    }

    @Test
    public void transactionIsShownThenConfirmedOrCancelled() throws Exception {
        PublicKey key = registerFingerprint();
        byte[] content = "Pay 10 EUR".getBytes(StandardCharsets.UTF_8);
        String args = AUTHENTICATE + ",\"transaction\":[{\"contentType\":\"image/png\",\"content\":\""
                + Base64.encodeToString(content, FLAGS) + "\"}]}";

        ASMActivity activity = send("FINGER", null, "Authenticate", 0, args);
        // The dialog is found by its fragment tag and is on screen before any fingerprint is
        // taken; the touch is asked for only after confirm is clicked.
        DialogFragment dialog = (DialogFragment) activity.getFragmentManager().findFragmentByTag("Transaction Confirmation");
        dialog.getDialog().findViewById(R.id.fido_combo_tc_confirm_button).performClick();
        idle();
        JsonObject response = fingerprint(activity);
        verify(response, key);
        // The 0x2E10 value must equal the SHA-256 digest of the transaction content as sent,
        // before base64url encoding.
        assertArrayEquals(MessageDigest.getInstance("SHA-256").digest(content), value(assertion(response), 0x2E10));
        assertEquals(2, value(assertion(response), 0x2E0E)[2]);

        activity = send("FINGER", null, "Authenticate", 0, args);
        dialog = (DialogFragment) activity.getFragmentManager().findFragmentByTag("Transaction Confirmation");
        // The content view is checked before cancelling, and cancel answers USER_CANCELLED.
        assertNotNull(dialog.getDialog().findViewById(R.id.fido_combo_tc_content));
        dialog.getDialog().findViewById(R.id.fido_combo_tc_cancel_button).performClick();
        idle();
        assertEquals(AuthenticatorStatus.USER_CANCELLED.getCode(), status(activity));
    }

    @Test
    public void registerWithoutEnrolledFingerGoesToSecuritySettingsFirst() throws Exception {
        // With zero enrolled fingers, Register starts the security settings screen instead of
        // asking for a touch.
        sensor.setDefaultFingerprints(0);
        ASMActivity activity = send("FINGER", null, "Register", 0, REGISTER);
        assertEquals(Settings.ACTION_SECURITY_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

        sensor.setDefaultFingerprints(1);
        // Returning from settings runs the activity through stop, restart and resume; with a
        // finger enrolled again, the same activity asks for the touch and completes the
        // registration.
        controller.pause().stop().restart().start().resume();
        verify(fingerprint(activity), null);
    }

    @Test
    public void unknownCallerIsRefused() {
        // The message carries a valid GetInfo, so the RESULT_CANCELED comes from the calling
        // package alone, which is not the installed CLIENT.
        Intent intent = new Intent("org.fidoalliance.intent.FIDO_OPERATION").setType("application/fido.uaf_asm+json")
                .putExtra("message", "{\"requestType\":\"GetInfo\"}");
        controller = Robolectric.buildActivity(ASMActivity.class, intent);
        shadowOf(controller.get()).setCallingPackage("com.example.unknown");
        controller.setup();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(controller.get()).getResultCode());
    }

    // --- issue 16 -----------------------------------------------------------------------------

    @Test
    public void emptyOrNullRequestOrArgsAnswerAnError() {
        // An empty string, the literal null, Register without args and Authenticate with null args
        // must each answer ERR_UNKNOWN as a normal OK result; the message is used as the assertion
        // text to show which one failed.
        String[] messages = {"", "null", "{\"requestType\":\"Register\",\"authenticatorIndex\":0}",
                "{\"requestType\":\"Authenticate\",\"authenticatorIndex\":0,\"args\":null}"};
        for (String message : messages) {
            Intent intent = new Intent("org.fidoalliance.intent.FIDO_OPERATION").setType("application/fido.uaf_asm+json")
                    .putExtra("message", message);
            controller = Robolectric.buildActivity(ASMActivity.class, intent);
            shadowOf(controller.get()).setCallingPackage(CLIENT);
            controller.setup();
            assertEquals(message, AuthenticatorStatus.ERR_UNKNOWN.getCode(), status(controller.get()));
        }
    }

    @Test
    public void fingerprintJustBeforeTheTimeOutShowsNoTimeOutLater() throws Exception {
        PublicKey key = registerFingerprint();
        ASMActivity activity = send("FINGER", null, "Authenticate", 0, AUTHENTICATE + "}");
        // With the 600 ms already idled by send, the touch arrives about 29.8 s after launch; the
        // response is then read and 31 s more pass, after which the fingerprint status text must
        // still be empty.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(29200));
        JsonObject response = fingerprint(activity);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        verify(response, key);
        assertEquals("", String.valueOf(((android.widget.TextView) activity.findViewById(R.id.fido_combo_fingerprint_status)).getText()));
    }

    @Test
    public void signatureFailingOnAuthenticateAnswersWithTheSignResponse() throws Exception {
        registerFingerprint();
        ASMActivity activity = send("FINGER", null, "Authenticate", 0, AUTHENTICATE + "}");
        // the sensor hands back a signature that cannot sign
        ReflectionHelpers.setStaticField(ShadowFingerprintManager.class, "pendingCryptoObject",
                new FingerprintManager.CryptoObject(Signature.getInstance("SHA256withECDSA")));
        // The touch succeeds, but signing with an uninitialized Signature fails, and the response
        // answers KEY_DISAPPEARD_PERMANENTLY.
        sensor.authenticationSucceeds();
        idle();
        assertEquals(AuthenticatorStatus.KEY_DISAPPEARD_PERMANENTLY.getCode(), status(activity));
        // the ASM reads only the status; the authenticator's answer, as ASMActivity logs it, has the sign tag
        String answer = ShadowLog.getLogsForTag("ASMActivity").stream().map(log -> log.msg)
                .filter(msg -> msg.startsWith("[AuthCommandResponse=")).reduce((first, last) -> last).get();
        // The 21 characters of "[AuthCommandResponse=" and the closing bracket are stripped, the
        // rest decoded as base64url, and the first TLV tag must be 0x3603.
        assertEquals(0x3603, tlv(Base64.decode(answer.substring(21, answer.length() - 1), FLAGS)).get(0).getTag());
    }
}
