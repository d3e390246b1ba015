/*
 * Runs every login flow from static state that initializeSDK fills: the application context, a
 * weak reference to the activity and the client credentials. Each flow first runs check. That
 * fails with COMMON_NOT_INITIALIZED until initializeSDK has run, and fills in a missing
 * client_secret. The flow then either opens a dialog holding an SSOWebView or posts a stored SSO
 * token through HttpRequester. Server answers and page results both end in finishLogin, which
 * stores a returned token and delivers the map. Failures set the shared static lastErrorCode,
 * which notifyFailure reads, so the last flow to finish decides it.
 */
package tid.sktelecom.ssolib;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.google.gson.reflect.TypeToken;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import tid.sktelecom.ssolib.common.DefaultConstants;
import tid.sktelecom.ssolib.common.DefaultConstants.WebViewProcessType;
import tid.sktelecom.ssolib.common.JsonUtil;
import tid.sktelecom.ssolib.common.SsoLog;
import tid.sktelecom.ssolib.db.DBHandler;
import tid.sktelecom.ssolib.http.HttpRequester;
import tid.sktelecom.ssolib.http.HttpResultListener;
import tid.sktelecom.ssolib.http.ResultHandler;
import tid.sktelecom.ssolib.http.SSOWebView;
import tid.sktelecom.ssolib.model.LoginWithWebviewParam;
import tid.sktelecom.ssolib.model.SSORequest;
import tid.sktelecom.ssolib.model.SSOToken;
import tid.sktelecom.ssolib.preference.PrefStore;

/**
 * Entry point of the single sign-on SDK: initialisation, the logins (web ID/PW login, SSO token
 * login, auto login, app-to-web auto login) and the token store. Every result reaches the caller's
 * ResultCallback on the main thread as a map whose "error" is "0" on success; a failure carries
 * its code under "error" and its text under "error_description".
 */
public class SSOInterface {

	public interface ResultCallback {
		void onResult(HashMap<String, String> result);
	}

	/** Error of the last flow the SDK started or ended itself. */
	public static ErrorCode lastErrorCode = ErrorCode.COMMON_SUCCESS;

	private static final String PATH_PUBLIC_KEY = "/sso/api/v1/publickey.do";
	private static final String PATH_TOKEN_LOGIN = "/sso/api/v1/tokenlogin.do";
	private static final String PATH_APP2WEB = "/sso/api/v1/app2web.do";
	private static final String PATH_WEB_LOGIN = "/sso/web/v1/login.do";

	private static Context context;
	/**
	 * Weak, so a kept activity can still be collected after it finishes; loginWithWebview then
	 * fails with COMMON_NOT_INITIALIZED. It starts as an empty reference rather than null, so
	 * get() is always callable.
	 */
	private static WeakReference<Activity> activity = new WeakReference<>(null);
	private static String clientId;
	private static String clientSecret;
	private static boolean thirdPartyApp;
	/**
	 * A cached store that getDBHandler rebuilds whenever it is asked for a different application
	 * context.
	 */
	private static DBHandler dbHandler;

	public SSOInterface() {
	}

	/**
	 * Keeps the app's context, activity and client credentials for the later flows, turns the SDK
	 * log on or off, and fetches the server's RSA public key (PREF_RSA_*) when none is stored yet.
	 * Call it on the main thread.
	 */
	public static void initializeSDK(Activity activity, String clientId, String clientSecret, boolean logEnabled,
			boolean thirdPartyApp) {
		// The application context is kept rather than the activity, and its becoming non-null is
		// what check reads as initialised.
		SSOInterface.context = activity.getApplicationContext();
		SSOInterface.activity = new WeakReference<>(activity);
		SSOInterface.clientId = clientId;
		SSOInterface.clientSecret = clientSecret;
		SSOInterface.thirdPartyApp = thirdPartyApp;
		SsoLog.setEnabled(logEnabled);
		// Only the key id is tested, so a stored kid stops any refetch. The fetch is asynchronous,
		// so this method returns before the key arrives.
		if (TextUtils.isEmpty(new PrefStore(context).getString("PREF_RSA_KID", ""))) {
			fetchPublicKey(activity);
		}
	}

