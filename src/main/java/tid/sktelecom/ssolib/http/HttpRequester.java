/*
 * Runs one HTTP call per instance on a private worker thread and hands the body or the failure to
 * a ResultHandler. request starts a thread running RequestLooper, which prepares a Looper,
 * installs a RequestHandler and posts what_start. That handler calls executeRequest, which encodes
 * params, performs the call and posts what_result, what_fail or what_ssl_fail back to the same
 * handler; the handler forwards it and calls stop. Params must be added with putParams before
 * request, because disconnect clears and drops them once the call ends. The looper, handler,
 * stopRequested and connSeq fields are read and written by those other classes.
 */
package tid.sktelecom.ssolib.http;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.security.cert.CertificateException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import tid.sktelecom.ssolib.common.DefaultConstants;
import tid.sktelecom.ssolib.common.JsonUtil;
import tid.sktelecom.ssolib.common.LoadingPopup;
import tid.sktelecom.ssolib.common.SsoLog;
import tid.sktelecom.ssolib.manager.SSOTrustManager;

public class HttpRequester {
	
	public enum RequestType {
		SEND_TYPE_GET, SEND_TYPE_POST, SEND_TYPE_PUT, SEND_TYPE_DELETE, SEND_TYPE_JSON
	}

	/**
	 * Message codes shared by RequestHandler and ResultHandler; the outcome codes are passed
	 * across threads unchanged, so each value means the same outcome on both sides.
	 */
	static final int what_start = 1001;
	static final int what_result = 2001;
	static final int what_fail = 2002;
	static final int what_ssl_fail = 2003;
	
	private Context context = null;
	/**
	 * The open connection, kept so disconnect can close it from executeRequest's finally block or
	 * from stop.
	 */
	private URLConnection connection = null;
	/**
	 * buildQuery treats every non-String value in this map as a map of String to String.
	 */
	private HashMap<String, Object> params = null;
	private Thread thread = null;
	/**
	 * Set by RequestLooper on the worker thread; stop quits it, which ends Looper.loop there and
	 * lets the thread finish.
	 */
	Looper looper = null;
	Handler handler = null;
	/**
	 * Checked by RequestHandler before every message; once true, the next message stops the
	 * request instead of being handled.
	 */
	boolean stopRequested = false;
	
	private LoadingPopup loadingPopup = null;
	
	/**
	 * Shared by all instances; nextSeq pre-increments it, so the first request gets sequence
	 * 10001.
	 */
	private static int sequence = 10000;

	private boolean showLoading = false;
	
	public HttpRequester(Context context) {
		this.context = context;
		this.params = new HashMap<String, Object>();
	}
	
	/**
	 * Closes the connection and popup, then quits the worker looper and clears thread, so a later
	 * request call will start a new thread.
	 */
	final void stop() {
		disconnect();
		if(looper != null) {
			looper.quit();
			looper = null;
			thread = null;
		}
	}

	/**
	 * Sequence number of the current request, assigned by RequestLooper and used only in log
	 * lines.
	 */
	int connSeq = 0;
	final synchronized int nextSeq() {
		return ++sequence;
	}

	private String toJsonParams() {
		return JsonUtil.toJson(params);
	}
	
	private String userAgent() {
		String result = "";
        SsoLog.debug("user-agent=" + result);
		return result;
	}

	/**
	 * Runs from executeRequest's finally block and again from stop, so every step must tolerate
	 * fields that are already null. The popup is dismissed in its own try, so a failure while
	 * closing the connection still lets it be dismissed.
	 */
	private synchronized void disconnect() {
		try {
			if(connection != null) {
				if(connection instanceof HttpsURLConnection) {
					((HttpsURLConnection)connection).disconnect();
				}
				else {
					((HttpURLConnection)connection).disconnect();
				}
				connection = null;
			}
			
			// Params are released here, so the instance keeps no parameters after its first call.
			if(params != null) {				
				params.clear();
				params = null;
			}
		}
		catch(Exception ex) {
			SsoLog.debug("disconnect exception=" + ex.toString());
		}

		try {
			if(loadingPopup != null){
				SsoLog.debug("disconnect stop loadingPopup...");
				loadingPopup.dismiss();
				loadingPopup = null;
			}
		} catch(Exception ex) {
			SsoLog.debug("disconnect stop loadingPopup exception=" + ex.toString());
		}
	}
		
