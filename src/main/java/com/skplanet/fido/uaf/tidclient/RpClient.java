/*
 * A static FIDO UAF client that carries one operation over two worker threads and an activity
 * round trip. getUAFRequest posts to /fido/uaf/request, builds the ASM request from the first
 * returned message, stores the Operation in pending on the main thread and starts ASMActivity.
 * onActivityResult matches the request code against pending, clears it and posts the assertion to
 * /fido/uaf/response. Each outcome reaches the single static listener on the main thread: server
 * answers through deliverServerAnswer, errors through fail. The other static fields only hold
 * settings and callbacks for other classes.
 */
package com.skplanet.fido.uaf.tidclient;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import com.google.gson.Gson;
import com.skplanet.fido.uaf.tidclient.combolib.authenticator.CommonConstants;
import com.skplanet.fido.uaf.tidclient.combolib.authenticator.authenticator.AuthenticatorStatus;
import com.skplanet.fido.uaf.tidclient.data.AuthorizeResult;
import com.skplanet.fido.uaf.tidclient.data.FidoProcessResult;
import com.skplanet.fido.uaf.tidclient.data.FidoResult;
import com.skplanet.fido.uaf.tidclient.data.OIDCError;
import com.skplanet.fido.uaf.tidclient.uafmessage.transport.common.DeviceInfo;
import com.skplanet.fido.uaf.tidclient.uafmessage.transport.protocol.ServerUAFRegResponse;
import com.skplanet.fido.uaf.tidclient.util.DebugLog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import app.util.CertificateFingerprints;

/**
 * The FIDO client between the FIDO server and the ASM (ASMActivity). getUAFRequest asks the server
 * at the host for a UAF request (the UAF HTTP transport's GetUAFRequest), turns it into an ASM request
 * for ASMActivity, and onActivityResult sends the ASM's assertion back to the server as the UAF
 * response; the server's answer reaches the FidoListener. It also keeps the callbacks the app-to-app
 * activity hands its results to.
 */
public class RpClient {

	private static final String TAG = "RpClient";

	/** The authenticator a FIDO operation uses. */
	public enum FidoType {
		FINGER,
		PIN
	}

	/** Receives the outcome of getUAFRequest. */
	public interface FidoListener {
		/** The client or the ASM failed; result.code is an AuthenticatorStatus code. */
		void onFailure(int requestCode, FidoProcessResult result);

		/** The server answered; see FidoProcessResult for the codes. */
		void onResult(FidoProcessResult result);
	}

	/** Receives a FIDO result another app sent to this app's reception activity. */
	public interface RpFidoResultCallback {
		void onResponse(FidoResult result);

		void onFailure(OIDCError error);
	}

	/** Receives what the web consent page returned. */
	public interface RpConsentCallBack {
		void onResponseCode(String code);

		void onResponseToken(String accessToken, String clientId);

		void onFailure(OIDCError error);
	}

	/** Receives an authorize (login) result. */
	public interface LoginCallback {
		void onResponse(AuthorizeResult result);

		void onFailure(AuthorizeResult result);
	}

	/**
	 * Set to true by initialize; nothing in this class sets it back.
	 */
	public static boolean initialize;

	/**
	 * These codes double as startActivityForResult request codes, which is how onActivityResult
	 * recognises its own results.
	 */
	private static final int REQUEST_REGISTRATION = 2;
	private static final int REQUEST_AUTHENTICATION = 3;
	private static final int REQUEST_DEREGISTRATION = 5;

	private static String clientKey;
	private static String host;
	/**
	 * Read once at class load from the default locale; setLanguage overrides it.
	 */
	private static boolean koreaLanguage = Locale.KOREAN.getLanguage().equals(Locale.getDefault().getLanguage());
	private static boolean autoNextStepByCancel = true;
	private static boolean autoNextStepByError = false;

	/**
	 * The listener is static, so one listener serves every operation, and setting a new one
	 * redirects results still in flight.
	 */
	private static FidoListener listener;
	private static RpFidoResultCallback rpFidoResultCallback;
	private static RpConsentCallBack rpConsentCallBack;
	private static LoginCallback loginCallbackByConsumer;

	/* the operation waiting for ASMActivity's answer */
	private static Operation pending;