	public static String getSDKVersion() {
		return DefaultConstants.SDK_VERSION;
	}

	public static String getClientId() {
		return clientId;
	}

	public static Context getContext() {
		return context;
	}

	/** False for the token-owning app, which keeps the device id the other apps share. */
	public static boolean isThirdPartyApp() {
		return thirdPartyApp;
	}

	/** The token store of the app (the context may be null once the SDK is initialised). */
	public static synchronized DBHandler getDBHandler(Context ctx) {
		// ctx may be null only after initializeSDK has set the fallback context; before that the
		// fallback dereferences null.
		Context app = (ctx != null ? ctx : context).getApplicationContext();
		// Contexts are compared by identity, so the handler is rebuilt only when a different
		// application context object arrives.
		if (dbHandler == null || dbHandler.getContext() != app) {
			dbHandler = new DBHandler(app);
		}
		return dbHandler;
	}

	/** Whether a request to the server may be built now. */
	public static ErrorCode prepareRequest(SSORequest request) {
		if (context == null) {
			return ErrorCode.COMMON_NOT_INITIALIZED;
		}
		// Checks only initialisation and a non-null request, not what the request holds.
		return request == null ? ErrorCode.COMMON_INVALID_PARAMETER : ErrorCode.COMMON_SUCCESS;
	}

	/** Reports lastErrorCode to the callback. */
	public static void notifyFailure(ResultCallback callback) {
		// Reads the static field at call time, so every caller sets lastErrorCode just before
		// calling this.
		deliver(callback, failure(lastErrorCode.getCode(), lastErrorCode.getDescription()));
	}

	/**
	 * OIDC login with params client_id, client_secret, redirect_uri, scope, response_type, state
	 * and nonce: with a stored SSO token a token login, else the web ID/PW login.
	 */
	public void login(Activity activity, HashMap<String, String> params, ResultCallback callback) {
		// check also writes client_secret into params, so the map passed on afterwards carries it.
		lastErrorCode = check(params);
		if (lastErrorCode == ErrorCode.COMMON_SUCCESS) {
			// Any stored token switches to a token login; the web login opens only when the store
			// is empty.
			ArrayList<SSOToken> tokens = getDBHandler(activity).getTokenList();
			if (tokens.isEmpty()) {
				LoginWithWebviewParam param = new LoginWithWebviewParam();
				// webLoginUrl sends this as the service_type query parameter of a web login
				// started from here.
				param.setServiceType("10");
				lastErrorCode = openWebLogin(activity, params, webLoginUrl(params, param), callback);
			} else {
				// Passes the whole list; internalSsoLogin uses only its first entry.
				lastErrorCode = internalSsoLogin(activity, params, tokens, callback);
			}
		}
		// Success here only means a window opened or a request went out; the login outcome arrives
		// later through the callback.
		if (lastErrorCode != ErrorCode.COMMON_SUCCESS) {
			notifyFailure(callback);
		}
	}

	/**
	 * Auto login with the token stored for loginId. A refused token is removed unless
	 * keepTokenOnFail; with webLoginOnFail a refusal opens the web login instead of failing.
	 */
	public void ssoAutoLogin(final Activity activity, final HashMap<String, String> params, String loginId,
			boolean showLoading, final boolean webLoginOnFail, boolean keepTokenOnFail, final ResultCallback callback) {
		SSOToken token = checkedToken(activity, params, loginId, callback);
		if (token == null) {
			return;
		}
		// Without webLoginOnFail the caller gets the refusal directly. With it, any answer other
		// than "0", including a network failure, restarts through login. By then the refused token
		// may be deleted, so login tries the next stored token or opens the web login.
		ResultCallback answer = !webLoginOnFail ? callback : new ResultCallback() {
			@Override
			public void onResult(HashMap<String, String> result) {
				if ("0".equals(result.get("error"))) {
					callback.onResult(result);
				} else {
					login(activity, params, callback);
				}
			}
		};
		// Sends auto_login_yn "Y", unlike the "N" that internalSsoLogin sends.
		requestWithToken(activity, PATH_TOKEN_LOGIN, params, token, "Y", showLoading, keepTokenOnFail, answer);
	}

