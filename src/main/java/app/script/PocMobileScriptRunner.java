package app.script;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import app.base.BaseActivity;
import app.bridge.WebAppBridge;
import app.dialog.LoadingManager;
import app.dialog.SafeDialogBuilder;
import app.home.PocApplicationUtil;
import app.init.ImageDownloadTask;
import app.state.PocSession;
import app.util2.DebugLog;
import app.util2.StringUtils;

import com.weldano.ytpoc.view.WebBarcode;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.StringTokenizer;

public class PocMobileScriptRunner extends BaseActivity {
    public static WebView mWebView;
    public static String tmp_externalstorage_url;

    private Activity activity = null;
    public WebAppBridge bridge = null;

    public PocMobileScriptRunner(Activity activity, WebView webview, WebAppBridge bridge) {
        this.activity = activity;
        // The WebView goes into a static field, so every runner, including ones built with the
        // shorter constructors, loads scripts into the WebView most recently passed here.
        this.mWebView = webview;
        new SafeDialogBuilder(this.activity);
        this.bridge = bridge;
    }

    public PocMobileScriptRunner(Activity activity, WebAppBridge bridge) {
        this.activity = activity;
        this.bridge = bridge;
    }

    public PocMobileScriptRunner(Activity activity) {
        this.activity = activity;
    }

    /**
     * Accepts only dotted identifiers such as "app.onResult" and rejects anything with
     * parentheses, quotes or spaces, e.g. "alert(1)", so the name can sit unquoted before "(".
     */
    private static boolean isFunctionName(String name) {
        return name != null && name.matches("[A-Za-z_$][A-Za-z0-9_$]*(\\.[A-Za-z_$][A-Za-z0-9_$]*)*");
    }

