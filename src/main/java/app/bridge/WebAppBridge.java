/*
 * Exposes native actions to page script in a WebView. Each @JavascriptInterface method runs on a
 * WebView background thread, so most of them hop to the UI thread with runOnUiThread before
 * touching dialogs, views or activities. Work owned by the hosting screen (login, logout,
 * location, install checks, brightness, the main WebView) goes through BridgeCallback; dialogs,
 * loading indicators, the clipboard and external intents are handled here. One FullWebDialog is
 * shared through a static field, so any bridge instance can close a popup that another one opened.
 * Results reach the page either as return values or as javascript: URLs loaded into the WebView.
 */
package app.bridge;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Toast;

import com.weldano.ytpoc.R;
import com.weldano.ytpoc.view.WebBarcode;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import analytics.AnalyticsManager;
import app.dialog.DialogClickListener;
import app.dialog.FullWebDialog;
import app.dialog.LoadingManager;
import app.dialog.SafeDialogBuilder;
import app.dialog.TwoButtonDialog;
import app.home.HomeUtil;
import app.state.PocSession;
import app.util2.AppUtils;
import app.util2.DebugLog;
import app.util2.StringUtils;
import app.util2.ViewUtil;

public class WebAppBridge {
    /**
     * Static, so the popup opened by JSshowFullPopupDialog is visible to every bridge instance.
     * Each open overwrites it, and the close methods dismiss only the latest one.
     */
    public static FullWebDialog webfulldialog;
    Activity activity;
    final String TAG = WebAppBridge.class.getSimpleName();
    /**
     * Only JSappUpdate reuses this field; other methods build local intents.
     */
    Intent intent;
    /**
     * May be null, because PullPopupBridge's one-argument constructor passes null. Some methods
     * check it, while others call it directly and so need a bridge built with a callback.
     */
    private BridgeCallback callback = null;
    /**
     * Session singleton; JsgetHeight reads its s_height.
     */
    PocSession appInfo;


    public WebAppBridge(Activity activity, BridgeCallback passed_callback) {
        this.activity = activity;
        this.callback = passed_callback;
        DebugLog.logInfo(TAG, "callURL 콜백 처음 배정 1");
        // Constructed only for its side effects; the instance is not kept.
        new HomeUtil(activity);
        appInfo=PocSession.getInstance();

    }

    /**
     * Returns "Y" only when the network check passes and airplane mode is off. For example, a
     * connected device in airplane mode gives "N". It runs synchronously on the bridge thread, so
     * the page gets the value as the call's result.
     */
    @JavascriptInterface
    public String JSIsNetworkOn() {
        return (
                AppUtils.isNetworkOnCheck() && !AppUtils.isAirModeOn()) ? "Y" : "N";
    }