	/** The token stored for loginId once the params pass; otherwise the failure is reported and null. */
	private SSOToken checkedToken(Activity activity, HashMap<String, String> params, String loginId, ResultCallback callback) {
		lastErrorCode = check(params);
		// The token is looked up only after the params pass, so a bad parameter is reported
		// instead of a missing token.
		SSOToken token = lastErrorCode == ErrorCode.COMMON_SUCCESS ? findToken(activity, loginId) : null;
		if (lastErrorCode == ErrorCode.COMMON_SUCCESS && token == null) {
			lastErrorCode = ErrorCode.COMMON_NO_TOKEN;
		}
		if (lastErrorCode != ErrorCode.COMMON_SUCCESS) {
			notifyFailure(callback);
		}
		// Null both after a reported failure and for a missing token, so callers just return
		// without reporting again.
		return lastErrorCode == ErrorCode.COMMON_SUCCESS ? token : null;
	}

	/**
	 * App-to-web auto login: the server turns the token stored for loginId into a one-time web
	 * login, which the login window opens; the page hands the login result back.
	 */
	public void app2webSSOAutoLogin(Activity activity, HashMap<String, String> params, String loginId,
			boolean showLoading, ResultCallback callback) {
		SSOToken token = checkedToken(activity, params, loginId, callback);
		if (token == null) {
			return;
		}
		// keepToken is false, so a refused token is always deleted. The web_url in the answer
		// opens the window inside requestWithToken.
		requestWithToken(activity, PATH_APP2WEB, params, token, "Y", showLoading, false, callback);
	}

	/** Web login in the activity kept by initializeSDK; COMMON_SUCCESS once the login window is open. */
	public ErrorCode loginWithWebview(HashMap<String, String> params, LoginWithWebviewParam param, ResultCallback callback) {
		// Uses the activity kept by initializeSDK, not a passed one. Unlike login, a failure is
		// only returned: it is neither reported to the callback nor written to lastErrorCode.
		Activity ui = activity.get();
		ErrorCode code = ui == null ? ErrorCode.COMMON_NOT_INITIALIZED : check(params);
		return code != ErrorCode.COMMON_SUCCESS ? code : openWebLogin(ui, params, webLoginUrl(params, param), callback);
	}

	/** Token login with the newest of the given tokens; COMMON_SUCCESS once the request is sent. */
	public ErrorCode internalSsoLogin(Context ctx, HashMap<String, String> params, ArrayList<SSOToken> tokens,
			ResultCallback callback) {
		// Never reports and never sets lastErrorCode itself; login does both with the returned
		// code.
		ErrorCode code = check(params);
		if (code == ErrorCode.COMMON_SUCCESS && (tokens == null || tokens.isEmpty())) {
			code = ErrorCode.COMMON_NO_TOKEN;
		}
		if (code == ErrorCode.COMMON_SUCCESS) {
			// Only the first entry is sent, so the order getTokenList returns decides which
			// account is tried.
			requestWithToken(ctx, PATH_TOKEN_LOGIN, params, tokens.get(0), "N", false, false, callback);
		}
		return code;
	}

	private static ErrorCode check(HashMap<String, String> params) {
		if (context == null) {
			return ErrorCode.COMMON_NOT_INITIALIZED;
		}
		// client_id and redirect_uri must be non-empty; WebLogin later hands redirect_uri to the
		// page as its redirect target.
		if (params == null || TextUtils.isEmpty(params.get("client_id")) || TextUtils.isEmpty(params.get("redirect_uri"))) {
			return ErrorCode.COMMON_INVALID_PARAMETER;
		}
		// This mutates the caller's map: an empty client_secret is replaced by the one from
		// initializeSDK. webLoginUrl keeps it out of the URL.
		if (TextUtils.isEmpty(params.get("client_secret"))) {
			params.put("client_secret", clientSecret);
		}
		return ErrorCode.COMMON_SUCCESS;
	}

