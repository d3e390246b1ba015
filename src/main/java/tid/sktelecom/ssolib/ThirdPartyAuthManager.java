/*
 * Runs the third-party sign-in flows of the SSO library. startTokenSync passes the values stored
 * by the constructor to a TokenSyncThread, which asks ServiceConnectionManager for a sync of type
 * 4. When that sync reports back, the thread either logs in with the tokens now in the local
 * database or opens a webview login on the main thread, and it reports failures through the
 * callback and the shared SSOInterface.lastErrorCode. verifyCallerApp is a separate, blocking
 * path: it builds a signed client-validation request, posts it with SyncHttpRequester, and on a
 * positive answer decrypts the returned tokens and stores them in the database.
 */
package tid.sktelecom.ssolib;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.security.PublicKey;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import tid.sktelecom.ssolib.common.AesCrypto;
import tid.sktelecom.ssolib.common.DefaultConstants;
import tid.sktelecom.ssolib.common.DeviceUtil;
import tid.sktelecom.ssolib.common.HmacSigner;
import tid.sktelecom.ssolib.common.JsonUtil;
import tid.sktelecom.ssolib.common.RequestValidator;
import tid.sktelecom.ssolib.common.RsaUtil;
import tid.sktelecom.ssolib.common.SsoLog;
import tid.sktelecom.ssolib.http.SyncHttpRequester;
import tid.sktelecom.ssolib.manager.ServiceConnectionManager;
import tid.sktelecom.ssolib.model.HttpSyncResponse;
import tid.sktelecom.ssolib.model.LoginWithWebviewParam;
import tid.sktelecom.ssolib.model.SSOBaseModel;
import tid.sktelecom.ssolib.model.SSOExtendedResponse;
import tid.sktelecom.ssolib.model.SSORequest;
import tid.sktelecom.ssolib.model.SSOThirdPartyRequest;
import tid.sktelecom.ssolib.model.SSOToken;
import tid.sktelecom.ssolib.preference.PrefStore;
import tid.sktelecom.ssolib.service.SyncDelegate;

/**
 * Holds the context, the OIDC parameters and the callback for token syncs; each startTokenSync
 * call starts a new thread that gets these same three references.
 */
public class ThirdPartyAuthManager {
    private Context context;
    /**
     * Must not be null, because the sync thread reads client_id, client_secret and nonce from it
     * directly; it is also passed on unchanged to the login calls.
     */
    private HashMap<String, String> extraParams;
    private SSOInterface.ResultCallback callback;

    public ThirdPartyAuthManager(Context context, HashMap<String, String> extraParams, SSOInterface.ResultCallback callback) {
        this.context = context;
        this.extraParams = extraParams;
        this.callback = callback;
    }

    /**
     * Returns at once; the outcome arrives later through the callback, and failure notices are
     * delivered on the main thread.
     */
    public void startTokenSync() {
        new TokenSyncThread(this.context, this.extraParams, this.callback).start();
    }

    public class TokenSyncThread extends Thread {
        HashMap<String, String> params;
        SSOInterface.ResultCallback callback;
        Context context;

        public TokenSyncThread(Context context, HashMap<String, String> extraParams, SSOInterface.ResultCallback callback) {
            this.context = context;
            this.params = extraParams;
            this.callback = callback;
        }

