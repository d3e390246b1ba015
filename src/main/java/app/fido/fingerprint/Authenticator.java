/*
 * Defines the operations the authenticator layer calls: decoding an incoming command, reporting
 * device and enrolment state, managing keystore keys by alias or prefix, reading and advancing
 * registration and sign counters, running a fingerprint check, and encoding UAF TLV responses and
 * signed data. FingerprintAuthenticator implements it by delegating each group to a parser, a
 * response builder, a key store helper, a counter store and the platform FingerprintManager.
 */
package app.fido.fingerprint;

import messages.UsernameAndKeyHandle;
import png.AuthenticatorInfo;
import command.AuthCommand;
import command.AuthCounters;

import android.hardware.fingerprint.FingerprintManager;

import com.skplanet.fido.uaf.tidclient.combolib.authenticator.CommonConstants;
import com.skplanet.fido.uaf.tidclient.combolib.authenticator.core.exception.AuthenticatorException;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Signature;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;
import java.util.List;

public interface Authenticator {
    byte[] buildDeregisterResponse(int statusCode);

    byte[] buildSignResponse(int statusCode, List<UsernameAndKeyHandle> usernamesAndHandles, byte[] authAssertion, byte[] signature) throws IOException;

    byte[] buildAssertionInfo(int authenticatorVersion, short authenticationMode, CommonConstants.AuthenticationAlgorithm algorithm, CommonConstants.PubKeyRepresentationFormat format) throws IOException;

    byte[] buildRegisterResponse(int statusCode, byte[] regAssertion, byte[] signature, List<byte[]> attCert, byte[] sig, byte[] keyHandle) throws IOException;

    byte[] buildStatusResponse(CommonConstants.CommandTag commandTag, int statusCode);

    /**
     * FingerprintAuthenticator turns an encoding IOException into a GETINFO status response with
     * ERR_UNKNOWN, so this method declares no exception.
     */
    byte[] buildInfoResponse(List<AuthenticatorInfo> authenticatorInfos);

    /**
     * In FingerprintAuthenticator, a null or empty userName returns bytes unchanged;
     * otherwise it returns a digest of bytes followed by the user name.
     */
    byte[] hashData(byte[] bytes, String userName) throws IOException, NoSuchAlgorithmException;

    byte[] buildRegData(byte[] aaid, byte[] assertionInfo, byte[] finalChallenge, byte[] keyId, byte[] authenticatorCounters, byte[] pubKey);

    byte[] buildSignedData(byte[] aaid, byte[] assertionInfo, byte[] authenticatorNonce, byte[] finalChallenge, byte[] transactionContentHash, byte[] keyId, byte[] authenticatorCounters) throws IOException;

    Signature getSignature(String alias) throws IOException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableEntryException, CertificateException;

    /**
     * Stops the check begun by startAuthentication; in FingerprintAuthenticator it does nothing if
     * none is running.
     */
    void cancelAuthentication();

    boolean deleteKey(String alias);

    boolean deleteKeysWithPrefix(String prefix);

    /**
     * Combines the registration counter, shared by all keys, with the sign counter of keyId.
     */
    AuthCounters getCounters(String keyId);

    void resetSignCounter(String keyId);

    List<AuthenticatorInfo> getAuthenticatorInfos(String authType);

    boolean isFingerprintEnrolled();

    AuthCommand parseMessage(byte[] messageArray) throws AuthenticatorException, UnsupportedEncodingException;

    boolean isHardwareAvailable();

    KeyPair generateKeyPair(String name, boolean userVerification) throws InvalidAlgorithmParameterException, NoSuchAlgorithmException, NoSuchProviderException;

    boolean deleteKeysWithPrefixExcept(String prefix, String keepAlias);

    /**
     * In FingerprintAuthenticator the outcome arrives only through the callback passed to its
     * constructor; nothing is returned here.
     */
    void startAuthentication(FingerprintManager.CryptoObject crypto);

    /**
     * In FingerprintAuthenticator the count is stored only if it exceeds the stored one; false
     * means it was rejected.
     */
    boolean updateSignCounter(String keyId, long signCount);

    /**
     * Same rule as updateSignCounter, applied to the single registration counter.
     */
    boolean updateRegCounter(long regCount);
}
