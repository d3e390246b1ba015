/*
 * Receives app-to-app intents and dispatches on their INTENT_TYPE extra to one of four flows:
 * handing an authorize result to the RpClient login callback, running a FIDO request through
 * RpClient, opening RpCustomWebActivity for web consent, or turning a returned FIDO result into
 * the RpClient FIDO result callback. handleIntent is the single entry point from both onCreate and
 * onNewIntent, and it overwrites the per-intent fields callPackageName and fromRpClient before
 * dispatching. A FIDO request registers an RpClient listener before the first requestFido call.
 * Outcomes are sent as explicit callback intents to the caller's package, or arrive back through
 * onActivityResult. Almost every path ends in finish.
 */
package com.skplanet.fido.uaf.tidclient.scenes;

import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.WindowManager;
import android.webkit.URLUtil;

import com.google.gson.Gson;
import com.skplanet.fido.uaf.tidclient.RpClient;
import com.skplanet.fido.uaf.tidclient.combolib.authenticator.authenticator.AuthenticatorStatus;
import com.skplanet.fido.uaf.tidclient.data.AuthorizeResult;
import com.skplanet.fido.uaf.tidclient.data.FidoAuthorizeData;
import com.skplanet.fido.uaf.tidclient.data.FidoProcessResult;
import com.skplanet.fido.uaf.tidclient.data.FidoResult;
import com.skplanet.fido.uaf.tidclient.data.OIDCError;
import com.skplanet.fido.uaf.tidclient.uafmessage.transport.common.DeviceInfo;
import com.skplanet.fido.uaf.tidclient.uafmessage.transport.protocol.FidoChallengeData;
import com.skplanet.fido.uaf.tidclient.uafmessage.transport.protocol.ServerUAFRegResponse;
import com.skplanet.fido.uaf.tidclient.util.AdIdManager;
import com.skplanet.fido.uaf.tidclient.util.JsonUtils;
import com.skplanet.fido.uaf.tidclient.util.PrefStore;
import com.skplanet.fido.uaf.tidclient.util.LifecycleLogActivity;
import com.skplanet.fido.uaf.tidclient.util.DebugLog;
import com.skplanet.fido.uaf.tidclient.util.RemoteLogger;

import java.util.ArrayList;
import java.util.Arrays;

import tid.weldano.ssolib.R;

import fido.asm.impl.DatabaseKeyStore;

/**
 * Has no layout of its own. It stays open only while a FIDO request, a web screen or a retry with
 * the next authenticator is still pending.
 */
public class BaseAppToAppProcessActivity extends LifecycleLogActivity {

    private static final String TAG = "BaseAppToAppProcessActivity";
    /**
     * Reset on every handled intent from INTENT_SEND_FROM_RP, defaulting to 0 when the extra is
     * absent.
     */
    private int fromRpClient = 0;

    /*인증 요청에 대한 결과 값 */
    private static final int REQUEST_WEB_CONSENT = 1900;
    /**
     * These two codes tell the RpCustomWebActivity launches apart in onActivityResult. Any other
     * request code is handed to RpClient.onActivityResult.
     */
    private static final int REQUEST_WEB_CONSENT_BY_FIDO = 1901;

    /**
     * Package that receives callback intents; when empty, getCallbackIntent targets this app's own
     * package. It is also compared with getPackageName to choose between an in-process callback
     * and a callback intent after a FIDO web step.
     */
    private String callPackageName;

    /**
     * Filled from the space-separated INTENT_FIDO_ACR_VALUES extra and never cleared, so a later
     * request arriving through onNewIntent appends to the earlier entries.
     */
    private ArrayList<String> acrList = new ArrayList<>();

    /**
     * Builds an explicit ACTION_VIEW intent for RpExternalReceptionActivity, tagged with
     * INTENT_TYPE so the receiver can tell success from failure. For example, with callPackageName
     * null the component resolves inside this app.
     */
    private Intent getCallbackIntent(String intentType) {
        Intent callbackIntent = new Intent(Intent.ACTION_VIEW);

        callbackIntent.setComponent(new ComponentName(TextUtils.isEmpty(callPackageName) ? getPackageName() : callPackageName,
                "com.skplanet.fido.uaf.tidclient.scenes.RpExternalReceptionActivity"));
        callbackIntent.putExtra("INTENT_TYPE", intentType);
        return callbackIntent;
    }

