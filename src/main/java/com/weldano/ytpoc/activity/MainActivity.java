/*
 * Drives the app's single screen, which takes it from splash through server checks to a
 * WebView-hosted site with single sign-on. onCreate gates on the permission guide, then
 * onCreate_Splash starts a chain of background requests. Each request posts its result to
 * mainHandler: 0 is the health check, 2 the version check, 1 the intro check and 3 goes home. Home
 * builds the WebView and routes login through loginHandler codes 4 to 7. Failures go through
 * handleError, which picks one of mErrorHandler's three fallbacks. The fields serverStatus,
 * serverResponse, loginResult and the SSO strings are shared by these threads and handlers, so
 * each step reads what an earlier one stored.
 */
package com.weldano.ytpoc.activity;

import app.display.WebViewModeHelper;

import org.apache.commons.codec.binary.Base64;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import androidx.core.content.FileProvider;

import app.bridge.BridgeCallback;
import app.bridge.WebAppBridge;
import app.bridge.WebViewController;

import org.apache.http.client.entity.UrlEncodedFormEntity;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.weldano.ytpoc.R;
import com.weldano.ytpoc.dialog.ActivityPermissionGuideDialog;

import org.apache.http.message.BasicNameValuePair;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.StringTokenizer;
import java.util.UUID;

import app.state.PocSession;

import app.base.BaseActivity;

import org.json.JSONObject;

import analytics.AnalyticsManager;

import com.google.android.gms.tasks.OnSuccessListener;

import app.init.DbpTracker;
import app.init.ImageDownloadTask;
import app.init.PushManager;
import app.init.SplashDownloader;

import app.model.AppVersionResponse;
import app.model.OAuthResponse;

import app.callback.ResultCallback;

import app.dialog.DialogClickListener;
import app.dialog.LoadingManager;
import app.dialog.OneButtonDialog;
import app.dialog.SafeDialogBuilder;
import app.dialog.SplashController;
import app.dialog.TwoButtonDialog;

import app.script.OnePassUrlResolver;
import app.script.PocMobileScriptRunner;

import app.sso.SsoLoginCallback;
import app.sso.SsoLoginManager;

import app.util2.AppUtils;
import app.util2.DebugLog;
import app.util2.PreferControl;
import app.util2.StringUtils;
import app.util2.ViewUtil;

import app.network.ConfigParser;
import app.network.CryptoHelper;
import app.network.ServerApiClient;

import app.home.HomeUtil;
import app.home.PocApplicationUtil;

/**
 * The activity hosts one WebView whose page talks back through bridge_callback. It keeps the login
 * tokens the page needs to be reloaded as a signed-in user.
 */
public class MainActivity extends BaseActivity{


  /**
   * One-pass destination from the launching intent; showMainWeb or ssoWebLogin consumes it once
   * and resets it to empty.
   */
  private String onePassUrl = "";
  private PreferControl prefs;
  private SsoLoginManager ssoLib;
  private PushManager deviceTokenSender = PushManager.getInstance();
  /**
   * Last health-check response. The version check, the splash downloads and the bridge's version()
   * read it, so it is null until the first check returns.
   */
  private AppVersionResponse serverResponse = null;
  /**
   * Set true once a health-check result has been handled; onResume uses it to re-check the server
   * on every later resume.
   */
  private Boolean resumed = false;
  /**
   * Checked by onCreateHome to schedule a delayed login after the main page loads; it is reset to
   * false once used.
   */
  private boolean needLoginRequest = false;
  /**
   * Becomes true on the first hideSplashView call and stays true, so the splash downloads run at
   * most once.
   */
  private boolean splashHidden;
  private PocSession appConfig;
  private ViewUtil screenHelper;
  private PocApplicationUtil permissionHelper;
  private WebViewModeHelper webViewModeHelper;
  private SafeDialogBuilder dialogHelper;
  
  private View rootView;


  public WebView mWebView;
  public WebViewController mWebViewCtl;
  WindowManager.LayoutParams layoutParams;
  /**
   * Window brightness to restore when the page releases maximum brightness; onCreate captures it
   * and setBrightness updates it.
   */
  float originalBrightness;
  /**
   * state, nonce and clientSecret come from the intro-check response and are handed to the SSO
   * manager before any login call.
   */
  String state = "";
  String nonce = "";
  String clientSecret = "";
  String idToken = "";
  String ssoLoginId = "";
  String ssoSessionId = "";
  String pushUserId = "";
  /**
   * Page to land on after the next SSO login, set by the bridge's movelogin. ssoWebLogin and
   * externalSso clear it after building their URL.
   */
  String targetUrl = "";
  /**
   * True only while a page-initiated login is pending; onSsoInfoReceived turns it into a token
   * login (code 4) and then clears it.
   */
  Boolean ssoLoginRequested = false;
  /**
   * True when loginResult from the intro check can be reused, so ssoGetYTInfo skips a second
   * request.
   */
  Boolean ssoInfoReady = false;
  /**
   * Non-empty value replaces the stored device UUID in getUUID.
   */
  String uuidOverride = "";
  /**
   * Encrypted configuration text that onCreate decrypts with CryptoHelper and passes to
   * ConfigParser.
   */
  String encryptedConfig = "tSwaPapEu%2FCndIu2rG%2FF%2BMLXtfscsbzIglhM9P138UlRP76OPuEfrQ%3D%3D";
  String locationUrl;
  


  public Context mContext;
  private SplashController splashManager;
  private OAuthResponse loginResult;
  private WebAppBridge webBridge;

  public HomeUtil mHomeUtil;
  /**
   * Outcome of the server checks. Values include NORMAL, WEB_ERROR, WAS_ERROR and FORCE_CLOSE, or
   * whatever close_gb the server sends. handleError chooses its fallback from this value.
   */
  String serverStatus = "WEB_ERROR";
  boolean systemAvailable = true;
  public String mCameraPhotoPath;
  /**
   * Pending WebView file-chooser callbacks. Each must receive a value, null on cancel or denial,
   * and then be cleared so the page can open the chooser again.
   */
  public ValueCallback<Uri> mUploadMessage;
  public ValueCallback<Uri[]> mFilePathCallback;

  /**
   * 파일 선택 요청 코드
   */
  public static final int INPUT_FILE_REQUEST_CODE = 1;
  /**
   * Output location handed to the camera app; onActivityResult uses it when the result intent
   * carries no data, which happens after a capture.
   */
  private Uri cameraImageUri = null;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    DebugLog.e("Build.VERSION.SDK_INT", Build.VERSION.SDK_INT+"");

    // Obtain the FirebaseAnalytics instance.
    FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

    // 처음켰을때 layout
    LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    // The inflated root is kept because WebViewController is built from it whenever initWebView
    // runs.
    rootView = inflater.inflate(R.layout.activity_main, null);
    setContentView(rootView);
    mContext = this;
    RelativeLayout splashView = (RelativeLayout) rootView.findViewById(R.id.splashLayout);

    this.screenHelper = new ViewUtil();
    ViewUtil.storeRealScreenSize(this);
    prefs = new PreferControl(this);
    appConfig = PocSession.getInstance();
    permissionHelper = new PocApplicationUtil(this);
    dialogHelper = new SafeDialogBuilder(this);
    mHomeUtil = new HomeUtil(this);


    splashManager = SplashController.getInstance();
    splashManager.setContext(this);

    // 원래 화면 밝기 저장
    layoutParams = getWindow().getAttributes();
    // layoutParams is the window's live attributes object, reused by setBrightness, so brightness
    // changes are applied by writing it back to the window.
    originalBrightness = layoutParams.screenBrightness;

    // The deep-link listener feeds landingDeepLink, which only acts once the startedMain
    // preference is true; it is reset here.
    AnalyticsManager.getInstance().start(mContext, deepLinkListener, null);

    prefs.setPrefer("startedMain", false);

    // Without auto-login, session cookies from a previous run are removed so the web side starts
    // signed out.
    if (!prefs.getPrefer("isSSOAutoLogin", false)) AppUtils.removeJSessionCookies();


    // Any failure while decrypting or parsing the configuration is printed and start-up carries
    // on.
    try {
      ConfigParser parser = new ConfigParser(new CryptoHelper().Decrypt(encryptedConfig));
    } catch (Exception e) {
      e.printStackTrace();
    }


    // Once the push token arrives it is stored as registrationID and sent right away. ssoWebLogin
    // later adds it to the login fragment as device_tk.
    FirebaseInstanceId.getInstance().getInstanceId()
      .addOnSuccessListener(this, new OnSuccessListener<InstanceIdResult>() {
        @Override
        public void onSuccess(InstanceIdResult instanceIdResult) {
          String newToken = instanceIdResult.getToken();
          DebugLog.d(TAG, "token = "+newToken);
          prefs.setPrefer("registrationID", newToken);
          sendDeviceToken(MainActivity.this);
        }
      });

    appConfig.s_height = ViewUtil.getStatusBarHeight(MainActivity.this);

    // The guide activity is skipped when the app has started before on the same version name, or
    // when the intro permissions are already granted. Otherwise it opens with request code 400 and
    // onActivityResult continues to the splash. The first-start flag and version are stored so the
    // next launch of this version skips it.
    boolean isFirstAppStart = prefs.getPrefer("app_first_start", true);
    String app_version_name = getMyVersionName(getApplicationContext());
    boolean isAppVersionNameEquals = app_version_name.equals(prefs.getPrefer("app_version_name", ""));
    boolean isPermissionCheck = permissionHelper.checkIntroPermission();
    DebugLog.d(TAG, "isFirstAppStart = "+isFirstAppStart);
    DebugLog.d(TAG, "isAppVersionNameEquals = "+isAppVersionNameEquals);
    DebugLog.d(TAG, "isPermissionCheck = "+isPermissionCheck);

