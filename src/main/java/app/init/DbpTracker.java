/*
 * Sends one tracking GET request from its own background thread. run prepares a Looper and calls
 * sendTrackerRequest, which builds a query from a fixed site value plus, when the user has not
 * limited ad tracking, the advertising ID. It then requests the tracker URL with 3-second timeouts
 * and logs the response code. The advertising ID is also stored as the "uuid" preference.
 * Exceptions inside the request are printed and swallowed, so a failed send never reaches the
 * caller.
 */
package app.init;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import app.util2.DebugLog;
import app.util2.PreferControl;

public class DbpTracker extends Thread {
	
	private String tag = DbpTracker.class.getSimpleName();
	private final Context context;

	public DbpTracker(Context context) {
		this.context = context;
	}
	
	private void sendTrackerRequest() {
		HttpURLConnection con = null;
		String urlStr = null;
		
		try {
			Map<String, String> trackParam = new HashMap<String, String>();
						
			StringBuilder query = new StringBuilder(100);
			query.append( '?' );
			
			ApplicationInfo applicationInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			Bundle bundle = applicationInfo.metaData;
			
			trackParam.put("site", "201");
			
			// getAdvertisingIdInfo blocks and is not allowed on the main thread, which is why this
			// runs inside the thread's run.
			AdvertisingIdClient.Info idInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
			boolean limitAdTrackingEnabled = idInfo.isLimitAdTrackingEnabled();
			
			// adid is sent and saved only when ad tracking is not limited; otherwise the query
			// carries only site.
			if(!limitAdTrackingEnabled) {
				String adid = idInfo.getId();
				
				trackParam.put("adid", adid);
				
				PreferControl.getInstance().setPrefer("uuid", adid);
			}
			
			// HashMap iteration order is not fixed, so the parameter order in the URL may vary.
			for( String key : trackParam.keySet()) {
				query.append(key);
				query.append( '=' );
				// URLEncoder turns spaces into '+', so they are rewritten as %20; e.g. "a b"
				// becomes a%20b.
				query.append(URLEncoder.encode(trackParam.get(key) , "UTF-8").replaceAll("\\+", "%20"));
				query.append( '&' );
			}
			
			// substring drops the trailing '&' left by the loop, e.g. "?site=201&" becomes
			// "?site=201".
			urlStr = "https://dbp.service.example/tracker" + query.substring(0, query.length() - 1);
			
			DebugLog.logDebug(tag, "DBP urlStr = " + urlStr);
			
			URL requestUrl = new URL(urlStr);

			con = (HttpURLConnection) requestUrl.openConnection();
			
			con.setConnectTimeout(3000);
			con.setReadTimeout(3000);

			// getResponseCode is what actually connects and sends the request.
			int responseCode = con.getResponseCode();
			
			if(responseCode != 200) {
				DebugLog.logError(tag, "ERROR! DBP API return : " + responseCode);
			} else {
				DebugLog.logDebug(tag, "DBP API return : " + responseCode);
			}
			
		} catch(Exception e) {
			e.printStackTrace();
		} finally {
			if(con != null)
				con.disconnect();
		}
	}

	@Override
	public void run() {
		super.run();
		
		Looper.prepare();
		
		sendTrackerRequest();
				
		// quit first, so loop() only runs what is queued and the thread ends
		Looper.myLooper().quitSafely();
		Looper.loop();
	}
}
