/*
 * Shows a web page in a full-screen dialog whose WebView reaches native code through a
 * PullPopupBridge, exposed to scripts as "pocmobile". The constructors store the URL and build the
 * bridge and a SafeDialogBuilder. onCreate runs when the dialog is first shown and configures the
 * WebView. It installs a chrome client that turns JavaScript alert and confirm into native
 * dialogs. It also installs a view client that routes navigation by URL scheme, drives
 * LoadingManager around page loads, and dismisses the popup with a toast on a main-frame error.
 * The page loads only at the end of onCreate, after both clients are set.
 */
package app.dialog;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Browser;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import app.bridge.BridgeCallback;
import app.bridge.PullPopupBridge;
import app.bridge.WebViewController;
import app.script.PocMobileScriptRunner;
import app.util2.AppUtils;
import app.util2.DebugLog;
import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;

import com.weldano.ytpoc.R;

import java.net.URI;
import java.net.URISyntaxException;

public class FullWebDialog extends Dialog{
	
	String logTag = "CustomFullWebDialog";
    WebView webView;
    String url;                                      // 받은 url를 저장할 변수
    Activity activity;
    /**
     * Lets the anonymous WebViewClient dismiss this dialog, since inside it this refers to the
     * client.
     */
    FullWebDialog self = this;
    /**
     * One bridge per dialog, told about this dialog so script calls can act on the popup; also
     * handed to PocMobileScriptRunner for scheme URLs.
     */
    private PullPopupBridge bridge;
    BridgeCallback callback;
    
    /**
     * Shared by every alert and confirm of the page; its show() first dismisses any dialog it is
     * still showing.
     */
    SafeDialogBuilder alertBuilder;

    /**
     * Translucent variant whose bridge receives the callback. The other constructor uses an opaque
     * full-screen theme and a bridge without a callback.
     */
    public FullWebDialog(Activity activity, String url, BridgeCallback callback) {
        //테마적용
        super(activity, android.R.style.Theme_Translucent_NoTitleBar);

        this.url = url; //전해 받은 url를 저장
        this.activity = activity;
        this.callback = callback;
        
        bridge = new PullPopupBridge(activity, callback);
        bridge.setDialogInstance(this);
       
        
        alertBuilder = new SafeDialogBuilder(this.activity);
        
        DebugLog.d(this.logTag, "CustomFullWebDialog1 -콜백있음");
    }
    
    /**
     * Null until onCreate has run.
     */
    public WebView getPopupWebView(){
    	
    	return this.webView;
    }
    
    public FullWebDialog(Activity activity, String url) {
        //테마적용
        super(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);

        this.url = url; //전해 받은 url를 저장
        this.activity = activity;
        bridge = new PullPopupBridge(activity);
        bridge.setDialogInstance(this);
        alertBuilder = new SafeDialogBuilder(this.activity);
        
        DebugLog.d(this.logTag, "CustomFullWebDialog2- 콜백없음");
    }



    @SuppressLint("NewApi")
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WindowManager.LayoutParams lpWindow = new WindowManager.LayoutParams();
        lpWindow.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        lpWindow.dimAmount = 0.8f;

       
        setContentView(R.layout.full_dialog);
        webView = (WebView) findViewById(R.id.mywebview);
       
		// Replaced by the routing client set just before the page loads.
		webView.setWebViewClient(new WebViewClient()); // 클릭시 새창 안뜨게
		
		
		
		webView.getSettings().setSaveFormData(false);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setSupportZoom(true);
		webView.getSettings().setAllowFileAccess(true);
		webView.getSettings().setLoadWithOverviewMode(true);
		webView.getSettings().setUseWideViewPort(true);
		webView.getSettings().setSupportMultipleWindows(true);
		webView.getSettings().setDomStorageEnabled(true);
		webView.getSettings().setBuiltInZoomControls(true);
		webView.getSettings().setAppCacheEnabled(true);
		webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		webView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
		webView.getSettings().setSavePassword(false);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
    	
		
		// setTextZoom exists from API 14 on. Fixing it at 100 keeps page text at its authored size
		// whatever the system font scale.
		if (AppUtils.getSdkVersion() > Build.VERSION_CODES.HONEYCOMB_MR2) {
			webView.getSettings().setTextZoom(100);
		}
		

		//Javascript But Native Transfer.
		webView.addJavascriptInterface(bridge, "pocmobile");
   
		
		
		

		
		  // 알림창