    if ((!isFirstAppStart && isAppVersionNameEquals) || isPermissionCheck) {
      onCreate_Splash();
      return;
    }
    startActivityForResult(new Intent(this, ActivityPermissionGuideDialog.class), 400);
    prefs.setPrefer("app_first_start", false);
    prefs.setPrefer("app_version_name", app_version_name);

    
  }

  /**
   * Shows the splash and records any one-pass link before the checks start. On Android 6 and
   * later, a device without the permissions does not start the health check here.
   */
  public void onCreate_Splash() {
    
    splashManager.show();

    // 원패스 관련
    chkIntentData(getIntent()); 
    // SDK 22 초과인 경우 단말 권한체크, 그 외에는 바로 헬스체크
    DebugLog.i(TAG, "step0_permissioncheck");
    if (AppUtils.getSdkVersion() > Build.VERSION_CODES.LOLLIPOP_MR1) {
      checkDevicePermission();
    } else {
      this.startHealthCheck();
    }

  }

  /**
   * The data URI is read first and the onePass extra second, so when both hold a one-pass link the
   * extra's resolved destination wins.
   */
  private void chkIntentData(Intent intent) {
    DebugLog.d(TAG, "chkIntentData()");

    Uri data = intent.getData();
    if(!StringUtils.isEmpty(data)) {
      String data_url;
      try {
         data_url =  data.toString();
      }catch (Exception e){
        data_url =  data.toString();
        e.printStackTrace();
      }

      if (data_url.contains("ytonepass")) {
        DebugLog.i(TAG, "getIntent() onepass = " + data_url);
        DebugLog.e(TAG,  "ytonepass....3");
        onePassUrl = OnePassUrlResolver.getOnePassDestinationOut(this, data_url);
      }
    }
    // Onepass
    String url = intent.getStringExtra("onePass");
    if(!StringUtils.isEmpty(url)) {
      if (url.contains("ytonepass")) {
        DebugLog.i(TAG, "getIntent() onepass = " + url);
        DebugLog.e(TAG,  "ytonepass....4");
        onePassUrl = OnePassUrlResolver.getOnePassDestinationOut(this, url);
      }
    }
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();

    if (splashManager != null) {
      splashManager.cleanup();
    }

    if (webViewModeHelper != null) {
      webViewModeHelper.cleanup();
    }
  }

  /**
   * A new intent reuses the running page. A one-pass link is loaded straight into the WebView
   * instead of waiting for showMainWeb, and the WebView is restored first in case it was lost.
   */
  @Override
  protected void onNewIntent(Intent intent) {
    DebugLog.i(TAG, "onNewIntent called");

    try {

      //웹뷰가 살아있는지 체크하는 메서드 호출
      webViewValidationCheck();

      setIntent(intent);

      if (intent != null) {
        String data = intent.getDataString() != null ? intent.getDataString() : intent.getStringExtra("onePass");
        // Data of 14 characters or fewer is ignored, and the URI data string takes priority over
        // the onePass extra.
        if (data != null && data.length() > 14) {
          if (data.contains("ytonepass://")) {
            DebugLog.d(TAG,  "IntentData poconepass 데이타 있음 result =" + data);

            if (mWebView != null) {
              DebugLog.e(TAG,  "ytonepass....2");
              mWebView.loadUrl(OnePassUrlResolver.getOnePassDestinationOut(this, data));
            }
          }
        }
      }
    } catch (Exception e) {
      e.getMessage();
    }

  }

  @Override
  protected void onPause() {
    super.onPause();

    try {
      // Calling WebView.onPause by reflection pauses the page's processing while the activity is
      // in the background; onResume reverses it the same way.
      WebView.class.getMethod("onPause").invoke(mWebView);
    } catch (Exception e) {
      e.printStackTrace();
    }

    // Leaving the screen always restores the saved brightness, even if the page asked for the
    // maximum.
    this.setBrightness(false);

  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
    // Code 123 continues to the health check whatever the grant result, as long as the result
    // array isn't empty.
    if (grantResults.length > 0 && requestCode == 123) {
      startHealthCheck();
    }

    // On a grant the chooser opens only if camera permission is also held. On a denial both
    // pending callbacks get null, which lets the WebView's file input work again.
    if (requestCode == 102) {
      if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        if (permissionHelper.checkCameraPermission()) {
          imageChooser();
        }

        DebugLog.i(TAG, "WRITE_EXTERNAL_STORAGE 결과 , 허가됨 ");

      } else {
        if (mFilePathCallback != null) {
          mFilePathCallback.onReceiveValue(null);
        }

        if (mUploadMessage != null) {
          mUploadMessage.onReceiveValue(null);
        }
        mFilePathCallback = null;
        mUploadMessage = null;
        DebugLog.e(TAG, "WRITE_EXTERNAL_STORAGE 결과 , 불허가됨 ");
      }
    }

    // Code 103 retries the image download whose URL PocMobileScriptRunner left in
    // tmp_externalstorage_url.
    if (requestCode == 103 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
      new ImageDownloadTask(this).execute(PocMobileScriptRunner.tmp_externalstorage_url);
    }

    // Code 301 is handled exactly like 102.
    if(requestCode == 301){
      if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
        if(permissionHelper.checkCameraPermission()){
          imageChooser();
        }
        DebugLog.i(TAG, "WRITE_EXTERNAL_STORAGE 결과 , 허가됨 ");
      } else {
        if(mFilePathCallback != null) {
          mFilePathCallback.onReceiveValue(null);
        }
        if(mUploadMessage != null) {
          mUploadMessage.onReceiveValue(null);
        }
        mFilePathCallback = null;
        mUploadMessage = null;

        DebugLog.e(TAG, "WRITE_EXTERNAL_STORAGE 결과 , 불허가됨 ");
      }
    }
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
  }

  /**
   * Back has three outcomes. A local file page or no web history asks to quit. The member
   * base-info page asks whether to leave signup. Otherwise the page's own cmmGoBack script handles
   * navigation.
   */
  @Override
  public void onBackPressed() {
    if (mWebView == null) {
      return;
    }

    String url = mWebView.getUrl();

    if (!StringUtils.isEmpty(url) && url.startsWith("file://")) {
      DebugLog.w(TAG, "onBackPressed() - APP FinishDialog");
      dialogHelper.with(new TwoButtonDialog(this))
              .contents(getResources().getString(R.string.dialog_finish))
              .title("종료")
              .dialogInterface(new DialogClickListener() {
              @Override
              public boolean onClick(int which, String link) {
                    // Button 0 confirms. With auto-login the activity just finishes; otherwise
                    // HomeUtil closes the whole application.
                    if (which == 0) {
                      if(prefs.getPrefer("isSSOAutoLogin", false)){
                        finish();
                      } else{
                        if(StringUtils.isEmpty(ssoLoginId)) {
                          String userId = pushUserId;
                        }
                        mHomeUtil.finishApplication();
                      }

                    }
                    return true;
                  }
              }).show();
      return;
    }


    if (!StringUtils.isEmpty(url) && url.contains("/appweb/html/main/setMbrBaseInfo.html")) {
      dialogHelper.with(new TwoButtonDialog(this))
              .contents(getResources().getString(R.string.signing_dialog_member))
              .title("종료")
              .okBtn(getResources().getString(R.string.signing_ok))
              .nokBtn(getResources().getString(R.string.signing_nok))
              .dialogInterface(new DialogClickListener() {
              @Override
              public boolean onClick(int which, String link) {
                  // Only button index 1 finishes the activity; the other button just closes the
                  // dialog and keeps the signup page.
                  if (which == 1) {
                    finish();
                  }
                  return true;
                }
              }).show();
      return;
    }

    // History of one entry, or two entries where the first is the OIDC login callback, has nothing
    // worth going back to. Example: [callback, main] gives size 2 with the callback at index 0, so
    // the quit dialog appears instead of returning to the callback.
    WebBackForwardList wbfl = mWebView.copyBackForwardList();

    // 히스토리가 없거나 로그인 콜백 페이지만 있는 경우 웹 뒤로가기 대상이 없는 것으로 판단
    boolean chkNotWeb = false;
    if (wbfl != null) {
      int size = wbfl.getSize();
      if (size < 2) {
        chkNotWeb = true;
      } else if (size == 2) {
        String url_item = wbfl.getItemAtIndex(0).getUrl();
        if (url_item != null && url_item.startsWith("https://m.service.example:9443/member/auth/oidc/callback")) {
          chkNotWeb = true;
        }
      }
    }

    if (mWebView != null && mWebView.canGoBack() && !chkNotWeb) {
      DebugLog.w(TAG, "onBackPressed() - javascript:cmmGoBack()");

      mWebView.loadUrl("javascript:cmmGoBack()");

    } else {
      DebugLog.w(TAG, "onBackPressed() - APP FinishDialog");

      dialogHelper.with(new TwoButtonDialog(this))
              .contents(getResources().getString(R.string.dialog_finish))
              .title("종료")
              .dialogInterface(new DialogClickListener() {
              @Override
              public boolean onClick(int which, String link) {
                if (which == 0) {
                  if (prefs.getPrefer("isSSOAutoLogin", false)) {
                    finish();
                  } else {
                    if (StringUtils.isEmpty(ssoLoginId)) {
                      String userId = pushUserId;
                    }
                    mHomeUtil.finishApplication();
                  }

                }
                return true;
              }
              }).show();
    }

  }

  public String getServerStatus() {
    return serverStatus;
  }

  /*
   * <!-- 단말의 권한체크 >
   */

  private void checkDevicePermission() {

    DebugLog.i(TAG, "Check checkDevicePermission");
    if (permissionHelper.checkIntroPermission()) {
      startHealthCheck();
    }
  }

  /**
   * 서버상태 체크 요청.
   */

  private void checkServerHealth() {
    // Without a network the app shows an error and finishes, since nothing later can run offline.
    if (!AppUtils.isNetworkOnCheck())  {
      showErrorAndFinish(getResources().getString(R.string.dialog_error_contents3));
    } else {
      PocSession util = PocSession.getInstance();
      // The device number is fixed to zeros; getCheckEntityPost sends phone_number as the mdn
      // field.
      util.DEVICE_MDN = "00000000000";
      phone_number = "00000000000";

      DebugLog.i(this, "phone_number:"+phone_number);

      try {
        new Thread(new Runnable() {
          @Override
          public void run() {
            // The thread gets its own Looper so code it runs can create Handlers. The request
            // result reaches the UI only through mainHandler message 0, and a failure goes to
            // handleError with WEB_ERROR.
            Looper.prepare();
            try {

              ServerApiClient mServerApiClient = new ServerApiClient();
              serverResponse = mServerApiClient.xmlReqServerCheck();
              mainHandler.sendEmptyMessage(0);

            } catch (Exception e) {
              e.printStackTrace();
              serverStatus = "WEB_ERROR";
              handleError("");
            }

            Looper.loop();
          }
        }).start();
      } catch (Exception e) {
        e.printStackTrace();
      }
    }

  }

  /**
   * The 100 ms delay runs the check on the calling thread's Looper, which is the main thread for
   * all callers here.
   */
  private void startHealthCheck() {
    DebugLog.i(TAG, "step1_webserver helth check");
    new Handler().postDelayed(new Runnable() {
      @Override
      public void run() {
        // 웹서버 상태 체크
        checkServerHealth();
      }
    }, 100);

  }

  /*
   * <!-- 업데이트 체크 >
   */

  private void checkUpdate() {
    DebugLog.i(TAG, "step2_updatecheck");
    mainHandler.sendEmptyMessage(2);

  }

  /**
   * Only a serverStatus of exactly Y shows the server's close message, and its button ends the
   * application.
   */
  public void checkSystem() {

    if (!StringUtils.isEmpty(serverStatus) && serverStatus.equals("Y")) {
      dialogHelper.with(new OneButtonDialog(this))
              .contents(serverResponse.reqLt.close_content)
              .dialogInterface(new DialogClickListener() {
              @Override
              public boolean onClick(int which, String link) {
                finishApplication();
                return true;
              }
              }).show();
    }
  }

  /**
   * Returns true when an update dialog was shown, which stops message 2 from going on to the intro
   * check. Only the first two dot-separated numbers count. Example: app 3.2.7 against a minimum of
   * 3.5 gives 3 == 3 and 5 > 2, so the forced dialog appears. Against a minimum of 3.1 and a
   * latest of 4.0 it falls through, and 4 > 3 shows the optional dialog.
   */
  private boolean checkVersion() {
    boolean bResult = false;
    try {
      PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
      DebugLog.i(TAG, "min_version=" + min_version + ",min_version=" + min_version + ",pi.versionCode=" + packageInfo.versionName);
      String min_version_client = packageInfo.versionName;

      StringTokenizer stc;
      int major, minor;

      stc = new StringTokenizer(min_version_client, ".");
      major = Integer.parseInt(stc.nextToken());
      minor = Integer.parseInt(stc.nextToken());

      StringTokenizer stn;
      int major1, minor1;

      stn = new StringTokenizer(serverResponse.reqLt.app_min_ver, ".");
      // An unreadable minimum version skips only the forced check; the optional comparison below
      // still runs.
      try {
        major1 = Integer.parseInt(stn.nextToken());
        minor1 = Integer.parseInt(stn.nextToken());


        if (major1 > major) {
          bResult = true;
          showUpdateDialog(true);
          return bResult;
        }
        if (major1 == major && minor1 > minor) {
          bResult = true;
          showUpdateDialog(true);
          return bResult;
        }

      } catch (Exception e) {
      }

      StringTokenizer stn2;
      int major2, minor2;

      stn2 = new StringTokenizer(serverResponse.reqLt.app_ver, ".");
      major2 = Integer.parseInt(stn2.nextToken());
      minor2 = Integer.parseInt(stn2.nextToken());

      // 서버 Version 이 앱 Version 보다 높을 때
      if (major2 > major) {
        showUpdateDialog(false);
        bResult = true;

      }
      // 서버 Version 의 major 가 같고 minor 가 높을 때
      else if (major2 == major && minor2 > minor) {
        showUpdateDialog(false);
        bResult = true;
      }

    } catch (Exception e) {
    }
    return bResult;
  }

  /**
   * Called when the optional update is declined; it resumes the chain at the intro check on the UI
   * thread.
   */
  public void goNext() {
    DebugLog.i(TAG, "step3_gotohome");
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        requestIntroCheck();
      }
    });

  }

  /**
   * Runs once the checks pass. It builds the WebView and SSO manager, then either auto-logs in or
   * shows the main page signed out.
   */
  private void onCreateHome() {
    DebugLog.i(TAG, "======================== call [onCreate_Home]");
    appConfig.mainActivity = this;

    // Disables HTTP keep-alive for connections opened through the platform's java.net stack.
    System.setProperty("http.keepAlive", "false");

    initWebView();

    ssoLib = new SsoLoginManager(this);
    
    // 자동로그인 여부에 따라 로그인 시도
    if (prefs.getPrefer("isSSOAutoLogin", false)) {
      DebugLog.e(TAG, "자동 로그인 로직 수행");
      // With auto-login, the intro-check result already in loginResult is reused, so ssoGetYTInfo
      // goes straight to onSsoInfoReceived.
      ssoInfoReady = true;
      ssoGetYTInfo();
    }else{
      ssoInfoReady = false;
      DebugLog.e(TAG, "로그인 없이 메인 웹뷰호출");
      showMainWeb();
      if (needLoginRequest) {
        DebugLog.i(TAG, "로그인요청1");
        needLoginRequest = false;
        new Handler().postDelayed(new Runnable() {
          @Override
          public void run() {
            ssoGetYTInfo();
          }
        }, 200);
      }else{
        DebugLog.i(TAG, "로그인요청2");
      }
    }
  }

  /**
   * Fallback page when the web server can't be reached. It uses a downloaded main HTML file if
   * html_use_yn is Y and the file exists, otherwise the bundled simple home page. Running out of
   * memory while loading also falls back to the bundled page.
   */
  public void goLocalHtml() {
    hideSplashView();

    if("Y".equals(prefs.getPrefer("html_use_yn", ""))) {
      if (!StringUtils.isEmpty(prefs.getPrefer("html_main", ""))) {
        File htmlPath = new File(this.getFilesDir().toString() + File.separator + "html");
        String fileName = prefs.getPrefer("html_main", "");
        File htmlFile = new File(htmlPath, fileName);

        DebugLog.d(TAG, "htmlPath = " + htmlPath);
        DebugLog.d(TAG, "fileName = " + fileName);
        DebugLog.d(TAG, "htmlFile = " + htmlFile);
        if (htmlFile.exists()) {
          try {
            String filePath = htmlFile.getAbsolutePath();
            DebugLog.d(TAG, "filePath = " + filePath);
            loadUrl("file:///" + filePath);
          } catch (OutOfMemoryError e) {
            loadUrl("file:///android_asset/main/main_home_simple.html");
          }
        } else {
          loadUrl("file:///android_asset/main/main_home_simple.html");
        }
      } else {
        loadUrl("file:///android_asset/main/main_home_simple.html");
      }
    }else {
      loadUrl("file:///android_asset/main/main_home_simple.html");
    }
  }

  public boolean isSplashHidden() {

    return splashHidden;
  }

  /**
   * setHide is called every time, but the splash image and HTML downloads are requested only on
   * the first hide and only when the server status is NORMAL.
   */
  public void hideSplashView() {    
    splashManager.setHide();
    if(splashHidden){}else{
      splashHidden = true;
      if (serverStatus.equals("NORMAL")) {
        reqLoadingImageDownload();
      }
    }

  }

  /**
   * Finishes the activity, then kills the package's background processes and clears the PocSession
   * singleton. Before Froyo it calls restartPackage instead.
   */
  public void finishApplication() {

    finish();
    restartApplication(this);
  }

  protected void restartApplication(Context context) {
    if (AppUtils.getSdkVersion() < Build.VERSION_CODES.FROYO) {
      ActivityManager am = (ActivityManager) context.getSystemService(ACTIVITY_SERVICE);
      am.restartPackage(this.getPackageName());
    } else {
      ActivityManager mActivityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
      mActivityManager.killBackgroundProcesses(this.getPackageName());
      PocSession.clearInstance();
    }
  }

  /**
   * Stores where the page wants to land after login, then fetches SSO parameters through
   * ssoGetYTInfo.
   */
  public void dologin(String url) {
    loginlandingurl = url;
    DebugLog.d(TAG, "PocInfo.loginlandingurl = "+url);
    
    ssoGetYTInfo();
    
  }

  /**
   * The appType cookie is set before loading so the server sees it on the first request. A pending
   * one-pass URL is cleared before it loads, so it is used only once. Without one, the main page
   * gets IS_FIRST=true only on the very first launch.
   */
  public void showMainWeb() {
    android.webkit.CookieManager cookieManager = android.webkit.CookieManager.getInstance();
    cookieManager.setCookie("https://m.service.example:9443", "appType=A");

    appConfig.isHomeResume = false;
    if (mWebView == null) {
      DebugLog.e(TAG, "webview is null");
      return;
    }
    else
    {
      if(!"".equals(onePassUrl)){
        DebugLog.i(TAG, "원패스 원본경로(메인웹뷰로드시작전)="+onePassUrl);
        String url = onePassUrl;
        onePassUrl = "";
        if (url.startsWith("ytonepass")) {
          DebugLog.i(TAG, "showMain() onepass = " + url);
          DebugLog.e(TAG, "ytonepass....5");
          url = OnePassUrlResolver.getOnePassDestinationOut(MainActivity.this, url);
        }
        loadPage(url);
      } else {
        DebugLog.i(TAG, "원패스 경로 없음)");
        if(prefs.getPrefer("isFirst", true)) {
          loadUrl("https://m.service.example:9443/appweb/html/main/personalMainView.html?IS_FIRST=true");
          prefs.setPrefer("isFirst", false);
        }else{
          loadUrl("https://m.service.example:9443/appweb/html/main/personalMainView.html");
        }
      }
    }
  }

  public void loadPage(String url) {
    splashManager.setHide();

    appConfig.isHomeResume = false;
    if (mWebView == null) {
      DebugLog.e(TAG, "webview is null");
      return;
    }
    loadUrl(url);
  }

  /**
   * Posts device details to the intro check on a new thread; message 1 handles the answer, and any
   * exception becomes WAS_ERROR.
   */
  private void requestIntroCheck() {

    new Thread(new Runnable() {
      @Override
      public void run() {
        Looper.prepare();
        try {

          UrlEncodedFormEntity postBody = getCheckEntityPost();

          ServerApiClient mAppMainHttp = new ServerApiClient();
          loginResult = mAppMainHttp.xmlReqIntroCheck(postBody);
          mainHandler.sendEmptyMessage(1);

        } catch (Exception e) {
          serverStatus = "WAS_ERROR";
          handleError("");
        }
        Looper.loop();
      }
    }).start();
  }

  /**
   * Bound to the main Looper so background threads can hand their results to UI code. Each case
   * reads the field the sending thread stored just before posting.
   */
  private Handler mainHandler = new Handler(Looper.getMainLooper()) {

    @Override
    public void handleMessage(Message msg) {
      switch (msg.what) {
        //헬스체크 결과 핸들러
        case 0: {
          // Only result code I0000 is a valid answer. close_gb then becomes serverStatus, and
          // anything but NORMAL routes to the server's close message with session cookies removed.
          if ((serverResponse.rstCd != null) && serverResponse.rstCd.equals("I0000")) {
            try {

              serverStatus = serverResponse.reqLt.close_gb;

              if ("NORMAL".equals(serverStatus)) {
                //오류없이 정상작동중일때만.
                systemAvailable = true;
              } else {
                //기타오류 발생 혹은 점검시간.
                systemAvailable = false;
              }

              appConfig.isSystemAvailable = systemAvailable;

              resumed = true;

              if (!systemAvailable) {
                LoadingManager.hideLoading();
                AppUtils.removeJSessionCookies();
                handleError(serverResponse.reqLt.getClose_content());
              } else {
                checkUpdate();
              }

            } catch (Exception e) {
              // An exception while reading the response skips the update and intro checks and goes
              // straight home.
              gotoHome();
            }
          } else {
            serverStatus = "WEB_ERROR";
            handleError("");
          }
        }
        break;

        //로그인 체크 결과
        case 1: {
          try {
            // Only SUC_PROC_0000 is success. A close_gb of Y shows the close message through
            // mErrorHandler code 12, which ends the app; otherwise message 3 goes home.
            if (!StringUtils.isEmpty(loginResult.rstCd) && loginResult.rstCd.equals("SUC_PROC_0000")) {

              if ("Y".equals(loginResult.reqLt.close_gb)) {
                // 서비스중단 Y
                systemAvailable = false;
              } else {
                // 서비스중단아님 N
                systemAvailable = true;
              }

              if (!systemAvailable) {
                LoadingManager.hideLoading();
                Message msg1 = new Message();
                msg1.what = 12;
                msg1.obj = loginResult.reqLt.close_content;
                mErrorHandler.sendMessage(msg1);
              }else{
                mainHandler.sendEmptyMessage(3);
              }

            } else {

              serverStatus = "WAS_ERROR";
              handleError("");

            }
          } catch (Exception e) {
            serverStatus = "WAS_ERROR";
            handleError("");
          }
        }
        break;

        //업데이트 체크
        case 2: {

          try {

            // These four values feed checkVersion and showUpdateDialog, so they must be set before
            // checkVersion runs.
            new_version = serverResponse.reqLt.app_ver;//최신버전
            min_version = serverResponse.reqLt.app_min_ver;//최소버전
            xlife_force_msg = serverResponse.reqLt.app_content_force;//강제 업데이트
            xlife_option_msg = serverResponse.reqLt.app_content;//선택 업데이트

            if (!checkVersion()) {
              //로그인 체크
              requestIntroCheck();
            }

          } catch (Exception e) {
            e.printStackTrace();
            serverStatus = "WAS_ERROR";
            handleError("");
          }
        }
        break;

        //홈화면가기
        case 3: {
          gotoHome();
        }
        break;

        //로컬 이미지 다운로드
        case 8: {
          // Messages 8 and 11 are sent together by reqLoadingImageDownload and hand the last
          // health-check response to SplashDownloader.
          SplashDownloader s = SplashDownloader.getInstance();
          s.init(getApplicationContext());
          s.selectDownloadSplashImage(serverResponse);
        }
        break;

        //재시도 및 재진입 시 헬스체크 결과 핸들러
        case 9: {
          // Used on retry and resume. The main page is reloaded only when recovering from a state
          // other than NORMAL or WAS_ERROR. Example: old WEB_ERROR and new NORMAL sends login
          // message 7, while old NORMAL and new NORMAL leaves the current page alone.
          String oldStatus = serverStatus;
          DebugLog.d(TAG, "old_gb 01 = " + oldStatus);
          if ((serverResponse.rstCd != null) && serverResponse.rstCd.equals("I0000")) {
            try {
              serverStatus = serverResponse.reqLt.close_gb;
              DebugLog.d(TAG, "close_gb 02 = " + serverStatus);

              if ("NORMAL".equals(serverStatus)) {
                systemAvailable = true;
              } else {
                systemAvailable = false;
              }

              appConfig.isSystemAvailable = systemAvailable;

              resumed = true;

              if (!systemAvailable) {
                LoadingManager.hideLoading();
                handleError(serverResponse.reqLt.getClose_content());
              } else if (!oldStatus.equals("NORMAL") && !oldStatus.equals("WAS_ERROR")) {
                loginHandler.sendEmptyMessage(7);
              }
            } catch (Exception e) {
            }
          } else {
            serverStatus = "WEB_ERROR";
            DebugLog.d(TAG, "close_gb 03 = " + serverStatus);
            handleError("");
          }
        }
        break;

        //로컬 html  다운로드
        case 11: {
          SplashDownloader s = SplashDownloader.getInstance();
          s.init(getApplicationContext());
          s.requestDownloadHtml(serverResponse);
        }
        break;

        //로딩 에러 예외 처리
        case 999: {
          LoadingManager.hideLoading();
          showErrorAndFinish(getResources().getString(R.string.dialog_error_contents1));
        }
        break;
      }

      super.handleMessage(msg);
    }
  };

  /**
   * Created while the activity is constructed, so it runs on the main thread. Every message first
   * rebuilds the WebView, then code 10 shows the local home, 11 the remote main page and 12 an
   * error that ends the app.
   */
  public Handler mErrorHandler = new Handler(){

    @Override
    public void handleMessage(Message msg) {

      initWebView();
      String str = (msg.obj != null ? (String) msg.obj : "");

      switch (msg.what) {
        case 10: {
          goLocalHtml();
        }
        break;
        case 11: {
          loadUrl("https://m.service.example:9443/appweb/html/main/personalMainView.html");
        }
        break;
        case 12: {
          LoadingManager.hideLoading();
          showErrorAndFinish(str);
        }
        break;
        default:
          break;
      }

      super.handleMessage(msg);

    }
  };

  /**
   * Starts DbpTracker, then runs onCreateHome on the UI thread, since callers may be on a worker
   * thread.
   */
  private void gotoHome() {
    DebugLog.i(TAG, "step4_gotohome");
    new DbpTracker(this).start();
    runOnUiThread(new Runnable() {
      public void run() {
        onCreateHome();
      }
    });
  }

  //ssoGetYTInfo(시작)
  public void ssoGetYTInfo() {
    
    DebugLog.i(TAG, "====================== call SSO Info() ");

    // With ready info no request is made. Otherwise the intro check is repeated on a worker
    // thread, and a failure there goes to handleLoginFail.
    if(ssoInfoReady){
      onSsoInfoReceived();
    }else {
      new Thread(new Runnable() {
        @Override
        public void run() {
          Looper.prepare();
          try {
            UrlEncodedFormEntity postBody = getCheckEntityPost();
            ServerApiClient mAppMainHttp = new ServerApiClient();

            loginResult = mAppMainHttp.xmlReqIntroCheck(postBody);
            onSsoInfoReceived();
          } catch (Exception e) {
            handleLoginFail();
          }
          Looper.myLooper().quitSafely(); // nothing waits on this thread's queue: the loop below ends once it is empty
          Looper.loop();
        }
      }).start();
    }
  }

  /**
   * Passes the OAuth state, nonce and secret to the SSO manager, then picks the login path. A page
   * request gives a token login (4), a saved auto-login setting gives an auto-login (5), and
   * anything else shows the main page signed out (7). Both flags are cleared so the next call
   * starts fresh.
   */
  private void onSsoInfoReceived() {
    try {
      OAuthResponse.OAuthRequest reqLt = loginResult.reqLt;
      state = reqLt.state;
      nonce = reqLt.nonce;
      clientSecret = reqLt.clientSecret;
      DebugLog.i(TAG, "onSuccess TMScallback  mState : " + state);
      DebugLog.i(TAG, "onSuccess TMScallback  mNonce : " + nonce);
      DebugLog.i(TAG, "onSuccess TMScallback  mClientSecret received");
      DebugLog.i(TAG, "onSuccess TMScallback  client_id : YOUR_CLIENT_ID");

      ssoLib.setNounce(clientSecret,nonce,state);

    } catch (Exception e){
      e.printStackTrace();
    }
    if (ssoLoginRequested) {
      loginHandler.sendEmptyMessage(4);
      DebugLog.i(TAG, "SSO 토큰로그인");
    } else if (prefs.getPrefer("isSSOAutoLogin", false)) {
      // 자동 로그인 실행
      loginHandler.sendEmptyMessage(5);
      DebugLog.i(TAG, "자동로그인실행");
    } else {
      loginHandler.sendEmptyMessage(7);
      DebugLog.i(TAG, "비로그인 웹메인");
    }
    appConfig.isSsoAuto = false;
    ssoInfoReady = ssoLoginRequested = false;
  }

  {
    // 생성만 되고 등록되지 않는 SSO 정보 콜백
    new ResultCallback() {

      @Override
      public void onFail(int type, String message) {
        DebugLog.e(TAG, "ssoGetYTInfo_callback error");
        commonOnFail(type, message);
      }

      @Override
      public void onSuccess(Object result) {
        DebugLog.i(TAG, "ssoGetSSOInfo 콜백 불림");
        loginResult = (OAuthResponse) result;
        try {
          state = loginResult.reqLt.state;
          nonce = loginResult.reqLt.nonce;
          clientSecret = loginResult.reqLt.clientSecret;
          DebugLog.i(TAG, "onSuccess TMScallback  mState : " + state);
          DebugLog.i(TAG, "onSuccess TMScallback  mNonce : " + nonce);
          DebugLog.i(TAG, "onSuccess TMScallback  mClientSecret received");
          DebugLog.i(TAG, "onSuccess TMScallback  client_id : YOUR_CLIENT_ID");

          ssoLib.setNounce(clientSecret,nonce,state);

        } catch (Exception e){
          e.printStackTrace();
        }
        if (ssoLoginRequested) {
          loginHandler.sendEmptyMessage(4);
          DebugLog.i(TAG, "SSO 토큰로그인");
        } else if (prefs.getPrefer("isSSOAutoLogin", false)) {
          loginHandler.sendEmptyMessage(5);
          DebugLog.i(TAG, "자동로그인실행");
        } else {
          loginHandler.sendEmptyMessage(7);
          DebugLog.i(TAG, "비로그인 웹메인");
        }
        appConfig.isSsoAuto = false;
        ssoLoginRequested = false;
      }
    };
    new HashMap<>();
  }


  /**
   * Created on the main thread during construction. Codes 4 to 6 start the three SSO login kinds
   * with their matching callbacks, and 7 shows the main page.
   */
  private Handler loginHandler = new Handler() {
    @Override
    public void handleMessage(Message msg) {
      switch (msg.what) {
        case 4:
          // 토큰로그인
          if (ssoLib == null) {
            DebugLog.i(TAG, "mSsolib 재 할당됨 ");
            onCreateHome();
          }
          ssoLib.setSsoLogin(ssoLoginCallback);
          break;

        case 5:
          // 자동로그인
          ssoLib.setSsoAutoLogin(ssoAutoLoginCallback);
          break;

        case 6:
          // ID/PW 로그인
          ssoLib.setSsoIDLogin(idLoginCallback);
          break;

        case 7:
          showMainWeb();
          break;

        case 998:
          dialogHelper.with(new OneButtonDialog(MainActivity.this))
                  .contents("네트워크가 불안정합니다. 잠시 후 다시 시도해 주세요 5").dialogInterface(new DialogClickListener() {
                    @Override
                    public boolean onClick(int which, String link) {
                      LoadingManager.hideLoading();
                      return true;
                    }
                  }).show();
          break;

        case 999:
          DebugLog.e(TAG, "mLoginHandler 999 error ");
          dialogHelper.with(new OneButtonDialog(MainActivity.this))
                  .contents("네트워크가 불안정합니다. 잠시 후 다시 시도해 주세요 4").dialogInterface(new DialogClickListener() {
                    @Override
                    public boolean onClick(int which, String link) {
                      LoadingManager.hideLoading();
                      // resetUserInfo runs only after the user dismisses this dialog.
                      resetUserInfo();
                      return true;
                    }
                  }).show();

          break;
      }
    }
  };

  // ID/PW 로그인 결과
  SsoLoginCallback idLoginCallback = new SsoLoginCallback() {
    @Override
    public void onFail(HashMap<String, String> loginInfo) {
      // Errors starting with 15, 3, 40 or 50 fail silently; any other code also shows a retry
      // alert. Every failure is logged to the server with atYn N.
      DebugLog.e(TAG, "tid ID/PW login is FAIL : " + loginInfo.toString());
      if (!loginInfo.get("error").startsWith("15") && !loginInfo.get("error").startsWith("3")
              && !loginInfo.get("error").startsWith("40") && !loginInfo.get("error").startsWith("50")) {
        mHomeUtil.showAlertDialog("로그인에 실패하였습니다. 잠시 후 다시 시도해주시기 바랍니다.");
      }
      handleLoginFail();
      try {
        reqLoginLog(getUUID(), loginInfo.get("error"), loginInfo.get("error_description"), "N", "");
      } catch (Exception e) {
      }
    }

    @Override
    public void onSuccess(HashMap<String, String> loginInfo) {
      LoadingManager.isLoading();
      // Every ist value leads to ssoWebLogin.
      if ("10".equals(loginInfo.get("ist"))) {
        ssoWebLogin(loginInfo);
      } else if ("20".equals(loginInfo.get("ist"))) {
        ssoWebLogin(loginInfo);
      } else {
        ssoWebLogin(loginInfo);
      }
      try {
        reqLoginLog(getUUID(), loginInfo.get("error"), "", "N", getLoginId(loginInfo));
      } catch (Exception e) {
      }
    }
  };

  // 자동로그인 결과
  SsoLoginCallback ssoAutoLoginCallback = new SsoLoginCallback() {
    @Override
    public void onFail(HashMap<String, String> loginInfo) {
      // A failed auto-login still shows the main page signed out, and the attempt is logged with
      // atYn Y.
      LoadingManager.hideLoading();
      showMainWeb();
      handleLoginFail();
      try {
        reqLoginLog(getUUID(), loginInfo.get("error"), loginInfo.get("error_description"), "Y", "");
      } catch (Exception e) {
      }
    }

    @Override
    public void onSuccess(HashMap<String, String> loginInfo) {
      ssoWebLogin(loginInfo);
      try {
        reqLoginLog(getUUID(), loginInfo.get("error"), "", "Y", getLoginId(loginInfo));
      } catch (Exception e) {
      }
    }
  };

  // 토큰로그인 결과
  SsoLoginCallback ssoLoginCallback = new SsoLoginCallback() {
    @Override
    public void onFail(HashMap<String, String> loginInfo) {
      // Codes 1500 and 3114 are treated as a cancellation, as the log says. Any other failure
      // falls back to ID/password login through code 6.
      if (!"1500".equals(loginInfo.get("error")) && !"3114".equals(loginInfo.get("error"))) {
        DebugLog.e(TAG, "tid sso login is FAIL : " + loginInfo.toString());
        loginHandler.sendEmptyMessage(6);
      } else {
        DebugLog.e(TAG, "tid sso login is cancled by user: " + loginInfo.toString());
        handleLoginFail();
      }
      LoadingManager.hideLoading();
      try {
        reqLoginLog(getUUID(), loginInfo.get("error"), loginInfo.get("error_description"), "N", "");
      } catch (Exception e) {
      }
    }

    @Override
    public void onSuccess(HashMap<String, String> loginInfo) {
      ssoWebLogin(loginInfo);
      try {
        reqLoginLog(getUUID(), loginInfo.get("error"), "", "N", getLoginId(loginInfo));
      } catch (Exception e) {
      }
    }
  };

  /**
   * Both deep-link events go through landingDeepLink, which ignores them until the main page has
   * started.
   */
  AnalyticsManager.DeepLinkListener deepLinkListener = new AnalyticsManager.DeepLinkListener() {
    @Override
    public void onConversionDataSuccess() {
      landingDeepLink();
    }

    @Override
    public void onDeepLinking() {
      landingDeepLink();
    }
  };

  /**
   * Prefers sso_login_id and falls back to login_id when that is empty; it returns null if neither
   * key is present.
   */
  private String getLoginId(HashMap<String, String> loginInfo) {
    String loginId = "";
    try {
      loginId = loginInfo.get("sso_login_id");
    } catch (Exception e) {
    }
    if (StringUtils.isEmpty(loginId)) {
      try {
        loginId = loginInfo.get("login_id");
      } catch (Exception e) {
      }
    }
    return loginId;
  }

  /**
   * Result code 0 fails quietly, any other shows an alert with the error. Either way the main page
   * is shown signed out.
   */
  public void commonOnFail(int resultCode, String error) {
    LoadingManager.hideLoading();
    if (resultCode != 0) {
      alert("네트워크가 불안정합니다. 잠시 후 다시 시도해 주세요...( " + error + " )");
    }
    DebugLog.e(TAG, "네트워크가 불안정합니다. 잠시 후 다시 시도해 주세요...( type = " + resultCode + ", errorCode = " + error + " )");
    loginHandler.sendEmptyMessage(7);
  }

  /**
   * Stores auto-login and identity fields, then loads the redirect URI with a fragment carrying
   * the ID token and session details. Example: with a redirect R, the page loads
   * R#id_token=T&state=S&token_type=bearer&chnl_q=... and so on. Here chnl_q is the Base64 of the
   * landing URL, so "ab" becomes "YWI=".
   */
  private void ssoWebLogin(HashMap<String, String> loginInfo) {
    DebugLog.i(TAG, "******************call ssoWebLogin [YTPOC]*******************");
    if ("Y".equals(loginInfo.get("auto_login_yn"))) {
      // 자동로그인 실행
      prefs.setPrefer("isSSOAutoLogin", true);
      prefs.setPrefer("ssoLoginID", loginInfo.get("sso_login_id"));
    } else {
      prefs.setPrefer("isSSOAutoLogin", false);
      // Without auto-login the stored login ID is overwritten with the value under the empty key.
      prefs.setPrefer("ssoLoginID", loginInfo.get(""));
    }
    idToken = loginInfo.get("id_token");

    ssoLoginId = loginInfo.get("sso_login_id");
    ssoSessionId = loginInfo.get("sso_session_id");
    pushUserId = loginInfo.get("login_id");
    if (StringUtils.isEmpty(pushUserId)) pushUserId = loginInfo.get("sso_login_id");

    // The URL is built and loaded on the WebView's thread, after the identity fields above are
    // already set.
    mWebView.post(new Runnable() {
      public void run() {


        String par = "&state=" + loginResult.reqLt.state +
                     "&token_type=bearer";

        if (StringUtils.isEmpty(targetUrl)) {
          //원패스 처리
          if (StringUtils.isEmpty(onePassUrl)) {
            targetUrl = "https://m.service.example:9443/appweb/html/main/personalMainView.html";
          } else {
            targetUrl = onePassUrl;
          }
        }

        String chnl_q = "";
        try{
          byte[] urlBytes = targetUrl.getBytes("UTF8");
          chnl_q = new String(new Base64().encode(urlBytes));
          par += "&chnl_q=" + chnl_q;
        }catch(UnsupportedEncodingException e){
          e.printStackTrace();
          par += "&chnl_q=";
        }

        // The target is cleared once encoded, so the next login defaults to the one-pass URL or
        // the main page again.
        targetUrl = "";
        //로그인결과값이 있으면.
        if (!StringUtils.isEmpty(ssoSessionId)) {
          par += "&sso_session_id=" + ssoSessionId;
        } else {
          par += "&sso_session_id=";
        }

        par += "&oa_id="+"yt_app_push_token_info";
        par += "&phone_type="+"AN";    //단말타입
        par += "&req_time="+getReqTime();  //단말요청일시
        par += "&agree_yn="+""; //푸시타겟프로파일 동의여부
        par += "&ad_agree_yn="+""; //광고수신동의여부
        par += "&app_push_token_date="+getReqDate();//단말인증요청일자
        par += "&device_tk="+ prefs.getPrefer("registrationID");//푸시ID
        par += "&push_user_id="+pushUserId;//푸시아이디


        String resultUrl;
        if (!StringUtils.isEmpty(loginResult.reqLt.redirectUri)) {
          resultUrl = loginResult.reqLt.redirectUri + "#id_token=" + idToken + par;

          mWebView.loadUrl(resultUrl);
          DebugLog.e(TAG, "URL : " + loginResult.reqLt.redirectUri);
        } else {
          loadUrl("https://m.service.example:9443/appweb/html/main/personalMainView.html");
        }
      }
    });

    //로그인할때, 추가로 보내는 값.
    try {
      // The channel ID is fetched from the server with the ID token only when none is cached. It
      // is then kept until handleLoginFail clears it, and used as the analytics user ID.
      String mbrChnlKey = PreferControl.getInstance().getPrefer("mbrChnlId");
      if(StringUtils.isEmpty(mbrChnlKey)){
        mbrChnlKey = new ServerApiClient().getMbrChnlId(idToken);
        PreferControl.getInstance().setPrefer("mbrChnlId", mbrChnlKey);
      }

      DebugLog.d(TAG, "mbrChnlId = "+mbrChnlKey);

      if(!StringUtils.isEmpty(mbrChnlKey)) {
        AnalyticsManager.getInstance().setCustomerUserId(mbrChnlKey);
      }

      AnalyticsManager.getInstance().logEvent("af_login", null);

    }catch (Exception e){
      e.printStackTrace();
    }

  }

  /**
   * Example: getReqDate gives 20240131 for that date, and getReqTime adds hours to milliseconds as
   * yyyyMMddHHmmssSSS, 17 digits in all.
   */
  public synchronized String getReqDate() {
    SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd");
    long tm = System.currentTimeMillis();
    return formatter.format(new Date(tm));
  }

  public synchronized String getReqTime() {
    SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmssSSS");
    long tm = System.currentTimeMillis();
    return formatter.format(new Date(tm));
  }

  public String getSsoSessionID() {
    return ssoSessionId;
  }

  /**
   * Sends one login-history record on a worker thread. Any failure, including an unknown package,
   * is dropped silently, so logging never affects the login itself.
   */
  public void reqLoginLog(final String uuid, final String errCode, final String errMsg, final String atYn,
                           final String loginId) {

    Thread logThread = new Thread(new Runnable() {
      @Override
      public void run() {
        Looper.prepare();
        try {
          String model = URLEncoder.encode(Build.MODEL, "utf-8");
          PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);

          List args = new ArrayList<>();
          args.add(new BasicNameValuePair("uid", uuid));
          args.add(new BasicNameValuePair("errCd", errCode));
          args.add(new BasicNameValuePair("errMsg", errMsg));
          args.add(new BasicNameValuePair("atYn", atYn));
          args.add(new BasicNameValuePair("loginId", loginId));
          args.add(new BasicNameValuePair("appType", "A"));
          args.add(new BasicNameValuePair("appVer", "" + packageInfo.versionName));
          args.add(new BasicNameValuePair("dvcNm", "" + model));

          args.add(new BasicNameValuePair("osVer", "" + Build.VERSION.RELEASE));

          UrlEncodedFormEntity postBody = new UrlEncodedFormEntity(args, "UTF-8");
          ServerApiClient mAppMainHttp = new ServerApiClient();
          mAppMainHttp.reqLogHist(postBody);


        } catch (Exception e) {

        }
        Looper.myLooper().quitSafely(); // nothing waits on this thread's queue: the loop below ends once it is empty
        Looper.loop();
      }
    });
    logThread.start();
  }

  /**
   * Re-runs the health check for the bridge's retry dialog; message 9 decides whether to reload.
   * Offline or in airplane mode, the bundled network error page is shown instead.
   */
  public void retryMain() {
    new Thread(new Runnable() {
      @Override
      public void run() {

        if (AppUtils.isNetworkOnCheck() && !AppUtils.isAirModeOn()) {

          try {
            serverResponse = new ServerApiClient().xmlReqServerCheck();
            mainHandler.sendEmptyMessage(9);

          } catch (Exception e) {
            e.printStackTrace();
            serverStatus = "WEB_ERROR";
            handleError("");
          }
        } else {
          //네트워크 꺼져있거나 비행기모드인 경우
          mWebView.post(new Runnable() {
            public void run() {
              mWebView.loadUrl("file:///android_asset/network_error.html");
            }
          });
        }
      }
    }).start();
  }

  /**
   * Form body shared by the intro check and ssoGetYTInfo. It sends app and OS version, URL-encoded
   * model, screen pixels, the persistent UUID and the zeroed phone number.
   */
  private UrlEncodedFormEntity getCheckEntityPost() throws PackageManager.NameNotFoundException, UnsupportedEncodingException {
    String model = URLEncoder.encode(Build.MODEL, "utf-8");
    PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
    DisplayMetrics dm = getApplicationContext().getResources().getDisplayMetrics();
    int width = dm.widthPixels;
    int height = dm.heightPixels;
    String uuid = getUUID();
    String android_build = Build.VERSION.RELEASE;


    List args = new ArrayList<>();
    args.add(new BasicNameValuePair("app_type", "A"));
    args.add(new BasicNameValuePair("app_ver", "" + packageInfo.versionName));
    args.add(new BasicNameValuePair("os_ver", "" + android_build));
    args.add(new BasicNameValuePair("phone_model", "" + model));
    args.add(new BasicNameValuePair("w", String.valueOf(width)));
    args.add(new BasicNameValuePair("h", String.valueOf(height)));
    args.add(new BasicNameValuePair("uuid", uuid));
    args.add(new BasicNameValuePair("mdn", phone_number));

    return new UrlEncodedFormEntity(args, "UTF-8");
  }

  /**
   * Both the button and cancelling the dialog end the application, so a fatal error can't be
   * dismissed. A finishing activity gets no dialog.
   */
  private void showErrorAndFinish(String message) {

    try {
      if (!isFinishing()) {
        AlertDialog dialog = dialogHelper
                .with(new OneButtonDialog(this))
                .contents(message)
                .dialogInterface(new DialogClickListener() {
                @Override public boolean onClick(int which, String link) {
                  finishApplication();
                  return true;
                }
                }).create();
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override public void onCancel(DialogInterface dialog) {
            finishApplication();
          }
        });
        dialog.show();
      }
    } catch (Exception e) {
      e.getMessage();
    }
  }


  /**
   * Nothing is sent until a token is stored. pushUserId is empty before login, so the first send
   * has no user attached.
   */
  public void sendDeviceToken(Context context) {
    String token = prefs.getPrefer("registrationID");
    if(!"".equals(token)){
      deviceTokenSender.sendDeviceToken(token, pushUserId, deviceTokenCallback);
    }
  }

  private ResultCallback deviceTokenCallback = new ResultCallback() {

    @Override
    public void onFail(int type, String error) {
      DebugLog.e(TAG, "sendDeviceToken error = " + error + ", type = " +type);

    }

    @Override
    public void onSuccess(Object result) {
      DebugLog.d(TAG, "sendDeviceToken onSuccess()");
      if(result != null)
        DebugLog.d(TAG, "sendDeviceToken onSuccess() result = " + result.toString());
    }

  };

  /**
   * Opens the store app for this package and falls back to the web store page when no app handles
   * the market scheme.
   */
  protected void openMarket() {
    String appPackageName = getPackageName();
    try {
      startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
    } catch (ActivityNotFoundException anfe) {
      startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id="
                                                                     + appPackageName)));
    }
  }

  /**
   * Maps serverStatus to the error handler. FORCE_CLOSE becomes 12 with the message, WAS_ERROR
   * becomes 11, and everything else, including empty, becomes 10. It also clears ssoInfoReady and
   * makes sure an SSO manager exists for a later login from the fallback page.
   */
  private void handleError(String closeMsg) {
    DebugLog.d(TAG, "goErrorHandler( closeMsg ) = " + closeMsg);
    ssoInfoReady = false;
    if (StringUtils.isEmpty(serverStatus)) {
      serverStatus = "WEB_ERROR";
    }
    if (ssoLib == null) {
      ssoLib = new SsoLoginManager(this);
    }
    Message msg = new Message();
    if (serverStatus.equals("FORCE_CLOSE")) {
      msg.what = 12;
      msg.obj = closeMsg;
    } else if (serverStatus.equals("WAS_ERROR")) {
      msg.what = 11;
    } else {
      msg.what = 10;
    }
    mErrorHandler.sendMessage(msg);
  }

  /**
   * Each call builds a new controller and bridge and replaces mWebView. Any exception is only
   * printed and leaves the previous references in place.
   */
  private void initWebView() {
    try {
      DebugLog.i(TAG, "initWebView()");
      mWebViewCtl = new WebViewController(this, rootView);
      webBridge = new WebAppBridge(this, bridge_callback);
      mWebViewCtl.webview(webBridge);
      mWebView = mWebViewCtl.getWebView();
    }
    catch (Exception e) {
      e.printStackTrace();
    }

  }

  // 웹 로그아웃 콜백 페이지 호출 후 로그인 정보 초기화
  private void logoutWeb() {
    // The logout callback URL carries the main page as Base64 chnl_q, so the web side returns
    // there. History is cleared and the identity fields reset on the WebView's thread.
    mWebView.post(new Runnable() {
      public void run() {
        String url = "https://m.service.example:9443/appweb/html/main/personalMainView.html";
        try {
          byte[] urlBytes = "https://m.service.example:9443/appweb/html/main/personalMainView.html".getBytes("UTF8");
          url = "https://m.service.example:9443/member/auth/logout/callback#chnl_q="
                  + new String(new Base64().encode(urlBytes));
          DebugLog.e("LOGOUT", " URL : " + url);
        } catch (UnsupportedEncodingException e) {
          e.printStackTrace();
        }
        mWebView.loadUrl(url);
        mWebView.clearHistory();
        ssoLoginId = "";
        pushUserId = "";
        ssoSessionId = "";
      }
    });
  }

  /**
   * Methods the web page calls through WebAppBridge; each one hands off to the activity's own
   * flows.
   */
  public BridgeCallback bridge_callback = new BridgeCallback() {
    @Override
    public void movelogin(String url) {
      DebugLog.i(TAG, "movelogin() 웹뷰용 로그인함수");
      targetUrl = url;
      // The first-visit variant of the main page is stored without IS_FIRST, so landing there
      // after login doesn't count as a first visit.
      if (url != null && "https://m.service.example:9443/appweb/html/main/personalMainView.html?IS_FIRST=true".equals(url)) {
        targetUrl = "https://m.service.example:9443/appweb/html/main/personalMainView.html";
      }
      ssoLoginRequested = true;
      ssoGetYTInfo();
    }

    @Override
    public void isinstall(String packagename) {
    }


    @Override
    public String gethomeurl() {
      return "https://m.service.example:9443/appweb/html/main/personalMainView.html";
    }


    @Override
    public void getlocation(String item) {
      locationUrl=item;

    }

    @Override
    public WebView getwebview() {
      return mWebView;
    }


    @Override
    public void logout() {
      logoutWeb();
      resetUserInfo();
    }

    @Override
    public void maxBrightness(boolean isMax) {
      setBrightness(isMax);
    }

    @Override
    public void showRetryDialog(String msg) {
      dialogHelper
              .with(new OneButtonDialog(MainActivity.this))
              .contents(msg)
              .dialogInterface(new DialogClickListener() {
              @Override public boolean onClick(int which, String link) {
                retryMain();
                return true;
              }
              }).show();
    }

    // Returns JSON such as {"appVer":"3.2","relVer":"3.5"}. It returns an empty string when no
    // health-check response is available.
    @Override
    public String version() {
      String version;
      JSONObject oJson = new JSONObject();
      String appVer = getMyVersionName(MainActivity.this);
      try{
        oJson.put("appVer", appVer);
        oJson.put("relVer", serverResponse.reqLt.app_ver);
        version = oJson.toString();
      }catch (Exception e){
        e.printStackTrace();
        version = "";
      }
      return version;
    }

    @Override
    public void externalSso(String Url) {
      // Signed out, the URL opens as is in another app. Signed in, it is wrapped in the OIDC
      // callback URL with the ID token and an encoded redirect_uri, so the other app opens already
      // signed in.
      if (StringUtils.isEmpty(ssoLoginId) && StringUtils.isEmpty(pushUserId)) {
        Uri uri = Uri.parse(Url);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(intent);
      } else {
        String chnl_q = "";
        String par = "&state=" + loginResult.reqLt.state + "&token_type=bearer";
        try{
          byte[] urlBytes = Url.getBytes("UTF8");
          chnl_q = new String(new Base64().encode(urlBytes));
          par += "&chnl_q=" + chnl_q;
        }catch(UnsupportedEncodingException e){
          e.printStackTrace();
          par += "&chnl_q=";
        }

        if (StringUtils.isEmpty(ssoSessionId)) {
          par += "&sso_session_id=";
        } else {
          par += "&sso_session_id=" + ssoSessionId;
        }

        String callbackUrl = "";
        try {
          callbackUrl = URLEncoder.encode(Url, "UTF-8");
          par += "&redirect_uri=" + callbackUrl;
        } catch (UnsupportedEncodingException e) {
          e.printStackTrace();

        }


        String m_redirectUrl = "";
        targetUrl = "";
        m_redirectUrl = "https://service.example/member/auth/oidc/callback#id_token="+idToken+par;
        Uri uri = Uri.parse(m_redirectUrl);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(intent);


      }


    }

    @Override
    public void hideSplash() {
      DebugLog.e("devlog", "JSCall : hide splash");
      hideSplashView();
    }

    @Override
     public void onedepthmenu(boolean state) {
        DebugLog.i(TAG, "onedepthmenu() deprecated");
    }


  };

  /**
   * Always goes through the controller's WebView, which initWebView must have created first.
   */
  public void loadUrl(String url) {
    DebugLog.e(TAG,"loadUrl:"+url);

    mWebViewCtl.getWebView().loadUrl(url);
  }

  @Override
  protected void onActivityResult(final int requestCode, final int resultCode, Intent intent) {
    switch (requestCode) {
      // A cancel or failure must still answer the pending callback with null. A camera capture
      // returns no data, so the stored cameraImageUri is put into the intent before
      // FileChooserParams parses it.
      case INPUT_FILE_REQUEST_CODE:
        if (resultCode != Activity.RESULT_OK) {
          if (mFilePathCallback != null) {
            mFilePathCallback.onReceiveValue(null);
            mFilePathCallback = null;
          }
          break;
        }

        if (mFilePathCallback == null) {
          return;
        }

        if (intent == null) {
          //Capture 후 돌아올때 intent값이 null로 돌아옴.
          intent = new Intent();
        }
        if (intent.getData() == null) {
          intent.setData(cameraImageUri);
        }

        Uri[] result = WebChromeClient.FileChooserParams.parseResult(resultCode, intent);

        mFilePathCallback.onReceiveValue(result);
        mFilePathCallback = null;

        break;

      // After the permission guide closes, whatever its result, start-up continues with the
      // splash. The early return keeps super from being called twice.
      case 400:
        super.onActivityResult(requestCode, resultCode, intent);
        onCreate_Splash();
        return;

      default:
        break;
    }

    super.onActivityResult(requestCode, resultCode, intent);
  }

  /**
   * The UUID is created once and kept in preferences, so the same value goes to every intro check
   * and login log until app data is cleared.
   */
  public String getUUID() {
    String deviceId = uuidOverride;
    if(StringUtils.isEmpty(uuidOverride)){
      deviceId = prefs.getPrefer("uuid", "");
      if (StringUtils.isEmpty(deviceId)) {
        deviceId = UUID.randomUUID().toString();
        PreferControl.getInstance().setPrefer("uuid", deviceId);
      }
    }

    DebugLog.e(TAG, "UUID = "+deviceId);

    return deviceId;
  }

  /**
   * A forced update offers only the store or quitting, and both end the app. An optional update
   * lets the user continue through goNext.
   */
  private void showUpdateDialog(boolean bRequire) {
    if (bRequire) {
      String contents = xlife_force_msg;
      if (StringUtils.isEmpty(contents)) contents = "보다 편리하고 안정적인 0한동 App 이용을 위해 업데이트가 필요합니다.";
      dialogHelper.with(new TwoButtonDialog(this)).contents(contents)
              .dialogInterface(new DialogClickListener() {
              @Override
              public boolean onClick(int which, String link) {
                  if (which == 0) {

                    openMarket();
                    finishApplication();
                  } else {
                    //종료
                    finishApplication();
                  }
                  return true;
                }
              }).nokBtn("App 종료").okBtn("업데이트 하기").show();
    } else {
      String contents = xlife_option_msg;
      if (StringUtils.isEmpty(contents)) contents = "보다 편리하고 안정적인 T 멤버십 App 이용을 위해 지금 업데이트 하시겠습니까?";
      dialogHelper.with(new TwoButtonDialog(this)).contents(contents)
              .dialogInterface(new DialogClickListener() {
              @Override
              public boolean onClick(int which, String link) {
                  if (which == 0) {

                      openMarket();
                      finishApplication();
                  } else {
                    goNext();
                  }
                  return true;
                }
              }).nokBtn("다음에").okBtn("업데이트 하기").show();
    }
  }

  /**
   * Restores mWebView from the controller if it still has a view. Otherwise it builds a new
   * controller, which also creates a fresh bridge.
   */
  private void webViewValidationCheck() {
      DebugLog.i(TAG, "webViewValidationCheck called");
      try {
    
          if (mWebView == null) {
    
              if (mWebViewCtl != null && mWebViewCtl.mWebView != null) {
    
                  mWebView = mWebViewCtl.mWebView;
              } else {
                  initWebView();
              }
    
              DebugLog.e(TAG, "웹뷰 재할당됨 called");

          }
    
      } catch (Exception ex) {
        ex.getMessage();
      }
    
  }

