/*
 * Turns ASM requests into authenticator command bytes, and command responses into ASM response
 * data, keeping a database of registered keys in between. The prepare methods hash the access
 * token and the final challenge and build the command with UafMessageBuilder. parseCommandResponse
 * decodes the reply with TlvMessageParser. The process methods then make the AsmResponseData, and
 * after a registration they record the key so that later sign, deregister and getRegistrations
 * calls find it. Key IDs and handles are stored as Base64url, so reading them needs the same
 * flags.
 */
package fido.asm.impl;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

import com.skplanet.fido.uaf.tidclient.combolib.authenticator.asm.AsmStatusException;
import com.skplanet.fido.uaf.tidclient.combolib.authenticator.authenticator.AuthenticatorStatus;
import com.skplanet.fido.uaf.tidclient.combolib.authenticator.core.exception.AuthenticatorException;
import com.skplanet.fido.uaf.tidclient.util.PrefStore;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.fido.fingerprint.AuthConfig;
import app.uaf.message.TlvMessageParser;
import app.uaf.message.UafMessageBuilder;
import messages.DeregisterResponse;
import messages.OpenSettingsResponse;
import messages.AsmResponseData;
import messages.AuthCommandResponse;
import messages.AuthenticateRequest;
import messages.SignResponse;
import messages.DeregisterRequest;
import messages.GetInfoResponse;
import messages.KeyIdsResponse;
import messages.RegisterRequest;
import messages.RegisterResponse;
import model.KeyInfo;
import png.AuthenticatorMetadata;
import png.AuthenticatorInfo;
import png.Version;

/**
 * The ASM of the built-in authenticators, following the processing rules of the public FIDO UAF
 * ASM API: KHAccessToken = hash(AppID | CallerID) (this ASM has no personas and no ASMToken),
 * FinalChallengeHash = hash(finalChallenge), and one database row per registered key.
 */
public class AsmAuthenticator implements AsmService {
    /**
     * URL-safe, unwrapped and unpadded: for example, 32 bytes encode to 43 characters. Both
     * storing and reading keys use these flags, so changing them makes stored rows undecodable.
     */
    private static final int FLAGS = Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING;
    /**
     * Reported as the scheme of every register and sign assertion this ASM returns.
     */
    private static final String ASSERTION_SCHEME = "UAFV1TLV";

    private final Context context;
    /**
     * One row per registered key. processRegisterResponse writes the rows; sign, deregister and
     * getRegistrations read or remove them.
     */
    private final DatabaseKeyStore keyStore;
    private final UafMessageBuilder builder = new UafMessageBuilder();
    private final TlvMessageParser parser = new TlvMessageParser();

    public AsmAuthenticator(Context context) {
        this.context = context;
        keyStore = new DatabaseKeyStore(context);
    }

    @Override
    public byte[] prepareGetInfoCommand() throws IOException {
        return builder.buildGetInfoRequest();
    }