	public static void initialize(Context context, String clientKey) {
		RpClient.clientKey = clientKey;
		initialize = true;
	}

	public static void setLogEnable(boolean enable) {
		DebugLog.setDebug(enable);
	}

	/** true: messages in Korean, false: in English. */
	public static void setLanguage(boolean korean) {
		koreaLanguage = korean;
	}

	public static boolean isKoreaLanguage() {
		return koreaLanguage;
	}

	/** The FIDO server's base URL, e.g. https://fido.example.com. */
	public static void setHost(String hostUrl) {
		host = hostUrl;
	}

	/** Whether a cancel, or an error of the authenticator, moves on to the next authenticator. */
	public static void setFidoOption(boolean autoNextStepByCancel, boolean autoNextStepByError) {
		RpClient.autoNextStepByCancel = autoNextStepByCancel;
		RpClient.autoNextStepByError = autoNextStepByError;
	}

	public static boolean isAutoNextStepByCancel() {
		return autoNextStepByCancel;
	}

	public static boolean isAutoNextStepByError() {
		return autoNextStepByError;
	}

	public static void setListener(FidoListener fidoListener) {
		listener = fidoListener;
	}

	public static RpFidoResultCallback getRpFidoResultCallback() {
		return rpFidoResultCallback;
	}

	public static void setRpFidoResultCallback(RpFidoResultCallback callback) {
		rpFidoResultCallback = callback;
	}

	public static void removeRpFidoCallback() {
		rpFidoResultCallback = null;
	}

	public static RpConsentCallBack getRpConsentCallBack() {
		return rpConsentCallBack;
	}

	public static void setRpConsentCallBack(RpConsentCallBack callback) {
		rpConsentCallBack = callback;
	}

	public static void removeRpConsentCallBack() {
		rpConsentCallBack = null;
	}

	public static LoginCallback getLoginCallbackByConsumer() {
		return loginCallbackByConsumer;
	}

	public static void setLoginCallbackByConsumer(LoginCallback callback) {
		loginCallbackByConsumer = callback;
	}

	public static void removeLoginCallbackByConsumer() {
		loginCallbackByConsumer = null;
	}

