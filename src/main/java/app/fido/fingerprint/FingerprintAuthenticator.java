/*
 * Implements the authenticator with the platform fingerprint service and keystore, mostly by
 * delegation: parseMessage to TlvMessageParser, every build method to UafMessageBuilder, key
 * creation, signing and deletion to KeyStoreHelper, and counters to PrefsCounterStore. The
 * constructor assigns the parser, builder, counter store and authentication callback to static
 * fields, so all instances share whatever the most recent constructor set. startAuthentication and
 * cancelAuthentication share the per-instance cancellation signal, and the result of a check
 * reaches the caller only through that callback. The availability checks and startAuthentication
 * all return false or stop when USE_FINGERPRINT is not granted.
 */
package app.fido.fingerprint;

import app.uaf.message.TlvMessageParser;
import app.uaf.message.UafMessageBuilder;
import app.keystore.KeyStoreHelper;
import command.AuthCommand;
import command.AuthCounters;
import androidx.core.content.ContextCompat;
import messages.UsernameAndKeyHandle;
import png.AuthenticatorMetadata;
import png.AuthenticatorInfo;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.CancellationSignal;
import android.text.TextUtils;

import com.skplanet.fido.uaf.tidclient.combolib.authenticator.CommonConstants;
import com.skplanet.fido.uaf.tidclient.combolib.authenticator.authenticator.AuthenticatorStatus;
import com.skplanet.fido.uaf.tidclient.combolib.authenticator.core.exception.AuthenticatorException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Signature;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.List;

public class FingerprintAuthenticator implements Authenticator {
    private final FingerprintManager fingerprintManager;

    /**
     * Set by each startAuthentication call and cleared by cancelAuthentication; a later start
     * replaces it.
     */
    private CancellationSignal cancelSignal;
    /**
     * Static, so it receives the results of authenticate calls made by every instance.
     */
    private static FingerprintManager.AuthenticationCallback authCallback;
    private static CounterStore counterStore;
    private static TlvMessageParser parser;
    private static UafMessageBuilder responseBuilder;
    /**
     * Kept for the permission checks, its only use after construction.
     */
    private Context context;

    public FingerprintAuthenticator(Context context, FingerprintManager.AuthenticationCallback authenticationCallback) {
        parser = new TlvMessageParser();
        responseBuilder = new UafMessageBuilder();
        fingerprintManager = context.getSystemService(FingerprintManager.class);
        FingerprintAuthenticator.authCallback = authenticationCallback;
        counterStore = new PrefsCounterStore(context);
        this.context = context;
    }

    @Override
    public AuthCommand parseMessage(byte[] bytes) throws AuthenticatorException, UnsupportedEncodingException {
        // Decoding is left entirely to the static parser; its AuthenticatorException and
        // UnsupportedEncodingException pass straight through.
        return parser.parseCommand(bytes);
    }