	private static SSOToken findToken(Context ctx, String loginId) {
		// A linear search, so with duplicate login ids the first match in list order wins.
		for (SSOToken token : getDBHandler(ctx).getTokenList()) {
			if (token.getLoginId().equals(loginId)) {
				return token;
			}
		}
		return null;
	}

	private static void fetchPublicKey(Context ui) {
		HashMap<String, String> body = new HashMap<>();
		body.put("client_id", clientId);
		HttpRequester requester = new HttpRequester(ui);
		requester.putParams(JsonUtil.toJson(body));
		// On an answer, the modulus, exponent and kid are written under the PREF_RSA_* keys that
		// initializeSDK tests. The error field is not checked first.
		requester.request(PATH_PUBLIC_KEY, HttpRequester.RequestType.SEND_TYPE_JSON, new ResultHandler(new HttpResultListener() {
			@Override
			public void onResult(String code, String result) {
				HashMap<String, String> key = toMap(result);
				PrefStore pref = new PrefStore(context);
				pref.put("PREF_RSA_MODULUS", key.get("modulus"));
				pref.put("PREF_RSA_EXPONENT", key.get("exponent"));
				pref.put("PREF_RSA_KID", key.get("kid"));
			}

			@Override
			public void onError(String code, RequestError error) {
				// A failure is only logged and nothing is stored, so the next initializeSDK finds
				// no kid and fetches again.
				SsoLog.error("public key: " + code + " " + error.getCause());
			}
		}));
	}

	/** Sends the token with the OIDC values; the answer is a login result or (app-to-web) a web_url. */
	private void requestWithToken(final Context ui, final String path, final HashMap<String, String> params,
			final SSOToken token, String autoLoginYn, final boolean showLoading, final boolean keepToken,
			final ResultCallback callback) {
		// A copy, so the token fields added below stay out of the caller's map. That map is reused
		// later for the web login and the state check.
		final HashMap<String, String> body = new HashMap<>(params);
		body.put("sso_login_id", token.getLoginId());
		body.put("sso_session_id", token.getSessionId());
		body.put("sso_token", token.getToken());
		body.put("auto_login_yn", autoLoginYn);
		// The request is created on the main thread; runOnMain runs it at once when already there.
		runOnMain(new Runnable() {
			@Override
			public void run() {
				HttpRequester requester = new HttpRequester(ui);
				requester.setShowLoading(showLoading);
				requester.putParams(JsonUtil.toJson(body));
				requester.request(path, HttpRequester.RequestType.SEND_TYPE_JSON, new ResultHandler(new HttpResultListener() {
					@Override
					public void onResult(String code, String result) {
						HashMap<String, String> answer = toMap(result);
						String error = answer.get("error");
						// A non-empty error other than "0" means the server refused the token, and
						// it is deleted unless keepToken. An answer with no error field counts as
						// success.
						if (!TextUtils.isEmpty(error) && !"0".equals(error) && !keepToken) {
							getDBHandler(ui).deleteToken(token.getLoginId());
						}
						// A web_url opens the window only when ui is an Activity; with a plain
						// Context the answer goes to finishLogin like a token login.
						if (answer.get("web_url") != null && ui instanceof Activity) {
							lastErrorCode = openWebLogin((Activity) ui, params, answer.get("web_url"), callback);
							if (lastErrorCode != ErrorCode.COMMON_SUCCESS) {
								notifyFailure(callback);
							}
						} else {
							finishLogin(ui, params, answer, callback);
						}
					}

					@Override
					public void onError(String code, RequestError error) {
						SsoLog.warn(path + ": " + code + " " + error.getCause());
						// Only the code "SSL_VERIFY_FAIL" maps to COMMON_SSL_VERIFY_FAIL; every
						// other failure becomes COMMON_NETWORK_ERROR. The token is kept on these
						// failures.
						lastErrorCode = "SSL_VERIFY_FAIL".equals(code) ? ErrorCode.COMMON_SSL_VERIFY_FAIL : ErrorCode.COMMON_NETWORK_ERROR;
						notifyFailure(callback);
					}
				}));
			}
		});
	}

