/*
 * Hosts the app's main WebView and decides what every page load, popup, dialog, file pick and
 * error inside it turns into. The activity first builds the controller, then calls webview(bridge)
 * once: that call configures settings, sets the user agent, exposes the bridge to scripts as
 * "pocmobile", and installs one WebChromeClient for popups, JS dialogs and file picking and one
 * WebViewClient for routing, load tracking and errors. Links to pages outside the app's own https
 * hosts, and custom schemes, are handed to other apps through intents. A missing handler app leads
 * to an install dialog. Connection failures get one reload before the common error page is shown.
 */
package app.bridge;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.facebook.FacebookSdk;
import com.weldano.ytpoc.ApplicationClass;
import com.weldano.ytpoc.R;
import com.weldano.ytpoc.activity.MainActivity;

import app.dialog.DialogClickListener;
import app.dialog.LoadingManager;
import app.dialog.OneButtonDialog;
import app.dialog.SafeDialogBuilder;
import app.dialog.TwoButtonDialog;
import app.home.PocApplicationUtil;
import app.init.ErrorReporter;
import app.script.OnePassUrlResolver;
import app.script.PocMobileScriptRunner;
import app.state.PocSession;
import app.util2.AppUtils;
import app.util2.DebugLog;
import app.util2.PreferControl;
import app.util2.StringUtils;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;

/**
 * Scripts are switched on in webview(); the annotation only silences the lint warning for that
 * call.
 */
@SuppressLint("SetJavaScriptEnabled")
public class WebViewController {

    /**
     * Log tag for every DebugLog call in this class and its anonymous clients.
     */
    private String tag = WebViewController.class.getSimpleName();
    public WebView mWebView; // 웹뷰
    /**
     * True until the first onPageStarted. That first load shows no loading indicator; every later
     * load does.
     */
    private boolean firstPageLoad = true;
    private MainActivity activity;
    private View rootView;
    /**
     * Set when the current page is on the payment host, when a security-app scheme is opened, or
     * when the ISP payment is cancelled; this class only ever sets it to true.
     */
    private boolean paymentPending;
    private SafeDialogBuilder dialogBuilder;
    /**
     * Preference singleton, taken once in the constructor and used for the main-page flag, the
     * "use_yn" lookup and the stored uuid.
     */
    private final PreferControl prefs;

    /**
     * Both counters are reset to 0 at every onPageStarted.
     */
    private int loadStep;
    private int loadRetry;

    /**
     * Stays null until webview(bridge) stores the object that pages reach as "pocmobile".
     */
    private WebAppBridge bridge;
    /**
     * Static, so one flag is shared by every controller. It blocks a second reload while one
     * reload of a failed page is in flight, and is cleared by the constructor, onPageStarted and
     * onPageFinished.
     */
    private static boolean retrying;

    /** Hosts whose https pages may be shown in a view that carries the pocmobile bridge: the app's own and its payment page. */
    private static final List<String> BRIDGE_HOSTS = Arrays.asList(
            "m.service.example", "m.mobile-web.example", "m.portal.example", "mobile.inicis.com");

    /** True for an https page of BRIDGE_HOSTS; any other page opens outside the app, away from the bridge. */
    public static boolean isAppPage(String url) {
        Uri uri = Uri.parse(url);
        return "https".equalsIgnoreCase(uri.getScheme()) && uri.getHost() != null
                && BRIDGE_HOSTS.contains(uri.getHost().toLowerCase());
    }

    /**
     * Requires that the given view contains R.id.mWebViewMain. Nothing loads until webview(bridge)
     * has been called.
     */
    public WebViewController(MainActivity activity, View view) {
        this.activity = activity;
        this.rootView = view;
        mWebView = (WebView) view.findViewById(R.id.mWebViewMain);
        // The runner is created with the current bridge field, and that field is still null at
        // this point because only webview() sets it.
        new PocMobileScriptRunner(this.activity, mWebView, bridge);

        prefs = PreferControl.getInstance();
        // Clears the static retry flag so that a reload left pending by an earlier controller
        // cannot block this one.
        retrying = false;
    }

