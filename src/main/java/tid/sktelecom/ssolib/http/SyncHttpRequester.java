/*
 * Performs a blocking POST of the JSON params and returns an HttpSyncResponse. Callers set the URL
 * and params, then call execute. execute starts a PostTask from the main thread and waits on lock
 * until the task marks done. The task fills the shared response, signals the waiter, and then
 * clears the connection, params and url. The response starts as "FAIL"; it becomes "OK" with the
 * body only for a JSON-object reply, or "SSL_VERIFY_FAIL" for a certificate cause.
 */
package tid.sktelecom.ssolib.http;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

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
import tid.sktelecom.ssolib.common.SsoLog;
import tid.sktelecom.ssolib.manager.SSOTrustManager;
import tid.sktelecom.ssolib.model.HttpSyncResponse;

public class SyncHttpRequester {
		
		private Context context = null;
		private URLConnection connection = null;
		private HashMap<String, Object> params = null;
		private HttpSyncResponse response;
		private String url;
		/**
		 * Guards done: PostTask sets done and notifies while holding it, and execute waits while
		 * holding it.
		 */
		private final Object lock = new Object();
		private boolean done;
		
		public SyncHttpRequester(Context context) {
			this.context = context;
		}
		
		private String userAgent() {
			String result = "";
	        SsoLog.debug("user-agent=" + result);
			return result;
		}

		public void setUrl(String url){
			// A URL not starting with "http" (a prefix that also covers "https") is treated as a
			// path under DefaultConstants.getBaseUrl().
			this.url = (url.startsWith("http") ? url : (DefaultConstants.getBaseUrl() + url));
		}
		
		private String toJsonParams() {
			return JsonUtil.toJson(params);
		}
		
