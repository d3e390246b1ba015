/*
 * Translates FIDO UAF ASM JSON requests into authenticator commands, and authenticator replies
 * back into ASM JSON responses. handleIntent checks the intent's action and MIME type, then
 * processRequest parses the request with Gson. The result is either a Base64url command routed to
 * the FingerprintAuthenticator, or an immediate response for the client. When the authenticator
 * finishes, the activity passes its reply to handleAuthCommandResponse, which parses it through
 * the AsmService, builds the response data and finishes the activity with a result intent. A sign
 * reply listing key handles instead starts a second pass through handleRequest with a chosen key
 * handle.
 */
package com.skplanet.fido.uaf.tidclient.combolib.authenticator.asm;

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
import messages.UsernameAndKeyHandle;

import android.app.Activity;
import android.content.Intent;
import android.util.Base64;

import app.fido.fingerprint.AuthConfig;

import app.keystore.KeyStoreHelper;
import command.KeyHandle;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.skplanet.fido.uaf.tidclient.combolib.authenticator.asm.operation.ASMRequest;
import com.skplanet.fido.uaf.tidclient.combolib.authenticator.asm.operation.ASMResponse;
import com.skplanet.fido.uaf.tidclient.combolib.authenticator.authenticator.AuthenticatorStatus;
import com.skplanet.fido.uaf.tidclient.combolib.authenticator.authenticator.FingerprintAuthenticator;
import com.skplanet.fido.uaf.tidclient.combolib.authenticator.core.exception.AuthenticatorException;
import com.skplanet.fido.uaf.tidclient.util.DebugLog;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Signature;
import java.security.cert.CertificateException;
import java.util.HashMap;
import java.util.Map;

import fido.asm.impl.AsmAuthenticator;
import fido.AsmPresenterContract;
import fido.asm.impl.AsmService;
import fido.AsmView;

public class ASMPresenter implements AsmPresenterContract {

    private static final String TAG = "ASMPresenter";
    /**
     * Builds command bytes and turns replies into response data. It is an AsmAuthenticator created
     * from the view's application context.
     */
    private AsmService interactor;
    private AsmView activity;
    /**
     * Executes command intents and reports progress to the same AsmView that owns this presenter.
     */
    private FingerprintAuthenticator authenticator;

    /**
     * Outcome of processRequest. returnTo is "authenticator" when result holds a Base64url command
     * to execute, and "client" when result is already the final ASM response JSON. The remaining
     * fields are filled only on the authenticator route; they travel as intent extras so the reply
     * can be handled with its request's context.
     */
    public class ASMRequestProcessingResult {
        private String result;
        private String returnTo;
        private String appID;
        private String callerID;
        private String authenticatorIndex;
        private String asmRequest;

        public ASMRequestProcessingResult(String returnTo, String result) {
            this.returnTo = returnTo;
            this.result = result;
        }

        public String getAppID() {
            return appID;
        }

        public String getAsmRequest() {
            return asmRequest;
        }

        public String getAuthenticatorIndex() {
            return authenticatorIndex;
        }

        public String getCallerID() {
            return callerID;
        }

        public String getResult() {
            return result;
        }

        public String getReturnTo() {
            return returnTo;
        }

        public void setAppID(String appID) {
            this.appID = appID;
        }

        public void setAsmRequest(String asmRequest) {
            this.asmRequest = asmRequest;
        }

        public void setAuthenticatorIndex(String authenticatorIndex) {
            this.authenticatorIndex = authenticatorIndex;
        }

        public void setCallerID(String callerID) {
            this.callerID = callerID;
        }

        public void setResult(String result) {
            this.result = result;
        }

        public void setReturnTo(String returnTo) {
            this.returnTo = returnTo;
        }
    }

    /**
     * The view must already supply an application context, because the AsmAuthenticator and
     * FingerprintAuthenticator are built from it here.
     */
    ASMPresenter(AsmView activity) {
        this.activity = activity;
        interactor = new AsmAuthenticator(activity.getAppContext());
        authenticator = new FingerprintAuthenticator(this.activity);
    }