    public WebView getWebView() {
        return mWebView;
    }

    /**
     * Package-private handle on the settings, filled in by webview().
     */
    WebSettings settings;

    /**
     * Must run once before any page is loaded: it sets the bridge, the settings, the user agent
     * and both clients, then returns the same mWebView.
     */
    @SuppressLint("NewApi")
    public WebView webview(WebAppBridge bridge) {
        this.bridge = bridge;
        // One builder is shared by the alert and confirm handlers below, and each dialog replaces
        // its content through with(...).
        SafeDialogBuilder sDialog = new SafeDialogBuilder(activity);

        settings = mWebView.getSettings();
        settings.setSaveFormData(false);
        settings.setJavaScriptEnabled(true);
        settings.setSupportZoom(true);
        settings.setAllowFileAccess(true);
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
        settings.setSupportMultipleWindows(true);
        settings.setDomStorageEnabled(true);
        settings.setBuiltInZoomControls(true);

        // The app cache is off and the cache mode is LOAD_NO_CACHE; together with clearCache in
        // onPageStarted, every page is fetched again from the network.
        settings.setAppCacheEnabled(false);


        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);


        settings.setRenderPriority(WebSettings.RenderPriority.HIGH);
        settings.setSavePassword(false);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        // Multiple windows must be supported, or onCreateWindow below is never called for
        // window.open and target links.
        settings.setSupportMultipleWindows(true);

        // The user agent is built only after the other settings, so it extends the agent string
        // that the WebView already reports.
        applyUserAgent();