	/**
	 * String values give key=value, and any other value is read as a map whose entries are added
	 * at the top level with the outer key dropped. For {a="1", b={c="x y"}} the output is
	 * a=1&c=x%20y, in HashMap order. Keys and values pass through Uri.encode.
	 */
	private String buildQuery(RequestType type)	{		
		Set<String> s = params.keySet();		
		StringBuilder sb = new StringBuilder();
        Iterator<String> i = s.iterator();
        
		while (i.hasNext())
        {
			String key = i.next();
			
			if((params.get(key) instanceof String)) {
				sb.append(Uri.encode(key) + "=" + Uri.encode((String)params.get(key)) + "&");
			}
			else {
	            Map<String, String> mapValue = (Map<String, String>)params.get(key);
	            Set<String> s2 = mapValue.keySet();
	            Iterator<String> i2 = s2.iterator();
	            
				while (i2.hasNext()) {
					String key2 = i2.next();

	            	sb.append(Uri.encode(key2) + "=" + Uri.encode(mapValue.get(key2)) + "&");
				}
			}
        }
    	
		// Drops the trailing '&'; with no params the result is empty.
		if(sb.length() > 0 )
			sb.setLength(sb.length()-1);
		
		return sb.toString();            	
	}
	
	public void setShowLoading(boolean showLoading){
		this.showLoading = showLoading;
	}

	/**
	 * Runs on the worker thread from RequestHandler's what_start case. The outcome is posted to
	 * that same thread's handler, so it is handled only after this method returns and the finally
	 * block has disconnected.
	 */
	final void executeRequest(String url, RequestType type) {                
                try {
                String params = null;
                String method = "GET";
                
                // GET and DELETE put the query in the URL and add '?' even when the query is
                // empty; POST and PUT send the query as the body; SEND_TYPE_JSON sends params as
                // JSON with POST.
                switch (type) {
				case SEND_TYPE_GET:
					url += "?" + buildQuery(type);
					break;
				case SEND_TYPE_POST:					
					method = "POST";
					params = buildQuery(type);
					break;
				case SEND_TYPE_PUT:
					method = "PUT";
					params = buildQuery(type);
					break;
				case SEND_TYPE_DELETE:
					method = "DELETE";
					url += "?" + buildQuery(type);
					break;
				case SEND_TYPE_JSON:
					method = "POST";
					params = toJsonParams();
					break;
				default:
					url += "?" + buildQuery(type);
					params = null;
					break;
				}
                
                    URL u = new URL(url);

                    URLConnection uc = u.openConnection();
                    uc.setConnectTimeout(DefaultConstants.REQUEST_TIMEOUT);
        			uc.setReadTimeout(DefaultConstants.REQUEST_TIMEOUT);

        			uc.setRequestProperty("Accept", "application/json");
        			uc.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
        			uc.setRequestProperty("User-Agent", this.userAgent());

        			uc.setUseCaches(false);
        			
        			// The TLS context is built per request and set only on this connection, so the
        			// process-wide default socket factory is left as it is.
        			if ( u.getProtocol() != null && u.getProtocol().equalsIgnoreCase("https") ) {	
        				TrustManager[] trustAllCerts = { new SSOTrustManager() };
        				SSLContext sc = SSLContext.getInstance("TLS");				
        				sc.init(null, trustAllCerts, null);
        				HttpsURLConnection conn = (HttpsURLConnection) uc;
        				conn.setSSLSocketFactory(sc.getSocketFactory());
        				conn.setHostnameVerifier(HttpsURLConnection.getDefaultHostnameVerifier());

        				conn.setRequestMethod(method);
        				
        				this.connection = conn;
        			}else {
        				HttpURLConnection conn = (HttpURLConnection) uc;
        				conn.setRequestMethod(method);
        				
        				this.connection = conn;
        			}
                	
                	if(this.connection != null) {
	                	this.connection.setRequestProperty("Connection", "Close");
	                	this.connection.setConnectTimeout(DefaultConstants.REQUEST_TIMEOUT);
	                	this.connection.setReadTimeout(DefaultConstants.REQUEST_TIMEOUT);
	                	
	                	//전송할 데이터가 있을경우 파라미터설정해줌.
	        			if(params != null){			
	        				SsoLog.debug(params);
	        				
	        				this.connection.setRequestProperty("Content-Length", String.valueOf(params.getBytes().length));
	        				
	        				// The body is written before getInputStream, which then sends the
	        				// request and waits for the response.
	        				this.connection.setDoOutput(true);
	        				BufferedOutputStream wr = new BufferedOutputStream(this.connection.getOutputStream(), 8192);
	        				wr.write((params.getBytes("UTF-8")));
	        				wr.close();		
	        				
	        			} else {	        				
		        			SsoLog.debug("read prepare...setDoInput");
	
		        			this.connection.setDoInput(true);	        				
	        			}
	        			
	                	// getInputStream throws for HTTP error statuses such as 404, which ends in
	                	// the catch block as what_fail. readLine strips line breaks, so a
	                	// multi-line body is joined into one line.
	                	BufferedReader br = new BufferedReader(new InputStreamReader(this.connection.getInputStream(), "utf-8"), 8192);                	
	                	String line = null;
	                	String result = "";
	                	while((line = br.readLine()) != null){
	                		result += line;
	                	}
	                	
	        			br.close();               			
	                		
	                	SsoLog.info("requestChatMessage strUrl="+ url + ", result=" + result);
	                	
	                	Message msg = null;
	                	// For JSON requests only a trimmed body that starts with '{' and ends with
	                	// '}' counts as a result; a body such as "[1,2]" becomes what_fail. Other
	                	// types pass the raw body on.
	                	if (RequestType.SEND_TYPE_JSON == type) {
	        				String resultContent = result.trim();
	        				SsoLog.debug("API Result = " + resultContent);

	        				if (resultContent.startsWith("{") && resultContent.endsWith("}")) {
	        					msg = handler.obtainMessage(what_result, resultContent);
	        				} else {
	        					HttpResultListener.RequestError exObj = new HttpResultListener.RequestError(new Exception("Result is not JSON Format"), url);
	        					msg = handler.obtainMessage(what_fail, exObj);
	        				}
	                	} else {
	        				msg = handler.obtainMessage(what_result, result);
	        			}

	                	handler.sendMessage(msg);
                	}
                	else {
                		HttpResultListener.RequestError exObj = new HttpResultListener.RequestError(new Exception("Connection is null. 비정상 접속."), url);
                		Message msg = handler.obtainMessage(what_fail, exObj);
                		handler.sendMessage(msg);
                	}
                } catch (Exception ex) {
                	SsoLog.warn("conn_seq[" + connSeq + "] execute exception=" + ex.toString());

                	HttpResultListener.RequestError exObj = new HttpResultListener.RequestError(ex, url);
                	Message msg = null;
                	// SSL 증명서 이상으로 인한 통신 에러.
                	if (ex.getCause() != null && ex.getCause().getClass().equals(CertificateException.class)) {
                		msg = handler.obtainMessage(what_ssl_fail, exObj);
                	} else {
                		msg = handler.obtainMessage(what_fail, exObj);
                	}
    				handler.sendMessage(msg);
                }
                finally {
    				// Runs after the outcome message is queued; the handler still delivers it,
    				// because it forwards only msg.obj.
    				disconnect();
                } 
	}
	