    @Override
    public void handleIntent(Intent intent, String callerId) {
        String action = intent.getAction();
        String type = intent.getType();

        // Only the FIDO UAF ASM operation action with the ASM JSON MIME type is handled. Anything
        // else finishes with RESULT_CANCELED and no message.
        if ("org.fidoalliance.intent.FIDO_OPERATION".equals(action) && "application/fido.uaf_asm+json".equals(type)) {
            String requestJson = intent.getStringExtra("message");

            // A missing "message" extra still finishes with RESULT_OK, but carries an ERR_UNKNOWN
            // response, so the client receives a status rather than a cancel.
            if (requestJson == null) {
                ASMRequestProcessingResult processResult = new ASMRequestProcessingResult("client", buildResponseJson(AuthenticatorStatus.ERR_UNKNOWN.getCode(), null));
                Intent resultIntent = buildResultIntent(processResult.getResult());
                DebugLog.logError(TAG, "ASM Response: " + processResult.getResult());

                activity.getActivity().setResult(Activity.RESULT_OK, resultIntent);
                activity.getActivity().finish();
            } else {
                // First pass: no key handle is known yet, so null is passed.
                ASMRequestProcessingResult processResult = processRequest(requestJson, callerId, null);
                String returnTo = processResult.getReturnTo();

                // An authenticator-bound command keeps the activity open until the reply arrives,
                // while a client result ends it here.
                if ("authenticator".equals(returnTo)) {
                    Intent authenticatorIntent = buildAuthenticatorIntent(processResult);
                    authenticator.processIntent(authenticatorIntent);
                } else {
                    Intent resultIntent = buildResultIntent(processResult.getResult());
                    DebugLog.logError(TAG, "ASM Response: " + processResult.getResult());
                    activity.getActivity().setResult(Activity.RESULT_OK, resultIntent);
                    activity.getActivity().finish();
                }
            }
        } else {
            activity.getActivity().setResult(Activity.RESULT_CANCELED);
            activity.getActivity().finish();
        }
    }

    @Override
    public void resume() {
        authenticator.onEnrollmentFinished();
    }

    @Override
    public void pause() {
        authenticator.onActivityHidden();
    }

    @Override
    public void retryFingerprint() {
        authenticator.retryFingerprint();
    }

    /**
     * Wraps the status code and data in an ASMResponse with null exts and serializes it. Default
     * Gson leaves null fields out, so (ERR_UNKNOWN code, null) yields JSON carrying the status
     * alone; every failure path in this class uses that form.
     */
    private String buildResponseJson(int statusCode, Object responseData) {
        ASMResponse response = new ASMResponse();
        response.setStatusCode(statusCode);
        response.setResponseData(responseData);
        response.setExts(null);
        Gson gson = new Gson();
        String responseJson = gson.toJson(response);
        DebugLog.logVerbose(TAG, "ASM Response: " + responseJson);
        return responseJson;
    }