        try {

            //  Google Webview has Zoom Controls at lower right corner - hide it
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                // Hides the on-screen zoom buttons, while pinch zoom stays on through
                // setBuiltInZoomControls(true).
                settings.setDisplayZoomControls(false);
            }
        } catch (Exception ex) {
            DebugLog.logError(tag, ex.getMessage());
        }

        if (AppUtils.getSdkVersion() > Build.VERSION_CODES.HONEYCOMB_MR2) {
            settings.setTextZoom(100);//글자크기를 폰에 상관없이 100%로 고정
        }

        // KITKAT_WATCH is API 20, so this branch runs from API 21 on, where mixed-content modes
        // and per-view third-party cookie rules exist; a failure here is ignored.
        if (AppUtils.getSdkVersion() > Build.VERSION_CODES.KITKAT_WATCH) {
            try {
                settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
                CookieManager mCookieManager = CookieManager.getInstance();
                mCookieManager.setAcceptCookie(true);
                mCookieManager.setAcceptThirdPartyCookies(mWebView, true);
            } catch (Exception e) {

            }
        }


        mWebView.setFocusable(true);
        mWebView.setFocusableInTouchMode(true);
        mWebView.setHorizontalScrollBarEnabled(false);
        mWebView.clearHistory();
		// From here on, every page shown in this view can call the bridge as window.pocmobile.
		mWebView.addJavascriptInterface(bridge, "pocmobile");

        mWebView.setWebChromeClient(new WebChromeClient() {

            @Override
            public boolean onCreateWindow(WebView view, boolean isDialog,
                                          boolean isUserGesture, Message resultMsg) {
                // Each popup gets a fresh WebView that has scripts on but none of the main view's
                // other settings, and that view is shown inside a plain Dialog.
                WebView newWebView = new WebView(activity);
                WebSettings webSettings = newWebView.getSettings();
                webSettings.setJavaScriptEnabled(true);

                final Dialog singleDialog = new Dialog(activity);
                singleDialog.setContentView(newWebView);
                singleDialog.show();

                newWebView.setWebChromeClient(new WebChromeClient() {
                    @Override
                    public void onCloseWindow(WebView window) {
                        // A page calling window.close() dismisses the popup's dialog.
                        singleDialog.dismiss();
                    }
                });

                ((WebView.WebViewTransport) resultMsg.obj)
                        .setWebView(newWebView);
                // The popup opens only once the transport hands the new view back to the WebView
                // that requested it, and returning true confirms it was created.
                resultMsg.sendToTarget();
                return true;
            }

            @Override
            public void onExceededDatabaseQuota(String url,
                                                String databaseIdentifier, long currentQuota, long estimatedSize,
                                                long totalUsedQuota,
                                                WebStorage.QuotaUpdater quotaUpdater) {
                // Grants twice the size the page estimated. For example, an estimate of 5 MB gives
                // a quota of 10 MB.
                quotaUpdater.updateQuota(estimatedSize * 2);
                DebugLog.logInfo(tag, "Override onExceededDatabaseQuota()");
            }

            @Override
            public boolean onJsAlert(WebView webview, String url,
                                     String message, final JsResult result) {
                DebugLog.logDebug(tag, "onJsAlert() url = " + url);
                DebugLog.logDebug(tag, "onJsAlert() message = " + message);

                // When the activity is finishing, no dialog is built and false lets the WebView
                // handle the alert itself.
                if (!activity.isFinishing()) {
                    AlertDialog alertDialog = sDialog
                            .with(new OneButtonDialog(activity))
                            .contents(message)
                            .dialogInterface(
                                    new DialogClickListener() {

                                        @Override
                                        public boolean onClick(int type,
                                                               String uri) {
                                            // Only button type 0 confirms the alert; dismissing
                                            // with back goes through the cancel listener below, so
                                            // the page's script always resumes.
                                            if (type == 0)
                                                result.confirm();

                                            return true;
                                        }

                                    }).create();
                    alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            DebugLog.logInfo(tag, "web alert canceled ....");
                            // Answering the JsResult on cancel matters, because the page's script
                            // waits until the result is confirmed or cancelled.
                            result.cancel();
                        }
                    });
                    alertDialog.show();
                    return true;
                }

                return false;
            }

            @Override
            public boolean onJsConfirm(WebView view, String url,
                                       String message, final JsResult result) {
                DebugLog.logDebug(tag, "onJsConfirm() url = " + url);
                DebugLog.logDebug(tag, "onJsConfirm() message = " + message);

                if (!activity.isFinishing()) {

                    AlertDialog alertDialog = sDialog
                            .with(new TwoButtonDialog(activity))
                            .title("알림").contents(message)
                            .dialogInterface(
                                    new DialogClickListener() {

                                        @Override
                                        public boolean onClick(int type,
                                                               String uri) {
                                            // Type 0 is the positive button and maps to true in
                                            // the page's confirm(); any other button maps to
                                            // false.
                                            if (type == 0) {
                                                result.confirm();

                                            } else {
                                                result.cancel();

                                            }
                                            return true;
                                        }
                                    }).create();
                    alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            DebugLog.logInfo(tag, "web confirm canceled ....");
                            // Back-press dismissal is treated as "cancel", so confirm() returns
                            // false.
                            result.cancel();
                        }
                    });
                    alertDialog.show();
                    return true;
                }

                return false;
            }

            @Override
            public boolean onShowFileChooser(
                    WebView webView, ValueCallback<Uri[]> filePathCallback,
                    FileChooserParams fileChooserParams) {

                System.out.println("WebViewActivity A>5, OS Version : "
                        + Build.VERSION.SDK_INT + "\t onSFC(WV,VCUB,FCP), n=3");
                DebugLog.logError(tag, "onShowFileChooser START");
                // Callback 초기화 (중요!)
                if (activity.mFilePathCallback != null) {
                    // A callback still pending from an earlier chooser receives null first, so
                    // that request ends before the new callback replaces it.
                    activity.mFilePathCallback.onReceiveValue(null);
                    activity.mFilePathCallback = null;
                }

                // Callback 설정
                activity.mFilePathCallback = filePathCallback;

                // The chooser opens only when storage permission is already held. The new callback
                // stays stored on the activity either way, and true tells the WebView that the app
                // owns the callback.
                PocApplicationUtil appHelper = new PocApplicationUtil(activity);

                 if (appHelper.checkStoragePermission()) {
                // 권한있음
                     activity.imageChooser();
                 }
                return true;
            }
        });

        mWebView.setWebViewClient(new WebViewClient() {
            // Counts connect-error reloads for this client. Together with the static retrying
            // flag, it limits a failed main page to one reload.
            public int errorCount = 0;

            // After the splash is hidden, loads the bundled common error page, or stops loading if
            // that page is already showing. Before that, it hands over to the activity's local
            // page. Every path reports the error code and URL.
            public void displayCommonErrorPage(WebView view, int errorCode, String errorUrl) {

                if (activity.isSplashHidden()) {
                    String url = view.getUrl();

                    if (!StringUtils.isEmpty(url) && !url.startsWith("file:///android_asset/commonerror.html")) {
                        view.loadUrl("file:///android_asset/commonerror.html");
                    } else if (StringUtils.isEmpty(url)) {
                        view.loadUrl("file:///android_asset/commonerror.html");
                    } else {
                        view.stopLoading();
                    }
                } else {
                    // 로컬 오류 페이지로 이동
                    activity.goLocalHtml();
                }
                new ErrorReporter(activity, errorCode, errorUrl).send();
            }

            @Override
            public void doUpdateVisitedHistory(WebView view, String url,
                                               boolean isReload) {
                // indexOf > 0 matches the payment host anywhere after the scheme of the view's
                // current URL, and marks that a payment is in progress.
                if (view.getUrl().indexOf("//mobile.inicis.com") > 0) {
                    paymentPending = true;
                }
                super.doUpdateVisitedHistory(view, url, isReload);
            }

            @Override
            public void onFormResubmission(WebView view, final Message dontResend,
                                           final Message resend) {
                // A form POST that would be resent on back or reload is always resent, without
                // asking the user.
                resend.sendToTarget();
            }

            @Override
            public void onLoadResource(WebView view, String url) {
                super.onLoadResource(view, url);
                // Any resource whose URL ends in ".apk" is also passed to whichever app handles
                // ACTION_VIEW for that URL, while the page keeps loading.
                if (url.endsWith(".apk")) {
                    Uri uri = Uri.parse(url);
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    activity.startActivity(intent);
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                DebugLog.logInfo(tag, "onPageFinished() url = " + url);

                // Reaching the main view records that it started. It runs deep-link landing unless
                // the URL carries IS_FIRST, and clears history so back cannot return to login
                // pages.
                if (url.contains("https://m.service.example:9443/appweb/html/main/personalMainView.html")) {
                    prefs.setPrefer("startedMain", true);

                    if (!url.contains("IS_FIRST")) {
                        activity.landingDeepLink();
                    }

                    view.clearHistory();
                }

                if (url.startsWith("https://m.service.example:9443/member/auth/logout/callback#chnl_q=")) {
                    view.clearHistory();
                }

                LoadingManager.setWebPageLoading(false);
                // The splash stays up while the token-validate and OIDC-callback pages pass
                // through. It is hidden at the first other page that finishes.
                if (!url.startsWith("https://m.service.example:9443/member/auth/token/validate")
                        && !url.startsWith("https://m.service.example:9443/member/auth/oidc/callback")
                ) {
                    DebugLog.logError("devlog", "Webview loading Finish : hide splash");
                    activity.hideSplashView();
                }

                view.setVisibility(View.VISIBLE);

                try {
                    URI uri = new URI(url);
                    // A page can clear the back stack by carrying HISTORY_CLEAR=Y in its query,
                    // for example ".../list.html?HISTORY_CLEAR=Y". Other values such as "y" or "N"
                    // do nothing.
                    List<NameValuePair> pairs = URLEncodedUtils.parse(uri, "UTF-8");
                    for (NameValuePair param : pairs) {
                        if ("HISTORY_CLEAR".equals(param.getName()) && "Y".equals(param.getValue())) {
                            view.clearHistory();
                        }
                    }
                } catch (URISyntaxException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // A finished load ends any pending retry, so a later connect error can be retried
                // once again.
                retrying = false;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                DebugLog.logInfo(tag, "onPageStarted() = " + url);
                retrying = false;
                // Clearing the cache at each start keeps every page from being served from an
                // earlier copy.
                view.clearCache(true);
                loadStep = 0;
                loadRetry = 0;
                LoadingManager.setWebPageLoading(true);

                if (firstPageLoad == false) {
                    LoadingManager.showLoading(activity);
                } else {
                    try {
                        // The first-load branch only reads the preference and checks for the
                        // stored image, then logs both values; no indicator is shown.
                        String use_yn = prefs.getPrefer("use_yn", "").toLowerCase();
                        File storageFile = new File(activity.getFilesDir(), "yt_filename_loading_img.jpg");

                        DebugLog.logDebug(tag, "onPageStarted use_yn = " + use_yn);
                        DebugLog.logDebug(tag, "onPageStarted storageFile.exists() = " + storageFile.exists());
                    } catch (Exception e) {

                    }
                }
                firstPageLoad = false;
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                DebugLog.logError(tag, "WebView.getUrl() = " + view.getUrl());
                DebugLog.logError(tag, "request.getUrl() = " + request.getUrl());
                DebugLog.logError(tag, "WebResourceError CODE = " + error.getErrorCode() + ", WebResourceError.getDescription = " + error.getDescription().toString());

                // A connect error for a request outside the service domain is only reported, so a
                // failing external resource cannot replace the page.
                if (!StringUtils.isEmpty(request.getUrl()) && !request.getUrl().toString().contains("service.example")) {
                    if (error.getErrorCode() == ERROR_CONNECT) {
                        new ErrorReporter(activity, error.getErrorCode(), "").send();
                        return;
                    }
                }

                // The order of checks matters. Unknown errors are reported and kept, sub-resource
                // errors are ignored, and main-frame errors reach the network checks below.
                if (error.getErrorCode() == ERROR_UNKNOWN) {
                    new ErrorReporter(activity, error.getErrorCode(), "").send();
                    return;
                } else if (!request.isForMainFrame()) {
                    // an image or script of the page failed: the page itself stays
                    return;
                } else if (AppUtils.isNetworkOnCheck() && !AppUtils.isAirModeOn()) {
                    DebugLog.logError(tag, "CommonUtil.isNetworkOnCheck() = " + AppUtils.isNetworkOnCheck());
                    DebugLog.logError(tag, "CommonUtil.isAirModeOn() = " + AppUtils.isAirModeOn());

                    // With the network up, any error other than a connect error goes straight to
                    // the common error page and resets the retry count.
                    if (error.getErrorCode() != ERROR_CONNECT) {
                        errorCount = 0;
                        displayCommonErrorPage(view, error.getErrorCode(), "");
                    } else {
                        // 연결 오류는 한 번만 다시 불러오고, 그 뒤에는 공통 오류 페이지를 보여줌
                        if (!retrying) {
                            String errorUrl = view.getUrl();
                            // The first connect error reloads the same URL once, unless the error
                            // page itself failed. A second connect error while errorCount is 1
                            // shows the error page and resets the count to 0.
                            if (errorCount == 0 && !errorUrl.startsWith("file:///android_asset/commonerror.html")) {
                                DebugLog.logError(tag, "errorUrl = " + errorUrl);
                                retrying = true;
                                errorCount++;
                                view.loadUrl(errorUrl);
                            } else {
                                errorCount = 0;
                                displayCommonErrorPage(view, error.getErrorCode(), "");
                            }
                        }
                    }
                } else {
                    // With no network or with airplane mode on, the bundled offline page is shown,
                    // and neither a retry nor a report happens.
                    view.loadUrl("file:///android_asset/network_error.html");
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                // Kept outside the try, so that the ActivityNotFoundException handler can read the
                // package of an intent parsed from an intent: URI.
                Intent intent = null;
                if (AppUtils.isNetworkOnCheck() && !AppUtils.isAirModeOn()) {
                    DebugLog.logInfo(tag, "웹뷰 shouldOverrideUrlLoading 불림 Url = " + url);
                    ApplicationClass.timeDiff2("메인페이지 호출");
                    // The appType=A cookie is set on the service origin before every routed
                    // navigation, alongside the same appType in the user agent.
                    CookieManager.getInstance().setCookie("https://m.service.example:9443", "appType=A");

                    // This exact scheme string closes the activity instead of loading anything.
                    if (url.equals("killtscview://")) {
                        activity.finish();
                        return true;
                    }

                    Uri uri = Uri.parse(url);
                    intent = new Intent();

                    try {

                        if (url.toLowerCase().startsWith("ytonepass://")) {
                            DebugLog.logError(tag, "ytonepass...." + url);
                            DebugLog.logError(tag, "ytonepass....1");
                            // URLs with this scheme are turned into a destination by
                            // OnePassUrlResolver, and that destination is loaded in this view.
                            view.loadUrl(OnePassUrlResolver.getOnePassDestinationOut(activity, url));
                            return true;
                        } else if (url.indexOf("twitter.com") > 0
                                || url.indexOf("me2day.net") > 0
                                || url.indexOf("facebook.com") > 0
                                || url.indexOf("cyworld.com") > 0) {

                            DebugLog.logDebug(tag, "SNS...");
                            intent = new Intent();
                            intent = new Intent(Intent.ACTION_VIEW, uri);
                            activity.startActivity(intent);

                            return true;
                        } else if (url.startsWith("http://")
                                || url.startsWith("pocview://")
                                || url.startsWith("https://") || url.startsWith("javasccript:")) {
                            // An http(s) page that fails isAppPage opens externally. Only app
                            // pages, and pocview: URLs, stay in this view, where the bridge is
                            // reachable.
                            if (url.startsWith("http") && !isAppPage(url)) {
                                activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
                                return true;
                            }
                            // The URL is rewritten by StringUtils.getUrlwithHeight before loading,
                            // and the returned true stops the WebView from also loading the
                            // original URL.
                            String modifyURL = StringUtils.getUrlwithHeight(url);
                            mWebView.loadUrl(modifyURL);
                            DebugLog.logInfo(tag, "--------" + modifyURL);
                        } else {
                            if (url.startsWith("vguardend://")
                                    || url.startsWith("ahnlabv3mobile:")
                                    || url.startsWith("vguardstart://")
                                    || url.startsWith("vguardcheck://")) {
                                // These security-app schemes mark a payment in progress before the
                                // external app is launched.
                                paymentPending = true;
                            }

                            try {
                                // Other schemes are parsed as intent: URIs. Only the data URI is
                                // opened with ACTION_VIEW, and the parsed component and extras are
                                // dropped.
                                intent = Intent.parseUri(url,
                                        Intent.URI_INTENT_SCHEME);
                                Uri uri_parsed = Uri.parse(intent.getDataString());
                                activity.startActivity(new Intent(Intent.ACTION_VIEW, uri_parsed));
                            } catch (URISyntaxException ex) {
                                ex.getMessage();
                                // A URL that cannot be parsed returns false, so the WebView tries
                                // to load it itself.
                                return false;
                            }
                            return true;
                        }
                    } catch (ActivityNotFoundException e) {
                        DebugLog.logInfo(tag, "ActivityNotFoundException");
                        // When no app handles the URL, ISP links get their own install prompt.
                        // Other links get the generic one only if their parsed intent names a
                        // package; otherwise nothing happens and true is returned.
                        if (url.startsWith("ispmobile://")) {
                            showIspInstallDialog();
                            return true;
                        } else if (intent != null && intent.getPackage() != null && intent.getPackage().length() > 0) {
                            // 설치 안내창 보여주기
                            buildInstallDialog(intent.getPackage()).show();
                        }

                    }
                } else { // 네트워크가 연결되지 않았거나 비행기모드일때
                    view.loadUrl("file:///android_asset/network_error.html");
                    return true;
                }


                // Every routed path ends with true, so the WebView never loads a URL on its own
                // unless intent parsing failed.
                return true;
            }

        }); // 웹뷰
        return mWebView;
    }

    public static URI appendUri(String uri, String appendQuery)
            throws URISyntaxException {
        URI oldUri = new URI(uri);

        String newQuery = oldUri.getQuery();
        if (newQuery == null) {
            newQuery = appendQuery;
        } else {
            newQuery += "&" + appendQuery;
        }

        URI newUri = new URI(oldUri.getScheme(), oldUri.getAuthority(),
                oldUri.getPath(), newQuery, oldUri.getFragment());

        return newUri;
    }

    /**
     * 공통 설치창 Dialog
     */
    private android.app.AlertDialog buildInstallDialog(final String packageName) {
        // Known package names map to display names, which appear only in the toast shown when the
        // store link fails. A package not in the table gives an empty name.
        Hashtable<String, String> dir = new Hashtable<String, String>();
        dir.put("com.hyundaicard.appcard", "현대 앱카드");
        dir.put("kr.co.samsungcard.mpocket", "삼성 앱카드");
        dir.put("com.lotte.lottesmartpay", "롯데 앱카드");
        dir.put("com.shcard.smartpay", "신한 앱카드");
        dir.put("com.kbcard.cxh.appcard", "국민 앱카드");
        dir.put("com.ilk.visa3d", "하나SK 통합안심클릭");

        final String marketUrl = "market://details?id=" + packageName;
        final String appName = dir.get(packageName) == null ? "" : dir
                .get(packageName);

        final android.app.AlertDialog.Builder installDialog = new android.app.AlertDialog.Builder(activity)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle("알림")
                .setMessage("어플리케이션이 설치되어 있지 않습니다.\n설치를 눌러 진행 해 주십시요.");

        installDialog.setPositiveButton("설치",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Uri uri = Uri.parse(marketUrl);
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        DebugLog.logInfo("<INIPAYMOBILE>", "Call : "
                                + uri.toString());
                        try {
                            // With no store app installed, a short toast appears instead of a
                            // crash.
                            activity.startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            Toast.makeText(activity, appName + "설치 url이 올바르지 않습니다",
                                    Toast.LENGTH_SHORT).show();
                        }
                    }
                });
        installDialog.setNegativeButton("취소",
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        return installDialog.create();
    }

    /**
     * UserAgent에 Device정보를 추가 Http 통신시 필요한 값들...
     */
    private void applyUserAgent() {
        // The model is URL-encoded so that spaces and separators cannot break the agent fields.
        // For example, a model of "Pixel 7" becomes "Pixel+7", and the raw model is used only if
        // encoding throws.
        String model = "";
        try {
            model = URLEncoder.encode(Build.MODEL, "utf-8");
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
            model = Build.MODEL;
        }

        DisplayMetrics displayMetrics = FacebookSdk.getApplicationContext().getResources().getDisplayMetrics();
        int w = displayMetrics.widthPixels;
        int h = displayMetrics.heightPixels;

        // The stored uuid is preferred, and the activity generates one only when no uuid is
        // stored.
        String uuid = prefs.getPrefer("uuid", "");

        if (StringUtils.isEmpty(uuid)) {
            uuid = activity.getUUID();
        }

        final StringBuilder agentBuilder = new StringBuilder();

        String oldAgent = mWebView.getSettings().getUserAgentString();
        String chk = "YTPOC_DEVICE=@"; // 이값이 있으면 우선 처리 X

        // The marker guards against adding the block twice when the agent already holds it. The
        // result looks like "<old>
        // YTPOC_DEVICE=@appType:A|appVer:1.0|osVer:13|model:Pixel+7|id:...|w:1080|h:2340|sh:...@".
        if (!oldAgent.contains(chk)) {
            agentBuilder.append(oldAgent);
            agentBuilder.append(" ");
            agentBuilder.append("YTPOC_DEVICE=@");
            agentBuilder.append("appType:");
            agentBuilder.append("A");
            agentBuilder.append("|");

            try {
                // appVer
                String versionName = activity.getPackageManager().getPackageInfo(
                        activity.getPackageName(), 0).versionName;
                agentBuilder.append("appVer:").append(versionName);
                agentBuilder.append("|");

            } catch (PackageManager.NameNotFoundException e) {
                // If the package lookup fails, the appVer field is left out and the remaining
                // fields keep their order.
                e.printStackTrace();
            }

            // osVer
            agentBuilder.append("osVer:").append(Build.VERSION.RELEASE);
            agentBuilder.append("|");

            // model
            agentBuilder.append("model:").append(model);
            agentBuilder.append("|");

            // ID
            agentBuilder.append("id:").append(uuid);
            agentBuilder.append("|");

            // 기기 Width
            agentBuilder.append("w:").append(String.valueOf(w));
            agentBuilder.append("|");

            // 기기 Height
            agentBuilder.append("h:").append(String.valueOf(h));
            agentBuilder.append("|");

            // 기기 Status Bar Height
            agentBuilder.append("sh:").append(PocSession.getInstance().s_height);
            // The closing "@" ends the block, so a server can read the "|"-separated fields
            // between the two "@" signs.
            agentBuilder.append("@");
        } else {
            agentBuilder.append(oldAgent);
        }

        String strUagent = agentBuilder.toString();
        DebugLog.logError("devtest", "UserAgent : " + strUagent);

        mWebView.getSettings().setUserAgentString(strUagent);
    }

    private void showIspInstallDialog() {

        String cont = "모바일 ISP 어플리케이션이 설치되어 있지 않습니다. \n설치를 눌러 진행 해 주십시요.\n취소를 누르면 결제가 취소 됩니다.";

        // The builder is stored in a field, so a later call replaces the earlier builder.
        dialogBuilder = new SafeDialogBuilder(activity);
        dialogBuilder.with(new TwoButtonDialog(activity)).contents(cont)
                .title("알림").okBtn("설치").nokBtn("취소")
                .dialogInterface(new DialogClickListener() {

                    @Override
                    public boolean onClick(int type, String resultString) {

                        if (type == 0) {// 설치
                            // Before the store opens, the WebView steps back two entries, leaving
                            // the payment pages behind.
                            mWebView.goBackOrForward(-2);
                            final String marketUrl = "market://details?id=kvp.jjy.MispAndroid320&feature=search_result";
                            Uri uri = Uri.parse(marketUrl);
                            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                            activity.startActivity(intent);
                        } else {
                            Toast.makeText(activity, "(-1)결제를 취소 하셨습니다.",
                                    Toast.LENGTH_SHORT).show();
                            // Cancelling marks the payment state, returns to the service root and
                            // clears the back stack.
                            paymentPending = true;
                            webReady = false;
                            mWebView.loadUrl("https://m.service.example:9443");
                            mWebView.clearHistory();
                        }

                        return true;
                    }

                }).show();
    }

    /**
     * Written only by the ISP cancel path, where it is set to false.
     */
    private boolean webReady;

}