    /**
     * Matches inputType case-insensitively against the RpClient.FidoType constant names, so "pin"
     * and "PIN" both give PIN. Empty input, or a name matching no constant, yields null, and that
     * null is then stored as nextFidoType.
     */
    private RpClient.FidoType getFIDOType(String inputType) {
        if (TextUtils.isEmpty(inputType)) {
            return null;
        }

        for (int i = 0; i < RpClient.FidoType.values().length; i++) {
            if (TextUtils.equals(inputType.toLowerCase(), RpClient.FidoType.values()[i].name().toLowerCase())) {
                return RpClient.FidoType.values()[i];
            }
        }
        return null;
    }

    /**
     * A null intent or an unknown INTENT_TYPE just finishes. Extras are read before dispatch, so
     * each new intent replaces the caller package used for replies.
     */
    private void handleIntent(Intent intent) {

        DebugLog.logIntent(TAG, intent);

        if (intent == null) {
            finish();
        } else {
            String intentKey = intent.getStringExtra("INTENT_TYPE");
            fromRpClient = intent.getIntExtra("INTENT_SEND_FROM_RP", 0);
            callPackageName = intent.getStringExtra("backPackageName");

            if (TextUtils.equals(intentKey, "INTENT_RESULT_TYPE_AUTHORIZE")) {
                sendAuthorizeResult(intent);
            } else if (TextUtils.equals(intentKey, "INTENT_REQUEST_FIDO")) {
                // A FIDO request needs a device ID. When it is empty, the ad ID is loaded
                // asynchronously, DeviceInfo is built from it, and processRequestFido runs later
                // inside the callback.
                if (TextUtils.isEmpty(DeviceInfo.getDeviceInfo().getDeviceID())) {
                    AdIdManager.loadAdId(getBaseContext(), new AdIdManager.AdIdCallback() {
                        @Override
                        public void onAdIdReady(String adId) {
                            DeviceInfo.getDeviceInfo(BaseAppToAppProcessActivity.this.getBaseContext(), adId);
                            processRequestFido(intent);
                        }
                    });
                } else {
                    processRequestFido(intent);
                }
            } else if (TextUtils.equals(intentKey, "INTENT_REQUEST_WEB_CONSENT")) {
                moveToWebConsent(intent);
            } else if (TextUtils.equals(intentKey, "INTENT_FIDO_RESULT")
                    || TextUtils.equals("INTENT_FIDO_RESULT_FAIL", intentKey)) {
                // Success and failure carry their payload under the same extra key, so the intent
                // type is passed along to tell them apart.
                processFidoResult(intentKey, intent.getStringExtra("INTENT_FIDO_RESULT"));
            } else {
                finish();
            }
        }
    }



    /**
     * Forwards only the URL and cookie; the outcome returns through onActivityResult under
     * REQUEST_WEB_CONSENT.
     */
    private void moveToWebConsent(Intent intent) {
        Intent nextIntent = new Intent(this, RpCustomWebActivity.class);
        nextIntent.putExtra("INTENT_URL", intent.getStringExtra("INTENT_URL"));
        nextIntent.putExtra("INTENT_COOKIE", intent.getStringExtra("INTENT_COOKIE"));
        startActivityForResult(nextIntent, REQUEST_WEB_CONSENT);
    }

