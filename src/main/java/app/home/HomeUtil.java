/*
 * Binds a set of home-screen helpers to one Activity: adding query parameters to URLs, tagging the
 * settings URL with flags read from preferences, resetting or ending the app, timestamps,
 * connectivity checks and one-button alerts. clearApplication and finishApplication both wrap
 * AppDataCleaner in the shared LoadingManager indicator. They show it only when it is not already
 * up and hide it afterwards. Every dialog goes through the SafeDialogBuilder made in the
 * constructor.
 */
package app.home;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import java.net.URI;
import java.net.URISyntaxException;
import java.text.SimpleDateFormat;
import java.util.Date;

import app.dialog.DialogClickListener;
import app.dialog.LoadingManager;
import app.dialog.OneButtonDialog;
import app.dialog.SafeDialogBuilder;

import app.util2.DebugLog;
import app.util2.PreferControl;
import app.util2.AppUtils;
import app.network.AppDataCleaner;
import app.state.PocSession;

public class HomeUtil {
  	String tag = "HomeUtil";
	Activity activity;
	private SafeDialogBuilder dialogHelper;

	public HomeUtil(Activity activity){
		this.activity = activity;
		dialogHelper = new SafeDialogBuilder(activity);
	}

	/**
	 * Rebuilds the URI from scheme, authority and path, then adds the raw query joined to
	 * appendQuery by '&' and the raw fragment after '#'. Example: path /p, query a=1, fragment f,
	 * plus "b=2" gives /p?a=1&b=2#f; with no query it gives /p?b=2. appendQuery goes in unencoded,
	 * so it must already be legal query text or the final parse throws URISyntaxException.
	 */
	public URI appendUri(String uri, String appendQuery) throws URISyntaxException {
		URI oldUri = new URI(uri);
		String newQuery = oldUri.getRawQuery(); // still encoded: an escaped '&' or '=' stays part of its value
		if (newQuery == null) {
			newQuery = appendQuery;
		} else {
			newQuery += "&" + appendQuery;
		}
		String fragment = oldUri.getRawFragment();
		return new URI(new URI(oldUri.getScheme(), oldUri.getAuthority(), oldUri.getPath(), null, null)
				+ "?" + newQuery + (fragment == null ? "" : "#" + fragment));
	}
	
	/**
	 * Returns url unchanged unless it contains the settings-main address and has no "fingerprint="
	 * yet, which keeps an already tagged URL from being tagged twice.
	 */
	public String chkUrlSetting(String url){
		DebugLog.logInfo(tag, "chkUrlSetting :" + url);
		
		// 설정 화면 URL에 생체인증 사용 여부, 자동로그인 여부 정보 추가.
		String fingerPrintUseType = "n";
		boolean useAutoLogin = false;
		String autoLoginType = "";
		if(url.indexOf("https://m.service.example:9443/setting/settingMain.do") >= 0 && !url.contains("fingerprint=")){
			if(new PreferControl(activity).getPrefer("isFingerprintAuth", "N").equals("Y")){
				fingerPrintUseType = "y";
			}
			autoLoginType = "n";
			useAutoLogin = new PreferControl(activity).getPrefer("isSSOAutoLogin", false);
			if(useAutoLogin)
				autoLoginType = "y";
			
			// Each append parses the previous result, so with query x=1, fingerprint "Y" and
			// auto-login off the URL ends in ?x=1&fingerprint=y&available=n&isautologin=n. If an
			// append throws, the error is logged and url keeps the appends that had already
			// succeeded.
			try {
				 url = appendUri(url, "fingerprint=" + fingerPrintUseType).toString();
				 url = appendUri(url, "available=" + "n").toString();
				 url = appendUri(url, "isautologin=" + autoLoginType).toString();
			} catch (Exception e) {
				DebugLog.logError("HomeUtil", e.getMessage());
			}
		}

		return url;
	}
	
	/**
	 * Session state is reset before cleaning. The loading indicator is hidden after the cleaner,
	 * also when it fails.
	 */
	public void clearApplication(){
		AppUtils.removeJSessionCookies();
		PocSession.getInstance().ISLogin = false;
		PocSession.getInstance().simLoginCardNum16 = "";
		PocSession.getInstance().simLoginCardType = "";

		// A loader opened by the caller is reused, and it is hidden on both the success and the
		// failure path, whoever showed it.
		if(!LoadingManager.isLoading()){
			LoadingManager.showLoading(activity);
		}

		try {
			AppDataCleaner cleaner = new AppDataCleaner(activity);
			cleaner.clear();
			LoadingManager.hideLoading();
		} catch (Exception e) {
			e.printStackTrace();
			LoadingManager.hideLoading();
		}
	}

