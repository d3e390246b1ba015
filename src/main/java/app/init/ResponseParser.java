/*
 * Turns server response text into model objects. JSON responses under a "ytApp" root are read into
 * ApiResponse subtypes, and an XML token result is read with a pull parser into a TokenResult.
 * Every JSON parser first calls getHaderInfo, which copies rstCd and rstMg from ytApp into the
 * object it is given. parseCommonData picks a parser by a numeric request tag, calling it through
 * the shared instance that getInstance creates. Parse errors are printed and the partly filled
 * object is returned, while empty input yields null.
 */
package app.init;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

import app.auth.TokenResult;
import app.dialog.LoadingManager;
import app.model.ApiResponse;
import app.model.AppVersionResponse;
import app.model.OAuthResponse;
import app.model.SplashResponse;
import app.util2.DebugLog;

public class ResponseParser {
	String tag = "NetworkParser";

	private static ResponseParser instance;
	
	/**
	 * Being synchronized, concurrent first calls still create only one instance.
	 */
	public static synchronized ResponseParser getInstance() {
		if (instance == null) {
			instance = new ResponseParser();
		}
		
		return instance;
	}
	
	/**
	 * True for null or a zero-length string; whitespace-only text counts as non-empty.
	 */
	public boolean checkEmpty(String str) {
		
		boolean isEmpty = false;
		
    	if(str == null || "".equals(str)) isEmpty = true;
    	
    	return isEmpty;
	}
	