    /**
     * Gate for startAuthentication: permission granted, hardware detected and at least one
     * fingerprint enrolled.
     */
    private boolean isReadyForAuthentication() {
        int hasPermission = ContextCompat.checkSelfPermission(context, Manifest.permission.USE_FINGERPRINT);
        if (hasPermission != PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        return fingerprintManager.isHardwareDetected() && fingerprintManager.hasEnrolledFingerprints();
    }

    @Override
    public boolean isFingerprintEnrolled() {
        int hasPermission = ContextCompat.checkSelfPermission(context, Manifest.permission.USE_FINGERPRINT);
        if (hasPermission != PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        // Checks enrolment only, without asking whether hardware is detected.
        return fingerprintManager.hasEnrolledFingerprints();
    }

    @Override
    public boolean deleteKey(String alias) {
        return KeyStoreHelper.deleteKey(alias);
    }

    @Override
    public boolean deleteKeysWithPrefix(String prefix) {
        return KeyStoreHelper.deleteKeysWithPrefix(prefix);
    }

    @Override
    public AuthCounters getCounters(String keyId) {
        // The registration counter is global while the sign counter is looked up per key id; a key
        // never updated reads as 0.
        return new AuthCounters(counterStore.getRegCounter(), counterStore.getSignCounter(keyId));
    }

    @Override
    public void resetSignCounter(String keyId) {
        // Removing the stored value makes the key read as 0 again, so any later positive count is
        // accepted by updateSignCounter.
        counterStore.removeSignCounter(keyId);
    }

    @Override
    public List<AuthenticatorInfo> getAuthenticatorInfos(String authType) {

        // Both records are built on every call, but the list returned always holds exactly one of
        // them.
        List<AuthenticatorInfo> list = new ArrayList<>();

        AuthenticatorMetadata fingerprintMetadata = new AuthenticatorMetadata();
        fingerprintMetadata.setAuthenticatorType(24);
        fingerprintMetadata.setMaxKeyHandles((short) 32);
        fingerprintMetadata.setUserVerification(2);
        fingerprintMetadata.setKeyProtection(6);
        fingerprintMetadata.setMatcherProtection(2);
        fingerprintMetadata.setTcDisplay(3);
        fingerprintMetadata.setAuthenticationAlg(AuthConfig.signAlgorithm.getValue());
        AuthenticatorInfo fingerprintInfo = new AuthenticatorInfo();
        fingerprintInfo.setAuthenticatorMetadata(fingerprintMetadata);
        fingerprintInfo.setAaid("CD01#07D2");
        // The authenticator index equals the AuthConfig index of "CD01#07D2", which is 0.
        fingerprintInfo.setAuthenticatorIndex((short) 0);
        fingerprintInfo.setAssertionScheme("UAFV1TLV");
        fingerprintInfo.setAttestationTypes(AuthConfig.attestationTags);
        fingerprintInfo.setTcDisplayContentType("image/png");
        fingerprintInfo.setTcDisplayPNGCharacteristics(AuthConfig.transactionDisplays);

        // This record differs from the fingerprint one only in userVerification 4 instead of 2,
        // matcherProtection 1 instead of 2, its AAID and its index.
        AuthenticatorMetadata passcodeMetadata = new AuthenticatorMetadata();
        passcodeMetadata.setAuthenticatorType(24);
        passcodeMetadata.setMaxKeyHandles((short) 32);
        passcodeMetadata.setUserVerification(4);
        passcodeMetadata.setKeyProtection(6);
        passcodeMetadata.setMatcherProtection(1);
        passcodeMetadata.setTcDisplay(3);
        passcodeMetadata.setAuthenticationAlg(AuthConfig.signAlgorithm.getValue());
        AuthenticatorInfo passcodeInfo = new AuthenticatorInfo();
        passcodeInfo.setAuthenticatorMetadata(passcodeMetadata);
        passcodeInfo.setAaid("CD01#07D1");
        // The authenticator index equals the AuthConfig index of "CD01#07D1", which is 1.
        passcodeInfo.setAuthenticatorIndex((short) 1);
        passcodeInfo.setAssertionScheme("UAFV1TLV");
        passcodeInfo.setAttestationTypes(AuthConfig.attestationTags);
        passcodeInfo.setTcDisplayContentType("image/png");
        passcodeInfo.setTcDisplayPNGCharacteristics(AuthConfig.transactionDisplays);

        // "PIN" selects the PIN authenticator, anything else the fingerprint one
        if (TextUtils.equals("PIN", authType)) {
            // Matching is exact and case-sensitive, so "pin" or a null authType falls to the
            // fingerprint record, unlike AuthConfig.modeToAaid, which ignores case.
            list.add(passcodeInfo);
        } else {
            list.add(fingerprintInfo);
        }

        return list;
    }

    @Override
    public void cancelAuthentication() {
        // Cancelling and clearing the signal makes a second call, or one with no check running, do
        // nothing.
        if (cancelSignal != null) {
            cancelSignal.cancel();
            cancelSignal = null;
        }
    }

    @Override
    public Signature getSignature(String alias) throws IOException, InvalidKeyException, KeyStoreException,
            NoSuchAlgorithmException, UnrecoverableEntryException, CertificateException {
        // Returns the signer for the keystore entry named alias, prepared by
        // KeyStoreHelper.initSigner; its exceptions propagate unchanged.
        return KeyStoreHelper.initSigner(alias);
    }

    @Override
    public byte[] hashData(byte[] bytes, String userName) throws IOException, NoSuchAlgorithmException {
        byte[] bytesSigned = bytes;
        // Without a user name the data is returned unhashed
        if (userName != null && userName.length() > 0) {
            // The hashed input is the data followed by the UTF-8 user name. For example, 3 data
            // bytes plus user name "ab" give 5 bytes, digested with AuthConfig.hashAlgorithm.
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            stream.write(bytes);
            stream.write(userName.getBytes("UTF-8"));
            bytesSigned = stream.toByteArray();
            stream.close();
            // The digest algorithm comes from AuthConfig.hashAlgorithm, so it follows the
            // configured signing algorithm; an unsupported name makes getInstance throw
            // NoSuchAlgorithmException.
            MessageDigest hashDigest = MessageDigest.getInstance(AuthConfig.hashAlgorithm);
            hashDigest.update(bytesSigned);
            return hashDigest.digest();
        }
        return bytesSigned;
    }

    @Override
    public byte[] buildDeregisterResponse(int statusCode) {
        return responseBuilder.buildDeregisterResponse(statusCode);
    }

    @Override
    public byte[] buildStatusResponse(CommonConstants.CommandTag commandTag, int statusCode) {
        return responseBuilder.buildStatusResponse(commandTag, statusCode);
    }

    @Override
    public boolean isHardwareAvailable() {
        int hasPermission = ContextCompat.checkSelfPermission(context, Manifest.permission.USE_FINGERPRINT);
        if (hasPermission != PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        // Unlike isReadyForAuthentication, this ignores enrolment and reports only permission plus
        // hardware detection.
        return fingerprintManager.isHardwareDetected();
    }

    @Override
    public KeyPair generateKeyPair(String keyName, boolean userVerification) throws InvalidAlgorithmParameterException, NoSuchAlgorithmException, NoSuchProviderException {
        return KeyStoreHelper.createKeyPair(keyName, userVerification);
    }

    @Override
    public boolean deleteKeysWithPrefixExcept(String prefix, String keepAlias) {
        return KeyStoreHelper.deleteKeysWithPrefixExcept(prefix, keepAlias);
    }

    @Override
    public void startAuthentication(FingerprintManager.CryptoObject cryptoObject) {
        // When not ready the method returns without calling the callback, so the caller gets no
        // result at all for this attempt.
        if (!isReadyForAuthentication()) {
            return;
        }
        // A fresh signal is stored for each attempt so cancelAuthentication can stop this
        // particular call.
        cancelSignal = new CancellationSignal();
        int hasPermission = ContextCompat.checkSelfPermission(context, Manifest.permission.USE_FINGERPRINT);
        if (hasPermission != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        int flags = 0;
        // Passing a null handler makes the platform deliver callback events on the main looper.
        fingerprintManager.authenticate(cryptoObject, cancelSignal, flags, authCallback, null);
    }

    @Override
    public byte[] buildAssertionInfo(int authenticatorVersion, short authenticationMode, CommonConstants.AuthenticationAlgorithm algorithm, CommonConstants.PubKeyRepresentationFormat format) throws IOException {
        return responseBuilder.buildAssertionInfo(authenticatorVersion, authenticationMode, algorithm, format);
    }

    @Override
    public byte[] buildRegData(byte[] aaid, byte[] assertionInfo, byte[] finalChallenge, byte[] keyId, byte[] authenticatorCounters, byte[] pubKey) {
        return responseBuilder.buildRegistrationKrd(aaid, assertionInfo, finalChallenge, keyId, authenticatorCounters, pubKey);
    }

    @Override
    public byte[] buildSignedData(byte[] aaid, byte[] assertionInfo, byte[] authenticatorNonce, byte[] finalChallenge, byte[] transactionContentHash, byte[] keyId, byte[] authenticatorCounters) {
        return responseBuilder.buildSignedData(aaid, assertionInfo, authenticatorNonce, finalChallenge, transactionContentHash, keyId, authenticatorCounters);
    }

    @Override
    public byte[] buildRegisterResponse(int statusCode, byte[] regAssertion, byte[] signature, List<byte[]> attCert, byte[] sig, byte[] keyHandle) {
        return responseBuilder.buildRegisterResponse(statusCode, regAssertion, signature, attCert, sig, keyHandle);
    }

    @Override
    public byte[] buildSignResponse(int statusCode, List<UsernameAndKeyHandle> usernamesAndHandles, byte[] authAssertion, byte[] signature) {
        return responseBuilder.buildSignResponse(statusCode, usernamesAndHandles, authAssertion, signature);
    }

    @Override
    public byte[] buildInfoResponse(List<AuthenticatorInfo> authenticatorInfos) {
        byte[] result;
        try {
            // An IOException while encoding is not passed on: the caller gets a GETINFO response
            // carrying ERR_UNKNOWN instead of the info list.
            result = responseBuilder.buildGetInfoResponse(AuthenticatorStatus.OK.getCode(), authenticatorInfos);
        } catch (IOException e) {
            result = responseBuilder.buildStatusResponse(CommonConstants.CommandTag.TAG_UAFV1_GETINFO_CMD_RESPONSE, AuthenticatorStatus.ERR_UNKNOWN.getCode());
        }
        return result;
    }

    @Override
    public boolean updateSignCounter(String keyId, long signCount) {
        // Returns false and stores nothing unless signCount exceeds the stored value; with 3
        // stored, a count of 3 is rejected and 4 is saved.
        return counterStore.updateSignCounter(keyId, signCount);
    }

    @Override
    public boolean updateRegCounter(long regCount) {
        // Same strictly increasing rule for the single registration counter shared by all keys.
        return counterStore.updateRegCounter(regCount);
    }
}