    /**
     * Returns true only when it has started another requestFido with the next authenticator. A
     * false return means a failure intent was already sent, and the caller is expected to finish.
     * A retry needs all three of these: the code is not USER_FORCE_CANCEL; the request was an auth
     * request (request code 3, see requestFido); and the matching option is on. That option is the
     * error option for KEY_DISAPPEARD_PERMANENTLY and the cancel option for every other code.
     */
    private boolean processFIDOCancelEvent(FidoProcessResult resultClient, final FidoAuthorizeData authorizeData) {

        boolean autoNextStep = (resultClient.code == AuthenticatorStatus.KEY_DISAPPEARD_PERMANENTLY.getCode()) ?
                        RpClient.isAutoNextStepByError() :
                RpClient.isAutoNextStepByCancel();

        if (resultClient.code != AuthenticatorStatus.USER_FORCE_CANCEL.getCode()
                && resultClient.requestCode == 3
                && autoNextStep) {
            // 재시도하기 위해 1개 남았을 경우 확인,

            boolean hasNextAuthenticator = false;

            DatabaseKeyStore ks = new DatabaseKeyStore(getBaseContext());
            // popArm consumes one amr entry, so successive retries advance through the list. Only
            // "pin" and "fpt" can be retried, each only if DatabaseKeyStore holds a key at index 1
            // or index 0 respectively; any other type fails at once.
            final String nextPossibleType = authorizeData.popArm();

            if (TextUtils.equals(nextPossibleType.toLowerCase(), "pin")) {
                hasNextAuthenticator = ks.getKey(1) != null;
            } else if (TextUtils.equals(nextPossibleType.toLowerCase(), "fpt")) {
                hasNextAuthenticator = ks.getKey(0) != null;
            } else {
                sendFailFIDOResult(resultClient);
                return false;
            }

            if (!hasNextAuthenticator) {
                // The original failure is serialized into the result field, so the receiver sees
                // both the NOT_FOUND_AUTHENTICATOR status and the cause.
                FidoProcessResult processErrorResult = new FidoProcessResult(AuthenticatorStatus.NOT_FOUND_AUTHENTICATOR);
                processErrorResult.errorDescription = "Fido Next Possible Authenticator is Zero";
                processErrorResult.result = new Gson().toJson(resultClient);
                sendFailFIDOResult(processErrorResult);
                return false;
            }

            // Retries only while authenticators remain after the pop. It uses the six-argument
            // overload, so no acr values are sent, sync is false, and getNextArm(0) becomes
            // nextFidoType.
            if (authorizeData.getAuthenticators().size() > 0) {
                // 남은 authenticator 로 인증 진행

                String op = authorizeData.getOp();


                requestFido(op, nextPossibleType, authorizeData.getTransactionId(), authorizeData.getUserName(), authorizeData.getNextArm(0), null);
                return true;
            } else {
                // No Fido Request
                sendFailFIDOResult(resultClient);
                return false;
            }
        } else {
            sendFailFIDOResult(resultClient);
            return false;
        }
    }

    /**
     * Delivers at most one result to the FIDO result callback and then removes it, so a later
     * result cannot reach a stale callback. Without a callback the activity just finishes.
     */
    private void processFidoResult(String intentKey, String inputJsonData) {

        if (RpClient.getRpFidoResultCallback() != null) {

            if (TextUtils.equals(intentKey, "INTENT_FIDO_RESULT")) {
                DebugLog.logDebug(TAG, "FIDO Result : " + inputJsonData);

                // Gson returns null for null or empty input. In that case onResponse still
                // receives an empty FidoResult.
                ServerUAFRegResponse serverUAFRegResponse = new Gson().fromJson(inputJsonData, ServerUAFRegResponse.class);
                FidoResult fidoResult = new FidoResult();
                if (serverUAFRegResponse != null) {
                    fidoResult.setLocation(serverUAFRegResponse.getLocation());
                    fidoResult.setStatusCode(serverUAFRegResponse.getStatusCode());
                    fidoResult.setTransactionId(serverUAFRegResponse.getTransactionId());
                }
                RpClient.getRpFidoResultCallback().onResponse(fidoResult);
            } else {
                DebugLog.logDebug(TAG, "FIDO Fail Result : " + inputJsonData);
                FidoProcessResult resultData;
                if(JsonUtils.isValidJson(inputJsonData)){
                    resultData = new Gson().fromJson(inputJsonData, FidoProcessResult.class);
                } else {
                    resultData = new FidoProcessResult(-1,
                            TextUtils.isEmpty(inputJsonData) ? AuthenticatorStatus.getMessage(AuthenticatorStatus.ERR_UNKNOWN.getCode())
                            : inputJsonData);
                }
                RpClient.getRpFidoResultCallback().onFailure(
                        new OIDCError(resultData.code, resultData.result).setResponseMessage(inputJsonData));
            }
            RpClient.removeRpFidoCallback();
        }
        finish();
    }