@Override
public void onResume() {
    super.onResume();

    try {
      // Resumes the WebView by reflection, to match the pause done in onPause.
      Class.forName("android.webkit.WebView").getMethod("onResume").invoke(mWebView);
    } catch (Exception e) {
        e.printStackTrace();
    }

    try {
      if (resumed == null) {
        resumed = false;
      }
      DebugLog.d(TAG, "mIsResume = " + resumed);

      // After the first check, every resume re-checks the server on a worker thread, and message 9
      // decides whether to reload. Airplane mode shows the network error page instead.
      if (resumed) {
        if(AppUtils.isAirModeOn()){
            mWebView.post(new Runnable() {
              public void run() {
                mWebView.loadUrl("file:///android_asset/network_error.html");
              }
            });
        } else {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        serverResponse = new ServerApiClient().xmlReqServerCheck();
                        mainHandler.sendEmptyMessage(9);
                    } catch (Exception e) {
                        e.printStackTrace();
                        serverStatus = "WEB_ERROR";
                        handleError("");
                    }
                }
            }).start();
        }

        webViewModeHelper = WebViewModeHelper.getInstance();
        webViewModeHelper.initWebviewMode(this);
        webViewModeHelper.optNaviWithPadding();
      }

      try {
          //웹뷰가 살아있는지 체크하는 메서드 호출
          webViewValidationCheck();
          getIntent();

          // Any login type other than "0" calls HomeUtil.setCRM with RCMD on every resume.
          if(!appConfig.LoginType.equals("0")){
              HomeUtil.setCRM("RCMD");
          }

      } catch (Exception e) {
          e.printStackTrace();
      }

    } catch (Exception e){
        e.printStackTrace();
    }
}

  /**
   * Nothing is requested before a health-check response exists.
   */
  private void reqLoadingImageDownload() {
    DebugLog.d(TAG, "reqLoadingImageDownload()");
    if ( serverResponse != null) {
      mainHandler.sendEmptyMessage(8);
      mainHandler.sendEmptyMessage(11);
    }
  }


  /**
   * Clears the cached channel ID and analytics user ID, so the next successful login fetches them
   * again. It then tells the page through lsFail and hides the splash.
   */
  private void handleLoginFail() {
    PreferControl.getInstance().setPrefer("mbrChnlId", "");

    AnalyticsManager.getInstance().setCustomerUserId("");


    mWebView.post(new Runnable() {
      public void run() {
            mWebView.loadUrl("javascript:lsFail()");
        hideSplashView();
      }
    });
  }

  /**
   * Maximum brightness saves the current level first, so it can be restored later; setting false
   * restores it. The change is written back to the window either way.
   */
  public void setBrightness(boolean isMax) {
    if (isMax) {
      WindowManager.LayoutParams params = layoutParams;
      if (params.screenBrightness != WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_FULL) { // already at the maximum: the saved brightness stays
        originalBrightness = params.screenBrightness;
      }
      params.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_FULL;
    } else {
      layoutParams.screenBrightness = originalBrightness;
    }
    getWindow().setAttributes(layoutParams);
  }

  /**
   * The camera writes to a JPEG in app-private storage. From Android 7 that file must be shared as
   * a FileProvider content URI, since file URIs handed to other apps throw there. The gallery
   * picker is the main chooser option and the camera an extra initial option; onActivityResult
   * receives both under INPUT_FILE_REQUEST_CODE.
   */
  public void imageChooser() {
    Intent captureIntent = new Intent("android.media.action.IMAGE_CAPTURE");
    String imageFileName = "JPEG_" + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()) + "_";
    File filesDir = getFilesDir();
    File imageFile = new File(filesDir, imageFileName + ".jpg");
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
      cameraImageUri = FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".fileprovider", imageFile);
    } else {
      cameraImageUri = Uri.fromFile(imageFile);
    }
    DebugLog.i(TAG, "imageChooser cameraImageUri::" + cameraImageUri.toString());
    captureIntent.putExtra("output", cameraImageUri);
    Intent pickIntent = new Intent("android.intent.action.PICK");
    pickIntent.setType("vnd.android.cursor.dir/image");
    pickIntent.setData(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
    Intent chooserIntent = Intent.createChooser(pickIntent, "사진을 가져올 방법을 선택하세요.");
    chooserIntent.putExtra("android.intent.extra.INITIAL_INTENTS", new Parcelable[]{captureIntent});
    startActivityForResult(chooserIntent, INPUT_FILE_REQUEST_CODE);
  }

  /**
   * Alternative chooser that offers any openable file plus an optional camera capture. The camera
   * is left out when no camera app exists or the image file can't be created.
   */
  public void imageChooser_Org() {
    Intent takePictureIntent = new Intent("android.media.action.IMAGE_CAPTURE");
    if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
      File photoFile = null;
      try {
        photoFile = AppUtils.createImageFile();
        takePictureIntent.putExtra("PhotoPath", mCameraPhotoPath);
        DebugLog.e(TAG, "PhotoPath" + mCameraPhotoPath);
        DebugLog.e(TAG, "PhotoPath" + photoFile);
      } catch (IOException e) {
        DebugLog.e(TAG, "Unable to create Image File" + e);
      }
      if (photoFile != null) {
        mCameraPhotoPath = "file:" + photoFile.getAbsolutePath();
        takePictureIntent.putExtra("output", Uri.fromFile(photoFile));
        DebugLog.e(TAG, "photoFile != nullT");
        DebugLog.e(TAG, "PhotoPath 2" + mCameraPhotoPath);
        DebugLog.e(TAG, "PhotoPath 2" + photoFile);
      } else {
        takePictureIntent = null;
      }
    }
    Intent contentSelectionIntent = new Intent("android.intent.action.GET_CONTENT");
    contentSelectionIntent.addCategory("android.intent.category.OPENABLE");
    contentSelectionIntent.setType("*/*");
    Intent[] intentArray;
    if (takePictureIntent != null) {
      DebugLog.e(TAG, "takePictureIntent not null");
      intentArray = new Intent[]{takePictureIntent};
    } else {
      DebugLog.e(TAG, "takePictureIntent null");
      intentArray = new Intent[0];
    }
    Intent chooserIntent = new Intent("android.intent.action.CHOOSER");
    chooserIntent.putExtra("android.intent.extra.INTENT", contentSelectionIntent);
    chooserIntent.putExtra("android.intent.extra.TITLE", "파일 선택");
    chooserIntent.putExtra("android.intent.extra.INITIAL_INTENTS", intentArray);
    startActivityForResult(chooserIntent, INPUT_FILE_REQUEST_CODE);
  }

  /**
   * Returns true when a pending deep link was handled. App pages load in the WebView; the link is
   * then cleared so it fires only once. Nothing happens until startedMain is true, so links
   * arriving during start-up wait for the next event.
   */
  public boolean landingDeepLink() {
    final String deepLinkUrl = AnalyticsManager.getInstance().getDeepLinkUrl();
    boolean startedMain = prefs.getPrefer("startedMain", false);
    DebugLog.d(TAG, "landingDeepLink() URL = " + deepLinkUrl);
    if (!StringUtils.isEmpty(deepLinkUrl) && startedMain) {
      mWebView.post(new Runnable() {
        @Override
        public void run() {
          if (WebViewController.isAppPage(deepLinkUrl)) {
            mWebViewCtl.getWebView().loadUrl(deepLinkUrl);
          } else { // not one of the app's pages: it opens outside the app, away from the bridge
            try {
              startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(deepLinkUrl)));
            } catch (ActivityNotFoundException e) {
              e.printStackTrace();
            }
          }
          AnalyticsManager.getInstance().setDeepLinkUrl("");
        }
      });
      return true;
    }
    return false;
  }

 }
