package com.weldano.ytpoc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import app.dialog.OneButtonDialog;
import app.dialog.SafeDialogBuilder;
import app.home.PocApplicationUtil;
import app.init.ErrorReporter;
import app.state.PocSession;
import app.util2.PreferControl;
import host.Device;
import host.PlayedFileChooser;
import host.PlayedWebView;
import stubs.server.AppServer;
import com.weldano.ytpoc.activity.MainActivity;
import tid.sktelecom.ssolib.SSOInterface;

/** Jobs 11-17: what the main page asks of the app through its bridge, links, dialogs and file input (the page played by the host). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PlayedWebView.class, PlayedFileChooser.class})
public class WebBridgeTest {

    private static final String WEB = "https://m.service.example:9443";
    private static final String HOME = WEB + "/appweb/html/main/personalMainView.html";
    private static final String EVENT = WEB + "/appweb/html/event/list.html";
    private static final String POPUP = "https://m.mobile-web.example:9443/event/popup.html";
    private static final Map<String, String> TESTER = Map.of("login_id", "tester", "password", "secret1");
    private Device device;

    @Before
    public void boot() throws Exception {
        device = new Device();
        device.open(null).takeEvents();
    }

    @After
    public void quit() {
        device.close();
    }

    @Test
    public void bridgeQueriesAnswerThePage() throws Exception {
        assertEquals("Y", device.js("JSIsNetworkOn"));
        assertEquals("{\"appVer\":\"1.0\",\"relVer\":\"1.0\"}", device.js("JSversion"));
        assertEquals(HOME, device.js("JShome"));
        int height = (Integer) device.js("JSgetStatusHeight");
        assertTrue(height > 0);
        device.js("JsgetHeight", "setHeight");
        assertEquals("javascript:setHeight(" + height + ")", last(device.scripts()));
        device.airplane(true);
        assertEquals("N", device.js("JSIsNetworkOn"));
    }

    @Test
    public void bridgeActionsReachTheSystem() throws Exception {
        device.js("JScopyToClipboard", EVENT);
        ClipboardManager clipboard = (ClipboardManager) app().getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(EVENT, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        device.js("JSopenExternal", "https://www.example.com/");
        device.js("JSCall", "0212345678");
        device.js("JSsendFacebookMassengerLink", "fb-messenger://share?link=" + EVENT);
        device.js("JSAppReview");
        device.js("JSnotiCheck");
        List<String> events = device.takeEvents();
        assertTrue(events.contains("toast: 링크가 복사되었습니다."));
        assertTrue(events.contains("started VIEW https://www.example.com/"));
        assertTrue(events.contains("started DIAL tel:0212345678"));
        assertTrue(events.contains("started VIEW market://details?id=com.facebook.orca")); // messenger not installed
        assertTrue(events.contains("started VIEW market://details?id=com.weldano.ytpoc"));
        assertEquals("javascript:setNotiCheck('ON')", last(device.scripts()));

        shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).setNotificationsEnabled(false);
        device.js("JSnotiCheck");
        assertEquals("javascript:setNotiCheck('OFF')", last(device.scripts()));
        assertEquals("알림설정 | [설정]에서 0한동 앱 접근권한을 허용해주세요. | [취소] | [확인]", device.dialog());
        device.click("확인");
        assertEquals("started android.settings.APP_NOTIFICATION_SETTINGS android.provider.extra.APP_PACKAGE=com.weldano.ytpoc", event("started"));

        device.js("JSmaxBrightness", "true");
        assertEquals(1f, device.foreground().getWindow().getAttributes().screenBrightness, 0f);
        device.js("JSshowLoading");
        assertEquals(1, device.showingDialogs().size());
        device.js("JShideLoading");
        assertTrue(device.showingDialogs().isEmpty());

        device.js("JSappUpdate");
        assertEquals("started VIEW " + WEB + "/appweb/commonPath/marketPath?pType=A", event("started"));
        assertNull(device.foreground());
    }

    @Test
    public void webLoginLoadsRedirectWithTokenThenLogoutLoadsCallback() throws Exception {
        device.js("JSlogin", EVENT);
        device.signIn(TESTER);
        String url = device.webUrl();
        assertTrue(url, url.startsWith(WEB + "/member/auth/oidc/callback#id_token=ey"));
        assertTrue(url, url.contains("&token_type=bearer&chnl_q=" + b64(EVENT) + "&sso_session_id=S"));
        assertTrue(url, url.matches(".*#id_token=[^&]+&state=[0-9a-f]+&.*&push_user_id=tester"));
        assertTrue(new PreferControl(app()).getPrefer("mbrChnlId").startsWith("MC"));
        assertTrue(AppServer.body("/appweb/api/logHist").contains("loginId=tester&appType=A")); // the body is sent

        device.js("JSopenSSOExternal", EVENT);
        String opened = event("started");
        assertTrue(opened, opened.startsWith("started VIEW https://service.example/member/auth/oidc/callback#id_token=ey"));
        assertTrue(opened, opened.endsWith("&redirect_uri=" + URLEncoder.encode(EVENT, StandardCharsets.UTF_8)));

        device.js("JSlogout");
        assertEquals("로그아웃 | 로그아웃 하시겠습니까? | [취소] | [로그아웃]", device.dialog());
        device.click("로그아웃");
        assertEquals(WEB + "/member/auth/logout/callback#chnl_q=" + b64(HOME), device.webUrl());
        device.js("JSopenSSOExternal", EVENT);
        assertEquals("started VIEW " + EVENT, event("started")); // logged out: the page itself
    }

    @Test
    public void refusedTokenFallsBackToIdLoginAndAutoLoginServesNextStart() throws Exception {
        SSOInterface.getDBHandler(app()).insertToken("tester", "S0", "forged", "Y", 1L, false, "", "", "");
        device.js("JSlogin", HOME + "?IS_FIRST=true");
        assertTrue(AppServer.requests().stream().anyMatch(r -> r.contains("logHist?") && r.contains("errCd=2101")));
        device.back(); // the ID/PW window offered after the refusal is closed
        assertEquals("javascript:lsFail()", last(device.scripts()));

        device.js("JSlogin", HOME + "?IS_FIRST=true");
        device.signIn(Map.of("login_id", "tester", "password", "secret1", "auto_login_yn", "Y"));
        device.restart();
        assertNull(device.dialog()); // no sign-in window
        assertTrue(device.webUrl().contains("&chnl_q=" + b64(HOME) + "&"));
        assertTrue(AppServer.requests().stream().anyMatch(r -> r.contains("logHist?") && r.contains("&atYn=Y&loginId=tester&")));
        device.js("JSflogout");
        assertEquals(WEB + "/member/auth/logout/callback#chnl_q=" + b64(HOME), device.webUrl());
        assertFalse(new PreferControl(app()).getPrefer("isSSOAutoLogin", false)); // no auto login at the next start
    }

    @Test
    public void popupOpensRunsScriptsIntoMainPageAndCloses() throws Exception {
        device.js("JSshowFullPopupDialog", POPUP);
        assertNotSame(device.webView(), device.page());
        assertEquals(POPUP, device.page().getUrl());
        device.js("JSmoveURL", POPUP + "?step=2"); // the popup's own bridge moves the popup
        assertEquals(POPUP + "?step=2", device.page().getUrl());
        device.link("pocmobile://callJavaScript:setCoupon:C%20123:x%27y");
        assertEquals("javascript:setCoupon('C 123', 'x\\u0027y');", last(device.scripts()));
        device.link("pocmobile://JSOpenURL:https://www.example.com/a");
        assertEquals("started VIEW https://www.example.com/a", event("started"));
        device.js("JSshowFullPopupDialogClose");
        assertSame(device.webView(), device.page());

        device.js("JSshowFullPopupDialog", POPUP);
        device.js("JSshowFullPopupDialogCloseMove", EVENT);
        assertSame(device.webView(), device.page());
        assertTrue(device.webUrl().matches(EVENT + "\\?sh=\\d+"));
    }

    @Test
    public void linksAreRoutedAndLoadErrorsShowErrorPageAndReport() {
        device.link(EVENT + "?HISTORY_CLEAR=N");
        assertTrue(device.webUrl().startsWith(EVENT + "?HISTORY_CLEAR=N&sh="));
        assertEquals(2, device.webView().copyBackForwardList().getSize());
        device.link(EVENT + "?HISTORY_CLEAR=Y");
        assertEquals(1, device.webView().copyBackForwardList().getSize());
        device.link("https://twitter.com/intent/tweet?text=a");
        device.link("market://details?id=com.example.card");
        List<String> events = device.takeEvents();
        assertTrue(events.contains("started VIEW https://twitter.com/intent/tweet?text=a"));
        assertTrue(events.contains("started VIEW market://details?id=com.example.card"));

        ShadowBuild.setModel("Pixel 8 Pro");
        device.pageError(-2);
        assertEquals("file:///android_asset/commonerror.html", device.webUrl());
        assertTrue(AppServer.requests().stream().anyMatch(r -> r.matches(
                "GET m.service.example/appweb/api/AppErrorHist\\?uid=.*&errCd=-2&errMsg=&appType=A&appVer=1.0&dvcNm=Pixel\\+8\\+Pro&osVer=15")));
        device.airplane(true).link(EVENT);
        assertEquals("file:///android_asset/network_error.html", device.webUrl());
    }

    @Test
    public void pageAlertConfirmAndNewWindowShowAsAppDialogs() {
        WebView web = device.webView();
        WebChromeClient chrome = shadowOf(web).getWebChromeClient();
        JsResult alert = new JsResult(r -> { });
        assertTrue(chrome.onJsAlert(web, HOME, "쿠폰이 발급되었습니다.", alert));
        assertEquals("쿠폰이 발급되었습니다. | [확인]", device.settle().dialog());
        device.click("확인");
        assertTrue(alert.getResult());
        JsResult confirm = new JsResult(r -> { });
        assertTrue(chrome.onJsConfirm(web, HOME, "삭제하시겠습니까?", confirm));
        assertEquals("알림 | 삭제하시겠습니까? | [취소] | [확인]", device.settle().dialog());
        device.click("취소");
        assertTrue(shadowOf(confirm).wasCancelled());

        WebView.WebViewTransport transport = web.new WebViewTransport();
        assertTrue(chrome.onCreateWindow(web, false, true, Message.obtain(new Handler(Looper.getMainLooper()), 0, transport)));
        WebView window = transport.getWebView();
        assertSame(window, device.settle().page());
        shadowOf(window).getWebChromeClient().onCloseWindow(window);
        assertTrue(device.settle().showingDialogs().isEmpty());
    }

    @Test
    public void chosenFileReachesPageAndCancelledChooserGivesNull() {
        device.upload();
        assertTrue(event("started").startsWith("started CHOOSER"));
        device.pick("content://media/external/images/media/7");
        assertEquals("the page received [content://media/external/images/media/7]", event("the page"));
        device.upload().answer(Activity.RESULT_OK, null); // a photo taken with the camera
        String photo = event("the page");
        assertTrue(photo, photo.matches("the page received \\[content://com.weldano.ytpoc.fileprovider/.*JPEG_\\d{8}_\\d{6}_.jpg]"));
        device.upload().back();
        assertEquals("the page received no file", event("the page"));

        shadowOf(app()).denyPermissions("android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE");
        device.grantPermissions = false;
        List<String> events = device.upload().takeEvents();
        assertTrue(events.contains("user denies android.permission.WRITE_EXTERNAL_STORAGE, android.permission.READ_EXTERNAL_STORAGE"));
        assertTrue(events.contains("the page received no file"));
    }

    private static android.app.Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The first event since the last look that starts so. */
    private String event(String start) {
        List<String> events = device.takeEvents();
        return events.stream().filter(e -> e.startsWith(start)).findFirst().orElseThrow(() -> new AssertionError(start + "? " + events));
    }

    private static String b64(String url) {
        return Base64.getEncoder().encodeToString(url.getBytes(StandardCharsets.UTF_8));
    }

    private static String last(List<String> list) {
        return list.isEmpty() ? null : list.get(list.size() - 1);
    }

    @Test
    public void otherSitesOpenOutsideTheBridgeViewsAndFailedImagesKeepThePage() throws Exception {
        String home = device.webUrl();
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, device.webView().getSettings().getMixedContentMode());
        device.link("https://www.example.com/news");
        assertEquals("started VIEW https://www.example.com/news", event("started"));
        device.deepLink("https://www.example.com/af");
        assertEquals("started VIEW https://www.example.com/af", event("started"));
        int scripts = device.scripts().size();
        device.js("JsgetHeight", ""); // no function name: nothing runs
        assertEquals(scripts, device.scripts().size());
        subResourceFails(device.webView());
        assertEquals(home, device.webUrl());

        device.js("JSshowFullPopupDialog", POPUP);
        device.link("https://www.example.com/partner");
        assertEquals("started VIEW https://www.example.com/partner", event("started"));
        subResourceFails(device.page());
        assertEquals(POPUP, device.page().getUrl());
    }

    @Test
    public void sessionPrintHidesSecretsAndDialogHelpersWork() {
        PocSession session = PocSession.getInstance();
        session.USER_PW = "secret1";
        session.MBR_CARD_NUM16 = "1234567812345678";
        session.DEVICE_MDN = "01012345678";
        session.MBR_BIRTH = "19900101";
        String printed = session.toString();
        assertFalse(printed, printed.matches(".*(secret1|1234567812345678|01012345678|19900101).*"));
        assertTrue(printed, printed.contains("USER_PW='***'"));

        Activity main = device.foreground();
        List<String> answers = new ArrayList<>();
        new SafeDialogBuilder(main).showError(main, "오류", "다시 시도해 주세요.", (which, value) -> answers.add("ok " + which));
        assertEquals("오류 | 다시 시도해 주세요. | [확인]", device.settle().back().dialog()); // Back does not take it away
        device.click("확인");
        assertEquals(List.of("ok 0"), answers);
        assertNotNull(new OneButtonDialog(main).image(POPUP).okBtn("닫기"));
        assertTrue(new PocApplicationUtil((Context) main).checkCameraPermission()); // allowed at the first start
    }

    /** An image of the page on top fails to load (not the page itself). */
    private void subResourceFails(WebView web) {
        shadowOf(web).getWebViewClient().onReceivedError(web, new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(WEB + "/images/icon.png"); }
            public boolean isForMainFrame() { return false; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        }, new WebResourceError() {
            public int getErrorCode() { return -2; }
            public CharSequence getDescription() { return "error -2"; }
        });
        device.settle();
    }

    @Test
    public void errorReportSendsItsMessageEncodedAndEndsItsThread() {
        new ErrorReporter((MainActivity) device.foreground(), -6, "a b&c=d").send();
        device.settle();
        assertTrue(AppServer.requests().stream().anyMatch(r -> r.contains("/AppErrorHist?") && r.contains("&errCd=-6&errMsg=a+b%26c%3Dd&appType=A&")));
        assertFalse(Thread.getAllStackTraces().values().stream().anyMatch(trace -> Arrays.stream(trace)
                .anyMatch(frame -> frame.getClassName().startsWith(ErrorReporter.class.getName()))));
    }
}
