/*
 * Keeps one process-wide loading dialog in static fields and shows or hides it for page loads and
 * bridge calls. The bridge-loading and web-page-loading flags act as locks: hideLoading leaves the
 * dialog up while either is set. hideBridgeLoading and setShowLoading(false) dismiss it
 * regardless. The dialog is created lazily, with the context of the showing call, and reused until
 * dismissed. The methods touch dialogs and unsynchronized static fields, so they belong on the
 * main thread.
 */
package app.dialog;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;

import app.util2.DebugLog;

public class LoadingManager {
	/**
	 * Null when no dialog exists or after a failed dismiss, so the next show creates a new one.
	 */
	private static LottieLoadingDialog loadingDialog;

	
	static String logTag = "LoadingDialog";

	/**
	 * Reported by isLoading. setLoading changes it without touching the dialog.
	 */
	private static boolean loading;
	
	private static boolean bridgeLoading = false;

	/**
	 * 웹페이지 로딩표시 여부
	 */
	private static boolean webPageLoading = false;

	/**
	 * True only while setShowLoading(context, true) runs, since that method resets it to false at
	 * its end. A direct showLoading call therefore returns without showing.
	 */
	private static boolean showLoadingEnabled = false;

	/**
	 * Counts showLoading calls that pass the guards; used only in the log line.
	 */
	static int loadingCount=0;

	/**
	 * Dismisses even while webPageLoading is set. With no dialog nothing changes, and
	 * bridgeLoading keeps its value.
	 */
	public static void hideBridgeLoading() {

    	try {

    		DebugLog.i(logTag, "<===========  hideLoading dismiss");

    		if (loadingDialog != null) {
    				loading = false;
    				loadingDialog.dismiss();
    				loadingDialog = null;
    				bridgeLoading = false;		
    		}
    	}
    	catch (Exception ex) {
    		loadingDialog = null; // its window is gone: the next show makes a new one
    		bridgeLoading = false;
    	}

    }

	public static void hideLoading() {

    	try {

    		DebugLog.i(logTag, "<----------  hideLoading dismiss");

    		if (loadingDialog != null) 
    		{
    			if(bridgeLoading)//브릿지 로딩인 경우는 hide시키지 않음..
        			return;
    			
    			if(webPageLoading)//웹뷰 로딩중....
    				return;
    			
				loading = false;
				loadingDialog.dismiss();
				loadingDialog = null;
    		}
    	}
    	catch (Exception ex) {
    		loadingDialog = null; // its window is gone: the next show makes a new one
    	}

    }

	public static boolean isLoading() {
		return loading;
	}

	public static void setLoading(boolean loading) {
		LoadingManager.loading = loading;
	}
	
	public static void setShowLoading(Context context, boolean enable) {
		LoadingManager.showLoadingEnabled = enable;
		
		DebugLog.d(logTag, "LoadingDialog.show_loaing  = " + showLoadingEnabled);
		
		if(showLoadingEnabled){
			showLoading(context);
		}else{
			 try {
					DebugLog.i(logTag, "<---------- setShowLoading() hideLoading dismiss");
			        if (loadingDialog != null) {
			            loading = false;
			            loadingDialog.dismiss();
			            loadingDialog = null;
			        }
			 }
		     catch (Exception ex) {
		    	 ex.printStackTrace();
		    	 loadingDialog = null;
			}
		}
		
		showLoadingEnabled = false;
	}

	public static void setWebPageLoading(boolean loading) {
		webPageLoading = loading;
	}

	/**
	 * Unlike showLoading, this ignores the splash state and the display flag. It marks bridge
	 * loading so hideLoading cannot close the dialog.
	 */
	public static void showBrigeLoading(Context context){
		
		DebugLog.i(logTag, "<=============  show loading isbridge...");
		
		try {
			if (loadingDialog == null) {

				loadingDialog = new LottieLoadingDialog(context);

				loadingDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
				loadingDialog.setCanceledOnTouchOutside(false);
				loadingDialog.setCancelable(true);

			}

			loading = true;
			loadingDialog.show();
			bridgeLoading = true;
			
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}


	public static void showLoading(Context context) {

		SplashController splashcontroller = SplashController.getInstance();
		splashcontroller.setContext(context);

		// the splash state is always queried, even when loading display is disabled
		if (splashcontroller.isSplashShowing() | !showLoadingEnabled) {
			return;
		}

		DebugLog.i(logTag, "<----------  show loading [ " + loadingCount++ +" ]");

		try {
			if (loadingDialog == null) {

				loadingDialog = new LottieLoadingDialog(context);

				loadingDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
				loadingDialog.setCanceledOnTouchOutside(false);
				loadingDialog.setCancelable(true);

			}

			loading = true;
			loadingDialog.show();
			 
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
}
