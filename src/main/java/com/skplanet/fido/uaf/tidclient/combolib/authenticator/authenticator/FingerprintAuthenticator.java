/*
 * Runs a UAF authenticator on Android 6.0 and later. processIntent decodes a Base64url command,
 * parses it through keyManager and dispatches GetInfo, Register, Sign, Deregister and
 * OpenSettings. Register and Sign build the bytes to be signed and fetch a Signature tied to a
 * keystore alias. They then show a passcode view or start a fingerprint prompt whose events arrive
 * at the FingerprintManager callbacks here, and the unlocked Signature comes back through
 * onSignatureReady, which signs and builds the response. The field state records the step in
 * progress and picks the response tag for errors, cancels and signatures. Every outcome ends in
 * sendResponse, which cancels the prompt, clears the 30-second timeout and passes a result intent
 * to callback.handleAuthResult.
 */
package com.skplanet.fido.uaf.tidclient.combolib.authenticator.authenticator;

import model.KeyInfo;
import messages.UsernameAndKeyHandle;

import android.annotation.TargetApi;
import android.content.Intent;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Base64;

import app.fido.fingerprint.AuthConfig;
import app.fido.fingerprint.Authenticator;

import command.AuthCommand;
import command.AuthCounters;
import command.DeregisterCommand;
import command.KeyHandle;
import command.RegisterCommand;
import command.SignCommand;

import com.skplanet.fido.uaf.tidclient.combolib.authenticator.core.exception.AuthenticatorException;
import com.skplanet.fido.uaf.tidclient.combolib.authenticator.CommonConstants;
import com.skplanet.fido.uaf.tidclient.util.DebugLog;
import com.skplanet.fido.uaf.tidclient.util.PrefStore;

import fido.AsmView;
import fido.asm.impl.DatabaseKeyStore;

import app.keystore.KeyStoreHelper;

import png.AuthenticatorInfo;

import crypto.RandomSource;

import tlv.ByteConverter;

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
import java.security.SecureRandom;
import java.security.Signature;
import java.security.SignatureException;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import tid.weldano.ssolib.R;

// SDK 23 이상 사용 시만 시용되는 클래스 명시
@TargetApi(Build.VERSION_CODES.M)
public class FingerprintAuthenticator extends FingerprintManager.AuthenticationCallback
{
    private static final String LOG_TAG = FingerprintAuthenticator.class.getSimpleName();

    /**
     * Static, so all instances share one Handler bound to the looper of the thread that first
     * loaded the class; the timeout is posted and removed through it.
     */
    private static Handler handler = new Handler();

    /**
     * Current step of the operation; onSignatureReady, sendVerificationError, onActivityHidden,
     * cancelProcessing and sendResponse all branch on it, so every new step must be added to those
     * switches.
     */
    public enum AuthState {
        READY,
        GET_INFO,                   // 인증 모듈 요청 시 정보 요청 받은 상태
        ENROLL_FINGERPRINT,         // 지문 등록 유도 후 상태
        VERITY_REG_FINGERPRINT,     // 등록 시 지문 입력 안내 중 상태
        VERITY_SIGN_FINGERPRINT,    // 인증 시 지문 입력 안내 중 상태
        VERITY_REG_PASSCODE,        // 등록 시 패턴, PIN 입력 안내 중 상태
        VERITY_SIGN_PASSCODE,       // 인증 시 패턴, PIN 입력 안내 중 상태
        VERIFY_TC_FINGERPRINT,      // 트랜잭션 인증 지문 입력 중 상태
        DEREGISTER,
        OPEN_SETTINGS
    }

