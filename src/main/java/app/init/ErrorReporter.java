/*
 * Reports an app error to a server. The constructor builds a GET URL carrying the activity's UUID,
 * the error code and message, the app version, the device model and the OS release. send issues
 * that request on a new thread and logs the response code and body. The URL is built once, so
 * every call to send repeats the same report. Failures during the request are printed and dropped.
 */
package app.init;

import android.os.Build;
import android.os.Looper;

import com.weldano.ytpoc.activity.MainActivity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;

import app.util2.DebugLog;

public class ErrorReporter {
	
	private final StringBuffer url;

	private String tag = ErrorReporter.class.getSimpleName();
	
	public ErrorReporter(MainActivity activity, int errCd, String errMsg) {
		String encodeModel		= "";
		
		try {
			// If an encode call throws, the rest of the block is skipped: errMsg stays raw, and
			// the model stays empty if it was the first call, yet the URL is still built.
			encodeModel = URLEncoder.encode(Build.MODEL, "utf-8");
			errMsg = URLEncoder.encode(errMsg, "utf-8");
				
		} catch( Exception e) {
			e.printStackTrace();
		}
		
		// An int errCd is appended as decimal text, e.g. 500 yields errCd=500.
		url = new StringBuffer("https://m.service.example:9443").append("/appweb/api/AppErrorHist?").append("uid=").append(activity.getUUID()).append("&").append("errCd=").append(errCd).append("&")
		.append("errMsg=").append(errMsg).append("&").append("appType=").append("A").append("&").append("appVer=").append(activity.getMyVersionName(activity)).append("&")
		.append("dvcNm=").append(encodeModel).append("&").append("osVer=").append(Build.VERSION.RELEASE);
	}
	
	// HTTP GET request 
	private void sendGetRequest() throws IOException {

		String urlStr = url.toString();
		
		URL requestUrl = new URL(urlStr);
		
		HttpURLConnection con = (HttpURLConnection) requestUrl.openConnection();

		con.setRequestMethod("GET");

		con.setConnectTimeout(3000);
		con.setReadTimeout(3000);
		
		// getResponseCode sends the request; getInputStream then throws IOException for error
		// statuses, and the catch in send absorbs it.
		int responseCode = con.getResponseCode();
		
		DebugLog.logDebug(tag, "\nSending 'GET' request to URL : " + urlStr);
		DebugLog.logDebug(tag, "Response Code : " + responseCode);
		
		Charset charset = Charset.forName("UTF-8");
		BufferedReader in = new BufferedReader(new InputStreamReader(
				con.getInputStream(), charset));
		String inputLine;
		StringBuffer response = new StringBuffer();

		while ((inputLine = in.readLine()) != null) {
			response.append(inputLine);
		}
		in.close();

		//print result
		DebugLog.logDebug(tag, "response : " + response.toString());
	}
	
	public void send() {
		
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Looper.prepare gives this new thread a looper so that the later quitSafely and
				// loop calls have one to act on.
				Looper.prepare();
				
				try {
					sendGetRequest();
				}
				catch(Exception e) {
					e.printStackTrace();
				}
				// The looper is quit first, so loop() only runs what is queued and the thread ends.
				Looper.myLooper().quitSafely();
				Looper.loop();
			}
		}).start();
	}
}
