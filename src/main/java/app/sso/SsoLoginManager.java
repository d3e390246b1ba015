/*
 * Runs SSOInterface login flows for one Activity and reports each result to an SsoLoginCallback.
 * The constructor initializes the SDK. setNounce stores a client secret, nonce and state, and
 * every flow copies these into its request map. The four flows are app-to-web auto login, plain
 * auto login, ID/password login and login with its own redirect. A result whose "error" entry is
 * "0" goes to onSuccess. Any other result goes to onFail.
 */
package app.sso;

import android.app.Activity;
import android.webkit.CookieManager;

import java.util.HashMap;

import tid.sktelecom.ssolib.SSOInterface;

import app.state.PocSession;
import app.util2.DebugLog;
import app.util2.PreferControl;

public class SsoLoginManager {

	/**
	 * Passed to SDK initialization and to every login call, and used as context for the preference
	 * store.
	 */
	Activity activity;
	String tag = "SsoLib"; 
	/**
	 * Stay empty until setNounce runs; each login method reads the current values when it builds
	 * its request, so setNounce must come first to send anything else.
	 */
	String clientSecret = "";
	String nonce = "";
	String state = "";
	/**
	 * Supplies the saved "ssoLoginID" that both auto-login flows pass to SSOInterface.
	 */
	PreferControl prefStore;
	/**
	 * Shared session whose isSsoResume flag setSsoIDLogin raises while its login is pending.
	 */
	PocSession session;
	public SsoLoginManager(Activity activity)
	{
        this.activity = activity;
        session = PocSession.getInstance();
        prefStore = new PreferControl(activity);
		SSOInterface ssoInterface = new SSOInterface();
        // Initializing here readies the SDK before any login method can run; init failures are
        // logged, not thrown, so construction always completes.
        setSSOInit();
	}
	
	public void setAppToWebSsoAutoLogin(final SsoLoginCallback callback)
	{
	    try {
	    	DebugLog.i(tag, "Set SSO Auto Login");
	    	final HashMap<String, String> param = new HashMap<String, String>();
            param.put("client_id", "YOUR_CLIENT_ID");
            param.put("client_secret", clientSecret);
            param.put("redirect_uri", "http://sample.com");
            param.put("scope", "openid");
            param.put("response_type", "id_token");
            param.put("state", state);
            param.put("nonce", nonce);
            
            SSOInterface ssoInterface = new SSOInterface();
            // Passes the saved login ID from preferences along with the shared request map.
            ssoInterface.app2webSSOAutoLogin(activity, param, prefStore.getPrefer("ssoLoginID"), false,
                    new SSOInterface.ResultCallback() {
                        @Override
                        public void onResult(final HashMap<String, String> result) {
                            String error = result.get("error");
                            // Putting the literal first makes a missing "error" entry (null) count
                            // as failure instead of throwing.
                            if("0".equals(error)) {
                            	DebugLog.i(tag, "tid sso auto login is success");
                            	// onSuccess runs on a new thread, so it must not assume the UI
                            	// thread, while onFail runs on whichever thread SSOInterface uses
                            	// to deliver the result.
                            	new Thread(new Runnable(){public void run(){callback.onSuccess(result);}}).start();
                            }
                            else{
                            	callback.onFail(result);
                            }
                        }
                    });
        } catch (Exception e) {
        	e.printStackTrace();
        }
	}
	