    /**
     * Configures RpClient from the intent extras, parses the challenge into FidoAuthorizeData,
     * registers the listener and then starts the first request. The listener must be set first,
     * because every outcome of requestFido arrives through it.
     */
    private void processRequestFido(Intent intent) {

        if (!RpClient.initialize) {
            // Initializes with a fixed key when RpClient is not yet initialized, so callers that
            // only need FIDO require no prior setup.
            RpClient.initialize(getBaseContext(), "ONLY_FIDO_PROCESS_KEY");
        }

        RpClient.setLogEnable(intent.getBooleanExtra("INTENT_FIDO_LOG", false));
        RpClient.setLanguage(intent.getBooleanExtra("INTENT_FIDO_LOCALE", true));
        PrefStore.getInstance(getBaseContext()).setDuplicationEnabled(intent.getBooleanExtra("INTENT_ENABLE_FIDO_DUPLICATION", false));

        final String hostUrl = intent.getStringExtra("host");
        if (!TextUtils.isEmpty(hostUrl)) {
            RpClient.setHost(hostUrl);
        }

        // By default a cancel moves on to the next authenticator and a KEY_DISAPPEARD_PERMANENTLY
        // error does not; processFIDOCancelEvent reads both settings.
        RpClient.setFidoOption(intent.getBooleanExtra("isAutoNextStepByCancel", true),
                intent.getBooleanExtra("isAutoNextStepByError", false));

        // The listener closures share this instance, so a retry continues from where the first
        // popArm left the amr list.
        final FidoAuthorizeData authorizeData = new FidoAuthorizeData(intent.getStringExtra("INTENT_FIDO_CHALLENGE"));

        boolean isSyncFidoServerWithApp = intent.getBooleanExtra("INTENT_FIDO_SYNC_STATE", true);

        final String acrValues = intent.getStringExtra("INTENT_FIDO_ACR_VALUES");

        if (!TextUtils.isEmpty(acrValues)) {
            // Splits on single spaces: "a b" gives [a, b], while a double space yields an empty
            // token in the list.
            String[] acrValue = acrValues.split(" ");
            acrList.addAll(Arrays.asList(acrValue));
        }

        DebugLog.logWarn(TAG, "isSyncServerWithApp : " + isSyncFidoServerWithApp);

        RpClient.setListener(new RpClient.FidoListener() {
            @Override
            public void onFailure(int requestCode, FidoProcessResult resultClient) {
                RemoteLogger.flush();
                if (!processFIDOCancelEvent(resultClient, authorizeData)) {
                    finish();
                }
            }

            @Override
            public void onResult(FidoProcessResult resultClient) {

                DebugLog.logDebug(TAG, "Fido Result " + resultClient);

                // Codes 2 and 0 forward serverResponse as a success callback intent. Code 4 opens
                // the web step. Code 1 with a new UAF request chains another request. Code 1
                // without one falls through to default, which tries a retry and otherwise reports
                // failure.
                switch (resultClient.code) {
                    case 2:
                        Intent callbackIntent2 = getCallbackIntent("INTENT_FIDO_RESULT");
                        callbackIntent2.putExtra("INTENT_FIDO_RESULT", new Gson().toJson(resultClient.serverResponse));
                        startActivity(callbackIntent2);
                        break;
                    case 0:
                        if (resultClient.serverResponse == null) {
                            DebugLog.logError(TAG, "1 result.serverResponse is null / FIDO Error : " + resultClient);
                            Intent callbackIntent = getCallbackIntent("INTENT_FIDO_RESULT_FAIL");
                            startActivity(callbackIntent);
                            break;
                        }

                        Intent callbackIntent3 = getCallbackIntent("INTENT_FIDO_RESULT");
                        String location = resultClient.serverResponse.getLocation();
                        if (!URLUtil.isNetworkUrl(location)) {
                            Uri uri = Uri.parse(location);
                            resultClient.serverResponse.setLocation(uri.getQueryParameter("callback"));
                        }

                        callbackIntent3.putExtra("INTENT_FIDO_RESULT", new Gson().toJson(resultClient.serverResponse));
                        startActivity(callbackIntent3);
                        break;
                    case 4:
                        if (resultClient.serverResponse == null) {
                            DebugLog.logError(TAG, "3 result.serverResponse is null / FIDO Error : " + resultClient);
                            Intent callbackIntent4 = getCallbackIntent("INTENT_FIDO_RESULT_FAIL");
                            startActivity(callbackIntent4);
                            break;
                        }
                        // Returns without finishing, so the activity stays alive for the
                        // REQUEST_WEB_CONSENT_BY_FIDO result. The whole resultClient is serialized
                        // so that onActivityResult can rebuild it.
                        Intent nextIntent = new Intent(BaseAppToAppProcessActivity.this, RpCustomWebActivity.class);
                        nextIntent.putExtra("INTENT_URL", resultClient.serverResponse.getLocation());
                        nextIntent.putExtra("INTENT_FIDO_RESULT", new Gson().toJson(resultClient));
                        nextIntent.putExtra("INTENT_COOKIE", resultClient.cookies);
                        startActivityForResult(nextIntent, REQUEST_WEB_CONSENT_BY_FIDO);
                        return;
                    case 1:
                        if (resultClient.serverResponse != null && resultClient.serverResponse.getNewUAFRequest() != null) {
                            FidoChallengeData newFidoRequest = resultClient.serverResponse.getNewUAFRequest();
                            // Takes the username of the first authenticator in the new request and
                            // sends no next type, no acr values and no sync flag. The return keeps
                            // the activity open for the chained result.
                            requestFido(newFidoRequest.getOp(), newFidoRequest.getAmr(),
                                    newFidoRequest.getTransaction_id(), newFidoRequest.getAuthenticators().get(0).getUsername(),
                                    null, null);
                            return;
                        }
                        // 새 UAF 요청이 없으면 오류 처리로 넘어감
                    default:
                        DebugLog.logError(TAG, "FIDO Error : " + resultClient);
                        // True means a retry is in flight, so the activity must stay open.
                        if (processFIDOCancelEvent(resultClient, authorizeData)) {
                            return;
                        }
                        break;
                }
                // Every path that breaks out of the switch flushes logs and finishes.
                RemoteLogger.flush();
                finish();
            }
        });

        // Pops the first amr to run now and peeks at the following one as the fallback type. A
        // missing amr, or no authenticators at all, produces a plain-text failure callback and
        // finishes.
        if (authorizeData.getAuthenticators().size() > 0) {
            String nextArm = null;
            String amr_type = authorizeData.popArm();

            if (TextUtils.isEmpty(amr_type)) {
                Intent callbackIntent = getCallbackIntent("INTENT_FIDO_RESULT_FAIL");
                callbackIntent.putExtra("INTENT_FIDO_RESULT", "AMR type is Null");
                startActivity(callbackIntent);
                finish();
                return;
            } else {
                nextArm = authorizeData.getNextArm(0); // 다음에 실행 될 amr type가져오기
            }

            requestFido(authorizeData.getOp(), amr_type, authorizeData.getTransactionId(),
                    authorizeData.getUserName(), acrValues, nextArm, isSyncFidoServerWithApp);

        } else {
            Intent callbackIntent = getCallbackIntent("INTENT_FIDO_RESULT_FAIL");
            callbackIntent.putExtra("INTENT_FIDO_RESULT", "Fido Authenticator is Zero");
            startActivity(callbackIntent);
            finish();
        }
    }

