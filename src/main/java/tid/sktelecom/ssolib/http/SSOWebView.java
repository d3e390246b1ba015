/*
 * A WebView that starts with history, form data and cache cleared and caching off, then links page
 * JavaScript to an OnResultCallback. attachCallback enables JavaScript and exposes a
 * WebViewInterface named AndroidAppSSO that forwards page results to the callback. It can also
 * post a timeout that reports a connection error. Every constructor runs initWebView, but only the
 * one taking a callback attaches it, with the timeout on; the others leave JavaScript off until
 * setCallback or attachCallback is called.
 */
package tid.sktelecom.ssolib.http;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.util.AttributeSet;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewDatabase;
import android.widget.ProgressBar;

import com.skplanet.fido.uaf.tidclient.util.FidoJavascriptBridge;

import tid.sktelecom.ssolib.common.DefaultConstants;
import tid.sktelecom.ssolib.common.SsoLog;

public class SSOWebView extends WebView {

	public interface OnResultCallback {

		public String onResult(DefaultConstants.WebViewProcessType processType);

		public void onResult(DefaultConstants.WebViewProcessType processType, String json);
		
		public void onResult(final DefaultConstants.WebViewProcessType processType, String json, String type);

		public void onError(DefaultConstants.WebViewProcessType processType, Throwable th, String reqUrl);

	}
	
	protected ProgressBar progressBar = null;
	protected Handler handler;
	/**
	 * Reads the callback field when it fires, so it reports to whichever callback was attached
	 * last.
	 */
	protected Runnable timeoutTask;
	protected OnResultCallback callback;
	
	
	public SSOWebView(Context context, OnResultCallback callback) {
        super(context);

        initWebView(context, callback);
    }
	
	public SSOWebView(Context context) {
        super(context);

        initWebView(context, null);
    }

    public SSOWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        
        initWebView(context, null);
    }

    public SSOWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        
        initWebView(context, null);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public SSOWebView(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
        
        initWebView(context, null);
    }
    
    /**
     * Each call posts a new timeout on a Handler bound to the calling thread. This class never
     * removes a posted task, so the task fires after the delay even if the page has finished
     * loading.
     */
    public void attachCallback(OnResultCallback callback, final boolean enableTimeout){
    	this.callback = callback;
    	
    	if(enableTimeout){
	    	handler = new Handler();
	    	// reports a connection error to the current callback after twice the request timeout
	    	timeoutTask = new Runnable() {
				@Override
				public void run() {
					try {
						SsoLog.debug("read timeout");
						OnResultCallback current = SSOWebView.this.callback;
						if(current != null){
				    		current.onError(DefaultConstants.WebViewProcessType.WEBVIEW_MAIN_CONNECTION_ERROR, new Exception("SSOWebView read timeout"), null);
				    	}
						
						// The error report and stopLoading share one try, so a callback that
						// throws skips stopLoading and is only logged.
						stopLoading();
					} catch (Exception e) {
						SsoLog.error(e.getMessage());
					}
				}
			};

	    	handler.postDelayed(timeoutTask, DefaultConstants.REQUEST_TIMEOUT * 2);
    	}

		getSettings().setJavaScriptEnabled(true);
		// The bridge calls the callback passed to this call, not the field, so the target is fixed
		// when the bridge is registered. WebView invokes these methods on its own JavaScript
		// thread, not on the UI thread.
		this.addJavascriptInterface(new WebViewInterface(new WebViewInterface.OnResultFromServer() {
			@Override
			public void onResult(DefaultConstants.WebViewProcessType processType, String json) {
				callback.onResult(processType, json);
			}

			@Override
			public String onResult(DefaultConstants.WebViewProcessType processType) {
				return callback.onResult(processType);
			}

			@Override
			public void onResult(DefaultConstants.WebViewProcessType processType, String json,
					String type) {
				callback.onResult(processType, json, type);
			}
		}), "AndroidAppSSO");
    }
    
    /**
     * Everything that can throw sits in one try: the first failure is logged and skips the
     * remaining settings, but the callback is still attached afterwards.
     */
    private void initWebView(Context context, OnResultCallback callback){
    	setWebViewClient(new SSOWebViewClient());
    	setWebChromeClient(new SSOWebChromeClient(context));

    	try
        {
    		clearHistory();
    		clearFormData();
    		clearCache(true);

    		getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
    		getSettings().setSaveFormData(false);
    		String userAgent = getSettings().getUserAgentString();
    		// The suffix is added only on API 23 and later; older devices keep the stock user
    		// agent.
    		if (Build.VERSION.SDK_INT >= 23) {
    			userAgent += ";RpClient_aos";
    		}
    		getSettings().setUserAgentString(userAgent);
    		
            WebViewDatabase.getInstance(context).clearFormData();

            // setAcceptThirdPartyCookies exists from API 21 on.
            if(Build.VERSION.SDK_INT >= 21) {
                CookieManager.getInstance().setAcceptThirdPartyCookies(this, true);
            }

            // A text zoom of 100 keeps page text from following the system font scale; it is
            // applied on API 15 and later.
            if(Build.VERSION.SDK_INT > 14){
            	getSettings().setTextZoom(100);
            }
        }catch(Exception ex){
        	SsoLog.debug(ex.getMessage());
        }

		if (callback != null) {
			setCallback(callback);
		}
    }
    
    /**
     * Always turns the timeout on; call attachCallback directly to attach without it.
     */
    public void setCallback(OnResultCallback callback){
    	attachCallback(callback, true);
    }
    
    /**
     * Registers the object returned by FidoJavascriptBridge.bind under the name rpclient,
     * alongside AndroidAppSSO.
     */
    public void setFIDOJavascript(Activity activity) {
    	FidoJavascriptBridge js = new FidoJavascriptBridge(this);
    	Object jsInterface = js.bind(activity);
    	addJavascriptInterface(jsInterface, "rpclient");
    }
    
    public void setProgressBar(ProgressBar progressBar){
    	this.progressBar = progressBar;
    }

}