	/**
	 * Runs a registration (requestCode 2), authentication (3) or deregistration (5) for userName:
	 * asks the server for the UAF request, then starts ASMActivity for result with requestCode;
	 * the activity hands that result to onActivityResult. extras: "fidoType" and "nextFidoType"
	 * (FidoType, the second may be null).
	 */
	public static void getUAFRequest(final Activity activity, final String transactionId, final String userName,
			final int requestCode, final String acrValues, final boolean isSync, Bundle extras) {
		// fidoType is required, since fidoType.name() is called when the ASM intent is built.
		// nextFidoType is optional and is sent only when present.
		final FidoType fidoType = (FidoType) extras.getSerializable("fidoType");
		final FidoType nextFidoType = (FidoType) extras.getSerializable("nextFidoType");

		// The network work runs on a new thread because Android forbids network calls on the main
		// thread.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// PIN uses authenticator index 1 and any other type uses index 0; the same
					// choice sets amr to "pin" or "fpt".
					final Operation operation = new Operation(requestCode, fidoType == FidoType.PIN ? 1 : 0);
					// The context JSON string is stored on the operation and posted again with the
					// UAF response.
					operation.context = new JSONObject()
							.put("transactionId", transactionId)
							.put("userName", userName)
							.put("amr", fidoType == FidoType.PIN ? "pin" : "fpt")
							.put("acrValues", acrValues)
							.put("isSync", isSync)
							.put("deviceId", DeviceInfo.getDeviceInfo().getDeviceID())
							.put("clientKey", clientKey).toString();
					// Maps request codes to op names: 2 gives "Reg", 5 gives "Dereg", and any
					// other code, 3 included, gives "Auth".
					String op = requestCode == REQUEST_REGISTRATION ? "Reg"
							: requestCode == REQUEST_DEREGISTRATION ? "Dereg" : "Auth";
					JSONObject answer = new JSONObject(operation.post("/fido/uaf/request",
							new JSONObject().put("op", op).put("context", operation.context).toString()));
					// An answer without uafRequest skips the ASM and goes straight to the listener
					// as a server result.
					if (!answer.has("uafRequest")) {
						deliverServerAnswer(operation, answer.toString());
						return;
					}
					// The uafRequest value is itself a JSON string holding an array, and only its
					// first message is used.
					operation.message = new JSONArray(answer.getString("uafRequest")).getJSONObject(0);
					final Intent asmIntent = new Intent("org.fidoalliance.intent.FIDO_OPERATION");
					asmIntent.setType("application/fido.uaf_asm+json");
					// setPackage limits the intent to this app, so only its own ASMActivity can
					// receive it.
					asmIntent.setPackage(activity.getPackageName());
					asmIntent.putExtra("message", operation.asmRequest(facetId(activity)).toString());
					asmIntent.putExtra("userName", userName);
					asmIntent.putExtra("fidoType", fidoType.name());
					if (nextFidoType != null) {
						asmIntent.putExtra("nextFidoType", nextFidoType.name());
					}
					runOnMain(new Runnable() {
						@Override
						public void run() {
							// pending is written on the main thread just before the activity
							// starts. A second getUAFRequest before the answer replaces it.
							pending = operation;
							activity.startActivityForResult(asmIntent, requestCode);
						}
					});
				} catch (IOException | JSONException | PackageManager.NameNotFoundException e) {
					// Network, JSON and package failures all become ERR_UNKNOWN, with the
					// exception text as the description.
					fail(requestCode, AuthenticatorStatus.ERR_UNKNOWN.getCode(), e.toString());
				}
			}
		}).start();
	}

	/**
	 * Takes ASMActivity's answer to the request getUAFRequest started; false when the result is
	 * not one of its requests. An OK answer goes to the server as the UAF response.
	 */
	public static boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
		// Copied to a local so the worker thread below keeps this operation after pending is
		// cleared.
		final Operation operation = pending;
		// Returning false lets the caller handle results that do not belong to this client.
		if (operation == null || operation.requestCode != requestCode) {
			return false;
		}
		// Cleared before the result is checked, so a failed or cancelled ASM answer also ends the
		// operation.
		pending = null;
		// A cancel, missing data or a missing message all fail with ERR_UNKNOWN and the result
		// code in the description, without any server call.
		if (resultCode != Activity.RESULT_OK || data == null || data.getStringExtra("message") == null) {
			fail(requestCode, AuthenticatorStatus.ERR_UNKNOWN.getCode(), "ASM result " + resultCode);
			return true;
		}
		final String asmResponse = data.getStringExtra("message");
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					JSONObject response = new JSONObject(asmResponse);
					// A missing statusCode counts as ERR_UNKNOWN, so only an explicit OK from the
					// ASM reaches the server.
					int statusCode = response.optInt("statusCode", AuthenticatorStatus.ERR_UNKNOWN.getCode());
					if (statusCode != AuthenticatorStatus.OK.getCode()) {
						fail(operation.requestCode, statusCode, AuthenticatorStatus.getMessage(statusCode));
						return;
					}
					// The UAF response is wrapped in a one-element JSON array, which is then
					// serialized to a string inside the body.
					JSONArray uafResponse = new JSONArray().put(operation.uafResponse(response.optJSONObject("responseData")));
					deliverServerAnswer(operation, operation.post("/fido/uaf/response", new JSONObject()
							.put("uafResponse", uafResponse.toString())
							.put("context", operation.context).toString()));
				} catch (IOException | JSONException e) {
					fail(operation.requestCode, AuthenticatorStatus.ERR_UNKNOWN.getCode(), e.toString());
				}
			}
		}).start();
		// true is returned at once; the server's verdict arrives later through the listener.
		return true;
	}

	/* The server's ServerResponse becomes the listener's result (codes in FidoProcessResult). */
	private static void deliverServerAnswer(Operation operation, String json) {
		// Both the request step's answer without uafRequest and the response step's answer are
		// read into the same class.
		ServerUAFRegResponse serverResponse = new Gson().fromJson(json, ServerUAFRegResponse.class);
		// Codes are chosen in this order: a new UAF request gives 1; status 1202 gives 4; status
		// 1200 gives 2 for a deregistration and 0 otherwise. Any other status is passed on
		// unchanged, so 1400 stays 1400.
		int code;
		if (serverResponse.getNewUAFRequest() != null) {
			code = 1;
		} else if (serverResponse.getStatusCode() == 1202) {
			code = 4;
		} else if (serverResponse.getStatusCode() == 1200) {
			code = operation.requestCode == REQUEST_DEREGISTRATION ? 2 : 0;
		} else {
			code = serverResponse.getStatusCode();
		}
		final FidoProcessResult result = new FidoProcessResult(code, json);
		result.requestCode = operation.requestCode;
		result.serverResponse = serverResponse;
		result.errorDescription = serverResponse.getDescription();
		// The cookies gathered by this operation's posts travel with the result.
		result.cookies = operation.cookies;
		DebugLog.logDebug(TAG, "server answer : " + json);
		runOnMain(new Runnable() {
			@Override
			public void run() {
				// The listener is read when the runnable runs, so one set or cleared in the
				// meantime decides who is told. With none, the result is dropped.
				if (listener != null) {
					listener.onResult(result);
				}
			}
		});
	}

	private static void fail(final int requestCode, int code, String description) {
		// The message text is derived from the code, while the description carries the detail,
		// such as an exception string.
		final FidoProcessResult result = new FidoProcessResult(code, AuthenticatorStatus.getMessage(code));
		result.requestCode = requestCode;
		result.errorDescription = description;
		DebugLog.logError(TAG, "FIDO failure : " + result);
		runOnMain(new Runnable() {
			@Override
			public void run() {
				if (listener != null) {
					listener.onFailure(requestCode, result);
				}
			}
		});
	}

	private static void runOnMain(Runnable runnable) {
		// A new Handler on the main looper is made each time, so posting works from any thread.
		new Handler(Looper.getMainLooper()).post(runnable);
	}

	/* The Android facet ID (FIDO AppID and Facet specification): the hash of the app's signing certificate. */
	private static String facetId(Context context) throws PackageManager.NameNotFoundException {
		// Only the first signing certificate, signatures[0], is hashed.
		PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(),
				PackageManager.GET_SIGNATURES);
		return "android:apk-key-hash:" + CertificateFingerprints.sha1Fingerprint(info.signatures[0].toByteArray());
	}

	private static String base64Url(byte[] bytes) {
		// Uses the URL-safe alphabet with no '=' padding and no line breaks. Three bytes give four
		// characters and one byte gives two.
		return Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
	}

	/** One UAF operation: the server's request message and what the response needs of it. */
	private static class Operation {
		/**
		 * authenticatorIndex is fixed at construction. asmRequest fills message-derived fcParams
		 * and deregistered, and uafResponse reads them, so asmRequest must run first.
		 */
		final int requestCode;
		final int authenticatorIndex;
		String context;
		/**
		 * Accumulated across both posts as name=value pairs joined by "; " and sent back on each
		 * later post.
		 */
		String cookies;
		JSONObject message;
		String fcParams;
		JSONArray deregistered;

		Operation(int requestCode, int authenticatorIndex) {
			this.requestCode = requestCode;
			this.authenticatorIndex = authenticatorIndex;
		}

		/* The ASM request for the UAF request message (FIDO UAF ASM API: RegisterIn, AuthenticateIn, DeregisterIn). */
		JSONObject asmRequest(String facetId) throws JSONException {
			JSONObject header = message.getJSONObject("header");
			// A header without appID falls back to the facet ID.
			String appId = header.optString("appID", facetId);
			// The final challenge is the base64url form of the JSON {appID, challenge, facetID,
			// channelBinding}. It is kept in fcParams because uafResponse sends the same text
			// back.
			fcParams = base64Url(new JSONObject().put("appID", appId).put("challenge", message.optString("challenge"))
					.put("facetID", facetId).put("channelBinding", new JSONObject())
					.toString().getBytes(StandardCharsets.UTF_8));
			JSONObject args = new JSONObject().put("appID", appId);
			String requestType;
			// header.op selects the ASM request type; anything other than Reg or Auth is treated
			// as a deregistration.
			if ("Reg".equals(header.getString("op"))) {
				requestType = "Register";
				args.put("username", message.getString("username")).put("finalChallenge", fcParams)
						.put("attestationType", CommonConstants.UAFProtocolTag.TAG_ATTESTATION_BASIC_SURROGATE.getValue());
			} else if ("Auth".equals(header.getString("op"))) {
				requestType = "Authenticate";
				JSONArray keyIds = new JSONArray();
				// policy.accepted is an array of arrays of match criteria. Every keyIDs entry in
				// every criterion is collected into one flat list, duplicates included.
				JSONArray accepted = message.getJSONObject("policy").getJSONArray("accepted");
				for (int i = 0; i < accepted.length(); i++) {
					for (int j = 0; j < accepted.getJSONArray(i).length(); j++) {
						JSONObject criteria = accepted.getJSONArray(i).getJSONObject(j);
						JSONArray ids = criteria.optJSONArray("keyIDs");
						for (int k = 0; ids != null && k < ids.length(); k++) {
							keyIds.put(ids.getString(k));
						}
					}
				}
				args.put("finalChallenge", fcParams).put("keyIDs", keyIds);
				if (message.has("transaction")) {
					args.put("transaction", message.getJSONArray("transaction"));
				}
			} else {
				requestType = "Deregister";
				// Only the first authenticator in the message is deregistered, and it is kept so
				// the response can echo it.
				deregistered = new JSONArray().put(message.getJSONArray("authenticators").getJSONObject(0));
				args.put("keyID", deregistered.getJSONObject(0).getString("keyID"));
			}
			// The ASM version sent is always 1.0.
			return new JSONObject().put("requestType", requestType)
					.put("asmVersion", new JSONObject().put("major", 1).put("minor", 0))
					.put("authenticatorIndex", authenticatorIndex).put("args", args);
		}

		/* The UAF response message (FIDO UAF protocol: RegistrationResponse, AuthenticationResponse). */
		JSONObject uafResponse(JSONObject responseData) throws JSONException {
			JSONObject response = new JSONObject().put("header", message.getJSONObject("header"));
			// A deregistration response echoes the authenticators and carries no fcParams or
			// assertions; responseData is not read in that case.
			if (deregistered != null) {
				return response.put("authenticators", deregistered);
			}
			return response.put("fcParams", fcParams).put("assertions", new JSONArray().put(new JSONObject()
					.put("assertionScheme", responseData.getString("assertionScheme"))
					.put("assertion", responseData.getString("assertion"))));
		}

		/* POSTs a UAF HTTP transport message to the server; keeps the cookies it sets. */
		String post(String path, String body) throws IOException {
			// With no host set, every post fails with an IOException, which the callers turn into
			// an ERR_UNKNOWN failure.
			if (host == null) {
				throw new IOException("FIDO server host is not set");
			}
			HttpURLConnection connection = (HttpURLConnection) new URL(host + path).openConnection();
			try {
				connection.setRequestMethod("POST");
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type", "application/fido+uaf; charset=utf-8");
				connection.setRequestProperty("Accept", "application/fido+uaf");
				if (cookies != null) {
					connection.setRequestProperty("Cookie", cookies);
				}
				try (OutputStream out = connection.getOutputStream()) {
					out.write(body.getBytes(StandardCharsets.UTF_8));
				}
				// Any status other than 200 throws, so error bodies are never read or parsed.
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					throw new IOException("FIDO server HTTP " + connection.getResponseCode());
				}
				for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
					if ("Set-Cookie".equalsIgnoreCase(header.getKey())) {
						for (String setCookie : header.getValue()) {
							// Only the name=value part before the first ';' is kept, so "SID=ab;
							// Path=/" adds "SID=ab".
							String cookie = setCookie.split(";", 2)[0];
							cookies = cookies == null ? cookie : cookies + "; " + cookie;
						}
					}
				}
				ByteArrayOutputStream answer = new ByteArrayOutputStream();
				try (InputStream in = connection.getInputStream()) {
					byte[] buffer = new byte[4096];
					// read returns -1 at the end of the stream. The bytes are decoded as UTF-8
					// only after all have arrived, so a multi-byte character split across two
					// reads stays whole.
					for (int n; (n = in.read(buffer)) > 0; ) {
						answer.write(buffer, 0, n);
					}
				}
				return new String(answer.toByteArray(), StandardCharsets.UTF_8);
			} finally {
				// disconnect runs even when a step throws, so the connection is closed on every
				// path.
				connection.disconnect();
			}
		}
	}
}