	/** Stores the SSO token of a successful login and hands the result on. */
	private static void finishLogin(Context ctx, HashMap<String, String> params, HashMap<String, String> answer,
			ResultCallback callback) {
		String error = answer.get("error");
		// A server error is passed on with its own code and text, and lastErrorCode is left
		// unchanged.
		if (!TextUtils.isEmpty(error) && !"0".equals(error)) {
			deliver(callback, failure(error, answer.get("error_description")));
			return;
		}
		String state = params.get("state");
		// The check runs only when the request carried a state. For example, request state "abc"
		// with a missing answer state fails as COMMON_STATE_MISMATCH.
		if (!TextUtils.isEmpty(state) && !state.equals(answer.get("state"))) {
			lastErrorCode = ErrorCode.COMMON_STATE_MISMATCH;
			notifyFailure(callback);
			return;
		}
		// Removed so the map the caller receives never holds the token; it is stored only when
		// non-empty, stamped with the current time in ms.
		String token = answer.remove("sso_token");
		if (!TextUtils.isEmpty(token)) {
			getDBHandler(ctx).insertToken(answer.get("sso_login_id"), answer.get("sso_session_id"), token,
					answer.get("sso_real_yn"), System.currentTimeMillis(), false, answer.get("sso_mdn_id"),
					answer.get("email_verified_yn"), answer.get("mdn_verified_yn"));
		}
		// Success maps always carry "0", even when the answer had no error field.
		answer.put("error", ErrorCode.COMMON_SUCCESS.getCode());
		lastErrorCode = ErrorCode.COMMON_SUCCESS;
		deliver(callback, answer);
	}

	private static String webLoginUrl(HashMap<String, String> params, LoginWithWebviewParam param) {
		// Every non-null param except client_secret becomes an encoded query parameter. For
		// example, client_id=a and state=s give .../login.do?client_id=a&state=s&service_type=10,
		// in HashMap iteration order.
		Uri.Builder url = Uri.parse(DefaultConstants.getServerUrl() + PATH_WEB_LOGIN).buildUpon();
		for (Map.Entry<String, String> e : params.entrySet()) {
			if (!"client_secret".equals(e.getKey()) && e.getValue() != null) {
				url.appendQueryParameter(e.getKey(), e.getValue());
			}
		}
		return url.appendQueryParameter("service_type", param.getServiceType()).build().toString();
	}