    @JavascriptInterface
    public void JSappUpdate() {
        DebugLog.logInfo(TAG, "JSappUpdate()");
        // Runs on the UI thread because it starts the store activity and then finishes this one,
        // so the user leaves the app.
        this.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("https://m.service.example:9443/appweb/commonPath/marketPath?pType=A"));
                activity.startActivity(intent);
                activity.finish();

            }
        });
    }


    @JavascriptInterface
    public void JSsendFacebookMassengerLink(final String whole_link_from_bridge) {
        DebugLog.logInfo(TAG, "JSsendFacebookMassengerLink ()" + whole_link_from_bridge);


        callback.getwebview();
        this.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Links without the share prefix are ignored. If the target package has a launch
                // intent, the link opens in that app; otherwise, or if anything throws, the store
                // page for that package opens instead.
                if (whole_link_from_bridge.contains("fb-messenger://share?link=")) {
                    Uri uri = Uri.parse(whole_link_from_bridge);
                    try {
                        if (activity.getPackageManager().getLaunchIntentForPackage("com.facebook.orca") != null) {
                            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                            activity.startActivity(intent);
                        } else {
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setData(Uri.parse("market://details?id=com.facebook.orca"));
                            activity.startActivity(intent);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse("market://details?id=com.facebook.orca"));

                        activity.startActivity(intent);
                    }
                }


            }
        });

    }

    /**
     * True only when getApplicationInfo finds the package; NameNotFoundException yields false.
     * None of the bridge methods here call it.
     */
    public boolean isMessengerAppInstalled() {
        PackageManager manager = activity.getApplicationContext().getPackageManager();
        boolean appInstalled = false;
        try {
            manager.getApplicationInfo("com.facebook.orca", 0);
            appInstalled = true;
        } catch (PackageManager.NameNotFoundException e) {
            appInstalled = false;
        }

        return appInstalled;

    }

    @JavascriptInterface
    public void JSshowFullPopupDialog(String pass_url) {
        DebugLog.logInfo(TAG, "JSshowFullPopupDialog()");
        //http 여부 검증
        final String check_url = StringUtils.chkPreHttpOnly(pass_url);
        this.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    DebugLog.logInfo(TAG, "callback_passed 콜백 값 있음");
                } else {
                    DebugLog.logInfo(TAG, "callback_passed 콜백 값 없음");
                }
                // Each call creates a new dialog and replaces the static reference. A dialog
                // already showing is not dismissed here, so only the most recent one can be closed
                // through the bridge.
                webfulldialog = new FullWebDialog(activity, check_url, callback);
                webfulldialog.show();

            }
        });
    }

    /**
     * Static check that needs no bridge instance. It returns true when getPackageInfo finds the
     * package; a missing package is logged by name and returns false.
     */
    public static boolean isInstalled(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
        } catch (PackageManager.NameNotFoundException e) {
            DebugLog.logInfo(context.getPackageName(), "Can not found [" + packageName + "]");
            return false;
        }
        return true;
    }


    @JavascriptInterface
    public void JSshowMenu(boolean visible) {
        DebugLog.logError(TAG, "JSshowMenu() deprecated! 2022/04");

    }

    @JavascriptInterface
    public void JSshowBarcode(String barcode, String barcodetitle) {
        DebugLog.logInfo(TAG, "JSshowMenu()");
        this.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // An empty barcode does nothing; an empty title falls back to a fixed default
                // title.
                if (StringUtils.isEmpty(barcode)) {
                    return;
                } else {
                    String title = barcodetitle;
                    if (StringUtils.isEmpty(barcodetitle)) {

                        title = "0한동";
                    }

                    Intent myIntent = new Intent(activity, WebBarcode.class);
                    myIntent.putExtra("barcode", barcode);
                    myIntent.putExtra("title", title);
                    // NO_HISTORY keeps the barcode screen out of the back stack once the user
                    // leaves it, and CLEAR_TOP removes any activities above an existing instance
                    // of it.
                    myIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY
                            | Intent.FLAG_ACTIVITY_CLEAR_TOP
                    );
                    activity.startActivity(myIntent);
                }

            }
        });

    }

    @JavascriptInterface
    public void JSisInstall(final String packageName) {
        DebugLog.logInfo(this.TAG, "JSisInstall()");
        this.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The install check is left to the host, so any answer reaches the page through
                // the callback's own implementation, not through a return value.
                if (callback != null)
                    callback.isinstall(packageName);
            }
        });
    }

    @JavascriptInterface
    public void JSshowFullPopupDialogCloseMove(final String closeAndMove) {
        DebugLog.logInfo(this.TAG, "JSshowFullPopupDialogClose( url )");
        this.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // Loads the target into the main WebView first and then closes the popup. The URL
                // goes through getUrlwithHeight and then chkPreHttp, the reverse nesting of
                // JSmoveURL.
                if (callback != null) {
                    WebView web = callback.getwebview();
                    web.loadUrl(StringUtils.chkPreHttp(StringUtils.getUrlwithHeight(closeAndMove)));
                }

                if (webfulldialog != null) {
                    webfulldialog.dismiss();
                }

            }
        });
    }

    @JavascriptInterface
    public void JShideSplash() {
        DebugLog.logInfo(this.TAG, "JShideSplash ()");
        this.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // No null check on callback here, so this call needs a bridge built with a
                // callback.
                callback.hideSplash();
            }
        });
    }

    @JavascriptInterface
    public void JSshowFullPopupDialogClose() {
        DebugLog.logInfo(TAG, "JSshowFullPopupDialogClose()");
        this.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Dismisses whichever dialog JSshowFullPopupDialog stored last, and does nothing
                // if none was ever opened. PullPopupBridge overrides this to close its own dialog
                // instead.
                if (webfulldialog != null) {
                    webfulldialog.dismiss();

                }
            }
        });
    }

    @JavascriptInterface
    public void sendEventToAppsflyer(final String event, String value) {
        DebugLog.logInfo(TAG, "sendEventToAppsflyer()");
        // Stays null when value is null or is not a valid JSON object; the event is then still
        // logged, with no values.
        Map<String, Object> eventValues = null;
        if (value != null) {
            try {
                JSONObject valueObj = new JSONObject(value);
                eventValues = new HashMap<>();

                // Copies every top-level key with its raw value. For example,
                // {"price":3,"item":"a"} becomes a map with price=3 and item="a". Nested objects
                // are stored as JSONObject values and are not flattened.
                for (Iterator iter = valueObj.keys(); iter.hasNext(); ) {
                    String key = String.valueOf(iter.next());
                    eventValues.put(key, valueObj.opt(key));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        AnalyticsManager.getInstance().logEvent(event, eventValues);
    }

    @JavascriptInterface
    public void JSgetLocation(final String value) {
        this.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                DebugLog.logInfo(TAG, "JSgetLocation():" + value);
                // The location string goes to the host unchanged.
                if (callback != null)
                    callback.getlocation(value);
            }
        });

    }

    @JavascriptInterface
    public void JSgetLocationPermit(final String value) {
        DebugLog.logInfo(TAG, "JSgetLocationPermit()");

    }

    @JavascriptInterface
    public void JSgetLocationInfo(final String value) {
        DebugLog.logInfo(TAG, "JSgetLocationInfo() = " + value);

    }

    @JavascriptInterface
    public void JSretryDialog(final String message) {
        DebugLog.logInfo(this.TAG, "JSretryDialog(msg) = " + message);
        this.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // No null check on callback, so this call needs a callback.
                callback.showRetryDialog(message);
            }
        });
    }


    @JavascriptInterface
    public void JSsendKakaoLink(final String title, final String image_url, final String moveUrl, String buttonText) {
        DebugLog.logInfo(TAG, "JSsendKakaoLink()");
        this.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Delegates to AppUtils on the UI thread, passing all four strings unchanged.
                AppUtils.sendKakaoLink(activity, title, image_url, moveUrl, buttonText);
            }
        });
    }

    @JavascriptInterface
    public void JShideLoading() {
        DebugLog.logInfo(TAG, "JShideLoading()");
        this.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // JSshowLoading and JShideLoading toggle LoadingManager's main indicator, while
                // JSshowLoader drives a separate bridge loading indicator.
                LoadingManager.setShowLoading(activity, false);

            }
        });
    }

    @JavascriptInterface
    public void JSshowLoading() {
        DebugLog.logInfo(TAG, "JSshowLoading()");
        this.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                LoadingManager.setShowLoading(activity, true);
            }
        });
    }

    @JavascriptInterface
    public void JSshowLoader(final boolean visible) {

        DebugLog.logInfo(this.TAG, "JSshowLoader()");
        this.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // true shows the bridge loader and false hides it; both run on the UI thread.
                if (visible) {
                    LoadingManager.showBrigeLoading(activity);
                } else {
                    LoadingManager.hideBridgeLoading();
                }
            }
        });
    }

    @JavascriptInterface
    public void JSstatusBarStyle(final String styleTxt) {
    }

    @JavascriptInterface
    public int JSgetStatusHeight() {
        // Returned if ViewUtil throws; otherwise the page gets the measured status bar height.
        int h = 10;
        try {
            h = ViewUtil.getStatusBarHeight(activity);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return h;
    }


    @JavascriptInterface
    public void JSsetCookie() {

        this.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                DebugLog.logInfo(TAG, "JSsetCookie()");
                // Calls flush() on the cookie instance held by PocSession, on the UI thread.
                PocSession.getInstance().getCookieInstance().flush();
            }
        });

    }

    @JavascriptInterface
    public void JSsetMarketing(boolean enabled) {
        DebugLog.logInfo(TAG, "JSsetMarketing()");
    }

    @JavascriptInterface
    public void JSsetPush(boolean enabled) {
        DebugLog.logInfo(TAG, "JSsetPush()");
    }


    @JavascriptInterface
    public String JSversion() {
        // Returned to the page synchronously: an empty string when there is no callback, otherwise
        // the host's version. JShome works the same way for the home URL.
        String version = "";
        if (callback != null) {
            version = callback.version();
        }
        return version;
    }

    @JavascriptInterface
    public String JShome() {
        String home = "";
        if (callback != null) {
            home = callback.gethomeurl();
        }
        return home;
    }

    @JavascriptInterface
    public void JSflogout() {
        DebugLog.logInfo(TAG, "JSflogout() called");
        this.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Logs out at once, with no confirmation; JSlogout asks the user first.
                callback.logout();
            }
        });
    }

    @JavascriptInterface
    public void JSlogout() {
        DebugLog.logInfo(TAG, "JSlogout() called");
        this.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                SafeDialogBuilder dialogbuilder = new SafeDialogBuilder(activity);
                // callback.logout() runs only when the listener receives which == 0; any other
                // button index does nothing.
                dialogbuilder.with(new TwoButtonDialog(activity)).title("로그아웃").contents("로그아웃 하시겠습니까?").okBtn("로그아웃").nokBtn("취소").dialogInterface(new DialogClickListener() {
                    @Override
                    public boolean onClick(int which, String text) {
                        if (which == 0) {
                            callback.logout();
                        }
                        return true;
                    }
                }).show();
                dialogbuilder.show();
            }
        });
    }

    @JavascriptInterface
    public void JSlogin(final String landingUrl) {
        DebugLog.logInfo(this.TAG, "JSlogin(String landingUrl ) = " + landingUrl);
        this.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Login navigation is left to the host, which receives the landing URL unchanged.
                if (callback != null)
                    callback.movelogin(landingUrl);


            }
        });
    }

    @JavascriptInterface
    public void JSmoveURL(final String landingUrl) {
        DebugLog.logInfo(this.TAG, "JSmoveURL( landingurl ) = " + landingUrl);
        this.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The URL goes through chkPreHttp and then getUrlwithHeight before it loads in the
                // main WebView. callback is used without a null check.
                callback.getwebview().loadUrl(StringUtils.getUrlwithHeight(StringUtils.chkPreHttp(landingUrl)));
            }
        });
    }

    @JavascriptInterface
    public void JSopenSSOExternal(final String ssourl) {
        DebugLog.logInfo(this.TAG, "JSSSOExternalWebView()");
        this.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // SSO URLs are passed to the host rather than opened here.
                if (callback != null)
                    callback.externalSso(ssourl);
            }
        });
    }

    @JavascriptInterface
    public void JSopenExternal(final String url) {
        DebugLog.logInfo(this.TAG, "JSExternalWebView()");
        this.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Any failure, such as no app able to handle the URI, is swallowed, and then
                // nothing visible happens.
                try {
                    Uri uri = Uri.parse(url);
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    activity.startActivity(intent);
                } catch (Exception e) {
                }

            }
        });
    }

    @JavascriptInterface
    public void JScopyToClipboard(final String copyTXT) {
        DebugLog.logInfo(this.TAG, "JScopyToClipboard()");


        this.activity.runOnUiThread(new Runnable() {

            @SuppressLint("NewApi")
            @Override
            public void run() {

                // Sets plain text under the label "text" as the primary clip, replacing the
                // previous clip, then shows a short toast.
                ClipData clip = ClipData.newPlainText("text", copyTXT);
                ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                clipboard.setPrimaryClip(clip);
                Toast.makeText(activity, "링크가 복사되었습니다.", Toast.LENGTH_SHORT).show();
            }
        });


    }

    @JavascriptInterface
    public void JSAppReview() {
        DebugLog.logInfo(this.TAG, "JSAppReview()");

        // Opens the store page for this app's own package id.
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("market://details?id=com.weldano.ytpoc"));
        activity.startActivity(intent);

    }

    @JavascriptInterface
    public void JSCall(final String phone) {
        DebugLog.logError(this.TAG, "JSCall() ");
        // ACTION_DIAL only opens the dialer with "tel:" plus the given number filled in. The user
        // still places the call, so no call permission is needed.
        activity.startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone)));


    }

    @JavascriptInterface
    public void JSmaxBrightness(final boolean isMax) {
        DebugLog.logInfo(this.TAG, "JSmaxBrightness(isMax) = " + isMax);
        this.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Brightness is changed by the host; no null check on callback.
                callback.maxBrightness(isMax);
            }
        });

    }

    @JavascriptInterface
    public void JSnotiCheck() {
        DebugLog.logInfo(this.TAG, "JSnotiCheck()");
        // Reads the notification state on the bridge thread. The page gets the result when its
        // setNotiCheck function is called with 'OFF' or 'ON', posted to the WebView's thread.
        final WebView webView = callback.getwebview();
        boolean state = AppUtils.areNotificationsEnabled(this.activity);
        if (!state) {

            //알림설정 off

            webView.post(new Runnable() {

                @Override
                public void run() {
                    webView.loadUrl("javascript:setNotiCheck('OFF')");
                }
            });
            // When notifications are off, the user is also prompted, and choosing button 0 opens
            // this app's notification settings.
            this.activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    SafeDialogBuilder twobuilder = new SafeDialogBuilder(activity);
                    twobuilder.with(new TwoButtonDialog(activity)).contents(activity.getResources().getString(R.string.dialog_finish)).title("알림설정").contents("[설정]에서 0한동 앱 접근권한을 허용해주세요.").okBtn("확인").nokBtn("취소").dialogInterface(new DialogClickListener() {
                        @Override
                        public boolean onClick(int which, String text) {
                            if (which == 0) {
                                Intent intent = new Intent();
                                // Android O and later use the official package extra. Lollipop
                                // through N use the same action with "app_package" and "app_uid"
                                // extras. Older versions fall back to this package's app details
                                // screen.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                    intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                                    intent.putExtra(Settings.EXTRA_APP_PACKAGE, activity.getPackageName());

                                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                    intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                                    intent.putExtra("app_package", activity.getPackageName());
                                    intent.putExtra("app_uid", activity.getApplicationInfo().uid);
                                } else {
                                    intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                                    intent.setData(Uri.parse("package:" + activity.getPackageName()));
                                }
                                activity.startActivity(intent);
                            }
                            return true;
                        }
                    }).show();
                    twobuilder.show();
                }
            });

        } else {
            webView.post(new Runnable() {

                @Override
                public void run() {
                    webView.loadUrl("javascript:setNotiCheck('ON')");
                }
            });
            //알림설정 on
        }

    }

    @JavascriptInterface
    public void JsgetHeight(final String callbackfun) {
        DebugLog.logInfo(TAG, "JsgetHeight()");
        // Only dotted identifiers pass. For example, "app.onHeight" is accepted, while "f();g"
        // fails the regex and the method returns without touching the WebView.
        if (callbackfun == null || !callbackfun.matches("[A-Za-z_$][\\w$.]*")) { // a function name only: nothing else runs as script
            return;
        }
        final WebView webView = callback.getwebview();

        webView.post(new Runnable() {

            @Override
            public void run() {
                // With callbackfun "onHeight" and s_height 812, this loads
                // javascript:onHeight(812). Posting it keeps loadUrl on the WebView's thread.
                webView.loadUrl("javascript:" + callbackfun + "(" + appInfo.s_height + ")");
            }
        });


    }
}