    /**
     * Parses the request, validates it and dispatches on its type. Caught failures never escape;
     * they become "client" results holding an error response. keyHandle is null on the first pass
     * and set only on the replay from handleAuthCommandResponse, and only the Authenticate branch
     * uses it.
     */
    private ASMRequestProcessingResult processRequest(String requestJson, String callerId, byte[] keyHandle) {
        byte[] response;
        String authenticatorIndex = null;
        String tmpAppId = null;

        DebugLog.logError(TAG, "ASM Request: " + requestJson);

        Gson gson = new Gson();
        ASMRequest request;

        try {
            request = gson.fromJson(requestJson, ASMRequest.class);
        } catch (JsonSyntaxException e) {
            DebugLog.logError(TAG, "JsonSyntaxException ::: " + e.getMessage());
            return new ASMRequestProcessingResult("client", buildResponseJson(AuthenticatorStatus.ERR_UNKNOWN.getCode(), null));
        }

        // Gson returns null for empty input, so empty requests and requests failing isValid both
        // get ERR_UNKNOWN.
        if (request == null || !request.isValid()) {
            DebugLog.logError(TAG, "request is Valid ::: " + request);
            return new ASMRequestProcessingResult("client", buildResponseJson(AuthenticatorStatus.ERR_UNKNOWN.getCode(), null));
        }

        switch (request.getRequestType()) {
            case GetInfo:
                try {
                    DebugLog.logWarn(TAG, "mASMInteractor.prepareGetInfoCommand() :: " + interactor.prepareGetInfoCommand());
                    response = interactor.prepareGetInfoCommand();
                    // The encoding is URL-safe Base64 without padding or line breaks, and
                    // handleAuthCommandResponse decodes replies with the same flags. For example,
                    // 3 bytes become 4 characters, and 1 byte becomes 2 characters with no "==".
                    String authGetInfoCmdReq = Base64.encodeToString(response, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);

                    DebugLog.logError(TAG, "GET_INFO_CMD_REQ: " + authGetInfoCmdReq);

                    ASMRequestProcessingResult result = new ASMRequestProcessingResult("authenticator", authGetInfoCmdReq);

                    // The index stays null when the request omits it. It is carried as text and
                    // parsed back in handleAuthCommandResponse, where a null index becomes 0.
                    if (request.getAuthenticatorIndex() != null) {
                        authenticatorIndex = request.getAuthenticatorIndex().toString();
                    }

                    result.setAuthenticatorIndex(authenticatorIndex);
                    // tmpAppId is still null here; only the Register, Authenticate and Deregister
                    // branches fill it from their arguments.
                    result.setAppID(tmpAppId);
                    result.setCallerID(callerId);
                    result.setAsmRequest(requestJson);

                    return result;

                } catch(IOException e) {
                    DebugLog.logError(TAG, "GetInfo IOException ::: " + e.getMessage());
                    return new ASMRequestProcessingResult("client", buildResponseJson(AuthenticatorStatus.ERR_UNKNOWN.getCode(), null));

                }

            case Register:
                // The untyped args are written back to JSON and parsed again as RegisterRequest,
                // which gives the interactor a typed, validated request.
                String registerRequestJson = gson.toJson(request.getArgs());
                DebugLog.logVerbose(TAG, registerRequestJson);

                try {
                    RegisterRequest registerRequest = gson.fromJson(registerRequestJson, RegisterRequest.class);

                    if (registerRequest == null || !registerRequest.isValid()) {
                        return new ASMRequestProcessingResult("client", buildResponseJson(AuthenticatorStatus.ERR_UNKNOWN.getCode(), null));
                    }

                    // callerId is the caller's certificate fingerprint on the first pass, or the
                    // CallerID extra echoed back on a replay.
                    response = interactor.prepareRegisterCommand(request.getAuthenticatorIndex(), registerRequest, callerId);
                    String authRegCmdReq = Base64.encodeToString(response, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
                    // The AppID travels with the command so processRegisterResponse receives it
                    // when the reply arrives.
                    tmpAppId = registerRequest.getAppID();

                    DebugLog.logError(TAG, "REGISTER_CMD_REQ: " + authRegCmdReq);

                    ASMRequestProcessingResult result = new ASMRequestProcessingResult("authenticator", authRegCmdReq);

                    if (request.getAuthenticatorIndex() != null) {
                        authenticatorIndex = request.getAuthenticatorIndex().toString();
                    }

                    result.setAuthenticatorIndex(authenticatorIndex);
                    result.setAppID(tmpAppId);
                    result.setCallerID(callerId);
                    result.setAsmRequest(requestJson);

                    return result;
                } catch (NoSuchAlgorithmException | IOException | JsonSyntaxException e) {
                    return new ASMRequestProcessingResult("client", buildResponseJson(AuthenticatorStatus.ERR_UNKNOWN.getCode(), null));
                }

            case Authenticate:
                String signRequestJson = gson.toJson(request.getArgs());
                DebugLog.logVerbose(TAG, signRequestJson);

                try {
                    AuthenticateRequest signRequest = gson.fromJson(signRequestJson, AuthenticateRequest.class);

                    if (signRequest == null || !signRequest.isValid()) {
                        return new ASMRequestProcessingResult("client", buildResponseJson(AuthenticatorStatus.ERR_UNKNOWN.getCode(), null));
                    }

                    // On the first pass keyHandle is null. On a replay it names the single
                    // registration to sign with; the activity's user name is passed in either
                    // case.
                    response = interactor.prepareSignCommand(request.getAuthenticatorIndex(), signRequest, callerId, keyHandle, activity.getUserName());
                    String authSignCmdReq = Base64.encodeToString(response, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
                    tmpAppId = signRequest.getAppID();

                    DebugLog.logError(TAG, "SIGN_CMD_REQ: " + authSignCmdReq);

                    ASMRequestProcessingResult result = new ASMRequestProcessingResult("authenticator", authSignCmdReq);

                    if (request.getAuthenticatorIndex() != null) {
                        authenticatorIndex = request.getAuthenticatorIndex().toString();
                    }

                    result.setAuthenticatorIndex(authenticatorIndex);
                    result.setAppID(tmpAppId);
                    result.setCallerID(callerId);
                    result.setAsmRequest(requestJson);

                    return result;
                } catch (NoSuchAlgorithmException | IOException | JsonSyntaxException e) {
                    return new ASMRequestProcessingResult("client", buildResponseJson(AuthenticatorStatus.ERR_UNKNOWN.getCode(), null));
                } catch (AsmStatusException e) {
                    return new ASMRequestProcessingResult("client", buildResponseJson(e.getStatusCode(), null));
                }

            case Deregister:
                // Args take the same JSON round trip as Register, this time into
                // DeregisterRequest.
                String degisterRequestJson = gson.toJson(request.getArgs());
                DebugLog.logVerbose(TAG, degisterRequestJson);
                try {
                    DeregisterRequest deregisterRequest = gson.fromJson(degisterRequestJson, DeregisterRequest.class);

                    if (deregisterRequest == null || !deregisterRequest.isValid()) {
                        return new ASMRequestProcessingResult("client", buildResponseJson(AuthenticatorStatus.ERR_UNKNOWN.getCode(), null));
                    }

                    response = interactor.prepareDeregisterCommand(request.getAuthenticatorIndex(), deregisterRequest, callerId);
                    String authDeregCmdReq = Base64.encodeToString(response, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
                    tmpAppId = deregisterRequest.getAppID();

                    DebugLog.logError(TAG, "DEREGISTER_CMD_REQ: " + authDeregCmdReq);

                    ASMRequestProcessingResult result = new ASMRequestProcessingResult("authenticator", authDeregCmdReq);

                    if (request.getAuthenticatorIndex() != null) {
                        authenticatorIndex = request.getAuthenticatorIndex().toString();
                    }

                    result.setAuthenticatorIndex(authenticatorIndex);
                    result.setAppID(tmpAppId);
                    result.setCallerID(callerId);
                    result.setAsmRequest(requestJson);

                    return result;
                } catch (NoSuchAlgorithmException | IOException | JsonSyntaxException e) {
                    return new ASMRequestProcessingResult("client", buildResponseJson(AuthenticatorStatus.ERR_UNKNOWN.getCode(), null));
                } catch (AsmStatusException e) {
                    return new ASMRequestProcessingResult("client", buildResponseJson(e.getStatusCode(), null));
                }

            case GetRegistrations:
                // The interactor answers this directly without going to the authenticator, and the
                // result is always reported with OK status.
                KeyIdsResponse registrations = interactor.getRegistrations(request.getAuthenticatorIndex(), callerId);
                return new ASMRequestProcessingResult("client", buildResponseJson(AuthenticatorStatus.OK.getCode(), registrations));

            case OpenSettings:
                try {
                    // OpenSettings needs only the authenticator index, and no AppID is attached.
                    response = interactor.prepareOpenSettingsCommand(request.getAuthenticatorIndex());
                    String authOpensettingsCmdReq = Base64.encodeToString(response, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);

                    DebugLog.logError(TAG, "OPENSETTINGS_CMD_REQ: " + authOpensettingsCmdReq);

                    ASMRequestProcessingResult result = new ASMRequestProcessingResult("authenticator", authOpensettingsCmdReq);

                    if (request.getAuthenticatorIndex() != null) {
                        authenticatorIndex = request.getAuthenticatorIndex().toString();
                    }

                    result.setAuthenticatorIndex(authenticatorIndex);
                    result.setAppID(tmpAppId);
                    result.setCallerID(callerId);
                    result.setAsmRequest(requestJson);

                    return result;
                } catch(IOException e) {
                    return new ASMRequestProcessingResult("client", buildResponseJson(AuthenticatorStatus.ERR_UNKNOWN.getCode(), null));
                }

            default:
                // Any request type without a branch above is answered with ERR_UNKNOWN.
                return new ASMRequestProcessingResult("client", buildResponseJson(AuthenticatorStatus.ERR_UNKNOWN.getCode(), null));
        }
    }

    @Override
    public void finishByUser(int errorCode) {
        // The true flag marks the error as a user cancel; finishWithStatus passes false.
        authenticator.sendVerificationError(true, errorCode);
    }

    /**
     * Every client response reuses the request's action, MIME type and "message" key, and echoes
     * back the activity's fidoType and userName.
     */
    private Intent buildResultIntent(String resultData) {
        Intent resultIntent = new Intent();
        resultIntent.setAction("org.fidoalliance.intent.FIDO_OPERATION");
        resultIntent.setType("application/fido.uaf_asm+json");
        resultIntent.putExtra("message", resultData);
        resultIntent.putExtra("fidoType", activity.getFidoType());
        resultIntent.putExtra("userName", activity.getUserName());
        return resultIntent;
    }

    /**
     * Second pass after a sign reply that listed key handles. It replays the original ASM request
     * JSON with the chosen key handle and routes the result like handleIntent does. A null request
     * finishes with RESULT_OK and an ERR_UNKNOWN response.
     */
    public void handleRequest(String requestJson, String callerId, byte[] keyHandle) {
        String returnTo;

        if (requestJson != null) {
            ASMRequestProcessingResult processResult = processRequest(requestJson, callerId, keyHandle);
            returnTo = processResult.getReturnTo();

            if ("authenticator".equals(returnTo)) {
                Intent authenticatorIntent = buildAuthenticatorIntent(processResult);
                authenticator.processIntent(authenticatorIntent);
            } else {
                Intent resultIntent = buildResultIntent(processResult.getResult());
                activity.getActivity().setResult(Activity.RESULT_OK, resultIntent);
                activity.getActivity().finish();
            }
        } else {
            ASMRequestProcessingResult processResult = new ASMRequestProcessingResult("client", buildResponseJson(AuthenticatorStatus.ERR_UNKNOWN.getCode(), null));
            Intent resultIntent = buildResultIntent(processResult.getResult());
            activity.getActivity().setResult(Activity.RESULT_OK, resultIntent);
            activity.getActivity().finish();
        }
    }

    /**
     * Decodes the Base64url reply, parses it through the interactor and maps its tag to response
     * data, then always finishes the activity with RESULT_OK. The JSON status tells success from
     * failure. The one exception is a sign reply listing key handles, which replays the request
     * through handleRequest and returns without finishing.
     */
    @Override
    public void handleAuthCommandResponse(String result, String appId, String callerId, String authenticatorIndex, String asmRequest) {
        AuthCommandResponse response;
        int statusCode = AuthenticatorStatus.OK.getCode();
        int authenticatorIdx = 0;
        boolean unknownFlag = false;
        byte[] authCmdResp = Base64.decode(result, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);

        try {
            // A reply that cannot be parsed sets unknownFlag, which skips all tag handling and
            // produces an ERR_UNKNOWN response.
            response = interactor.parseCommandResponse(authCmdResp);
        } catch (AuthenticatorException | UnsupportedEncodingException e) {
            DebugLog.logVerbose(TAG, e.getMessage());
            statusCode = AuthenticatorStatus.ERR_UNKNOWN.getCode();
            response = null;
            unknownFlag = true;
        }

        AsmResponseData responseData = null;
        if (!unknownFlag) {
            // A null index leaves authenticatorIdx at 0.
            if (authenticatorIndex != null) {
                authenticatorIdx = Integer.parseInt(authenticatorIndex);
            }

            if (AuthenticatorStatus.OK.getCode() == response.getStatusCode()) {
                switch (response.getTag()) {
                    case TAG_UAFV1_GETINFO_CMD_RESPONSE:
                        DebugLog.logError(TAG, "GET_INFO_CMD_RESP: " + result);
                        responseData = interactor.processGetInfoResponse((GetInfoResponse) response);
                        break;

                    case TAG_UAFV1_REGISTER_CMD_RESPONSE:
                        DebugLog.logError(TAG, "REGISTER_CMD_RESP: " + result);
                        responseData = interactor.processRegisterResponse((RegisterResponse) response, appId, callerId, authenticatorIdx, activity.getUserName());
                        break;

                    case TAG_UAFV1_SIGN_CMD_RESPONSE:
                        DebugLog.logError(TAG, "SIGN_CMD_RESP: " + result);
                        SignResponse authnRsp = (SignResponse) response;

                        // A sign reply that lists user name and key handle pairs is not passed to
                        // processSignResponse. Instead, one pair is chosen and the original
                        // request is replayed with that pair's key handle.
                        if (authnRsp.getUsernameAndKeyHandles() != null && authnRsp.getUsernameAndKeyHandles().size() > 0) {
                            Map<String, UsernameAndKeyHandle> userKeyHandles = new HashMap<>();
                            for (UsernameAndKeyHandle ukha : authnRsp.getUsernameAndKeyHandles()) {
                                // Pairs are keyed by their UTF-8 user name. The first pair for
                                // each name is kept, and pairs with a null name are skipped. For
                                // example, names a, b, a give a map of size 2 holding the first a.
                                if (ukha.getUsername() == null || !userKeyHandles.containsKey(new String(ukha.getUsername(), StandardCharsets.UTF_8))) {
                                    try {
                                        if (ukha.getUsername() != null) {
                                            String un = new String(ukha.getUsername(), "UTF-8");
                                            userKeyHandles.put(un, ukha);
                                        }
                                    } catch (UnsupportedEncodingException e) {
                                    }
                                }
                            }

                            if (userKeyHandles.size() > 1) {
                                // Several users share this authenticator: use the current user's key if the keystore has it
                                try {
                                    KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
                                    keyStore.load(null);
                                    UsernameAndKeyHandle uak = userKeyHandles.get(activity.getUserName());

                                    if (uak != null) {
                                        // The length is 32 only when AuthConfig.hashAlgorithm is
                                        // exactly "SHA-256", and 0 otherwise.
                                        int keyHandleLength = 0;
                                        if ("SHA-256".equals(AuthConfig.hashAlgorithm)) {
                                            keyHandleLength = 32;
                                        }

                                        KeyHandle keyHandle = new KeyHandle(uak.getKeyHandle(), keyHandleLength);
                                        // The alias joins the AAID for authenticatorIdx with the
                                        // unpadded Base64url form of the key handle's alias bytes.
                                        String alias = KeyStoreHelper.joinAlias(AuthConfig.indexToAaid(authenticatorIdx), Base64.encodeToString(keyHandle.toAliasBytes(), Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING));
                                        DebugLog.logDebugMessage("param : " + alias);

                                        // A pair is replayed only if AndroidKeyStore holds a
                                        // certificate under that alias.
                                        if (keyStore.getCertificate(alias) != null) {
                                            handleRequest(asmRequest, callerId, uak.getKeyHandle());
                                            return;
                                        }
                                    }
                                } catch (KeyStoreException | CertificateException | NoSuchAlgorithmException | IOException e) {
                                }
                                // Reached when the current user has no pair or no matching
                                // certificate, or when the keystore throws. The response then
                                // carries AUTHENTICATOR_ACCESS_DENIED.
                                statusCode = AuthenticatorStatus.AUTHENTICATOR_ACCESS_DENIED.getCode();
                            } else {
                                // Fewer than two distinct names, including the case where every
                                // name is null, replays the first listed pair's key handle
                                // whatever its user name.
                                handleRequest(asmRequest, callerId, authnRsp.getUsernameAndKeyHandles().get(0).getKeyHandle());
                                return;
                            }
                        } else {
                            responseData = interactor.processSignResponse((SignResponse) response, appId, callerId, authenticatorIdx);
                        }
                        break;

                    case TAG_UAFV1_DEREGISTER_CMD_RESPONSE:
                        DebugLog.logError(TAG, "DEREGISTER_CMD_RESP: " + result);
                        // Deregister and OpenSettings replies add no response data, so the client
                        // gets the status alone.
                        interactor.processDeregisterResponse((DeregisterResponse) response);
                        break;

                    case TAG_UAFV1_OPEN_SETTINGS_CMD_RESPONSE:
                        DebugLog.logError(TAG, "OPENSETTINGS_CMD_RESP: " + result);
                        interactor.processOpenSettingsResponse((OpenSettingsResponse) response);
                        break;

                    default:
                        // An OK reply with an unexpected tag is reported as ERR_UNKNOWN.
                        statusCode = AuthenticatorStatus.ERR_UNKNOWN.getCode();
                        break;
                }
            } else {
                try {
                    // A non-OK reply's status is passed to the client unchanged. A
                    // RuntimeException while reading it becomes ERR_UNKNOWN.
                    statusCode = response.getStatusCode();
                } catch (RuntimeException e) {
                    DebugLog.logVerbose(TAG, "STATUS CODE MAPPING ERROR: " + e);
                    statusCode = AuthenticatorStatus.ERR_UNKNOWN.getCode();
                }
            }
        }

        ASMResponse asmResponse = new ASMResponse();
        asmResponse.setStatusCode(statusCode);
        asmResponse.setExts(null);

        // Data is attached only on OK with non-null data. Otherwise Gson omits the field, as in
        // buildResponseJson.
        if (AuthenticatorStatus.OK.getCode() == statusCode && responseData != null) {
            asmResponse.setResponseData(responseData);
        }

        String resp = new Gson().toJson(asmResponse);

        DebugLog.logError(TAG, "ASM Response: " + resp);

        Intent intent = buildResultIntent(resp);
        activity.getActivity().setResult(Activity.RESULT_OK, intent);
        activity.getActivity().finish();
    }

    @Override
    public void cancelRegistration() {
        // Reached from the activity's back-key confirmation during registration verification.
        authenticator.cancelProcessing();
    }

    @Override
    public void finishWithStatus(int statusCode) {
        // Passes false, so the authenticator treats the code as a failure status rather than a
        // user cancel.
        authenticator.sendVerificationError(false, statusCode);
    }

    @Override
    public void onPasscodeSuccess(Signature paramSignature) {
        // A passcode-produced signature goes to the authenticator in place of a fingerprint
        // result.
        authenticator.onSignatureReady(paramSignature);
    }

    /**
     * Uses the same extra names that the activity's handleAuthResult reads back alongside
     * AuthCommandResponse, so the reply keeps its AppID, CallerID, index and original request.
     */
    private Intent buildAuthenticatorIntent(ASMRequestProcessingResult processResult) {
        Intent authenticatorIntent = new Intent();
        authenticatorIntent.putExtra("AuthCommand", processResult.getResult());
        authenticatorIntent.putExtra("AppID", processResult.getAppID());
        authenticatorIntent.putExtra("CallerID", processResult.getCallerID());
        authenticatorIntent.putExtra("AuthenticatorIndex", processResult.getAuthenticatorIndex());
        authenticatorIntent.putExtra("ASMRequest", processResult.getAsmRequest());
        return authenticatorIntent;
    }

}