        @Override
        public void run() {
            // Final so that both the sync delegate and the Runnable it posts can reach the same
            // SSOInterface instance.
            final SSOInterface ssoi = new SSOInterface();
            // The delegate is only registered here and does nothing until StartSync, called at the
            // end of run, reports a status.
            ServiceConnectionManager serviceManager = new ServiceConnectionManager(this.context, new SyncDelegate() {
                @Override
                public void syncStatus(int syncType, boolean success, String[] values) {
                    SsoLog.debug("SyncTokenTask syncType=" + syncType + ", Status=" + success + ", Value=" + values);
                    // Only type 4, the type that run requests, is handled; the success flag is not
                    // checked, so a failed sync still goes on to read the database.
                    if (syncType == 4) {
                        SsoLog.debug("_GET_3RD_, run internalSsoLogin after GET_3RD");
                        ArrayList<SSOToken> list = SSOInterface.getDBHandler(TokenSyncThread.this.context).getTokenList();
                        if (list.size() == 0) {
                            SsoLog.debug("_GET_3RD_, token list empty.... loginWithWebview");
                            // The webview login is posted to the main looper, so it runs on the
                            // main thread whatever thread delivered the sync status.
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    LoginWithWebviewParam param = new LoginWithWebviewParam();
                                    param.setServiceType("10");
                                    SSOInterface.lastErrorCode = ssoi.loginWithWebview(TokenSyncThread.this.params, param, TokenSyncThread.this.callback);
                                    if (SSOInterface.lastErrorCode != ErrorCode.COMMON_SUCCESS) {
                                        SSOInterface.notifyFailure(TokenSyncThread.this.callback);
                                    }
                                }
                            });
                            // Returning here keeps internalSsoLogin from being called with an
                            // empty token list.
                            return;
                        }
                        SsoLog.debug("_GET_3RD_, token list not empty.... internalSsoLogin");
                        // Runs on the thread that delivered the sync status, with the token list
                        // just read from the database; the result also lands in the static
                        // lastErrorCode.
                        SSOInterface.lastErrorCode = ssoi.internalSsoLogin(TokenSyncThread.this.context, TokenSyncThread.this.params, list, TokenSyncThread.this.callback);
                        if (SSOInterface.lastErrorCode != ErrorCode.COMMON_SUCCESS) {
                            // If the code is already on the main thread, the failure is reported
                            // directly; otherwise it is posted, so the failure callback always
                            // runs on the main thread.
                            if (Looper.myLooper() == Looper.getMainLooper()) {
                                SSOInterface.notifyFailure(TokenSyncThread.this.callback);
                                return;
                            }
                            Handler mHandler = new Handler(Looper.getMainLooper());
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    SSOInterface.notifyFailure(TokenSyncThread.this.callback);
                                }
                            });
                        }
                    }
                }
            });
            // Clears the manager's cached tokens before the sync, so only what the sync brings in
            // is used.
            serviceManager.setMyTokens(null);
            // Resets the token state flag in the database to false before the sync starts.
            SSOInterface.getDBHandler(this.context).updateTokenState(false);
            // The count is only logged; the branch the delegate takes later depends on its own
            // fresh read of the list.
            ArrayList<SSOToken> tokens = SSOInterface.getDBHandler(this.context).getTokenList();
            if (tokens == null || tokens.size() <= 0) {
                SsoLog.warn("_GET_3RD_, token database is empty!");
            } else {
                SsoLog.warn("_GET_3RD_, token database is not empty! count=" + tokens.size());
            }
            SSOThirdPartyRequest reqObj = new SSOThirdPartyRequest();
            reqObj.setClientId(this.params.get("client_id"));
            reqObj.setClientSecret(this.params.get("client_secret"));
            reqObj.setNonce(this.params.get("nonce"));
            reqObj.setServerUrl(DefaultConstants.getServerUrl());
            // Milliseconds since the epoch, written as a decimal string.
            reqObj.setTimestamp(Long.toString(System.currentTimeMillis()));
            // The 4 here must match the syncType check in the delegate above, or the completion
            // would be ignored.
            serviceManager.StartSync(new Object[]{Integer.valueOf(4), reqObj.getJsonString()});
        }
    }

    /**
     * Returns true only when the server reports no error code, validate_yn is "Y", the token list
     * is present and the decrypt-and-store loop finishes without an exception. Every other path
     * returns false. The HTTP call is synchronous, so the caller waits for the round trip.
     */
    public static boolean verifyCallerApp(Context context, String packageName, SSOThirdPartyRequest thirdPartyRequest) {
        // This single value is reused in the signed message, the body timestamp and the elapsed
        // times in the logs, so all three agree.
        long requestStartTime = System.currentTimeMillis();
        // Only the returned error code is used; the request object passed in is discarded.
        ErrorCode errorCode = SSOInterface.prepareRequest(new SSORequest());
        if (ErrorCode.COMMON_SUCCESS == errorCode) {
            SSORequest req = new SSORequest();
            // appName is this app's own package, while packageName is the caller being verified;
            // the caller's name goes into the body and its signature is hashed below.
            String appName = context.getApplicationInfo().packageName;
            HashMap<String, String> oidc = new HashMap<>();
            oidc.put("client_id", thirdPartyRequest.getClientId());
            oidc.put("client_secret", thirdPartyRequest.getClientSecret());
            oidc.put("nonce", thirdPartyRequest.getNonce());
            req.setClientType("ANDROID");
            req.setOidc(oidc);
            req.getDeviceInfo().setImei(DeviceUtil.placeholderDeviceId(context));
            req.getDeviceInfo().setDeviceId(DeviceUtil.resolveDeviceId(context, false));
            req.getDeviceInfo().setAppName(appName);
            PrefStore pref = new PrefStore(context);
            String encryptedSessionKey;
            String encryptedUuId;
            String sessionKey;
            try {
                // This AES key travels RSA-encrypted as the session key and is kept in sessionKey. The
                // tokens in the response are decrypted with the same key.
                AesCrypto aes = new AesCrypto(null);
                // The RSA key is rebuilt from the modulus and exponent in preferences, with empty
                // strings as defaults. Any exception while building or encrypting ends the method
                // with false before anything is sent.
                PublicKey rsaPub = RsaUtil.buildPublicKey(pref.getString("PREF_RSA_MODULUS", ""), pref.getString("PREF_RSA_EXPONENT", ""));
                encryptedSessionKey = RsaUtil.encryptRsa(aes.getKeyString(), rsaPub);
                encryptedUuId = aes.encrypt(DeviceUtil.getDeviceId(context));
                sessionKey = aes.getKeyString();
            } catch (Exception e) {
                SsoLog.warn(e.toString());
                return false;
            }
            req.getBodyData().setClientAppName(packageName);
            String signature = DeviceUtil.getPackageSignatureSha256(context, packageName);
            // A missing signature for the caller package stops verification before any network
            // work.
            if (signature == null) return false;
            String signatureDecimal = RsaUtil.base64ToDecimal(signature);
            String clientId = thirdPartyRequest.getClientId();
            // message signed to prove the caller app's identity: client id, signature hash and timestamp
            String signMessage = clientId + "#T" + signatureDecimal + "#I" + requestStartTime + "#D";
            String hmacKey = "YOUR_CLIENT_APP_HASH_KEY";
            HmacSigner signer = new HmacSigner();
            String clientAppHash;
            try {
                clientAppHash = signer.sign(signMessage, hmacKey);
            } catch (Exception e) {
                SsoLog.warn(e.toString());
                // If signing throws, the request is still sent, with an empty client app hash.
                clientAppHash = "";
            }
            // The key id defaults to null when no value has been stored.
            req.getBodyData().setKID(pref.getString("PREF_RSA_KID", null));
            req.getBodyData().setUnifiedDeviceId(encryptedUuId);
            req.getBodyData().setSessionKey(encryptedSessionKey);
            req.getBodyData().setClientAppHash(clientAppHash);
            req.getBodyData().setTimestamp(Long.toString(requestStartTime));
            SsoLog.debugFields(DefaultConstants.TAG, "verifyCallerApp", "start", appName, "/sso/api/v1/clientvalidate.do" + "," + (System.currentTimeMillis() - requestStartTime));
            // The body that is posted is built from this copy, taken before validation.
            SSOBaseModel sentReq = req.clone();
            // If validation fails, no request is made and the method falls through to return
            // false.
            if (RequestValidator.validate(req, "/sso/api/v1/clientvalidate.do")) {
                SyncHttpRequester requester = new SyncHttpRequester(context);
                requester.setUrl("/sso/api/v1/clientvalidate.do");
                requester.putParams(sentReq.getJsonString());
                HttpSyncResponse res = requester.execute();
                if (!(res == null || res.getResult() == null)) {
                    SSOExtendedResponse response = JsonUtil.fromJson(res.getResult(), SSOExtendedResponse.class);
                    if (response != null) {
                        String ssocreatedate;
                        // A null or empty error code is treated as success; any other value is
                        // logged below and yields false.
                        if (response.getErrorCode() == null || "".equals(response.getErrorCode())) {
                            boolean ret = false;
                            String validateYN = response.getValidateYn();
                            // Converting the token set list to JSON and back gives typed
                            // SSOTokenSet elements. The list itself is raw, hence the cast inside
                            // the loop.
                            List ssoTokensList = JsonUtil.fromJsonList(JsonUtil.toJson(response.getSsoTokenSetList()), SSOExtendedResponse.SSOTokenSet[].class);
                            if (ssoTokensList == null || !"Y".equals(validateYN)) {
                                SsoLog.debugFields(DefaultConstants.TAG, "verifyCallerApp", "validate_yn=" + response.getValidateYn(), appName, "/sso/api/v1/clientvalidate.do" + "," + (System.currentTimeMillis() - requestStartTime));
                                return ret;
                            }
                            try {
                                // The response tokens are decrypted with the same AES key that was
                                // sent RSA-encrypted in the request.
                                AesCrypto aes = new AesCrypto(sessionKey);
                                for (int i = 0; i < ssoTokensList.size(); i++) {
                                    SSOExtendedResponse.SSOTokenSet ssoToken = (SSOExtendedResponse.SSOTokenSet) ssoTokensList.get(i);
                                    String token = aes.decrypt(ssoToken.getSSOToken());
                                    String ssoLogin = ssoToken.getSSOLoginID();
                                    String ssoSession = ssoToken.getSSOSessionID();
                                    String realYN = ssoToken.getSSORealYN();
                                    ssocreatedate = ssoToken.getSSOCreateDate();
                                    String ssoMdnId = DeviceUtil.trimToEmpty(ssoToken.getSsoMdnId());
                                    String emailVerifiedYN = DeviceUtil.trimToEmpty(ssoToken.getEmailVerifiedYn());
                                    String mdnVerifiedYN = DeviceUtil.trimToEmpty(ssoToken.getMdnVerifiedYn());
                                    // When the SSO create date is absent, the generic create date
                                    // is used instead.
                                    if (ssocreatedate == null) {
                                        ssocreatedate = ssoToken.getCreateDate();
                                    }
                                    if (token != null) {
                                        // A token missing any of these fields is only logged and
                                        // skipped; the loop goes on with the next entry.
                                        if (ssoLogin == null || ssoSession == null || realYN == null || ssocreatedate == null) {
                                            SsoLog.debugFields(DefaultConstants.TAG, "verifyCallerApp", "validate_yn=" + response.getValidateYn(), appName, "/sso/api/v1/clientvalidate.do" + "," + (System.currentTimeMillis() - requestStartTime));
                                        } else {
                                            long issueDate;
                                            try {
                                                // A date that does not parse as yyyyMMddHHmmss is
                                                // replaced by the current time, so the token is
                                                // still stored.
                                                issueDate = DeviceUtil.parseDateTime("yyyyMMddHHmmss", ssocreatedate);
                                            } catch (ParseException e) {
                                                SsoLog.error(e.getMessage());
                                                issueDate = System.currentTimeMillis();
                                            }
                                            SSOInterface.getDBHandler(context).insertToken(ssoLogin, ssoSession, token, realYN, issueDate, false, ssoMdnId, emailVerifiedYN, mdnVerifiedYN);
                                        }
                                    } else {
                                        SsoLog.debugFields(DefaultConstants.TAG, "verifyCallerApp", "validate_yn=" + response.getValidateYn(), appName, "/sso/api/v1/clientvalidate.do" + "," + (System.currentTimeMillis() - requestStartTime));
                                    }
                                }
                                // Reached even when every entry was skipped, so true means the
                                // server validated the caller, not that tokens were stored.
                                return true;
                            } catch (Exception e) {
                                SsoLog.debugFields(DefaultConstants.TAG, "verifyCallerApp", "validate_yn=" + response.getValidateYn(), appName, "/sso/api/v1/clientvalidate.do" + "," + (System.currentTimeMillis() - requestStartTime));
                                // An exception part way through the loop returns false, but tokens
                                // inserted before it stay in the database.
                                return ret;
                            }
                        }
                        // Reached only when the server returned a non-empty error code; after this
                        // log, control falls through to return false.
                        SsoLog.debugFields(DefaultConstants.TAG, "verifyCallerApp", "response.getErrorCode()=" + response.getErrorCode(), appName, "/sso/api/v1/clientvalidate.do" + "," + (System.currentTimeMillis() - requestStartTime));
                    } else {
                        SsoLog.debugFields(DefaultConstants.TAG, "verifyCallerApp", "fail:response=null", appName, "/sso/api/v1/clientvalidate.do" + "," + (System.currentTimeMillis() - requestStartTime));
                    }
                } else {
                    SsoLog.debugFields(DefaultConstants.TAG, "verifyCallerApp", "fail:res=null or result=null", appName, "/sso/api/v1/clientvalidate.do" + "," + (System.currentTimeMillis() - requestStartTime));
                }
            }
            return false;
        }
        return false;
    }
}