    private static String quoteJsString(Object value) {
        String s = String.valueOf(value);
        StringBuilder sb = new StringBuilder(s.length() + 2);
        sb.append('\'');
        for (int k = 0; k < s.length(); k++) {
            char c = s.charAt(k);
            if ((c < 0x80 && !Character.isLetterOrDigit(c) && c != ' ') || c == '\u2028' || c == '\u2029') {
                sb.append(String.format("\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        sb.append('\'');
        return sb.toString();
    }

    /**
     * The first element is the function name and the rest are arguments. For example, ["app.cb",
     * "x", "y"] loads "javascript:app.cb('x', 'y');". An empty list or a rejected name loads
     * nothing.
     */
    public void callJavaScript(ArrayList<String> params) {
        if (params.size() < 1)
            return;

        int i = 0;
        String script = "";
        String functionName = "";
        String orgParam = "";

        for (Object parm : params) {
            if (i == 0) {
                functionName = (String) parm;
            } else {
                if (i == 1)
                    orgParam = quoteJsString(parm);
                else
                    orgParam = orgParam + ", " + quoteJsString(parm);
            }
            i++;
        }
        if (!isFunctionName(functionName))
            return;
        script = "javascript:" + functionName + "(" + orgParam + ");";
        mWebView.loadUrl(script);
        DebugLog.logInfo("PocMobileScript", "script = " + script);
    }

    /**
     * Builds the script the same way as callJavaScript, but hides the bridge loading indicator
     * afterwards even when the name is rejected and nothing runs.
     */
    public void callJavaScriptWithClose(ArrayList<String> params) {
        if (params.size() < 1)
            return;

        int i = 0;
        String script = "";
        String functionName = "";
        String orgParam = "";

        for (Object parm : params) {
            if (i == 0) {
                functionName = (String) parm;
            } else {
                if (i == 1)
                    orgParam = quoteJsString(parm);
                else
                    orgParam = orgParam + ", " + quoteJsString(parm);
            }
            i++;
        }
        if (isFunctionName(functionName)) {
            script = "javascript:" + functionName + "(" + orgParam + ");";
            mWebView.loadUrl(script);
            DebugLog.logInfo("PocMobileScript", "script = " + script);
        }

        LoadingManager.hideBridgeLoading();
    }

    public boolean runScript(String url) {
        String functionName = "";
        String parameter = "";

        String scriptUrl = url.substring("pocmobile://".length());
        StringTokenizer st = new StringTokenizer(scriptUrl, ":");
        DebugLog.logInfo("PocMobileScript", "ScriptURL : " + scriptUrl);
        if (st.hasMoreTokens()) {
            functionName = st.nextToken();
            if (functionName.equals("checkSSOSession")) {
                BaseActivity.checkSsoValidate(activity, PocSession.getInstance().USER_ID);
                return true;
            } else if (functionName.equals("JSOpenURL")) {
                if (st.hasMoreTokens())
                    parameter = st.nextToken();
                while (st.hasMoreTokens()) {
                    parameter += ":" + st.nextToken();
                }
                parameter = StringUtils.chkPreHttpOnly(parameter);
                Uri uri = Uri.parse(parameter);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                activity.startActivity(intent);
                return true;
            } else if (functionName.equals("JSBack")) {
                // Has no return of its own and falls through to the final return true.
                activity.onBackPressed();
            } else if (functionName.equals("getLocation")) {
                // The optional token names the callback passed on; the cast below requires the
                // hosting activity to be a BaseActivity.
                String callback = "";
                if (st.hasMoreTokens())
                    callback = st.nextToken();
                ((BaseActivity) activity).getLocation(callback);
                return true;
            } else if (functionName.equals("openShareEtc")) {
                // the shared text may itself contain ':' so the remaining tokens are rejoined
                if (st.hasMoreTokens())
                    parameter = st.nextToken();

                while (st.hasMoreTokens())
                    parameter += ":" + st.nextToken();

                try {
                    Intent share_intent = new Intent(Intent.ACTION_SEND);
                    share_intent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The text is URL-decoded, so an encoded colon or space reaches the share
                    // target as written. A decode failure is only logged, and no chooser opens.
                    share_intent.putExtra(Intent.EXTRA_TEXT, URLDecoder.decode(parameter, "UTF-8"));
                    share_intent.setType("text/plain");
                    activity.startActivity(Intent.createChooser(share_intent, "\uacf5\uc720"));
                } catch (Exception e) {
                    DebugLog.logInfo("PocMobileScript", e.getMessage());
                }
                return true;
            } else if (functionName.equals("ShowBarcode")) {
                String barcode = "";
                String barcodeName = "";
                // Tokens are positional, barcode first and then title; an empty barcode ends the
                // command before any screen opens.
                if (st.hasMoreTokens())
                    barcode = st.nextToken();
                if (st.hasMoreTokens())
                    barcodeName = st.nextToken();

                if (barcode.length() < 1)
                    return true;

                Intent intent = new Intent(activity, WebBarcode.class);
                try {
                    DebugLog.logDebug("PocMobileScript", "ShowBarcode() barcodeName = " + barcodeName);
                    // A title that fails to decode is replaced by an empty one, and the barcode
                    // screen still opens.
                    barcodeName = URLDecoder.decode(barcodeName, "UTF-8");
                } catch (Exception e) {
                    e.printStackTrace();
                    barcodeName = "";
                }

                intent.putExtra("barcode", barcode);
                intent.putExtra("title", barcodeName);
                // NO_HISTORY keeps the barcode screen off the back stack once it is left, and
                // CLEAR_TOP closes activities above an existing instance instead of stacking
                // another.
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                activity.startActivity(intent);
            } else if (functionName.equals("openWebView")) {
                DebugLog.logInfo("PocMobileScript", "pocmobile call :openWebView");
                String parameterUrl = "";
                if (st.hasMoreTokens())
                    parameterUrl = st.nextToken();

                // Only the first token is read, so a URL with ':' has to arrive percent-encoded;
                // an empty value returns at once.
                if (parameterUrl.length() < 1)
                    return true;

                try {
                    parameterUrl = URLDecoder.decode(parameterUrl, "UTF-8");
                } catch (Exception e) {
                    e.printStackTrace();
                }

                parameterUrl.startsWith("http");
                return true;

            } else if (functionName.equals("callJavaScript") || functionName.equals("callJavaScriptWithClose")) {
                // first token is the function name, the rest are its arguments
                DebugLog.logInfo("PocMobileScript", "pocmobile call :callJavaScript");
                ArrayList<String> parmList = new ArrayList<String>();

                String parameterUrl = "";
                if (st.hasMoreTokens())
                    parameterUrl = st.nextToken();

                if (parameterUrl.length() < 1)
                    return true;

                // Each token is decoded after splitting, so an argument containing ':' has to be
                // sent as %3A. For example, "callJavaScript:app.cb:a%3Ab" passes 'a:b' to app.cb.
                try {
                    parameterUrl = URLDecoder.decode(parameterUrl, "UTF-8");
                    parmList.add(parameterUrl);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                while (st.hasMoreTokens()) {
                    String parm = st.nextToken();
                    try {
                        parm = URLDecoder.decode(parm, "UTF-8");
                    } catch (Exception e) {
                        e.printStackTrace();
                        parm = "";
                    }
                    // An argument that fails to decode is dropped instead of passed as an empty
                    // string, which shifts the later arguments left by one.
                    if (parm.length() > 0)
                        parmList.add(parm);
                }

                if (functionName.equals("callJavaScript")) {
                    callJavaScript(parmList);
                } else if (functionName.equals("callJavaScriptWithClose")) {
                    callJavaScriptWithClose(parmList);
                }
                return true;
            } else if (functionName.equals("downloadImage")) {
                DebugLog.logInfo("PocMobileScript", "pocmobile call : downloadImage");
                String parameterUrl = "";
                if (st.hasMoreTokens())
                    parameterUrl = st.nextToken();
                // Rejoined like JSOpenURL, so an unencoded absolute URL survives the split on ':'.
                while (st.hasMoreTokens()) {
                    parameterUrl += ":" + st.nextToken();
                }
                if (parameterUrl.length() < 1)
                    return true;

                try {
                    parameterUrl = URLDecoder.decode(parameterUrl, "UTF-8");
                } catch (Exception e) {
                    e.printStackTrace();
                    parameterUrl = "";
                }
                // A relative path such as "/img/a.png" gets the fixed web origin prepended.
                if (!parameterUrl.startsWith("http://") && !parameterUrl.startsWith("https://"))
                    parameterUrl = "https://m.mobile-web.example:9443" + parameterUrl;
                DebugLog.logInfo("PocMobileScript", "parameterUrl : " + parameterUrl);

                // kept so the download can be resumed once storage permission is granted
                tmp_externalstorage_url = parameterUrl;
                PocApplicationUtil pocUtil = new PocApplicationUtil(activity);
                // The download starts here only if the permission check passes right away;
                // otherwise this call downloads nothing.
                if (pocUtil.checkStoragePermission(103)) {
                    new ImageDownloadTask(activity).execute(parameterUrl);
                }
                return true;

            } else if (functionName.equals("JSAppReview")) {
                DebugLog.logInfo("PocMobileScript", "pocmobile call : JSAppReview");
                // Only the two- and three-argument constructors set bridge; without it this
                // command is ignored.
                if (bridge != null) {
                    bridge.JSAppReview();
                }
            }
        }
        return true;
    }
}