	    final Activity activity = this.activity;


	  
	    WebChromeClient wc_client = new WebChromeClient() {
	        @Override
	        public boolean onJsAlert(WebView view, String url, String message, final android.webkit.JsResult result) {
	            // Returning true tells the WebView the alert is handled here, and the page waits
	            // until result.confirm() runs from OK. The listener returns true so
	            // SafeDialogBuilder dismisses the dialog after the click.
	            alertBuilder.with(new OneButtonDialog(activity)).contents(message)
	            .dialogInterface(new DialogClickListener() {

					@Override
					public boolean onClick(int which, String value) {
						
	                    if (which == DialogClickListener.OK) {
	                        result.confirm();
	                    }
	                    return true;
					}
					
				})
	            .show();
	            return true;
	        }


	        @Override
	        public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
	        	
	        	// OK maps to confirm and any other button to cancel, so the page's confirm()
	        	// returns true or false accordingly.
	        	alertBuilder.with(new TwoButtonDialog(activity)).title("알림").contents(message)
	            .dialogInterface(new DialogClickListener() {
	                @Override
	                public boolean onClick(int which, String value) {
	                    if (which == DialogClickListener.OK) {
	                        result.confirm();
	                    } else {
	                        result.cancel();
	                    }
	                    return true;
	                }
	            }).show();
	        	return true;
	        }
	    };
	    
	    webView.setWebChromeClient(wc_client);

	    
		
		
		
		//error 처리
		WebViewClient client = new WebViewClient() {

			// Shows a generic error toast, logs the code and description, and closes the whole
			// popup; view and failinUrl are not used.
			private void showErrorAndDismiss(WebView view, int erroCode,
					String description, Uri failinUrl) {
				Toast.makeText(activity, activity.getString(R.string.dialog_error_contents1) , Toast.LENGTH_LONG).show();
				DebugLog.e(logTag, "[" + erroCode+"] " + description);
				self.dismiss();
			}


			@Override
			public void onLoadResource(WebView view, String url) {
				super.onLoadResource(view, url);
				// URLs ending in .apk are also handed to the system as a view intent, besides the
				// WebView's own load.
				if (url.endsWith(".apk")) {
					Uri uri = Uri.parse(url);
					Intent aIntent = new Intent(Intent.ACTION_VIEW, uri);
					activity.startActivity(aIntent);
				}
			}
			
			

			@Override
			public void onPageFinished(WebView view, String url) {
				
				DebugLog.i(logTag, "onPageFinished");
				
				//메인 페이지에서 히스토리 삭제
		        if (url.contains("https://m.portal.example:9443/appweb/html/main/personalMainView.html")) {
		    		// Reaching this main page empties the back stack, so Back cannot return to
		    		// earlier pages.
		    		view.clearHistory();
		        }

				// Ends the spinner started in onPageStarted. LoadingManager keeps it up while
				// bridge or web-page loading is flagged.
				LoadingManager.hideLoading();
				view.setVisibility(View.VISIBLE);																				
		        // A query parameter HISTORY_CLEAR=Y also empties the back stack:
		        // "?HISTORY_CLEAR=Y&a=1" matches, "HISTORY_CLEAR=N" does not. A URL that fails to
		        // parse is only logged.
		        try{
		        	//히스토리 삭제 로직
		        	for(NameValuePair param: URLEncodedUtils.parse(new URI(url), "UTF-8")){
		        		
		        		if("HISTORY_CLEAR".equals(param.getName()) 
		        				&& "Y".equals(param.getValue())){
		        			
		        			//history clear....
		        			view.clearHistory();
		        		}
		        	}
		        }catch(URISyntaxException e){
		        	e.printStackTrace();
		        }
				catch(Exception e){
		        	e.printStackTrace();
		        }
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				// LoadingManager shows a spinner here only while its display flag is on.
				LoadingManager.showLoading(activity);
			}

			/*
			 * errorCode
			 * 
			 * ERROR_AUTHENTICATION : 사용자 인증 실패 ERROR_BAD_URL : 잘못된 URL ERROR_CONNECT : 서버로
			 * 연결 실패 ERROR_FAILED_SSL_HANDSHAKE : SSL handshake 수행 실패 ERROR_FILE : 일반
			 * 파일 오류 ERROR_FILE_NOT_FOUND : 파일을 찾을 수 없습니다 ERROR_HOST_LOOKUP : 서버 또는
			 * 프록시 호스트 이름 조회 실패 ERROR_IO : 서버에서 읽거나 서버로 쓰기 실패 ERROR_PROXY_AUTHENTICATION : 프록시에서
			 * 사용자 인증 실패 ERROR_REDIRECT_LOOP : 너무 많은 리디렉션 ERROR_TIMEOUT : 연결 시간 초과
			 * ERROR_TOO_MANY_REQUESTS : 페이지 로드중 너무 많은 요청 발생 ERROR_UNKNOWN : 일반 오류
			 * ERROR_UNSUPPORTED_AUTH_SCHEME : 지원되지 않는 인증 체계 ERROR_UNSUPPORTED_SCHEME :
			 * URI가 지원되지 않는 방식
			 */
			@TargetApi(Build.VERSION_CODES.M)
			@Override
			public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
				super.onReceivedError(view, request, error);
				if (!request.isForMainFrame()) { // an image or icon of the page failed: the popup stays
					return;
				}
				Uri failinUrl = request.getUrl();
				int   erroCode   = error.getErrorCode();
				String  description = error.getDescription().toString();
				showErrorAndDismiss(view, erroCode, description, failinUrl);
			}


			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				
				DebugLog.i(logTag, "웹뷰 shouldOverrideUrlLoading 불림2 Url="
						+ url);
				 
				// This scheme finishes the hosting activity, not just the dialog.
				if (url.equals("killtscview://")) {
					activity.finish();
					return true;
				}

				Uri uri = Uri.parse(url);
				Intent intent = new Intent();

                if (url.startsWith("pocMobile://")
						|| url.startsWith("pocmobile://")) // javascript 부르기
				{
					DebugLog.i(logTag,
							"웹뷰 shouldOverrideUrlLoading 불림 Url=" + url);

					// Scheme URLs go to a runner built with this popup's bridge. Its result is
					// returned, so a false lets the WebView load the URL itself.
					PocMobileScriptRunner scriptRunner = new PocMobileScriptRunner(activity, bridge);
					return scriptRunner.runScript(url);
				
				} else if (url.indexOf("twitter.com") > 0
						|| url.indexOf("me2day.net") > 0
						|| url.indexOf("facebook.com") > 0
						|| url.indexOf("cyworld.com") > 0
						) {
					intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					activity.startActivity(intent);
					return true;
				}
				// sms: links go to the system messaging handler.
				if (url.startsWith("sms:")) {
					DebugLog.e(logTag, "sms called");
					Intent sendIntent = new Intent(Intent.ACTION_VIEW,
							Uri.parse(url));
					activity.startActivity(sendIntent);
					return true;
				} else if (url.contains("kakaolink:")) {
					// The link is cut from its scheme marker onward, dropping any prefix before
					// it. If no app handles it, the store page of the app that does opens instead.
					// Any other failure is logged, and the URL still counts as handled.
					try {
						Intent Kintent = new Intent(Intent.ACTION_VIEW, Uri
								.parse(url.substring(url.indexOf("kakaolink:"))));
						Kintent.addCategory(Intent.CATEGORY_BROWSABLE);
						Kintent.putExtra(Browser.EXTRA_APPLICATION_ID, activity
								.getPackageName());
						activity.startActivity(Kintent);
					} catch (ActivityNotFoundException ex) {
						Intent Recvintent = new Intent(Intent.ACTION_VIEW);
						Recvintent.setData(Uri
								.parse("market://details?id=com.kakao.talk"));
						activity.startActivity(Recvintent);
						DebugLog
								.d(logTag, "카카오톡이 설치되어있지 않음 : " + ex.toString());
					} catch (Exception ex) {
						DebugLog.d(logTag, "기타에러 : " + ex.toString());
					}
					return true;
				} else if (url.contains("storylink:")) {
					// Same handling as the branch above for the second link scheme, with its own
					// store fallback.
					try {
						Intent Kintent = new Intent(Intent.ACTION_VIEW, Uri
								.parse(url.substring(url.indexOf("storylink:"))));
						Kintent.addCategory(Intent.CATEGORY_BROWSABLE);
						Kintent.putExtra(Browser.EXTRA_APPLICATION_ID, activity
								.getPackageName());
						activity.startActivity(Kintent);
					} catch (ActivityNotFoundException ex) {
						Intent Recvintent = new Intent(Intent.ACTION_VIEW);
						Recvintent.setData(Uri
								.parse("market://details?id=com.kakao.story"));
						activity.startActivity(Recvintent);
						DebugLog
								.d(logTag, "카카오스토리 설치되어있지 않음 : " + ex.toString());
					} catch (Exception ex) {
						DebugLog.d(logTag, "기타에러 : " + ex.toString());
					}
					return true;
				} else if (url.startsWith("http") && !WebViewController.isAppPage(url)) {
					// another site opens outside the app, away from the popup's bridge
					activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
				}
                else {
					// Remaining URLs (app pages and non-http schemes) load in this WebView. The
					// true returned afterwards keeps the WebView from starting the same load
					// again.
					view.loadUrl(url);

				}
				// Every branch except the script runner reports the URL as handled.
				return true;
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description,
					String failinUrl) {
				super.onReceivedError(view, errorCode, description, failinUrl);
				// From API 23 the callback above reaches here through super and has shown the error already.
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
					showErrorAndDismiss(view, errorCode, description, Uri.parse(failinUrl));
				}
			}
	        	
	    };
	    
		// Set after the chrome client and just before loadUrl, so the first page already gets
		// loading, routing and error handling.
		webView.setWebViewClient(client); // 클릭시 새창 안뜨게
		webView.loadUrl(url);	
    }
    
}