	/** Shows the login window (an SSOWebView filling a dialog) with the given page. */
	private static ErrorCode openWebLogin(Activity ui, HashMap<String, String> params, String url, ResultCallback callback) {
		// A finishing activity cannot show the dialog, so this case is reported as
		// COMMON_NOT_INITIALIZED before anything is built.
		if (ui.isFinishing()) {
			return ErrorCode.COMMON_NOT_INITIALIZED;
		}
		final WebLogin login = new WebLogin(ui, params, callback);
		SSOWebView webView = new SSOWebView(ui, login);
		login.window.setContentView(webView);
		// A user cancel (back key) ends the login as COMMON_USER_CLOSE; fail ignores it when the
		// login has already ended.
		login.window.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				login.fail(ErrorCode.COMMON_USER_CLOSE);
			}
		});
		login.window.show();
		webView.loadUrl(url);
		// The outcome comes later through WebLogin, at most once per window.
		return ErrorCode.COMMON_SUCCESS;
	}

	/** What the login window's page hands back: the redirect, a page result, a cancel or an error. */
	private static class WebLogin implements SSOWebView.OnResultCallback {
		/**
		 * A full-screen dialog whose context is the activity; finishLogin uses that context to
		 * reach the token store.
		 */
		final Dialog window;
		final HashMap<String, String> params;
		final ResultCallback callback;
		/**
		 * Set by the first close(), so the callback gets at most one outcome even if a cancel, an
		 * error and a result all arrive.
		 */
		private boolean done;

		WebLogin(Activity ui, HashMap<String, String> params, ResultCallback callback) {
			this.window = new Dialog(ui, android.R.style.Theme_DeviceDefault_Light_NoActionBar);
			this.params = params;
			this.callback = callback;
		}

		@Override
		public String onResult(WebViewProcessType processType) {
			// Only REDIRECT_URI gets an answer, the request's redirect_uri; every other type
			// yields null.
			return processType == WebViewProcessType.REDIRECT_URI ? params.get("redirect_uri") : null;
		}

		@Override
		public void onResult(WebViewProcessType processType, String json) {
			onResult(processType, json, null);
		}

		@Override
		public void onResult(final WebViewProcessType processType, final String json, final String ist) {
			// Handled on the main thread, which dismissing the dialog needs.
			runOnMain(new Runnable() {
				@Override
				public void run() {
					if (processType == WebViewProcessType.LOGIN_CANCEL) {
						fail(ErrorCode.COMMON_USER_CANCEL);
					} else if (processType == WebViewProcessType.LOGIN_RESULT && close()) {
						HashMap<String, String> answer = toMap(json);
						// When given, ist is added to the answer the caller receives.
						if (ist != null) {
							answer.put("ist", ist);
						}
						finishLogin(window.getContext(), params, answer, callback);
					}
				}
			});
		}

		@Override
		public void onError(WebViewProcessType processType, Throwable th, String reqUrl) {
			SsoLog.warn("login page " + reqUrl + ": " + th);
			runOnMain(new Runnable() {
				@Override
				public void run() {
					// Any page load error closes the window as WEBVIEW_CONNECTION_ERROR, whatever
					// the process type.
					fail(ErrorCode.WEBVIEW_CONNECTION_ERROR);
				}
			});
		}

		void fail(ErrorCode code) {
			if (close()) {
				lastErrorCode = code;
				notifyFailure(callback);
			}
		}

		/** Closes the window once; false when the login has already ended. */
		private boolean close() {
			if (done) {
				return false;
			}
			done = true;
			// dismiss() does not fire the cancel listener, so closing here never causes a second,
			// COMMON_USER_CLOSE report.
			window.dismiss();
			return true;
		}
	}

	private static HashMap<String, String> toMap(String json) {
		HashMap<String, String> map = null;
		try {
			// Gson returns null for a null or empty string and throws a RuntimeException subclass
			// for malformed JSON; both cases become the failure map below.
			map = new com.google.gson.Gson().fromJson(json, new TypeToken<HashMap<String, String>>() {}.getType());
		} catch (RuntimeException e) {
			SsoLog.warn(e.toString());
		}
		// Any unreadable body reaches the caller as code 6001 with the text "unreadable answer".
		return map != null ? map : failure(ErrorCode.COMMON_NETWORK_ERROR.getCode(), "unreadable answer");
	}

	private static HashMap<String, String> failure(String code, String description) {
		HashMap<String, String> map = new HashMap<>();
		map.put("error", code);
		map.put("error_description", description);
		return map;
	}

	private static void deliver(final ResultCallback callback, final HashMap<String, String> result) {
		runOnMain(new Runnable() {
			@Override
			public void run() {
				callback.onResult(result);
			}
		});
	}

	private static void runOnMain(Runnable task) {
		// Runs inline on the main thread, so a result can arrive before the calling method
		// returns; from other threads the task is posted and runs later.
		if (Looper.myLooper() == Looper.getMainLooper()) {
			task.run();
		} else {
			new Handler(Looper.getMainLooper()).post(task);
		}
	}
}