	public ApiResponse getHaderInfo(String tempResult, ApiResponse header_info) {
		
		try {
			// Callers check for empty input first, since a null tempResult would throw here
			// outside the JSONException catch. Tabs are stripped before parsing, and header_info
			// is filled in place and also returned. If rstMg is missing, rstCd is already set when
			// the exception is printed.
			String tmp = tempResult.replace("\t", "");
			JSONObject json = new JSONObject(tmp);
			
			header_info.rstCd = json.getJSONObject("ytApp").getString("rstCd");
			header_info.rstMg = json.getJSONObject("ytApp").getString("rstMg");

		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return header_info;
	}
	
	/**
	 * Returns null for empty input; otherwise an ApiResponse holding only the header fields.
	 */
	public ApiResponse parseCommon(String tempResult, int tag) {
		
		if(checkEmpty(tempResult)) return null;
		
		DebugLog.logInfo(this.tag, "SSO TOEKN SEND  = " + tempResult);
		
		ApiResponse response_detail = new ApiResponse();
		
		try {
			getHaderInfo(tempResult, response_detail);
				
		} catch (Exception e) {
			e.printStackTrace();
		}
	
		return response_detail;
	}

	public Object parseCommonData(String result, int tag) {

		Object data = null;

		// Tags 4447, 4452 and 4463 share parseCommon. 4460 yields OAuth data, and 4461 hides the
		// loading indicator before parsing the XML token result. Any other tag returns null. Calls
		// go through the static instance, so getInstance must have run first.
		switch (tag) {
			case 4460 :
			{
				data = instance.parseSSOInfo(result);
				break;
			}

			case 4447 :
			{
				data = instance.parseCommon(result, tag);
				break;
			}

			case 4452 :
			{
				data = instance.parseCommon(result, tag);
				break;
			}

			case 4463 :
			{
				data = instance.parseCommon(result, tag);
				break;
			}

			case 4461 :
			{
				LoadingManager.hideLoading();
				data = instance.parseSendTokenResult(result, tag);
				break;
			}
		}

		return data;
	}

	public SplashResponse parseIntro(String tempResult) {
    	
		if(checkEmpty(tempResult)) return null;

		DebugLog.logInfo(tag, "SSO INFO  = " + tempResult);

		SplashResponse response_detail = new SplashResponse();
		
    	try {
    		getHaderInfo(tempResult, response_detail);
    			
    		JSONObject json = new JSONObject(tempResult);

			// rstLt is required; if it is missing, the exception skips creating reqLt and only the
			// header is filled.
			JSONObject rstLt = json.getJSONObject("ytApp").getJSONObject("rstLt");
			
			//rstLt
			response_detail.reqLt = new SplashResponse.SplashInfo();
				
			// Optional string fields fall back to "" when absent.
			if (rstLt.has("app_content")) {
				response_detail.reqLt.app_content = rstLt.getString("app_content");
			} else {
				response_detail.reqLt.app_content = "";
			}
			
			if (rstLt.has("app_content_force")) {
				response_detail.reqLt.app_content_force = rstLt.getString("app_content_force");
			} else {
				response_detail.reqLt.app_content_force = "";
			}
			
			if (rstLt.has("close_content")) {
				response_detail.reqLt.close_content = rstLt.getString("close_content");
			} else {
				response_detail.reqLt.close_content = "";
			}
				
			// app_ver, app_min_ver and close_gb are required, and a missing one throws, leaving
			// every splash field unset by this method.
			response_detail.reqLt.app_ver = rstLt.getString("app_ver");
			
			response_detail.reqLt.app_min_ver = rstLt.getString("app_min_ver");
			
			response_detail.reqLt.close_gb = rstLt.getString("close_gb");
			
			// splash_ver has its own catch, so a value that is not a number gives 0 instead of
			// stopping the remaining fields.
			try {
				if (rstLt.has("splash_ver")) {
					response_detail.reqLt.splash_ver = rstLt.getInt("splash_ver");
				} else {
					response_detail.reqLt.splash_ver = 0;
				}
			} catch (Exception e) {
				response_detail.reqLt.splash_ver = 0;
			}
			
			if (rstLt.has("splash_path")) {
				response_detail.reqLt.splash_path = rstLt.getString("splash_path");
			} else {
				response_detail.reqLt.splash_path = "";
			}
			
			if (rstLt.has("splash_use_yn")) {
				response_detail.reqLt.splash_use_yn = rstLt.getString("splash_use_yn");
			} else {
				// Unlike the other optional fields, splash_use_yn defaults to "N" rather than "".
				response_detail.reqLt.splash_use_yn = "N";
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
    		e.printStackTrace();
    	}
    	
    	return response_detail;
	}

	public Object parseSSOInfo(String tempResult) {
    	
		if(checkEmpty(tempResult)) return null;
	
		OAuthResponse response_detail = new OAuthResponse();
		
    	try {
    		getHaderInfo(tempResult, response_detail);
    			
    		JSONObject json = new JSONObject(tempResult);
    		
    		JSONObject rstLt = json.getJSONObject("ytApp").getJSONObject("rstLt");
    		
    		//rstLt
    		response_detail.reqLt = new OAuthResponse.OAuthRequest();
    		    				
    		// These fields are all required; the first missing key throws and leaves only the
    		// earlier ones set. close_content and close_gb below are optional.
    		response_detail.reqLt.clientId = rstLt.getString("clientId");
    		response_detail.reqLt.clientSecret = rstLt.getString("clientSecret");
    		response_detail.reqLt.redirectUri = rstLt.getString("redirectUri");
    		response_detail.reqLt.scope = rstLt.getString("scope");
    		response_detail.reqLt.responseType = rstLt.getString("responseType");
    		response_detail.reqLt.state = rstLt.getString("state");
    		response_detail.reqLt.nonce = rstLt.getString("nonce");
    		response_detail.reqLt.clientType = rstLt.getString("clientType");
    		response_detail.reqLt.serviceType = rstLt.getString("serviceType");
    		response_detail.reqLt.loginId = rstLt.getString("loginId");
    		response_detail.reqLt.internalProcYn = rstLt.getString("internalProcYn");
    		response_detail.reqLt.popupRequestYn = rstLt.getString("popupRequestYn");
    		response_detail.reqLt.twddType = rstLt.getString("twddType");
    		response_detail.reqLt.chnlQ = rstLt.getString("chnlQ");
    		response_detail.reqLt.frgnrYn = rstLt.getString("frgnrYn");
    		
    		if(rstLt.has("close_content")){
    			response_detail.reqLt.close_content = rstLt.getString("close_content");
    		} else {
    			response_detail.reqLt.close_content = "";
			}
    		
    		if(rstLt.has("close_gb")){
    			response_detail.reqLt.close_gb = rstLt.getString("close_gb");
    		} else {
    			response_detail.reqLt.close_gb = "";
    		}
						
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
    		e.printStackTrace();
    	}
    	
    	return response_detail;
	}
	
	public Object parseSendTokenResult(String tempResult, int tag) {
		if(checkEmpty(tempResult)) return null;
		
		DebugLog.logInfo("parseSendTokenResult", "xml = " + tempResult);
				
		int header_flag = 0, code_flag = 0;
		
		// Text without an XML declaration is not parsed and returns null.
		if(tempResult.indexOf("<?xml") < 0) return null;
		
		TokenResult response_detail = new TokenResult();
		DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
		builderFactory.setIgnoringElementContentWhitespace(false);
		
		try {
			 // The bytes are produced as UTF-8 and the parser is told UTF-8, so the two encodings
			 // match.
			 ByteArrayInputStream bistream = new ByteArrayInputStream(tempResult.getBytes("UTF8"));
			
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			XmlPullParser xpp = factory.newPullParser();
			xpp.setInput(bistream, "UTF-8");
			 
			 int eventType = xpp.getEventType();
			 
			 // Events are walked until the end of the document. nextText reads a tag's text and
			 // moves the parser to its end tag, so each recognised field is consumed in one step.
			 while (eventType != XmlPullParser.END_DOCUMENT) {
				 switch(eventType) {
				 case XmlPullParser.START_TAG:
						String startTag = xpp.getName();
						
						if(startTag.equals("header")) {
							// Each header tag starts a fresh TokenResult, so values read before a
							// later header are dropped.
							response_detail = new TokenResult();
							header_flag = 1;
						}
						
						if(startTag.equals("code")) {
							response_detail.h_code = xpp.nextText();
							code_flag = 1;
						}
						
						if(startTag.equals("reason")) {
							response_detail.h_reason = xpp.nextText();
						}
						
						if(startTag.equals("agree_yn")) {
							response_detail.agree_yn = xpp.nextText();
						}
						
						if(startTag.equals("ad_agree_yn")) {
							response_detail.ad_agree_yn = xpp.nextText();
						}
						
						if(startTag.equals("app_push_token_date")) {
							response_detail.app_push_token_date = xpp.nextText();
						}

						if(startTag.equals("result")) {
							response_detail.result = xpp.nextText();
						}
						
					break;
				 case XmlPullParser.END_TAG:
						if(header_flag != 0) {
							header_flag = 0;
						}
						
						if(code_flag != 0) {
							code_flag = 0;
						}
						
					break;
				}
				 
				eventType = xpp.next();
			 }
			
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} 
		
		// After a parse error the result keeps whatever tags were read before it.
		return  response_detail;
	}

	public AppVersionResponse parseServerCheck(String tempResult) {
    	
		// Expected layout is ytApp.rstLt holding close_gb and html fields, rstLt.aos holding app
		// fields, and aos.splash holding splash fields.
		if(checkEmpty(tempResult)) return null;
		
		AppVersionResponse response_detail = new AppVersionResponse();
		
    	try {
    		getHaderInfo(tempResult, response_detail);
    			
    		JSONObject json = new JSONObject(tempResult);

    		JSONObject rstLt = json.getJSONObject("ytApp").getJSONObject("rstLt");
    		
    		//rstLt
    		response_detail.reqLt = new AppVersionResponse.AppVersionInfo();
    		    				
    		response_detail.reqLt.close_gb = rstLt.getString("close_gb");
    		
    		if(rstLt.has("close_content")){
    			response_detail.reqLt.close_content = rstLt.getString("close_content");
    		} else {
    			response_detail.reqLt.close_content = "";
			}
    		
    		if(rstLt.has("html_zip_path")){
    			response_detail.reqLt.html_zip_path = rstLt.getString("html_zip_path");
    		} else {
    			response_detail.reqLt.html_zip_path = "";
			}
    		
    		if(rstLt.has("html_welcome_page")){
    			response_detail.reqLt.html_welcome_page = rstLt.getString("html_welcome_page");
    		} else {
    			response_detail.reqLt.html_welcome_page = "";
			}
    		
    		if(rstLt.has("html_zip_ver")){
    			response_detail.reqLt.html_zip_ver = rstLt.getString("html_zip_ver");
    		} else {
    			response_detail.reqLt.html_zip_ver = "";
			}
    		
    		// aos is required, along with app_ver and app_min_ver inside it; when any is absent,
    		// the splash fields are left unset.
    		JSONObject aos = rstLt.getJSONObject("aos");
    		    		
    		if(aos.has("app_content")){
    			response_detail.reqLt.app_content = aos.getString("app_content");
    		} else {
    			response_detail.reqLt.app_content = "";
			}
    		
    		if(aos.has("app_content_force")){
    			response_detail.reqLt.app_content_force = aos.getString("app_content_force");
    		} else {
    			response_detail.reqLt.app_content_force = "";
			}
    		
    		response_detail.reqLt.app_ver = aos.getString("app_ver");
    		response_detail.reqLt.app_min_ver = aos.getString("app_min_ver");
    		
    		// splash is required; if it is missing, the app fields stay set but no sp_ field is
    		// filled.
    		JSONObject splash = aos.getJSONObject("splash");
    		
    		if(splash.has("splash_ver")){
    			// splash_ver is read as a string here, whereas parseIntro reads it as an int.
    			response_detail.reqLt.splash_ver = splash.getString("splash_ver");
    		} else {
    			response_detail.reqLt.splash_ver = "";
			}
    		
    		if(splash.has("splash_json")){
    			response_detail.reqLt.splash_json = splash.getString("splash_json");
    		} else {
    			response_detail.reqLt.splash_json = "";
			}
    		
    		// Each resolution key maps to the sp_ field of the same size, e.g. "720x1280" fills
    		// sp_720x1280; absent keys give "".
    		if(splash.has("360x480")){
    			response_detail.reqLt.sp_360x480 = splash.getString("360x480");
    		} else {
    			response_detail.reqLt.sp_360x480 = "";
			}
    		
    		if(splash.has("480x800")){
    			response_detail.reqLt.sp_480x800 = splash.getString("480x800");
    		} else {
    			response_detail.reqLt.sp_480x800 = "";
			}
    		
    		if(splash.has("640x1136")){
    			response_detail.reqLt.sp_640x1136 = splash.getString("640x1136");
    		} else {
    			response_detail.reqLt.sp_640x1136 = "";
			}
    		
    		if(splash.has("720x1280")){
    			response_detail.reqLt.sp_720x1280 = splash.getString("720x1280");
    		} else {
    			response_detail.reqLt.sp_720x1280 = "";
			}
    		
    		if(splash.has("1080x1920")){
    			response_detail.reqLt.sp_1080x1920 = splash.getString("1080x1920");
    		} else {
    			response_detail.reqLt.sp_1080x1920 = "";
			}
    		
    		if(splash.has("1440x2560")){
    			response_detail.reqLt.sp_1440x2560 = splash.getString("1440x2560");
    		} else {
    			response_detail.reqLt.sp_1440x2560 = "";
			}
    		
    		if(splash.has("1440x2960")){
    			response_detail.reqLt.sp_1440x2960 = splash.getString("1440x2960");
    		} else {
    			response_detail.reqLt.sp_1440x2960 = "";
			}
    		
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
    		e.printStackTrace();
    	}
    	
    	return response_detail;
	}
}