    @Override
    public byte[] prepareRegisterCommand(Integer authenticatorIndex, RegisterRequest request, String callerId)
            throws NoSuchAlgorithmException, IOException {
        // The final challenge is hashed as UTF-8 text. The access token binds the new key to the
        // app and caller only; the user name is sent separately, not folded into the token as in
        // prepareSignCommand.
        return builder.buildRegisterRequest(index(authenticatorIndex), request.getAppID(), request.getUsername(),
                request.getAttestationType(), accessToken(request.getAppID(), callerId), null,
                hash(request.getFinalChallenge().getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * Sends the key handles registered for the app and caller (only those of request.keyIDs when
     * it names any). The authenticator keeps hash(KHAccessToken | username) in each key handle, so
     * the token sent here is combined with the current user's name the same way.
     */
    @Override
    public byte[] prepareSignCommand(Integer authenticatorIndex, AuthenticateRequest request, String callerId, byte[] keyHandle, String userName)
            throws NoSuchAlgorithmException, IOException, AsmStatusException {
        // A null index means authenticator 0.
        short index = index(authenticatorIndex);
        List<byte[]> keyHandles = new ArrayList<>();
        // A handle passed in skips the database lookup and the keyIDs filter.
        if (keyHandle != null) {
            keyHandles.add(keyHandle);
        } else {
            // An empty list means no keyIDs filter, so every matching key of the app and caller is
            // offered.
            List<String> keyIds = request.getKeyIDs() == null ? new ArrayList<String>() : Arrays.asList(request.getKeyIDs());
            for (KeyInfo key : keyStore.getKeyInfos(index)) {
                // A row counts only if both its app ID and its caller ID match. TextUtils.equals
                // treats two nulls as equal, so a null caller matches rows stored with a null
                // caller.
                if (request.getAppID().equals(key.getAppId()) && TextUtils.equals(callerId, key.getCallerId())
                        && (keyIds.isEmpty() || keyIds.contains(key.getKeyId()))) {
                    // Stored handles are Base64url; they are decoded with the same FLAGS used when
                    // they were stored.
                    keyHandles.add(Base64.decode(key.getKeyHandle(), FLAGS));
                }
            }
        }
        // Fails before any command is built, for example when keyIDs names only keys of another
        // app or caller.
        if (keyHandles.isEmpty()) {
            throw new AsmStatusException(AuthenticatorStatus.AUTHENTICATOR_ACCESS_DENIED.getCode(), "NO KEY REGISTERED");
        }

        // Same app and caller digest as in registration; on its own it is what
        // prepareDeregisterCommand sends.
        byte[] token = accessToken(request.getAppID(), callerId);
        if (!TextUtils.isEmpty(userName)) {
            // hash(token, name) digests the token bytes followed by the UTF-8 name with no
            // separator, in the order the method comment gives.
            token = hash(token, userName.getBytes(StandardCharsets.UTF_8));
        }
        byte[] transactionContent = null;
        // Only the first transaction's content is sent; it arrives Base64url-encoded and goes to
        // the command as raw bytes.
        if (request.getTransaction() != null && request.getTransaction().length > 0) {
            transactionContent = Base64.decode(request.getTransaction()[0].getContent(), FLAGS);
        }
        return builder.buildSignRequest(index, request.getAppID(), token, null,
                hash(request.getFinalChallenge().getBytes(StandardCharsets.UTF_8)), transactionContent, keyHandles);
    }

    /** Removes the key's row; a key this ASM does not hold for the caller is refused. */
    @Override
    public byte[] prepareDeregisterCommand(Integer authenticatorIndex, DeregisterRequest request, String callerId)
            throws NoSuchAlgorithmException, IOException, AsmStatusException {
        // Index 0 when none is given, as in the other prepare methods.
        short index = index(authenticatorIndex);
        // The row is removed before the command is built, so it is gone even if building or
        // sending the command fails afterwards. On false nothing is built and ACCESS_DENIED is
        // raised.
        if (!keyStore.removeKey(index, request.getAppID(), request.getKeyID(), callerId)) {
            throw new AsmStatusException(AuthenticatorStatus.AUTHENTICATOR_ACCESS_DENIED.getCode(), "NO SUCH KEY");
        }
        // This token is the plain app and caller digest, with no user name folded in.
        return builder.buildDeregisterRequest(index, request.getAppID(), request.getKeyID(), accessToken(request.getAppID(), callerId));
    }

    @Override
    public byte[] prepareOpenSettingsCommand(Integer authenticatorIndex) throws IOException {
        return builder.buildOpenSettingsRequest(index(authenticatorIndex));
    }

    /** The caller's keys, grouped by app; without an index, those of every authenticator. */
    @Override
    public KeyIdsResponse getRegistrations(Integer authenticatorIndex, String callerId) {
        KeyIdsResponse registrations = new KeyIdsResponse();
        // The unboxing in getKeyInfos is reached only when the index is not null.
        List<KeyInfo> keys = authenticatorIndex == null ? keyStore.getKeyInfoList() : keyStore.getKeyInfos(authenticatorIndex);
        for (KeyInfo key : keys) {
            // Rows are filtered by caller only; the app ID is used just to group the key IDs.
            if (TextUtils.equals(callerId, key.getCallerId())) {
                registrations.addKeyId(key.getAppId(), key.getKeyId());
            }
        }
        return registrations;
    }

    @Override
    public AuthCommandResponse parseCommandResponse(byte[] response) throws AuthenticatorException, UnsupportedEncodingException {
        return parser.parseResponse(response);
    }

    /** The flags of the ASM's AuthenticatorInfo come from the bits of the authenticator type. */
    @Override
    public AsmResponseData processGetInfoResponse(GetInfoResponse response) {
        List<AsmResponseData.AuthenticatorInfo> authenticators = new ArrayList<>();
        // A response without an authenticator list yields an empty list, not null.
        if (response.getAuthenticatorInfos() != null) {
            for (AuthenticatorInfo authenticatorInfo : response.getAuthenticatorInfos()) {
                AsmResponseData.AuthenticatorInfo info = new AsmResponseData.AuthenticatorInfo();
                AuthenticatorMetadata metadata = authenticatorInfo.getAuthenticatorMetadata();
                info.authenticatorIndex = authenticatorInfo.getAuthenticatorIndex();
                // Every authenticator is reported with ASM version 1.0, whatever the response
                // says.
                info.asmVersions = new Version[]{new Version((short) 1, (short) 0)};
                info.aaid = authenticatorInfo.getAaid();
                info.assertionScheme = authenticatorInfo.getAssertionScheme();
                info.attestationTypes = authenticatorInfo.getAttestationTypes();
                // A missing extension list becomes an empty list.
                info.supportedExtensionIDs = authenticatorInfo.getSupportedExtensionIDs() == null ? new ArrayList<String>() : authenticatorInfo.getSupportedExtensionIDs();
                info.tcDisplayContentType = authenticatorInfo.getTcDisplayContentType();
                info.tcDisplayPNGCharacteristics = authenticatorInfo.getTcDisplayPNGCharacteristics();
                // Without metadata, the flags and the metadata fields are not set here.
                if (metadata != null) {
                    // Single-bit tests on the type. For example, type 0x0041 sets
                    // isSecondFactorOnly and isUserEnrolled, but not isRoamingAuthenticator or
                    // hasSettings.
                    info.isSecondFactorOnly = (metadata.getAuthenticatorType() & 0x0001) != 0;
                    info.isRoamingAuthenticator = (metadata.getAuthenticatorType() & 0x0002) != 0;
                    info.hasSettings = (metadata.getAuthenticatorType() & 0x0010) != 0;
                    info.isUserEnrolled = (metadata.getAuthenticatorType() & 0x0040) != 0;
                    info.userVerification = metadata.getUserVerification();
                    info.keyProtection = metadata.getKeyProtection();
                    info.matcherProtection = metadata.getMatcherProtection();
                    info.tcDisplay = metadata.getTcDisplay();
                    info.authenticationAlgorithm = metadata.getAuthenticationAlg();
                }
                authenticators.add(info);
            }
        }
        return AsmResponseData.info(response.getApiVersion(), authenticators);
    }

    /**
     * Keeps the new key's row. With duplication off the authenticator has removed the other keys
     * of this AAID, so their rows go too.
     */
    @Override
    public AsmResponseData processRegisterResponse(RegisterResponse response, String appId, String callerId, int authenticatorIndex, String userName) {
        // Checked on every registration, so a change of the setting applies to the next one.
        if (!PrefStore.getInstance(context).isDuplicationEnabled()) {
            // Runs before addKey, so the new row is never among those cleared; only an index is
            // given, so the rows of every app and caller on this authenticator go.
            keyStore.clearKeys(authenticatorIndex);
        }
        KeyInfo key = new KeyInfo();
        key.setAuthenticatorIdx(authenticatorIndex);
        key.setAppId(appId);
        // Key ID and handle are stored Base64url with FLAGS, the form that keyIDs are compared in
        // and that prepareSignCommand decodes.
        key.setKeyId(Base64.encodeToString(response.getRegistrationData().getKeyId(), FLAGS));
        key.setCallerId(callerId);
        key.setKeyHandle(Base64.encodeToString(response.getKeyHandle(), FLAGS));
        // Registration time in milliseconds, stored as text.
        key.setTimestamp(String.valueOf(System.currentTimeMillis()));
        key.setUserName(userName);
        keyStore.addKey(key);
        // The assertion is returned Base64url-encoded under the UAFV1TLV scheme.
        return AsmResponseData.assertion(Base64.encodeToString(response.getAuthenticatorAssertion(), FLAGS), ASSERTION_SCHEME);
    }

    @Override
    public AsmResponseData processSignResponse(SignResponse response, String appId, String callerId, int authenticatorIndex) {
        // appId, callerId and the index are not used, and no row changes on sign.
        return AsmResponseData.assertion(Base64.encodeToString(response.getAuthenticatorAssertion(), FLAGS), ASSERTION_SCHEME);
    }

    @Override
    public void processDeregisterResponse(DeregisterResponse response) {
    }

    @Override
    public void processOpenSettingsResponse(OpenSettingsResponse response) {
    }

    private static short index(Integer authenticatorIndex) {
        // Null maps to 0, and the cast keeps only the low 16 bits; for example, 65536 becomes 0.
        return (short) (authenticatorIndex == null ? 0 : authenticatorIndex);
    }

    private static byte[] accessToken(String appId, String callerId) throws NoSuchAlgorithmException {
        // String.valueOf turns a null callerId into the text "null", which is hashed rather than
        // throwing. A null appId throws NullPointerException.
        return hash(appId.getBytes(StandardCharsets.UTF_8), String.valueOf(callerId).getBytes(StandardCharsets.UTF_8));
    }

    private static byte[] hash(byte[]... parts) throws NoSuchAlgorithmException {
        // Each part is fed in order with no separator, so hash(a, b) equals the hash of a followed
        // by b.
        MessageDigest digest = MessageDigest.getInstance(AuthConfig.hashAlgorithm);
        for (byte[] part : parts) {
            digest.update(part);
        }
        return digest.digest();
    }
}
