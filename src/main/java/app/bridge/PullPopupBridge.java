/*
 * JavaScript bridge for pages shown inside a FullWebDialog popup. It inherits every WebAppBridge
 * call, but page moves and closing act on the one dialog handed over through setDialogInstance,
 * not on the main WebView or the shared static dialog. Until that setter runs, these three calls
 * do nothing, so the owner must attach the dialog after creating the bridge. URLs load into the
 * popup exactly as received, with no scheme or height processing.
 */
package app.bridge;

import android.app.Activity;
import android.webkit.JavascriptInterface;

import app.dialog.FullWebDialog;
import app.util2.DebugLog;

public class PullPopupBridge extends WebAppBridge {
    /**
     * Kept here because the parent's callback field is private and this subclass cannot reach it.
     */
    BridgeCallback bridgeCallback;

    public PullPopupBridge(Activity activity) {
        super(activity,null);
    }


    public PullPopupBridge(Activity activity, BridgeCallback passed_callback)
    {
        super(activity,passed_callback);
        this.bridgeCallback=passed_callback;
    }

    /**
     * Null until setDialogInstance is called, which is why every use below checks it first.
     */
    FullWebDialog popupDialog;
    //페이지 이동만 하면된다 ..


    @JavascriptInterface
    @Override
    public void JSmoveURL(final String landingUrl) {
        DebugLog.logInfo("AndroidBridge_Small","JSmoveURL( landingurl )_pullpopup");
         activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (popupDialog!=null)
                    popupDialog.getPopupWebView().loadUrl(landingUrl);
            }
        });
    }

    @JavascriptInterface
    @Override
        public void JSshowFullPopupDialogClose() {
        DebugLog.logInfo("AndroidBridge_Small","JSshowFullPopupDialogClose_pullpopup()");
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(popupDialog!=null)
                {
                    DebugLog.logInfo("AndroidBridge_Small", "JSshowFullPopupDialogClose_pullpopup() dismiss called");
                    popupDialog.dismiss();
                }
            }
        });
    }
    @JavascriptInterface
        public void JsMovePage(final String url) {
        DebugLog.logInfo("AndroidBridge_Small","JsMovePage( url )_pullpopup()");
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (popupDialog!=null)
                    popupDialog.getPopupWebView().loadUrl(url);
            }
        });
    }



    public void  setDialogInstance(FullWebDialog popupDialog)
    {
        this.popupDialog=popupDialog;
    }









}