	/**
	 * Parses a JSON object and merges its top-level entries into params; a key given again
	 * overwrites the earlier value.
	 */
	public void putParams(String params) {
		Map<String, Object> map = (Map<String, Object>) JsonUtil.fromJson(params, Map.class);

		Set<String> s = map.keySet();
		Iterator<String> i = s.iterator();

		while(i.hasNext()) {
			String key = i.next();
			
			this.params.put(key, map.get(key));
		}
	}
	
	public void request(final String strUrl, final RequestType type, final ResultHandler resultHandler) {	
		// A URL not starting with "http" (a prefix that also covers "https") is treated as a path
		// under DefaultConstants.getBaseUrl().
		final String url = strUrl.startsWith("http") ? strUrl : (DefaultConstants.getBaseUrl() + strUrl);
		
		// A second call while the worker thread exists is only logged, so one instance carries one
		// request at a time.
		if(thread == null){
			if(showLoading){
				try {
					// The popup is shown only when showLoading is set and the context is an
					// Activity; disconnect dismisses it.
					if(context != null && context instanceof Activity){
						loadingPopup = new LoadingPopup(context);
						loadingPopup.show();
					}
				} catch (Exception ex) {
					SsoLog.error(ex.getMessage());
				}
			}

			thread = new Thread(new RequestLooper(this, url, type, resultHandler));
			thread.setName("SSOTick");
			thread.start();
		}
		else
			SsoLog.debug("SSO does not support REUSE.");
	}
	
	/**
	 * Only sets a flag and does not interrupt a connection in progress. The next message
	 * RequestHandler sees, including the result, calls stop instead, so the ResultHandler is not
	 * notified.
	 */
	public void stopRequest() {
		stopRequested = true;
	}
}