	/**
	 * Runs the same cleaner as clearApplication but leaves PocSession fields alone, then finishes
	 * the activity and requests a process kill. If the cleaner throws, the activity is still
	 * finished and the loader hidden, but requestKillProcess is not reached.
	 */
	public void finishApplication(){
		if(!LoadingManager.isLoading()){
			LoadingManager.showLoading(activity);
		}

		try {
			AppDataCleaner cleaner = new AppDataCleaner(activity);
			cleaner.clear();
			activity.finish();
            requestKillProcess();
			LoadingManager.hideLoading();
		} catch (Exception e) {
			e.printStackTrace();
			activity.finish();
			LoadingManager.hideLoading();
		}
	}

	/**
	 * Builds 17 digits from the current time in the default time zone. A time of 14:05:09.042
	 * gives a string ending in 140509042.
	 */
	public synchronized String getReqTime(){
    	SimpleDateFormat SDF = new SimpleDateFormat("yyyyMMddHHmmssSSS");
    	long now = System.currentTimeMillis();
    	return SDF.format(new Date(now));
    }

	public static void setCRM(String url){}

	public static void showFullPopupDialogForWeb(String webUrl){}

	/**
	 * From API 23 it checks only the active network. Below that it is true when Wi-Fi or mobile
	 * reports connected, so other transports don't count. Any exception is printed and leaves the
	 * result false.
	 */
	public synchronized boolean isNetworkConnected(){
		boolean retVal = false;
  		DebugLog.logDebug(tag, "isNetworkConnected() Build.VERSION.SDK_INT = " + Build.VERSION.SDK_INT);

		try {
			ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
			
			if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M){
				NetworkInfo mActiveNetwork = cm.getActiveNetworkInfo();
				retVal = mActiveNetwork != null && mActiveNetwork.isConnected();
			}else{
	            boolean isWifiConn = false;
	            boolean isMobileConn = false;
	            
	            NetworkInfo networkInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
	            if(networkInfo!=null) {
	            	isWifiConn =networkInfo.isConnected();
	            }
	            
	            networkInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
	            if(networkInfo!=null){
	            	isMobileConn = networkInfo.isConnected();
	            }
	            
	            DebugLog.logDebug(tag, "isWifiConn= " + isWifiConn + ", isMobileConn= " + isMobileConn + ", isBleConn= false");
	            retVal = isWifiConn || isMobileConn;
			}
		} catch (Exception e) {			
			e.printStackTrace();
		}
		
		DebugLog.logDebug(tag, "retVal = " + retVal);
		
		return retVal;
	}

	public void networkAlert(){
		dialogHelper.with(new OneButtonDialog(activity))
				.contents("네트워크가 불안정합니다. 잠시 후 다시 시도해 주세요")
				.dialogInterface(new DialogClickListener() {
					@Override
					public boolean onClick(int buttonId, String str) {
						 // Acknowledging the alert also hides a loader that was still up when the
						 // alert opened.
						 LoadingManager.hideLoading();
						 return true;
					}
				})
				.show();
	}

    /**
     * Below API 8 the package is restarted; otherwise its background processes are killed and the
     * PocSession instance is cleared.
     */
    public void requestKillProcess(){
        if(AppUtils.getSdkVersion()<Build.VERSION_CODES.FROYO){
            ActivityManager am = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
            am.restartPackage(activity.getPackageName());
        } else {
            ActivityManager am = (ActivityManager)activity.getSystemService(Context.ACTIVITY_SERVICE);
            am.killBackgroundProcesses(activity.getPackageName());
            PocSession.clearInstance();
        }
    }

    public void showAlertDialog(int resId) {
        String msg = activity.getResources().getString(resId);

        dialogHelper.with(new OneButtonDialog(activity))
                .contents(msg)
                .show();
    }

    public void showAlertDialog(String msg) {
		// Shows nothing when there is no activity or it is finishing.
		if(this.activity!=null && !this.activity.isFinishing()) {
			dialogHelper.with(new OneButtonDialog(this.activity))
					.contents(msg)
					.show();
		}
    }
}