	/**
	 * Stores values for the next login call without checking them, so a null argument becomes a
	 * null entry in the request map.
	 */
	public void setNounce(String cliSecret, String nonce, String state)
	{
    	this.clientSecret = cliSecret;
    	this.nonce = nonce;
    	this.state = state;
	}
	public void setSSOInit()
	{
        try {
        	DebugLog.i(tag, "initializeSDK");
            SSOInterface.initializeSDK(activity, "YOUR_CLIENT_ID", "YOUR_CLIENT_SECRET", false, true);
            DebugLog.i(tag, "TID SDK VER : " + SSOInterface.getSDKVersion());
        } catch (Exception e) {
        	DebugLog.e(tag, "init error:"+ e.getMessage());
            e.printStackTrace();
        }
        CookieManager cookies = CookieManager.getInstance();
	}
	/**
	 * Same request map and result handling as setAppToWebSsoAutoLogin, but it goes through
	 * ssoAutoLogin with three boolean flags.
	 */
	public void setSsoAutoLogin(final SsoLoginCallback callback)
	{
	    try {
	    	DebugLog.i(tag, "Set SSO Auto Login");
	    	final HashMap<String, String> param = new HashMap<String, String>();
            param.put("client_id", "YOUR_CLIENT_ID");
            param.put("client_secret", clientSecret);
            param.put("redirect_uri", "http://sample.com");
            param.put("scope", "openid");
            param.put("response_type", "id_token");
            param.put("state", state);
            param.put("nonce", nonce);
            
            SSOInterface ssoInterface = new SSOInterface();
            ssoInterface.ssoAutoLogin(activity, param, prefStore.getPrefer("ssoLoginID"), false, false, false,
                    new SSOInterface.ResultCallback() {
                        @Override
                        public void onResult(final HashMap<String, String> result) {
                            String error = result.get("error");
                            if("0".equals(error)) {
                            	DebugLog.i(tag, "tid sso auto login is success");
                            	new Thread(new Runnable(){public void run(){callback.onSuccess(result);}}).start();
                            }
                            else{
                            	callback.onFail(result);
                            }
                        }
                    });
        } catch (Exception e) {
        	e.printStackTrace();
        }
	}

	public void setSsoIDLogin(final SsoLoginCallback callback)
	{
		// Set before the request starts and cleared in onResult whatever the outcome; if login
		// throws before a result arrives, it stays true.
		session.isSsoResume = true;
	    try {
	    	DebugLog.i(tag, "Set SSO ID Login");
	    	final HashMap<String, String> param = new HashMap<String, String>();
            param.put("client_id", "YOUR_CLIENT_ID");
            param.put("client_secret", clientSecret);
            param.put("redirect_uri", "http://sample.com");
            param.put("scope", "openid");
            param.put("response_type", "id_token");
            param.put("state", state);
            param.put("nonce", nonce);
            
            
            SSOInterface ssoInterface = new SSOInterface();
            
            ssoInterface.login(activity, param, new SSOInterface.ResultCallback() {
                        @Override
                        public void onResult(final HashMap<String, String> result) {
                        	session.isSsoResume = false;
                            String error = result.get("error");
                            if("0".equals(error)) {
                            	DebugLog.i(tag, "SSO ID/PW Login is success");
                            	// Unlike the other flows, both callbacks here run directly on the
                            	// thread that delivers the result.
                            	callback.onSuccess(result);
                            }
                            else{
                            	DebugLog.e(tag, "SSO ID/PW Login is fail : " + result.toString());
                            	callback.onFail(result);
                            }
                        }
                    });          	
        } catch (Exception e) {
        	e.printStackTrace();
        }
	}
	public void setSsoLogin(final SsoLoginCallback callback)
	{
	    try {
	    	DebugLog.i(tag, "Set SSO Login");
	    	final HashMap<String, String> param = new HashMap<String, String>();
            param.put("client_id", "YOUR_CLIENT_ID");
            param.put("client_secret", clientSecret);
            // The only flow that uses this redirect; the other three share one redirect value.
            param.put("redirect_uri", "https://m.service.example:9443/appweb/html/main/personalMainView.html");
            param.put("scope", "openid");
            param.put("response_type", "id_token");
            param.put("state", state);
            param.put("nonce", nonce);
            
            SSOInterface ssoInterface = new SSOInterface();
            ssoInterface.login(activity, param, new SSOInterface.ResultCallback() {
                        @Override
                        public void onResult(final HashMap<String, String> result) {
                            String error = result.get("error");
                            if("0".equals(error)) {
                            	// onSuccess starts on its own thread before the success line is
                            	// logged, so the log and the callback can run in either order.
                            	new Thread(new Runnable(){public void run(){callback.onSuccess(result);}}).start();
                            	DebugLog.i(tag, "SSO Login is success");
                            }
                            else{
                            	DebugLog.i(tag, "SSO Login is fail abc1");
                            	callback.onFail(result);
                            }
                        }
                    });
        } catch (Exception e) {
        	e.printStackTrace();
        }
	}

}
