/*
 * Calls HTTPS endpoints on one fixed host and turns their replies into model objects or strings.
 * Each request method opens a URLConnection with CONNTIMEOUT for connect and read, and reads the
 * body line by line into a single string, so line breaks are dropped. It then hands that string to
 * ResponseParser or JSONObject. setHeader builds name-value pairs from oaId and the static
 * BaseActivity and PocSession values; reqLogHist and xmlReqIntroCheck take such pairs as a
 * UrlEncodedFormEntity. xmlReqIntroCheck also stores the session cookie in the static
 * sessionCookie and in the WebView CookieManager. Three request methods turn any failure into an
 * Exception whose message is "999".
 */
package app.network;

import android.webkit.CookieManager;

import app.base.BaseActivity;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import app.init.ResponseParser;
import app.model.ApiResponse;
import app.model.AppVersionResponse;
import app.model.OAuthResponse;
import app.state.PocSession;
import app.util2.DebugLog;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class ServerApiClient {
	public static final String TAG = "[--->PocXmlUtil]";
	/**
	 * Static, so it is shared by every instance; only xmlReqIntroCheck writes it, with the last
	 * Set-Cookie value that contains "JSESSIONID=", or "" if the reply sets cookies but none of
	 * them matches.
	 */
	private static String sessionCookie;
	public final static String sendUrl = "https://m.service.example:9443/target/oa?";
	/**
	 * Read once from BaseActivity when the class loads, and used as both the connect and the read
	 * timeout in milliseconds.
	 */
	public final static int CONNTIMEOUT = BaseActivity.CONNTIMEOUT;
	/**
	 * Sent as the oa_id pair by setHeader; it stays "" unless the String constructor is used.
	 */
	private String oaId = "";

	public ServerApiClient(){
	}

	/**
	 * Reads the X-Android-Response-Source header and strips "NETWORK ", so "NETWORK 200" becomes
	 * "200". A null connection or a missing header gives "999".
	 */
	public static String changeResponeCode(URLConnection connection) {
		String strResponeCode = "999";
		String strHeader = null;
		if (null != connection) {
			strHeader = connection.getHeaderField("X-Android-Response-Source");
			if (null != strHeader) {
				strResponeCode = strHeader.replaceAll("NETWORK ", "");
			} else {
				strResponeCode = "999";
			}
		} else {
			strResponeCode = "999";
		}
		return strResponeCode;
	}

	/**
	 * Static synchronized, so it locks on the class rather than on an instance. It always returns
	 * a value, "999" when reading the header fails.
	 */
	public static synchronized String headerLogPrint(URLConnection connection) {
		String responeSoruce = "999";
		try {
			responeSoruce = changeResponeCode(connection);
		} catch (Exception e) {
			e.printStackTrace();
		}
		DebugLog.logDebug(TAG, "responeSoruce = " +responeSoruce);
		return responeSoruce;
	}

	/**
	 * Returns null instead of throwing when CryptoHelper.Encrypt fails.
	 */
	public synchronized String encryptParamTest(String strUrl) {
		String encValue = null;
		try {
			encValue = new CryptoHelper().Encrypt(strUrl);
		} catch (Exception e1) {
			encValue = null;
			e1.printStackTrace();
		}
		return encValue;
	}

	/**
	 * Returns "" on any failure, such as a connection error or a reply without a mbrChnlId key. A
	 * JSON null value comes back as the string "null".
	 */
	public synchronized String getMbrChnlId(String idToken) {
		String mbrChnlId = "";

		try {
			String strUrl = "https://m.service.example:9443/appweb/api/mbrChnlId?idToken="+idToken;

			URL url = null;
			BufferedReader in = null;
			URLConnection httpUrlConn = null;
			StringBuffer stringBuffer = null;

			url = new URL(strUrl);
			// the id token is kept out of the log
			DebugLog.logInfo(TAG, " YT getMbrChnlId url = " + "https://m.service.example:9443/appweb/api/mbrChnlId?idToken=***");
			httpUrlConn = url.openConnection();

			httpUrlConn.setConnectTimeout(CONNTIMEOUT);
			httpUrlConn.setReadTimeout(CONNTIMEOUT);
			httpUrlConn.setDefaultUseCaches(false);
			httpUrlConn.setRequestProperty("content-type","application/x-www-form-urlencoded");

			stringBuffer = new StringBuffer();

			in = new BufferedReader(new InputStreamReader(httpUrlConn.getInputStream()));

			String readLine;
			while ((readLine = in.readLine()) != null) {
				stringBuffer.append(readLine);
			}
			in.close();

			// Encodes with the platform default charset and decodes as UTF-8; on Android the
			// default is UTF-8, so the text comes back unchanged.
			String result = new String(stringBuffer.toString().getBytes(), "UTF-8");
			DebugLog.logInfo(TAG, "-->result(YT_GET_MBR_CHNL_ID) = "+result);
			JSONObject mainResult = new JSONObject(result);
			mbrChnlId = String.valueOf(mainResult.get("mbrChnlId"));

		} catch (Exception e) {
			e.printStackTrace();
		}
		return mbrChnlId;
	}

	/**
	 * Sends the entity twice: once as the query string and once, UTF-8 encoded, as the request
	 * body. Any failure, parsing included, is rethrown as Exception("999").
	 */
	public synchronized ApiResponse reqLogHist(UrlEncodedFormEntity entity) throws Exception {
		ApiResponse mApiResponse = new ApiResponse();
		try {
			String strUrl = "https://m.service.example:9443/appweb/api/logHist" + "?" + EntityUtils.toString(entity);
			URL url = null;
			BufferedReader in = null;
			URLConnection httpUrlConn = null;
			StringBuffer stringBuffer = null;

			url = new URL(strUrl);

			DebugLog.logInfo(TAG, " YT reqLoginLog url = " + strUrl);
			httpUrlConn = url.openConnection();

			httpUrlConn.setConnectTimeout(CONNTIMEOUT);
			httpUrlConn.setReadTimeout(CONNTIMEOUT);
			httpUrlConn.setDefaultUseCaches(false);
			httpUrlConn.setDoInput(true);
			// With doOutput set, writing through getOutputStream makes HttpURLConnection send a
			// POST.
			httpUrlConn.setDoOutput(true);
			httpUrlConn.setRequestProperty("content-type","application/x-www-form-urlencoded");

			PrintWriter writer = new PrintWriter(new OutputStreamWriter(httpUrlConn.getOutputStream(), "UTF-8"));
			writer.write(EntityUtils.toString(entity));
			writer.flush();

			stringBuffer = new StringBuffer();

			in = new BufferedReader(new InputStreamReader(httpUrlConn.getInputStream()));

			String readLine;
			while ((readLine = in.readLine()) != null) {
				stringBuffer.append(readLine);
			}
			// The writer is closed only after the whole reply has been read.
			writer.close();
			in.close();
			String result = "";
			try {
				result = new String(stringBuffer.toString().getBytes(), "UTF-8");
				DebugLog.logInfo(TAG, "-->result(YT_LOGIN_LOG) = "+result);
			} catch (Exception e) {
				e.printStackTrace();
			}
			mApiResponse = (ApiResponse) ResponseParser.getInstance().parseCommonData(result, 4463);
		} catch (Exception e) {
			e.printStackTrace();
			throw new Exception("999");
		}
		return mApiResponse;
	}

	/**
	 * Pairs are added in this order: oa_id, app_id, phone_type, mdn, then user_no only when
	 * bUserNo is true. mdn comes from BaseActivity.phone_number unless it is "", in which case
	 * PocSession.DEVICE_MDN is used. Exceptions are swallowed and the list built so far is
	 * returned; for example, a null phone_number leaves only the first three pairs.
	 */
	public synchronized List<NameValuePair> setHeader(Boolean bUserNo) {
		List<NameValuePair> lvPairs = new ArrayList<NameValuePair>();
		PocSession session = PocSession.getInstance();
		try {
			lvPairs.add(new BasicNameValuePair("oa_id", oaId));
			lvPairs.add(new BasicNameValuePair("app_id", "YOUR_APP_ID"));
			lvPairs.add(new BasicNameValuePair("phone_type", "A"));

			if (BaseActivity.phone_number.equals("")) {
				DebugLog.logInfo(TAG, "session device mdn :" + session.DEVICE_MDN);
				lvPairs.add(new BasicNameValuePair("mdn", session.DEVICE_MDN));
			} else {
				DebugLog.logInfo(TAG, "phone_number:"+BaseActivity.phone_number);
				lvPairs.add(new BasicNameValuePair("mdn", BaseActivity.phone_number));
			}

			if (bUserNo){
				lvPairs.add(new BasicNameValuePair("user_no", BaseActivity.user_no));
			}
		} catch (Exception e) {}
		return lvPairs;
	}

	/**
	 * Sends the entity as the query string of a GET. It then saves cookies from the reply before
	 * parsing it with parseSSOInfo, and rethrows any failure as Exception("999").
	 */
	public synchronized OAuthResponse xmlReqIntroCheck(UrlEncodedFormEntity entity) throws Exception {
		OAuthResponse  mResponse = new OAuthResponse();
		try {
			String strUrl = "https://m.service.example:9443/appweb/api/baseInfo" + "?" + EntityUtils.toString(entity);
			URL url = null;
			BufferedReader in = null;
			URLConnection httpUrlConn = null;
			StringBuffer stringBuffer = null;

			String strCookieName = "Set-Cookie";
			String strSaveCookie = "";
			List<String> vCookieStr = null;
			Map<String, List<String>> header = null;

			url = new URL(strUrl);

			DebugLog.logInfo(TAG, " YT INTRO url = " + strUrl);
			httpUrlConn = url.openConnection();

			httpUrlConn.setConnectTimeout(CONNTIMEOUT);
			httpUrlConn.setReadTimeout(CONNTIMEOUT);
			httpUrlConn.setDefaultUseCaches(false);
			httpUrlConn.setRequestProperty("content-type","application/x-www-form-urlencoded");

			stringBuffer = new StringBuffer();

			in = new BufferedReader(new InputStreamReader(httpUrlConn.getInputStream()));

			String readLine;
			while ((readLine = in.readLine()) != null) {
				stringBuffer.append(readLine);
			}
			in.close();
			String result = "";
			try {
				// The header map is only read after the body has been consumed, so the whole reply
				// has arrived.
				header = httpUrlConn.getHeaderFields();

				if (header.containsKey(strCookieName)) {
					DebugLog.logDebug(TAG, "새로 올라온 쿠키있음 (TYPE_BASE_INFO)");
					vCookieStr = header.get(strCookieName);
					int i = 0;
					// Every cookie is checked, so when several values contain "JSESSIONID=", the
					// last one wins; i only counts positions for the log.
					for (String cookie : vCookieStr) {
						if (cookie.contains("JSESSIONID=")) {
							// the session id itself is kept out of the log
							DebugLog.logDebug(TAG, "i = " + i + " cookie: JSESSIONID=***");
							strSaveCookie = cookie;
						}
						i++;
					}
					sessionCookie = strSaveCookie;

					// The saved cookie goes to the WebView cookie store for the same host, so web
					// pages loaded later send the same session. The XTLID cookie is set next with
					// the current PocSession USER_ID.
					CookieManager.getInstance().setCookie("https://m.service.example:9443", sessionCookie);

					//YT 관련 세션쿠키 set
					CookieManager.getInstance().setCookie("https://m.service.example:9443", "XTLID="+PocSession.getInstance().USER_ID);

					DebugLog.logDebug(TAG, "PocSession.getInstance().USER_ID = "+PocSession.getInstance().USER_ID);
				} else {
					DebugLog.logDebug(TAG, "새로 올라온 쿠키값 없음 (TYPE_BASE_INFO)");
				}

				// This runs even when no cookie came back, so a reply without Set-Cookie is still
				// parsed.
				result = new String(stringBuffer.toString().getBytes(), "UTF-8");
				DebugLog.logInfo(TAG, "-->result(YT_APP_INTRO) = "+result);
			} catch (Exception e) {
				e.printStackTrace();
			}

			mResponse = (OAuthResponse) ResponseParser.getInstance().parseSSOInfo(result);
		} catch (Exception e) {
			e.printStackTrace();
			throw new Exception("999");
		}
		return mResponse;
	}

	/**
	 * Requests a fixed JSON file, writing the URL string itself as the request body, and parses
	 * the reply with parseServerCheck.
	 */
	public synchronized AppVersionResponse xmlReqServerCheck() throws Exception {
		AppVersionResponse  mResponse = new AppVersionResponse();
		try {
			String strUrl = "https://m.service.example:9443/repository/helthChk2.json";
			URL url = null;
			BufferedReader in = null;
			URLConnection httpUrlConn = null;
			StringBuffer stringBuffer = null;

			url = new URL(strUrl);

			DebugLog.logInfo(TAG, " YT SERVER CHECK url = " + strUrl);
			httpUrlConn = url.openConnection();

			httpUrlConn.setConnectTimeout(CONNTIMEOUT);
			httpUrlConn.setReadTimeout(CONNTIMEOUT);
			httpUrlConn.setDefaultUseCaches(false);
			httpUrlConn.setDoInput(true);
			httpUrlConn.setDoOutput(true);
			httpUrlConn.setRequestProperty("content-type","application/x-www-form-urlencoded");

			PrintWriter writer = new PrintWriter(new OutputStreamWriter(httpUrlConn.getOutputStream(), "UTF-8"));
			writer.write(strUrl);
			writer.flush();

			stringBuffer = new StringBuffer();

			in = new BufferedReader(new InputStreamReader(httpUrlConn.getInputStream()));

			String readLine;
			while ((readLine = in.readLine()) != null) {
				stringBuffer.append(readLine);
			}
			writer.close();
			in.close();
			String result = "";
			try {
				result = new String(stringBuffer.toString().getBytes(), "UTF-8");
				DebugLog.logInfo(TAG, "-->result(YT_SERVER_CHECK) = "+result);
			} catch (Exception e) {
				e.printStackTrace();
			}
			mResponse = ResponseParser.getInstance().parseServerCheck(result);
		} catch (Exception e) {
			e.printStackTrace();
			throw new Exception("999");
		}
		return mResponse;
	}

	/**
	 * Supplies the oa_id value that every setHeader list carries; the no-argument constructor
	 * leaves it "".
	 */
	public ServerApiClient(String oaId) {
		this.oaId = oaId;
	}
}