		public HttpSyncResponse execute(){
			response = new HttpSyncResponse();
			response.setResultCode("FAIL");
			
			// Without a URL the preset FAIL response is returned at once and no task starts.
			if(url == null)
				return response;

	        // The AsyncTask is always started from the main thread: directly when the caller is
	        // already on it, otherwise through a Runnable posted to the main Looper, which builds
	        // the JSON body when it runs.
	        if(Looper.myLooper() == Looper.getMainLooper()) {
				new PostTask().execute(new String[]{url, this.toJsonParams()} );
			} else {
				Handler mainHandler = new Handler(Looper.getMainLooper());

				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						new PostTask().execute(new String[]{url, toJsonParams()} );
						
					}
				});
			}

			// The caller blocks until done, and the loop waits again after any wakeup that comes
			// before done is set. On interrupt the response is returned as it stands, which may
			// still be the preset FAIL while the task is running.
			try {
				synchronized(lock) {
					while(!done) lock.wait();
				}
			} catch (InterruptedException e) {
				SsoLog.warn(e.toString());
			}
			
			return response;
		}
		
		/**
		 * Merges the top-level entries of a JSON object into params and creates the map on first
		 * use; a key given twice keeps the later value.
		 */
		public void putParams(String params) {
			Map<String, Object> map = (Map<String, Object>) JsonUtil.fromJson(params, Map.class);
			Set<String> s = map.keySet();

			if(this.params == null)
				this.params = new HashMap<String, Object>();
			
			Iterator<String> i = s.iterator();
			
			while(i.hasNext()) {
				String key = i.next();
				this.params.put(key, map.get(key));
			}
		}
		
		private class PostTask extends AsyncTask {

			/**
			 * Locks on the task, not on the outer instance. It runs after done is signalled, so
			 * execute can return while these outer fields are still being cleared.
			 */
			private synchronized void cleanup() {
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
					
					if(params != null) {				
						params.clear();
						params = null;
					}
					
					if(url != null)
						url = null;
					
				} catch(Exception ex) {
					SsoLog.debug("disconnect exception=" + ex.toString());
				}
			}

			
			@Override
			protected Object doInBackground(Object[] args) {
				// execute passes the arguments as {url, JSON body}.
				String[] params = (String[]) args;

				if(params.length != 2)
					return null;
            	
				String url = params[0];
            	String jsonParams = params[1];
            	String result = "";
				
				try{
					URL u = new URL(url);
					URLConnection uc = u.openConnection();
	            	uc.setConnectTimeout(DefaultConstants.REQUEST_TIMEOUT);
	            	uc.setReadTimeout(DefaultConstants.REQUEST_TIMEOUT);
	            	uc.setRequestProperty("Accept", "application/json");
	            	uc.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
	            	uc.setRequestProperty("User-Agent", userAgent());

					uc.setUseCaches(false);
					
					if(url.startsWith("https://")) {	
						// for https 인증서 처리
						TrustManager[] trustAllCerts = new TrustManager[] { new SSOTrustManager() };
						SSLContext sc = SSLContext.getInstance("TLS");
						sc.init(null, trustAllCerts, null);
						HttpsURLConnection conn = (HttpsURLConnection) uc;
						conn.setSSLSocketFactory(sc.getSocketFactory());
						conn.setRequestMethod("POST");
						connection = conn;
					} else {
						HttpURLConnection conn = (HttpURLConnection) uc;
						conn.setRequestMethod("POST");
						connection = conn;
					}
					
	            	if(connection != null){
	    	        	connection.setRequestProperty("Connection", "Close");
	    	        	connection.setConnectTimeout(DefaultConstants.REQUEST_TIMEOUT);
	    	        	
	    	        	//POST로 던지는 데이터가 있을경우 파라미터설정해줌.
	        			if(jsonParams != null){			
	        				SsoLog.debug(jsonParams);
	
	        				connection.setRequestProperty("Content-Length", String.valueOf(jsonParams.getBytes().length));
	
	        				// With a body, output is enabled and the body is written before
	        				// getInputStream sends the request; an HTTP error status makes
	        				// getInputStream throw, which ends as FAIL.
	        				connection.setDoOutput(true);
	        				BufferedOutputStream wr = new BufferedOutputStream(connection.getOutputStream());
	        				wr.write((jsonParams.getBytes("UTF-8")));
	        				wr.close();
	        			} else {	        				
		        			SsoLog.debug("read prepare...setDoInput");
	
		        			connection.setDoInput(true);	        				
	        			}
	        			
	        			BufferedReader br = new BufferedReader(new InputStreamReader(connection.getInputStream(), "utf-8"));
	        			String line = null;
	        			result = "";
	                	// readLine drops line breaks, so the body is joined into one line before
	                	// the JSON check.
	                	while((line = br.readLine()) != null){
	                		result += line;
	                	}
	                	
	        			br.close();               			
	                		
	                	SsoLog.info("requestChatMessage strUrl="+ url + ", serverResponse=" + result);

	        			String resultContent = result.trim();
	        			SsoLog.debug("API Result = " + resultContent);

		        		// Only a trimmed body shaped like a JSON object counts as OK; for example,
		        		// "[]" gives FAIL with no result set.
		        		if(resultContent.startsWith("{") && resultContent.endsWith("}")){
		        			response.setResultCode("OK");
		        			response.setResult(resultContent);
		        		}else {
		        			response.setResultCode("FAIL");
		        		}
	            	}
	            	else {
	            		response.setResultCode("FAIL");
	            	}
				}catch(Exception ex){
					SsoLog.warn(ex.toString());
					// SSL 증명서 이상으로 인한 통신 에러.
            		if (ex.getCause() != null && ex.getCause().getClass().equals(CertificateException.class)) {
            			// Reached only when the exception's direct cause is exactly
            			// CertificateException; every other exception gives FAIL.
            			SsoLog.error("server ssl check fail");
            			response.setResultCode("SSL_VERIFY_FAIL");
            		} else {
            			response.setResultCode("FAIL");
            		}
				} finally {
					// done is set only after response has its final code, so an execute call that
					// returns normally sees that code; cleanup runs afterwards.
					synchronized(lock) {
						done = true;
						lock.notifyAll();
					}
					
					cleanup();
				}

				return result;
			}
		}
	}