    /**
     * Set only by handleSignCommand's fingerprint branches and reused by retryFingerprint; it
     * stays null until a sign command reaches one of those branches.
     */
    private FingerprintManager.CryptoObject cryptoObject;
    /**
     * Posted for 30000 ms whenever a fingerprint prompt starts, and removed by sendResponse,
     * retryFingerprint and onAuthenticationError. When it fires it cancels the prompt and shows
     * status 3 with the timeout text, but sends no response on its own.
     */
    private Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            DebugLog.logDebug(LOG_TAG, "FIDO Processing Timeout Event Received");
            keyManager.cancelAuthentication();
            callback.showAuthStatus(3, 3, callback.getAppContext().getString(R.string.fido_combo_time_out));
        }
    };

    /**
     * Supplies the context, FIDO type, activity and views, and receives the final result intent.
     */
    private AsmView callback;

    /**
     * Last parsed command; kept so onEnrollmentFinished can run handleRegister again with the same
     * request.
     */
    private AuthCommand request;
    /**
     * Alias of the key the current operation uses: getKeyAlias() joined with the Base64url raw key
     * handle, set by handleRegister and handleSignCommand.
     */
    private String keyAlias;
    private Authenticator keyManager;
    private AuthState state = AuthState.READY;
    /**
     * Built by handleRegister and signed later by onSignatureReady; rawSignedData plays the same
     * role for sign commands.
     */
    private byte[] registrationData;
    private byte[] rawSignedData;
    /**
     * appId, callerId, authenticatorIndex and asmRequest are copied from the incoming intent and
     * echoed unchanged by buildResultIntent.
     */
    private String appId;
    private String callerId;
    private String authenticatorIndex;
    private String asmRequest;

    /**
     * Full key handle produced at registration and placed in the register response.
     */
    private byte[] keyHandle;

    /**
     * Passing this to the inner authenticator makes its fingerprint events arrive at the overrides
     * below.
     */
    public FingerprintAuthenticator(AsmView callback) {
        this.callback = callback;

        keyManager = new app.fido.fingerprint.FingerprintAuthenticator(callback.getAppContext(), this);
    }

    @Override
    public void onAuthenticationError(int errMsg, CharSequence errString)
    {
        // Any error deletes the key first, before the canceled case returns.
        DebugLog.logVerbose(LOG_TAG, "FINGERPRINT ON AUTHENTICATION ERROR: " + "(CODE: " + errMsg + "/ " + errString + ")");

        deleteKey(keyAlias);

        // A canceled operation returns without showing a status and without removing the timeout.
        if (FingerprintManager.FINGERPRINT_ERROR_CANCELED == errMsg) {
            return;
        }

        // Status codes given to the view in this file: 0 success, 1 no match, 2 help, 3 error or
        // timeout, 4 lockout.
        if (FingerprintManager.FINGERPRINT_ERROR_LOCKOUT == errMsg)
            callback.showAuthStatus(4, errMsg, errString);
        else
            callback.showAuthStatus(3, errMsg, errString);

        // Removed after the status is shown so the timeout text cannot replace the error.
        handler.removeCallbacks(timeoutRunnable);
    }

    @Override
    public void onAuthenticationFailed()
    {
        DebugLog.logVerbose(LOG_TAG, "FINGERPRINT ON AUTHENTICATION FAILED");

        // A non-matching finger deletes the key but leaves the prompt and timeout running, and no
        // response is sent.
        deleteKey(keyAlias);

        callback.showAuthStatus(1, 1, null);
    }

    @Override
    public void onAuthenticationHelp(int helpMsgId, CharSequence helpString)
    {
        DebugLog.logVerbose(LOG_TAG, "FINGERPRINT ON AUTHENTICATION HELP: " + "(CODE: " + helpMsgId + "/ " + helpString + ")");

        deleteKey(keyAlias);

        // Help messages are shown with status 2 and the sensor's own help id and text.
        callback.showAuthStatus(2, helpMsgId, helpString);
    }

    @Override
    public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result)
    {
        // The CryptoObject carries the Signature handed to startAuthentication, now usable after
        // the user's fingerprint; onSignatureReady signs with it.
        onSignatureReady(result.getCryptoObject().getSignature());
    }

    /**
     * Entry point for one command. It reads the extras, decodes and parses the command, and routes
     * it by tag; each handled tag ends in exactly one sendResponse or sendError, either now or
     * after user verification.
     */
    public void processIntent(Intent intent) {
        String authCommand = intent.getStringExtra("AuthCommand");
        String appId =  intent.getStringExtra("AppID");
        String callerId = intent.getStringExtra("CallerID");
        String authenticatorIndex =  intent.getStringExtra("AuthenticatorIndex");
        String asmRequest =  intent.getStringExtra("ASMRequest");
        // A missing command returns without any response, so the caller gets no result intent.
        if (authCommand == null) {
            DebugLog.logVerbose(LOG_TAG, "AUTH COMMAND IS MISSING");
            return;
        }
        byte[] rawAuthCommand;
        try {
            // URL-safe, unpadded, unwrapped: the same flags are used for every Base64 encode in
            // this class.
            rawAuthCommand = Base64.decode(authCommand, Base64.NO_PADDING | Base64.URL_SAFE | Base64.NO_WRAP);
        } catch (IllegalArgumentException e) {
            DebugLog.logVerbose(LOG_TAG, "DECODING AUTH COMMAND FAILS: " + e.getMessage());
            return;
        }

        // The echo fields are overwritten only after decoding succeeds; the early returns above
        // leave the previous values.
        this.appId = appId;
        this.callerId = callerId;
        this.authenticatorIndex = authenticatorIndex;
        this.asmRequest = asmRequest;

        // Cleared so that a parse failure cannot leave the previous command in place.
        request = null;
        try {
            request = keyManager.parseMessage(rawAuthCommand);
        } catch (AuthenticatorException | UnsupportedEncodingException e) {
            DebugLog.logVerbose(LOG_TAG, "PARSING AUTH COMMAND FAILS: " + e.getMessage());
        }

        // Any unparsable command is answered with the GetInfo response tag, whatever the caller
        // sent.
        if (request == null || request.getTag() == null) {
            sendError(CommonConstants.CommandTag.TAG_UAFV1_GETINFO_CMD_RESPONSE, new AuthenticatorProcessingException(AuthenticatorStatus.ERR_UNKNOWN.getCode(), "UNKNOWN AUTH COMMAND"));
            return;
        }

        switch (request.getTag()) {
            case TAG_UAFV1_GETINFO_CMD: {
                DebugLog.logVerbose(LOG_TAG,
                        request.getTag().name() + ": " + authCommand);

                // GET_INFO is not a fingerprint state, so sendResponse answers without delay.
                state = AuthState.GET_INFO;
                String encodedResponse;
                // The info list depends on callback.getFidoType(), so PIN and fingerprint modes
                // can report different authenticators.
                List<AuthenticatorInfo> infoList = keyManager.getAuthenticatorInfos(callback.getFidoType());
                encodedResponse = Base64.encodeToString(keyManager.buildInfoResponse(infoList),
                        Base64.NO_PADDING | Base64.URL_SAFE | Base64.NO_WRAP);

                DebugLog.logVerbose(LOG_TAG,
                        CommonConstants.CommandTag.TAG_UAFV1_GETINFO_CMD_RESPONSE.name() + ": " + encodedResponse);
                sendResponse(encodedResponse);
                break;
            }
            case TAG_UAFV1_REGISTER_CMD:
                DebugLog.logVerbose(LOG_TAG,
                        request.getTag().name() + ": " + authCommand);

                try {
                    handleRegister((RegisterCommand)request);
                } catch (AuthenticatorProcessingException e) {
                    sendError(CommonConstants.CommandTag.TAG_UAFV1_REGISTER_CMD_RESPONSE, e);
                }
                break;
            case TAG_UAFV1_SIGN_CMD:
                DebugLog.logVerbose(LOG_TAG,
                        request.getTag().name() + ": " + authCommand);

                try {
                    handleSignCommand((SignCommand) request);
                } catch (AuthenticatorProcessingException e) {
                    sendError(CommonConstants.CommandTag.TAG_UAFV1_SIGN_CMD_RESPONSE, e);
                }
                break;
            case TAG_UAFV1_DEREGISTER_CMD: {
                DebugLog.logVerbose(LOG_TAG,
                        request.getTag().name() + ": " + authCommand);

                // Set before handling so sendResponse uses no delay and late fingerprint events
                // are ignored by onSignatureReady.
                state = AuthState.DEREGISTER;
                String encodedResponse;
                try {
                    encodedResponse = Base64.encodeToString(
                            handleDeregister((DeregisterCommand) request),
                            Base64.NO_PADDING | Base64.URL_SAFE | Base64.NO_WRAP);

                    DebugLog.logVerbose(LOG_TAG,
                            CommonConstants.CommandTag.TAG_UAFV1_DEREGISTER_CMD_RESPONSE.name() + ": " + encodedResponse);
                    sendResponse(encodedResponse);
                } catch (AuthenticatorProcessingException e) {
                    sendError(CommonConstants.CommandTag.TAG_UAFV1_DEREGISTER_CMD_RESPONSE, e);
                }
                break;
            }
            case TAG_UAFV1_OPEN_SETTINGS_CMD: {
                DebugLog.logVerbose(LOG_TAG,
                        request.getTag().name() + ": " + authCommand);

                // Always answered with the UNSUPPORTED_VERSION code; no settings screen is opened.
                state = AuthState.OPEN_SETTINGS;
                sendError(CommonConstants.CommandTag.TAG_UAFV1_OPEN_SETTINGS_CMD_RESPONSE,
                            new AuthenticatorProcessingException(
                                    AuthenticatorStatus.UNSUPPORTED_VERSION.getCode(),
                                    "OPEN SETTING COMMANDS NOT SUPPORTED")
                );
                break;
            }
            // Unknown tags send nothing back.
            default:
                break;
        }
    }

    /**
     * Builds a new key handle and key pair, assembles registrationData, and starts user
     * verification. The response is sent later by onSignatureReady, or at once through a thrown
     * AuthenticatorProcessingException that processIntent turns into a register error.
     */
    private void handleRegister(RegisterCommand request) throws AuthenticatorProcessingException {
        byte[] kHAccessToken;

        // 인증 모드에 따라 FIDO Operation 관련 State 값 지정
        if (TextUtils.equals("PIN", callback.getFidoType())) {
            // The state set here picks the branch in onSignatureReady and whether sendResponse
            // waits 500 ms.
            state = AuthState.VERITY_REG_PASSCODE;
        } else {
            state = AuthState.VERITY_REG_FINGERPRINT;
        }

        // Authenticator에서 KeyHandle 생성 시 필요한 KHAccessToken 값 생성
        try {
            // Token derived from the access token and username; handleSignCommand recomputes it
            // the same way and compares it to the copy stored in the handle.
            kHAccessToken = keyManager.hashData(request.getAccessToken(), request.getUsername());
        } catch (IOException | NoSuchAlgorithmException e) {
            throw new AuthenticatorProcessingException(
                    AuthenticatorStatus.ERR_UNKNOWN.getCode(), e.getMessage());
        }

        // KeyHandle 생성
        KeyHandle kh = new KeyHandle();
        kh.setAccessToken(kHAccessToken);
        DebugLog.logVerbose(LOG_TAG, "kHAccessToken(Authenticator): " + Base64.encodeToString(kHAccessToken, Base64.NO_PADDING | Base64.URL_SAFE | Base64.NO_WRAP));

        // DisplayName을 이용하여 사용자 정보 설정
        try {
            // The handle stores the display name, not the username, as UTF-8 bytes.
            kh.setUsername(request.getDisplayName().getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            throw new AuthenticatorProcessingException(
                    AuthenticatorStatus.ERR_UNKNOWN.getCode(), e.getMessage());
        }

        // CSPRNG 값 생성
        byte[] cspRandom = RandomSource.nextPrefix();
        // The raw key handle is RandomSource.nextPrefix() followed by 16 SecureRandom bytes; for
        // an n-byte prefix it is n + 16 bytes long.
        byte[] randomNumber = new byte[16];
        SecureRandom random = new SecureRandom();
        random.nextBytes(randomNumber);

        // CSPRNG + 랜덤 값으로 Raw KeyHandle 생성
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        os.write(cspRandom, 0, cspRandom.length);
        os.write(randomNumber, 0, randomNumber.length);

        byte[] rawKeyHandle = os.toByteArray();

        // toByteArray returned a copy, so resetting the stream does not affect rawKeyHandle.
        os.reset();

        // KeyHandle 정보 등록
        kh.setRawKeyHandle(rawKeyHandle);
        // Kept in a field because the register response is built later in onSignatureReady.
        this.keyHandle = kh.getKeyHandle();

        DebugLog.logVerbose(LOG_TAG, "KeyHandle(Authenticator): " + Base64.encodeToString(keyHandle, Base64.NO_PADDING | Base64.URL_SAFE | Base64.NO_WRAP));

        // Signature Alg / Public Key Repr Format 전송 파트 수행
        byte[] signatureAlgAndPkCombinedData;   // 해당 값이 registrationData에 append
        try {
            // Registration always passes mode 1 and AuthConfig.pubKeyFormat, whereas sign passes
            // its own mode and NONE.
            signatureAlgAndPkCombinedData = keyManager.buildAssertionInfo(
                    1, (short) 1,
                    AuthConfig.signAlgorithm,
                    AuthConfig.pubKeyFormat
            );
        } catch (IOException e) {
            throw new AuthenticatorProcessingException(
                    AuthenticatorStatus.ERR_UNKNOWN.getCode(), e.getMessage());
        }

        // Key Generation / Key Alias 생성 파트 수행
        KeyPair kp;

        // KeyHandle 에 Base64 URL을 적용하고 Alias 포맷에 적용
        keyAlias = KeyStoreHelper.joinAlias(getKeyAlias(), Base64.encodeToString(rawKeyHandle, Base64.NO_PADDING | Base64.URL_SAFE | Base64.NO_WRAP));
        // The alias is getKeyAlias() joined with the Base64url raw handle; sign and deregister
        // rebuild the same string from the handle, so the encoding flags and join must stay
        // identical in all three.
        DebugLog.logVerbose(LOG_TAG, "Alias (Reg): " + keyAlias);

        try {
            // The flag passed to generateKeyPair is false in PIN mode and true otherwise.
            boolean presonalOperation = TextUtils.equals("PIN", callback.getFidoType()) ? false : true;
            kp = keyManager.generateKeyPair(keyAlias, presonalOperation);
        } catch (NoSuchProviderException | NoSuchAlgorithmException | InvalidAlgorithmParameterException e) {

            if (state == AuthState.VERITY_SIGN_FINGERPRINT) {
                DatabaseKeyStore keyStore = new DatabaseKeyStore(callback.getAppContext());
                keyStore.clearKeys(0);

                keyManager.deleteKeysWithPrefix("CD01#07D2");
            }

            // Any key generation failure is reported as KEY_DISAPPEARD_PERMANENTLY.
            throw new AuthenticatorProcessingException(
                    AuthenticatorStatus.KEY_DISAPPEARD_PERMANENTLY.getCode(), e.getMessage());
        }

        // Authenticator Get Counters 파트 수행
        AuthCounters counters = keyManager.getCounters(keyAlias);
        // Counters are read for the new alias; the bytes below are taken from these values.
        DebugLog.logVerbose(LOG_TAG, "SIGN COUNTER: " + counters.getSignCounter());
        DebugLog.logVerbose(LOG_TAG, "REG COUNTER: " + counters.getRegCounter());

        // Build Auth Data 파트 수행 (Combine the Auth data)
        // Sign Counter와 Reg Counter 값을 바이트로 인코딩
        ByteArrayOutputStream counterByteStream = new ByteArrayOutputStream();
        try {
            // Auth data carries the current sign counter followed by reg counter plus one; with
            // sign 5 and reg 2 it is the bytes of 5 then of 3.
            counterByteStream.write(ByteConverter.toBytes(counters.getSignCounter()));
            // The same incremented value is stored below before the user verifies, so a
            // registration that is later canceled still uses up a reg counter value.
            counterByteStream.write(ByteConverter.toBytes(counters.getRegCounter() + 1L));
        } catch (IOException e) {
            throw new AuthenticatorProcessingException(
                    AuthenticatorStatus.ERR_UNKNOWN.getCode(), e.getMessage());
        }

        // Authenticator Get Counters 파트에서 가져온 Reg Counter 값 + 1 하여 update 수행
        keyManager.updateRegCounter(counters.getRegCounter() + 1L);

        // Auth Data 최종 생성
        byte[] counterBytes = counterByteStream.toByteArray();
        byte[] aaid;

        try {
            // The AAID bytes are the UTF-8 alias prefix, and the public key goes last in the
            // registration data.
            aaid = getAliasBytes();
            // 위에서 생성한 Alias를 이용하여 대응하는 AAID 값 생성
            registrationData = keyManager.buildRegData(aaid,
                    signatureAlgAndPkCombinedData, request.getChallenge(),
                    rawKeyHandle, counterBytes,
                    kp.getPublic().getEncoded()); // Auth Data의 가장 마지막 위치로 들어갈 PublicKey
        } catch (UnsupportedEncodingException e) {
            throw new AuthenticatorProcessingException(
                    AuthenticatorStatus.ERR_UNKNOWN.getCode(), e.getMessage());
        } catch (IOException e) {
            throw new AuthenticatorProcessingException(
                    AuthenticatorStatus.ERR_UNKNOWN.getCode(), e.getMessage());
        }

        Signature sign;

        try {
            // The Signature is initialised from the new key here; it is signed only after the user
            // verifies.
            sign = keyManager.getSignature(keyAlias);
        } catch (NoSuchAlgorithmException | KeyStoreException | CertificateException | IOException | UnrecoverableEntryException | InvalidKeyException e) {
            throw new AuthenticatorProcessingException(
                    AuthenticatorStatus.ERR_UNKNOWN.getCode(), e.getMessage());
        }

        // 패턴, PIN 검증 절차일 경우
        if (state == AuthState.VERITY_REG_PASSCODE) {
            // In PIN mode the passcode view receives the Signature and state; the fingerprint path
            // reaches onSignatureReady through onAuthenticationSucceeded.
            callback.showPasscodeView(sign, state);
        // 지문 검증 절차일 경우
        } else {
            // 지문이 등록되어 있는지 확인
            if (!keyManager.isFingerprintEnrolled()) {
                // 지문이 등록되어 있지 않을 경우,
                // 보안 설정 화면으로 이동할 수 있도록 액티비티 띄움
                state = AuthState.ENROLL_FINGERPRINT;

                // With no enrolled fingerprint the security settings open and state becomes
                // ENROLL_FINGERPRINT; onEnrollmentFinished later runs this method again, making a
                // fresh handle, key and counter increment.
                Intent intent = new Intent(Settings.ACTION_SECURITY_SETTINGS);
                callback.getActivity().startActivity(intent);
            } else {
                // 지문 검증 화면을 띄움
                FingerprintManager.CryptoObject regCryptoObject = new FingerprintManager.CryptoObject(sign);
                // The prompt, the 30-second timeout and the later success callback all belong to
                // this one Signature.
                callback.showFingerprintView(state, false);
                keyManager.startAuthentication(regCryptoObject);

                handler.postDelayed(timeoutRunnable, 30000L);
            }
        }
    }

    /**
     *  FIDO Sign Command 실행 프로세스
     */
    private void handleSignCommand(SignCommand request) throws AuthenticatorProcessingException {

        // Finds the request's key handles whose stored access token matches this user. With none
        // it throws; with several it returns the list at once; with exactly one it builds
        // rawSignedData and starts user verification, whose result is finished by
        // onSignatureReady.
        byte[] kHAccessToken;

        // 인증 모드에 따라 FIDO Operation 관련 State 값 지정
        if (TextUtils.equals("PIN", callback.getFidoType())) {
            state = AuthState.VERITY_SIGN_PASSCODE;
        } else {
            state = AuthState.VERITY_SIGN_FINGERPRINT;
        }

        try {
            // Same derivation as registration, so a handle created for this access token and
            // username gives equal bytes.
            kHAccessToken = keyManager.hashData(request.getAccessToken(), request.getUsername());
        } catch (IOException | NoSuchAlgorithmException e) {
            throw new AuthenticatorProcessingException(
                    AuthenticatorStatus.ERR_UNKNOWN.getCode(), e.getMessage());
        }

        List<UsernameAndKeyHandle> validHandles = new ArrayList<>();

        // Each handle is parsed with 32 when AuthConfig.hashAlgorithm is SHA-256 and 0 otherwise,
        // and kept only if its stored token equals kHAccessToken.
        for (byte[] kHandle : request.getKeyHandles()) {
            // Compute the key handle acess Token from the access Token and the user Name,
            // And compare the calculated value with the one stored with the key handle
            KeyHandle raw = new KeyHandle(kHandle,
                    "SHA-256".equals(AuthConfig.hashAlgorithm) ? 32 : 0);
            DebugLog.logVerbose(LOG_TAG, "KeyHandle: "
                    + Base64.encodeToString(kHandle, Base64.NO_PADDING | Base64.URL_SAFE | Base64.NO_WRAP));
            DebugLog.logVerbose(LOG_TAG, "KHAccessToken from Sign Command: "
                    + Base64.encodeToString(request.getAccessToken(), Base64.NO_PADDING | Base64.URL_SAFE | Base64.NO_WRAP));
            DebugLog.logVerbose(LOG_TAG, "KHAccessToken from Raw Key Handle: "
                    + Base64.encodeToString(raw.getAccessToken(), Base64.NO_PADDING | Base64.URL_SAFE | Base64.NO_WRAP));

            // Arrays.equals compares contents; a null stored token never equals the computed
            // array.
            if (Arrays.equals(raw.getAccessToken(), kHAccessToken)) {
                validHandles.add(new UsernameAndKeyHandle(raw.getUsername(), kHandle));
            }
        }

        // No match gives AUTHENTICATOR_ACCESS_DENIED.
        if (validHandles.size() == 0) {
            // KHAccessToken이 일치하는 KeyHandle이 없음
            throw new AuthenticatorProcessingException(
                    AuthenticatorStatus.AUTHENTICATOR_ACCESS_DENIED.getCode(), "NO MATCHED RAW KEY HANDLE");
        } else if (validHandles.size() > 1) {
            // 일치하는 KeyHandle이 여러 개일 경우 목록을 응답으로 전달
            try {
                // Send response to platform
                String encodedResponse = Base64.encodeToString(
                        keyManager.buildSignResponse(
                                AuthenticatorStatus.OK.getCode(), validHandles, null, null),
                        Base64.NO_PADDING | Base64.URL_SAFE | Base64.NO_WRAP);
                // Several matches are answered with OK and the matching handles but no signed data
                // or signature, without asking the user to verify.
                DebugLog.logVerbose(LOG_TAG,
                        CommonConstants.CommandTag.TAG_UAFV1_SIGN_CMD_RESPONSE.name() + ": " + encodedResponse);
                sendResponse(encodedResponse);
            } catch (IOException e) {
                throw new AuthenticatorProcessingException(
                        AuthenticatorStatus.ERR_UNKNOWN.getCode(), "CONSTRUCTING SIGN COMMAND RESPONSE FAILS");
            }
        } else {
            // Exactly one match: this handle's key signs the assertion.
            UsernameAndKeyHandle uvHandles = validHandles.get(0);

            short authenticationMode = 1;
            byte[] contentHash = null;

            // Mode 1 is a plain sign; non-empty transaction content switches to mode 2 and the
            // transaction state. For example, 10 content bytes give mode 2 with contentHash set,
            // and null content gives mode 1 with contentHash null.
            if (request.getTransactionContent() == null
                    || request.getTransactionContent().length <= 0
                    || request.getKeyHandles().size() <= 0) {
                authenticationMode = 1;
            } else {
                state = AuthState.VERIFY_TC_FINGERPRINT;
                authenticationMode = 2;
                try {
                    // contentHash is the AuthConfig.hashAlgorithm digest of the raw transaction
                    // content.
                    MessageDigest mDigest = MessageDigest.getInstance(AuthConfig.hashAlgorithm);
                    mDigest.update(request.getTransactionContent());
                    contentHash = mDigest.digest();
                } catch (NoSuchAlgorithmException e) {
                    throw new AuthenticatorProcessingException(
                            AuthenticatorStatus.ERR_UNKNOWN.getCode(), e.getMessage());
                }

            }

            byte[]    signatureAlgAndPkCombinedData;

            try {
                // Sign commands ask for the NONE public key format, since no public key is
                // returned here.
                signatureAlgAndPkCombinedData = keyManager.buildAssertionInfo(
                        1, authenticationMode,
                        AuthConfig.signAlgorithm,
                        CommonConstants.PubKeyRepresentationFormat.NONE
                );
            } catch (IOException e) {
                throw new AuthenticatorProcessingException(
                        AuthenticatorStatus.ERR_UNKNOWN.getCode(), e.getMessage());
            }

            DebugLog.logVerbose(LOG_TAG, "KeyHandle: "
                    + Base64.encodeToString(uvHandles.getKeyHandle(), Base64.NO_PADDING | Base64.URL_SAFE | Base64.NO_WRAP));

            // Parsed again to get the raw handle, which gives the same alias as at registration.
            KeyHandle raw = new KeyHandle(uvHandles.getKeyHandle(),
                    "SHA-256".equals(AuthConfig.hashAlgorithm) ? 32 : 0);

            keyAlias = KeyStoreHelper.joinAlias(getKeyAlias(), Base64.encodeToString(
                    raw.getRawKeyHandle(), Base64.NO_PADDING | Base64.URL_SAFE | Base64.NO_WRAP));
            DebugLog.logVerbose(LOG_TAG, "Alias (Sign): " + keyAlias);

            AuthCounters counters = keyManager.getCounters(keyAlias);
            DebugLog.logVerbose(LOG_TAG, "SIGN COUNTER: " + counters.getSignCounter());
            DebugLog.logVerbose(LOG_TAG, "REG COUNTER: " + counters.getRegCounter());

            // Sign Counter 인코딩
            ByteArrayOutputStream counterByteStream = new ByteArrayOutputStream();
            try {
                // The sign counter is incremented and stored before the user verifies; a stored 5
                // becomes 6 in both the signed bytes and the store.
                counterByteStream.write(ByteConverter.toBytes(counters.getSignCounter() + 1L));
            } catch (IOException e) {
                throw new AuthenticatorProcessingException(
                    AuthenticatorStatus.ERR_UNKNOWN.getCode(), e.getMessage());
            }
            keyManager.updateSignCounter(keyAlias, counters.getSignCounter() + 1L);  // Sign Counter + 1
            byte[] counterBytes = counterByteStream.toByteArray();

            // A fresh 32-byte nonce is generated for every sign.
            byte[] nonce = new byte[32];
            SecureRandom random = new SecureRandom();
            random.nextBytes(nonce);

            byte[] aaid;
            try {
                aaid = getAliasBytes();
            } catch (UnsupportedEncodingException e) {
                throw new AuthenticatorProcessingException(
                        AuthenticatorStatus.ERR_UNKNOWN.getCode(), e.getMessage());
            }
            try {
                // Stored in a field because onSignatureReady signs exactly these bytes later.
                rawSignedData = keyManager.buildSignedData(aaid, signatureAlgAndPkCombinedData,
                        nonce, request.getChallenge(), contentHash, raw.getRawKeyHandle(), counterBytes);
            } catch (IOException e) {
                throw new AuthenticatorProcessingException(
                        AuthenticatorStatus.ERR_UNKNOWN.getCode(), e.getMessage());
            }

            DebugLog.logWarn(LOG_TAG, "mRawSignedData : " + rawSignedData);

            Signature sign;

            try {
                sign = keyManager.getSignature(keyAlias);
            } catch (NoSuchAlgorithmException | KeyStoreException | CertificateException | IOException | UnrecoverableEntryException | InvalidKeyException | UnsupportedOperationException e) {
                // If the Signature cannot be obtained, keys with the non-PIN alias prefix and the
                // entries cleared by clearKeys(0) are removed, and the error is
                // KEY_DISAPPEARD_PERMANENTLY.
                keyManager.deleteKeysWithPrefix("CD01#07D2");

                DatabaseKeyStore keyStore = new DatabaseKeyStore(callback.getAppContext());
                keyStore.clearKeys(0);

                throw new AuthenticatorProcessingException(
                        AuthenticatorStatus.KEY_DISAPPEARD_PERMANENTLY.getCode(), e.getMessage());
            }

            // PIN mode skips the enrollment check and hands the Signature to the passcode view.
            if (state == AuthState.VERITY_SIGN_PASSCODE) {
                callback.showPasscodeView(sign, state);
            }
            else if (!keyManager.isFingerprintEnrolled()) {
                // No fingerprint is enrolled when trying to sign with fingerprint
                throw new AuthenticatorProcessingException(
                        AuthenticatorStatus.USER_NOT_ENROLLED.getCode(), "NO USER ENROLLED");

            } else {
                // For a transaction only the confirmation screen is shown; no prompt or timeout
                // starts here, and retryFingerprint is what starts the prompt with the stored
                // cryptoObject.
                if (state == AuthState.VERIFY_TC_FINGERPRINT) {
                    cryptoObject = new FingerprintManager.CryptoObject(sign);
                    callback.showTransactionConfirmation(request.getTransactionContent());
                } else {
                    cryptoObject = new FingerprintManager.CryptoObject(sign);
                    // Plain sign: the prompt starts at once with a 30-second timeout.
                    callback.showFingerprintView(state, false);
                    keyManager.startAuthentication(cryptoObject);

                    handler.postDelayed(timeoutRunnable, 30000L);
                }
            }
        }
    }

    /**
     * Finishes the pending operation with the user-unlocked Signature. The state decides whether
     * registrationData or rawSignedData is signed and which response is built; in any other state
     * the call does nothing.
     */
    public void onSignatureReady(Signature sign) {
        // 등록 서명 처리
        if (AuthState.VERITY_REG_FINGERPRINT == state ||
                AuthState.VERITY_REG_PASSCODE == state) {
            // The register response is always built with this empty list and a null argument.
            ArrayList<byte[]> uvHandles = new ArrayList<>();
            byte[] digitalSignature = null;

            try {
                // Signs exactly the bytes built in handleRegister.
                sign.update(registrationData);
                digitalSignature = sign.sign();
            } catch (SignatureException e) {
                sendError(CommonConstants.CommandTag.TAG_UAFV1_REGISTER_CMD_RESPONSE,
                        new AuthenticatorProcessingException(
                                AuthenticatorStatus.ERR_UNKNOWN.getCode(), "GENERATING SIGNATURE FAILS"));
                return;
            }

            // A null signature is reported as a register error instead of building a response.
            if (digitalSignature == null) {
                sendError(CommonConstants.CommandTag.TAG_UAFV1_REGISTER_CMD_RESPONSE,
                        new AuthenticatorProcessingException(AuthenticatorStatus.ERR_UNKNOWN.getCode(), "digitalSignature is Null"));

                return;
            }

            try {

                byte[] rawResponse = keyManager.buildRegisterResponse(
                        AuthenticatorStatus.OK.getCode(), registrationData, digitalSignature, uvHandles, null, keyHandle);

                String encodedResponse = Base64.encodeToString(
                        rawResponse, Base64.NO_PADDING | Base64.URL_SAFE | Base64.NO_WRAP);

                DebugLog.logVerbose(LOG_TAG,
                        CommonConstants.CommandTag.TAG_UAFV1_REGISTER_CMD_RESPONSE + ": " + encodedResponse);

                // Success status is shown before the response, so the view updates even while
                // sendResponse waits 500 ms.
                callback.showAuthStatus(0, 0, null);

                PrefStore prefStore = PrefStore.getInstance(callback.getAppContext());
                // 중복 허용 설정이 꺼져 있으면 같은 Alias 접두어의 키 처리
                if (prefStore.isDuplicationEnabled() == false) {
                    String prefix = getKeyAlias();
                    prefix += "|";
                    keyManager.deleteKeysWithPrefixExcept(prefix, keyAlias);
                }
                // Sent last, after any older keys are removed.
                sendResponse(encodedResponse);

            } catch (IOException e) {
                sendError(CommonConstants.CommandTag.TAG_UAFV1_REGISTER_CMD_RESPONSE,
                        new AuthenticatorProcessingException(
                                AuthenticatorStatus.ERR_UNKNOWN.getCode(), "CONSTRUCTING REGISTER COMMAND RESPONSE FAILS"));
            }
            // 인증 서명 처리
        } else if (AuthState.VERITY_SIGN_FINGERPRINT == state ||
                AuthState.VERIFY_TC_FINGERPRINT == state ||
                AuthState.VERITY_SIGN_PASSCODE == state) {
            byte[] digitalSignature = null;
            try {
                // A signing failure removes keys the same way as a failed getSignature in
                // handleSignCommand and reports KEY_DISAPPEARD_PERMANENTLY.
                sign.update(rawSignedData);
                digitalSignature = sign.sign();
            } catch (SignatureException e) {
                keyManager.deleteKeysWithPrefix("CD01#07D2");

                DatabaseKeyStore keyStore = new DatabaseKeyStore(callback.getAppContext());
                keyStore.clearKeys(0);

                sendError(CommonConstants.CommandTag.TAG_UAFV1_SIGN_CMD_RESPONSE,
                        new AuthenticatorProcessingException(
                                AuthenticatorStatus.KEY_DISAPPEARD_PERMANENTLY.getCode(), "GENERATING SIGNATURE FAILS"));

                return;
            }

            try {
                // The sign response carries the signed bytes and signature and no handle list.
                byte[] rawResponse = keyManager.buildSignResponse(
                        AuthenticatorStatus.OK.getCode(), null, rawSignedData, digitalSignature);
                String encodedResponse = Base64.encodeToString(
                        rawResponse, Base64.NO_PADDING | Base64.URL_SAFE | Base64.NO_WRAP);
                DebugLog.logVerbose(LOG_TAG,
                        CommonConstants.CommandTag.TAG_UAFV1_SIGN_CMD_RESPONSE + ": " + encodedResponse);

                callback.showAuthStatus(0, 0, null);
                sendResponse(encodedResponse);
            } catch (IOException e) {
                sendError(CommonConstants.CommandTag.TAG_UAFV1_SIGN_CMD_RESPONSE,
                        new AuthenticatorProcessingException(
                                AuthenticatorStatus.ERR_UNKNOWN.getCode(), "CONSTRUCTING SIGN COMMAND RESPONSE FAILS"));
            }
        }
    }

    /**
     * Starts the prompt again with the stored cryptoObject and restarts the 30-second timeout. It
     * needs a prior sign command that set cryptoObject.
     */
    public void retryFingerprint() {
        keyManager.startAuthentication(cryptoObject);

        handler.removeCallbacks(timeoutRunnable);
        handler.postDelayed(timeoutRunnable, 30000L);
    }

    /**
     * Reports a failed verification under the tag of the current operation. READY, GET_INFO,
     * ENROLL_FINGERPRINT, DEREGISTER and OPEN_SETTINGS return without any response.
     */
    public void sendVerificationError(boolean hasPinError, int errCode) {
        CommonConstants.CommandTag commandTag = null;
        AuthenticatorProcessingException error = null;

        switch (state) {
            case VERITY_REG_FINGERPRINT:
                commandTag = CommonConstants.CommandTag.TAG_UAFV1_REGISTER_CMD_RESPONSE;
                error = new AuthenticatorProcessingException(
                        errCode, "FINGERPRINT VERIFICATION ERROR");
                break;
            case VERITY_REG_PASSCODE:
                commandTag = CommonConstants.CommandTag.TAG_UAFV1_REGISTER_CMD_RESPONSE;
                error = new AuthenticatorProcessingException(
                        errCode, "PASSCODE VERIFICATION ERROR");
                break;
            case VERITY_SIGN_FINGERPRINT:
            case VERIFY_TC_FINGERPRINT:
                commandTag = CommonConstants.CommandTag.TAG_UAFV1_SIGN_CMD_RESPONSE;
                error = new AuthenticatorProcessingException(
                        errCode, "FINGERPRINT VERIFICATION ERROR");
                break;
            case VERITY_SIGN_PASSCODE:
                // 패턴, PIN 인증 오류 횟수 초과 시 등록된 키를 키 저장소와 DB에서 삭제 처리
                if (hasPinError && AuthenticatorStatus.PIN_FAILURE_COUNT.getCode() == errCode) {

                    // First the current key is deleted, then every database entry from
                    // getKeyInfos(1) whose username equals callback.getUserName().
                    keyManager.deleteKey(keyAlias);

                    DatabaseKeyStore keyStore = new DatabaseKeyStore(callback.getAppContext());
                    List<KeyInfo> keys = keyStore.getKeyInfos(1);
                    if ((null != keys)) {
                        for (int i = 0; i < keys.size(); i++) {
                            if (TextUtils.equals(keys.get(i).getUserName(), (callback.getUserName()))) {
                                keyStore.removeKey(keys.get(i).getAuthenticatorIdx(), keys.get(i).getUserName());
                            }
                        }
                    }
                }
                commandTag = CommonConstants.CommandTag.TAG_UAFV1_SIGN_CMD_RESPONSE;
                error = new AuthenticatorProcessingException(
                        errCode, "PASSCODE VERIFICATION ERROR");
                break;
            default:
                return;
        }

        // The caller's errCode becomes the status code; the message goes only to the log.
        sendError(commandTag, error);
    }

    /**
     * Only the error code enters the status response; the exception text is logged and not sent.
     */
    private void sendError(CommonConstants.CommandTag tag, AuthenticatorProcessingException e) {
        String encodedResponse = Base64.encodeToString(
                keyManager.buildStatusResponse(tag, e.getErrorCode()),
                Base64.NO_PADDING | Base64.URL_SAFE | Base64.NO_WRAP);

        DebugLog.logVerbose(LOG_TAG, "AuthenticatorProcessingException: " + e.getMessage());
        DebugLog.logVerbose(LOG_TAG,
                tag.name() + ": " + encodedResponse);

        sendResponse(encodedResponse);
    }

    private void sendResponse(final String response) {
        // Waits 500 ms only in the fingerprint verify states, which stay set after success, so a
        // fingerprint result is delivered half a second later. PIN, GetInfo and Deregister answers
        // go out at once.
        int delay = 0;

        // 지문 검증이 완료된 후 Delay 필요
        if (state == AuthState.VERIFY_TC_FINGERPRINT
                || state == AuthState.VERITY_SIGN_FINGERPRINT
                || state == AuthState.VERITY_REG_FINGERPRINT) {
            delay = 500;
        }

        // 진행 중인 지문 인증 취소
        keyManager.cancelAuthentication();
        handler.removeCallbacks(timeoutRunnable);

        // Handler bound to the calling thread's looper; the result intent is built when the delay
        // ends.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent intent = buildResultIntent(response);
                callback.handleAuthResult(intent);
            }
        }, delay);
    }

    /**
     * The response goes with the same AppID, CallerID, AuthenticatorIndex and ASMRequest values
     * the command arrived with.
     */
    private Intent buildResultIntent(String response) {
        Intent intent = new Intent();

        intent.putExtra("AuthCommandResponse", response);
        intent.putExtra("AppID", appId);
        intent.putExtra("CallerID", callerId);
        intent.putExtra("AuthenticatorIndex", authenticatorIndex);
        intent.putExtra("ASMRequest", asmRequest);

        return intent;
    }

    /**
     * Deletes the key for the handle named by the command's key id and returns an encoded
     * deregister response; if the key cannot be deleted it throws ERR_UNKNOWN.
     */
    private byte[] handleDeregister(DeregisterCommand cmd) throws AuthenticatorProcessingException {
        byte[] accessToken = cmd.getAccessToken();

        if ((null != cmd.getUsername()) && (cmd.getUsername().length() > 0)) {
            try {
                keyManager.hashData(cmd.getAccessToken(), cmd.getUsername());
            } catch (IOException | NoSuchAlgorithmException e) {
                throw new AuthenticatorProcessingException(
                        AuthenticatorStatus.ERR_UNKNOWN.getCode(), e.getMessage());
            }
        }
        // KeyHandle 값을 이용하여 Alias 값 결정
        byte[] khBuf = Base64.decode(cmd.getKeyId(),
                Base64.NO_PADDING | Base64.URL_SAFE | Base64.NO_WRAP);
        // The key id is decoded and re-encoded with the same flags, giving the alias form that
        // handleRegister used.
        String prefix = KeyStoreHelper.joinAlias(getKeyAlias(),
                Base64.encodeToString(khBuf, Base64.NO_PADDING | Base64.URL_SAFE | Base64.NO_WRAP));
        DebugLog.logVerbose(LOG_TAG, "Alias (Delete): " + prefix);

        // 생성된 Alias 값을 이용하여 Crypto API에 생성된 키 값을 삭제 처리
        boolean deleted = keyManager.deleteKey(prefix);
        byte[] ret = null;

        // A deleted key also has its sign counter reset under the same alias.
        if (deleted) {
            keyManager.resetSignCounter(prefix);
            ret = keyManager.buildDeregisterResponse(AuthenticatorStatus.OK.getCode());
        } else {
            throw new AuthenticatorProcessingException(
                    AuthenticatorStatus.ERR_UNKNOWN.getCode(), "DELETING CREDENTIAL FAILS");
        }

        return ret;
    }

    /**
     * Joins getKeyAlias() with the argument before deleting, and returns whether keyManager
     * reported a deletion.
     */
    private boolean deleteKey(String prefix) {
        prefix = KeyStoreHelper.joinAlias(getKeyAlias(), prefix);

        return keyManager.deleteKey(prefix);
    }


    /**
     * Called after the user returns from security settings, and acts only in ENROLL_FINGERPRINT.
     * Enrollment reruns registration with the stored request; otherwise the code is
     * USER_NOT_ENROLLED when hardware is present and AUTHENTICATOR_ACCESS_DENIED when it is not.
     */
    public void onEnrollmentFinished() {
        if (AuthState.ENROLL_FINGERPRINT == state) {
            // 지문이 등록된 경우 처리
            if (keyManager.isFingerprintEnrolled()) {
                // The stored request is cast to RegisterCommand, which holds only because
                // ENROLL_FINGERPRINT is set solely in handleRegister.
                try {
                    handleRegister((RegisterCommand)request);
                } catch (AuthenticatorProcessingException e) {
                    sendError(CommonConstants.CommandTag.TAG_UAFV1_REGISTER_CMD_RESPONSE, e);
                }
            } else {
                // 지문이 등록되지 않았을 경우 처리
                // 하드웨어를 지원하는지 확인
                if (keyManager.isHardwareAvailable()) {
                    // 하드웨어 지원을 하는데, 지문이 등록되어 있지 않은 경우
                    sendError(CommonConstants.CommandTag.TAG_UAFV1_REGISTER_CMD_RESPONSE,
                            new AuthenticatorProcessingException(
                                    AuthenticatorStatus.USER_NOT_ENROLLED.getCode(), "USER DOES NOT FINISH ENROLLMENT"));
                } else {
                    // 지문을 위한 하드웨어를 지원하지 않는 경우
                    sendError(CommonConstants.CommandTag.TAG_UAFV1_REGISTER_CMD_RESPONSE,
                            new AuthenticatorProcessingException(
                                    AuthenticatorStatus.AUTHENTICATOR_ACCESS_DENIED.getCode(), "USER FAILS TO ENROLL"));
                }
            }
        }
    }

    /**
     * Ends a pending register or sign with USER_CANCELLED when the activity is hidden; other
     * states send nothing.
     */
    public void onActivityHidden() {
        if (AuthState.VERITY_REG_FINGERPRINT == state || AuthState.VERITY_REG_PASSCODE == state) {
            sendError(CommonConstants.CommandTag.TAG_UAFV1_REGISTER_CMD_RESPONSE,
                    new AuthenticatorProcessingException(
                            AuthenticatorStatus.USER_CANCELLED.getCode(), "AUTHENTICATOR ACTIVITY IS NO LONGER VISIBLE"));
        } else if (AuthState.VERITY_SIGN_FINGERPRINT == state ||
                AuthState.VERIFY_TC_FINGERPRINT == state ||
                AuthState.VERITY_SIGN_PASSCODE == state) {
            sendError(CommonConstants.CommandTag.TAG_UAFV1_SIGN_CMD_RESPONSE,
                    new AuthenticatorProcessingException(
                            AuthenticatorStatus.USER_CANCELLED.getCode(), "AUTHENTICATOR ACTIVITY IS NO LONGER VISIBLE"));
        }
    }

    /**
     * Same mapping as onActivityHidden, with a different log message; outside the verify states
     * nothing is sent.
     */
    public void cancelProcessing() {
        if (AuthState.VERITY_REG_FINGERPRINT == state ||
                AuthState.VERITY_REG_PASSCODE == state) {
            sendError(CommonConstants.CommandTag.TAG_UAFV1_REGISTER_CMD_RESPONSE,
                    new AuthenticatorProcessingException(
                            AuthenticatorStatus.USER_CANCELLED.getCode(), "CANCEL AUTHENTICATOR PROCESSING"));
        } else if (AuthState.VERITY_SIGN_FINGERPRINT == state ||
                AuthState.VERIFY_TC_FINGERPRINT == state ||
                AuthState.VERITY_SIGN_PASSCODE == state) {
            sendError(CommonConstants.CommandTag.TAG_UAFV1_SIGN_CMD_RESPONSE,
                    new AuthenticatorProcessingException(
                            AuthenticatorStatus.USER_CANCELLED.getCode(), "CANCEL AUTHENTICATOR PROCESSING"));
        }
    }

    /**
     * FIDO Key Handle Aliasing Rule
     */
    private String getKeyAlias() {
        // PIN mode and fingerprint mode use two fixed prefixes, so their aliases, deletions and
        // AAID bytes never mix.
        if (TextUtils.equals("PIN", callback.getFidoType())) {
            return "CD01#07D1";
        } else {
            return "CD01#07D2";
        }
    }

    /**
     * FIDO Key Handle → AAID Rule 생성을 위한 Alias Convert Method
     */
    private byte[] getAliasBytes() throws UnsupportedEncodingException {
        // The AAID placed in signed data is the UTF-8 form of the same prefix used for key
        // aliases.
        return getKeyAlias().getBytes("UTF-8");
    }
}