    /**
     * Note the parameter order: nextPossibleArmType comes before acrValues here. They are passed
     * on in the seven-argument order, with sync forced to false.
     */
    private void requestFido(String op, String amrType, final String transactionId, String userName, String nextPossibleArmType, String acrValues) {
        requestFido(op, amrType, transactionId, userName, acrValues, nextPossibleArmType, false);
    }

    /**
     * Maps amr "pin" to PIN and anything else to FINGER. Op "auth" maps to request code 3; "dereg"
     * maps to 5 and forces PIN; "reg" or any other op maps to 2. For example, op "Auth" with amr
     * "fpt" gives FINGER and 3, which is the only request code that processFIDOCancelEvent will
     * retry.
     */
    private void requestFido(String op, String amrType, final String transactionId, String userName, String acrValues, String nextPossibleArmType, boolean isSync) {

        RpClient.FidoType type = RpClient.FidoType.FINGER;
        if (TextUtils.equals(amrType.toLowerCase(), "pin")) {
            type = RpClient.FidoType.PIN;
        }

        int fidoRequestCode;

        if (!TextUtils.equals(op.toLowerCase(), "reg")) {
            if (TextUtils.equals(op.toLowerCase(), "auth")) {
                fidoRequestCode = 3;
            } else if (TextUtils.equals(op.toLowerCase(), "Dereg".toLowerCase())) {
                type = RpClient.FidoType.PIN;
                fidoRequestCode = 5;
            } else {
                fidoRequestCode = 2;
            }
        } else {
            fidoRequestCode = 2;
        }

        Bundle bundle = new Bundle();
        bundle.putSerializable("fidoType", type);
        bundle.putSerializable("nextFidoType", getFIDOType(nextPossibleArmType));

        RpClient.getUAFRequest(this, transactionId, userName, fidoRequestCode, acrValues, isSync, bundle);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {

        switch (requestCode) {
            case REQUEST_WEB_CONSENT: {
                // A null result intent drops the consent callback without calling it.
                if (intent == null) {
                    RpClient.removeRpConsentCallBack();
                    finish();
                } else if (resultCode == RESULT_OK) {
                    //웹에서 호출 인증 완료 이벤트 발생
                    if (RpClient.getRpConsentCallBack() != null) {
                        String webCallbackType = intent.getStringExtra("INTENT_WEB_CALLBACK_TYPE");
                        // Type "code" goes to onResponseCode and "accessToken" goes to
                        // onResponseToken. Any other type is reported through onFailure, carrying
                        // resultCode and the raw intent.
                        if (TextUtils.equals(webCallbackType, "code")) {
                            //code return
                            String code = intent.getStringExtra("INTENT_WEB_CALLBACK_CODE");
                            RpClient.getRpConsentCallBack().onResponseCode(code);
                        } else if (TextUtils.equals(webCallbackType, "accessToken")) {
                            //token return
                            String accessToken = intent.getStringExtra("INTENT_WEB_CALLBACK_ACCESS_TOKEN");
                            String clientId = intent.getStringExtra("INTENT_WEB_CALLBACK_CLIENT_ID");
                            RpClient.getRpConsentCallBack().onResponseToken(accessToken, clientId);
                        } else {
                            RpClient.getRpConsentCallBack().onFailure(new OIDCError(resultCode, "function Type : " + webCallbackType + ", Data : " + intent));
                        }
                        RpClient.removeRpConsentCallBack();
                    }
                } else {
                    //웹에서 FAIL 반환했거나, 에러 발생
                    if (RpClient.getRpConsentCallBack() != null) {
                        String errMsg = intent.getStringExtra("message");
                        RpClient.getRpConsentCallBack().onFailure(new OIDCError(resultCode, errMsg));
                        RpClient.removeRpConsentCallBack();
                    }
                }
                finish();
                break;
            }
            // Rebuilds the FidoProcessResult that was serialized before the web step. Its location
            // is then replaced by the "callback" query parameter of the returned callback URL.
            case REQUEST_WEB_CONSENT_BY_FIDO: {
                if (intent == null) {
                    RpClient.removeRpFidoCallback();
                    finish();
                } else {
                    String fidoResult = intent.getStringExtra("INTENT_FIDO_RESULT");
                    String callbackUrl = intent.getStringExtra("INTENT_WEB_CALLBACK_CODE");

                    FidoProcessResult clientResult = new Gson().fromJson(fidoResult, FidoProcessResult.class);
                    Uri uri = Uri.parse(callbackUrl);
                    clientResult.serverResponse.setLocation(uri.getQueryParameter("callback"));

                    if (resultCode == RESULT_OK) {
                        // The in-process callback is used only when the caller is this same app.
                        // Otherwise the result goes to the caller's package as a callback intent.
                        if (RpClient.getRpFidoResultCallback() != null && TextUtils.equals(getPackageName(), callPackageName)) {
                            FidoResult fidoResultData = new FidoResult();
                            fidoResultData.setLocation(clientResult.serverResponse.getLocation());
                            fidoResultData.setStatusCode(clientResult.serverResponse.getStatusCode());
                            fidoResultData.setTransactionId(clientResult.serverResponse.getTransactionId());
                            RpClient.getRpFidoResultCallback().onResponse(fidoResultData);
                            RpClient.removeRpFidoCallback();
                            finish();
                        } else {
                            Intent callbackIntent = getCallbackIntent("INTENT_FIDO_RESULT");
                            callbackIntent.putExtra("INTENT_FIDO_RESULT", new Gson().toJson(clientResult.serverResponse));
                            startActivity(callbackIntent);
                            finish();
                        }
                    } else {
                        //웹에서 FAIL 반환했거나, 에러 발생
                        if (RpClient.getRpFidoResultCallback() != null) {
                            RpClient.getRpFidoResultCallback().onFailure(
                                    new OIDCError(resultCode, "result code is fail").setResponseMessage(fidoResult));
                        }
                        finish();
                    }
                }
                break;
            }
            default: {
                // For request codes this activity does not own, RpClient decides; a true return
                // leaves the activity open.
                if (!RpClient.onActivityResult(this, requestCode, resultCode, intent)) {
                    finish();
                }
            }
        }
    }

    /**
     * Code 0 goes to onResponse and any other code to onFailure. The consumer callback is removed
     * and the activity finished in either case, even when no callback was set.
     */
    private void sendRpClientAuthorize(AuthorizeResult result) {
        DebugLog.logDebug(TAG, "getLoginCallbackByConsumer is Null ? " + (RpClient.getLoginCallbackByConsumer() == null));

        if (RpClient.getLoginCallbackByConsumer() != null) {
            if (result.getCode() == 0) {
                RpClient.getLoginCallbackByConsumer().onResponse(result);
            } else {
                RpClient.getLoginCallbackByConsumer().onFailure(result);
            }
        }

        RpClient.removeLoginCallbackByConsumer();
        finish();
    }

    private void sendAuthorizeResult(Intent intent) {
        AuthorizeResult result = null;

        // A missing process type reads as -1 and falls to the default failure.
        switch (intent.getIntExtra("INTENT_AUTHORIZE_PROCESS_TYPE", -1)) {
            case 81: {
                result = new AuthorizeResult(AuthenticatorStatus.OK);
                result.setCallBackCode(intent.getStringExtra("INTENT_WEB_CALLBACK_CODE"));
                break;
            }
            case 82: {
                result = new AuthorizeResult(AuthenticatorStatus.OK);
                result.setAccessToken(intent.getStringExtra("INTENT_WEB_CALLBACK_ACCESS_TOKEN"));
                result.setClientId(intent.getStringExtra("INTENT_WEB_CALLBACK_CLIENT_ID"));
                break;
            }
            case 83: {
                // Reads the "callback" query parameter from the intent data. An empty value fails
                // with the full URI as its message. A non-hierarchical URI such as "mailto:x"
                // makes getQueryParameter throw UnsupportedOperationException, which is also
                // turned into a failure.
                if (intent.getData() != null) {
                    // --  FIDO Process Success
                    try {
                        // --- Get Callback code
                        String processCode = intent.getData().getQueryParameter("callback");
                        if (!TextUtils.isEmpty(processCode)) {
                            result = new AuthorizeResult(AuthenticatorStatus.OK);
                            result.setCallBackCode(processCode);
                        } else {
                            // Callback Code is null
                            result = new AuthorizeResult(AuthenticatorStatus.AUTHORIZE_FAIL, intent.getData().toString());
                        }
                    } catch (UnsupportedOperationException uae) {
                        result = new AuthorizeResult(AuthenticatorStatus.AUTHORIZE_FAIL, "UnsupportedOperationException : " + uae.getMessage());
                    }
                } else {
                    result = new AuthorizeResult(AuthenticatorStatus.AUTHORIZE_FAIL, "Intent get Data is null");
                }
                break;
            }
            case 84: {
                String message = intent.getStringExtra("message");
                // The message is JSON, and its "code" field is kept as a string detail code next
                // to the failure.
                int code = JsonUtils.getJsonInt(message, "code");
                result = new AuthorizeResult(AuthenticatorStatus.AUTHORIZE_FAIL, message);
                result.setDetailCode(String.valueOf(code));
                break;
            }
            default:
                result = new AuthorizeResult(AuthenticatorStatus.AUTHORIZE_FAIL, "no init Intent Type");
                break;
        }

        sendRpClientAuthorize(result);
    }

    /**
     * Serializes the whole result into the failure intent but does not finish; every caller
     * finishes afterwards.
     */
    private void sendFailFIDOResult(FidoProcessResult resultClient) {
        Intent callbackIntent = getCallbackIntent("INTENT_FIDO_RESULT_FAIL");
        callbackIntent.putExtra("INTENT_FIDO_RESULT", new Gson().toJson(resultClient));
        startActivity(callbackIntent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Status bar coloring needs API 21, so older devices skip it and go straight to intent
        // handling.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            getWindow().setStatusBarColor(androidx.core.content.ContextCompat.getColor(this, R.color.colorTransparent));
        }
        handleIntent(getIntent());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        DebugLog.logDebug(TAG, "onNewIntent : " + intent);
        // The new intent is processed directly and is not stored with setIntent, so getIntent
        // still returns the original one.
        handleIntent(intent);
    }
}
