/*
 * Launches, restarts, resumes and closes the app on a simulated Device while AppServer settings
 * change the server's answers, then checks the recorded events, dialogs, loaded web URL and files
 * written under the app's files directory. Each test builds a new Device in boot and closes it in
 * quit. Within one test, files and preferences written during one open are what a later restart or
 * resume sees. Most tests open first and then change a setting, so the first start and the next
 * start meet different answers.
 */
package com.weldano.ytpoc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;

import java.io.File;
import java.util.List;

import app.util2.PreferControl;
import host.Device;
import host.PlayedWebView;
import stubs.server.AppServer;

/** Jobs 1-10: the app started as its users start it, against the stand-in servers. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlayedWebView.class)
public class AppStartTest {

    /**
     * The remote main page that a start lands on when every check passes; the very first start
     * adds "?IS_FIRST=true" to it.
     */
    private static final String HOME = "https://m.service.example:9443/appweb/html/main/personalMainView.html";
    /**
     * The bundled asset page expected when the server reports a check state, or the health check
     * fails, and no downloaded bundle is served.
     */
    private static final String LOCAL = "file:///android_asset/main/main_home_simple.html";
    private Device device;

    @Before
    public void boot() throws Exception {
        // A fresh Device per test, so no test sees another's activities or recorded events.
        device = new Device();
    }

    @After
    public void quit() {
        // Runs even after a failed assertion, so a broken test never leaves its device open.
        device.close();
    }

    private File files() {
        return RuntimeEnvironment.getApplication().getFilesDir();
    }

    @Test
    public void launcherStartGoesThroughGuideAndChecksToHomePage() {
        // null opens from the launcher with no link.
        device.open(null);
        List<String> events = device.takeEvents();
        assertTrue(events.contains("screen ActivityPermissionGuideDialog (for result 400)"));
        assertTrue(events.contains("server: POST m.service.example/repository/helthChk2.json"));
        assertTrue(events.stream().anyMatch(e -> e.startsWith("server: GET m.service.example/appweb/api/baseInfo?app_type=A&app_ver=1.0&")));
        assertNotNull(ApplicationClass.getContext());
        // Only the first start carries IS_FIRST=true and shows the permission guide; after restart
        // both are gone.
        assertEquals(HOME + "?IS_FIRST=true", device.webUrl());
        assertFalse(device.splashShown());
        assertNotNull(((PlayedWebView) Shadow.extract(device.webView())).getJavascriptInterface("pocmobile"));
        assertTrue(device.webView().getSettings().getUserAgentString().contains("YTPOC_DEVICE=@appType:A|appVer:1.0|"));

        device.restart();
        assertFalse(device.takeEvents().contains("screen ActivityPermissionGuideDialog (for result 400)"));
        assertEquals(HOME, device.webUrl());
    }

    @Test
    public void closedServiceShowsServerTextThenQuits() {
        // FORCE_CLOSE shows the server's own closure text; confirming it leaves no activity in
        // front.
        AppServer.set("close_gb", "FORCE_CLOSE");
        device.open(null);
        assertEquals("서비스 점검 중입니다. 점검 시간: 02:00 ~ 06:00 | [확인]", device.dialog());
        device.click("확인");
        assertNull(device.foreground());

        AppServer.set("close_gb", "NORMAL");
        // With close_gb NORMAL, intro_close_gb "Y" still blocks the start with a different text,
        // and Back quits just as the button does.
        AppServer.set("intro_close_gb", "Y");
        device.open(null);
        assertEquals("서비스가 일시 중단되었습니다. 잠시 후 다시 이용해 주세요. | [확인]", device.dialog());
        device.back(); // cancelling the dialog quits too
        assertNull(device.foreground());
    }

    @Test
    public void higherServerVersionAsksForUpdate() {
        // A minimum version of 1.1 is above the app's 1.0, so the dialog offers only exit or
        // update; update opens the store page and quits.
        AppServer.set("app_min_ver", "1.1");
        device.open(null);
        assertEquals("이 버전은 더 이상 사용할 수 없습니다. 업데이트 후 이용해 주세요. | [App 종료] | [업데이트 하기]", device.dialog());
        device.click("업데이트 하기");
        assertTrue(device.takeEvents().contains("started VIEW market://details?id=com.weldano.ytpoc"));
        assertNull(device.foreground());

        AppServer.set("app_min_ver", "1.0");
        // The minimum is met but a newer version exists, so the update is optional and "later"
        // continues to the first-start home page.
        AppServer.set("app_ver", "2.0");
        device.open(null);
        assertEquals("새 버전이 나왔습니다. 지금 업데이트 하시겠습니까? | [다음에] | [업데이트 하기]", device.dialog());
        device.click("다음에");
        assertNull(device.dialog());
        assertEquals(HOME + "?IS_FIRST=true", device.webUrl()); // the first time the home page shows
    }

    @Test
    public void serverTroubleFallsBack() {
        // A CHECK state at the very first start falls back to the bundled page.
        AppServer.set("close_gb", "CHECK");
        assertEquals(LOCAL, device.open(null).webUrl());

        AppServer.set("close_gb", "NORMAL");
        // An unreachable health check also falls back, but an unreachable baseInfo still reaches
        // HOME, so only the health check decides the page.
        AppServer.set("unavailable", "/repository/helthChk2.json");
        assertEquals(LOCAL, device.restart().webUrl());

        AppServer.set("unavailable", "/appweb/api/baseInfo");
        assertEquals(HOME, device.restart().webUrl());

        // Closed first so that the next open is a cold start with no network, which ends in a
        // dialog and quits.
        device.close();
        device.airplane(true).open(null);
        assertEquals("네트워크에 연결되어 있지 않습니다. 연결 상태를 확인한 뒤 다시 실행해 주세요. | [확인]", device.dialog());
        device.click("확인");
        assertNull(device.foreground());
    }

    @Test
    public void onePassLinkLandsAtColdStartWhileRunningAndInsidePage() {
        // A onePass path starting with "/" is joined to the mobile-web host, while a full URL is
        // loaded as given.
        device.open("ytonepass://goOnePass:/event/main.html");
        assertEquals("https://m.mobile-web.example:9443/event/main.html", device.webUrl());

        device.open("ytonepass://goOnePass:https://m.service.example:9443/appweb/html/event/list.html");
        assertEquals("https://m.service.example:9443/appweb/html/event/list.html", device.webUrl());

        WebView web = device.webView();
        // The same link followed from inside the page goes through the WebViewClient; settle runs
        // the queued load before the URL is read.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "ytonepass://goOnePass:/coupon/box.html");
        assertEquals("https://m.mobile-web.example:9443/coupon/box.html", device.settle().webUrl());
    }

    @Test
    public void backKeyGoesBackInPageOrAsksBeforeLeaving() {
        // On a onePass page, Back runs the page's own cmmGoBack script instead of leaving the app.
        device.open(null).open("ytonepass://goOnePass:/event/main.html").back();
        assertEquals("javascript:cmmGoBack()", last(device.scripts()));

        // The member-info page asks before leaving, and choosing to continue keeps the app open.
        device.webView().loadUrl(HOME.replace("personalMainView", "setMbrBaseInfo"));
        device.settle().back();
        assertEquals("종료 | 회원정보 입력을 마치지 않았습니다. 입력을 그만두고 나가시겠습니까? | [나가기] | [계속 입력]", device.dialog());
        device.click("계속 입력");
        assertNotNull(device.foreground());

        // On the home page Back asks to quit, and confirming closes the app.
        device.webView().loadUrl(HOME);
        device.settle().back();
        assertEquals("종료 | 앱을 종료하시겠습니까? | [취소] | [확인]", device.dialog());
        device.click("확인");
        assertNull(device.foreground());
    }

    @Test
    public void resumeChecksServerAgain() {
        // Resume checks the server again: CHECK after a normal start serves the downloaded bundle,
        // and no network loads the network error asset.
        device.open(null);
        AppServer.set("close_gb", "CHECK");
        assertEquals("file:///" + new File(files(), "html/index.html").getAbsolutePath(), device.resume().webUrl());

        device.airplane(true).resume();
        assertEquals("file:///android_asset/network_error.html", device.webUrl());
    }

    @Test
    public void retryDialogChecksServerAgain() throws Exception {
        // Once the server is NORMAL again, confirming the page-requested retry dialog reruns the
        // checks and lands on the first-start home page.
        AppServer.set("close_gb", "CHECK");
        device.open(null);
        AppServer.set("close_gb", "NORMAL");
        device.js("JSretryDialog", "서버에 다시 연결합니다.");
        assertEquals("서버에 다시 연결합니다. | [확인]", device.dialog());
        device.click("확인");
        assertEquals(HOME + "?IS_FIRST=true", device.webUrl());
    }

    @Test
    public void downloadedSplashAndHtmlBundleServeTheNextStart() {
        device.open(null);
        // The splash folder is spelled "spash" on disk.
        assertTrue(new File(files(), "spash/yt_filename_loading_img.json").isFile());
        assertTrue(new File(files(), "html/index.html").isFile());

        device.restart();
        // The downloaded splash is only used from the next start on.
        assertTrue(device.takeEvents().contains("splash shows (animation splash_event)"));

        AppServer.set("close_gb", "CHECK");
        assertEquals("file:///" + new File(files(), "html/index.html").getAbsolutePath(), device.restart().webUrl());
    }

    @Test
    public void homeStartPingsTrackerWithAdvertisingId() {
        // The advertising id is stored as "uuid" (36 characters, the text form of a UUID), and the
        // tracker request may put its two parameters in either order.
        device.installPlayServices().open(null);
        String uuid = new PreferControl(RuntimeEnvironment.getApplication()).getPrefer("uuid");
        assertEquals(36, uuid.length());
        assertTrue(AppServer.requests().contains("GET dbp.service.example/tracker?site=201&adid=" + uuid)
                || AppServer.requests().contains("GET dbp.service.example/tracker?adid=" + uuid + "&site=201"));
    }

    /**
     * Returns null for an empty list instead of throwing.
     */
    private static String last(List<String> list) {
        return list.isEmpty() ? null : list.get(list.size() - 1);
    }

    @Test
    public void htmlBundleComesChunkedAndBrokenDownloadsKeepWhatWasThere() {
        // A chunked answer for the zip still unpacks index.html.
        AppServer.set("chunked", "/html/yt_html.zip");
        device.open(null);
        File page = new File(files(), "html/index.html");
        assertTrue(page.isFile());

        // New versions are offered, but both downloads are cut off: the preferences keep version 1
        // in use, the old page stays, and no partial splash file is left.
        AppServer.set("html_zip_ver", "2");
        AppServer.set("splash_ver", "2");
        AppServer.set("cut", "/html/yt_html.zip,/splash/splash.json");
        device.restart();
        PreferControl prefs = new PreferControl(RuntimeEnvironment.getApplication());
        assertEquals("1 Y", prefs.getPrefer("html_version") + " " + prefs.getPrefer("html_use_yn"));
        assertTrue(page.isFile());
        assertFalse(new File(files(), "spash/yt_filename_loading_img.json").isFile()); // no half a splash
    }

    @Test
    @Config(qualifiers = "w360dp-h800dp-xxhdpi")
    public void tallScreenTakesTheDefaultSizeSplashImage() {
        // An empty splash_json still yields a downloaded jpg splash image on this 360x800dp
        // screen.
        AppServer.set("splash_json", "");
        device.open(null);
        assertTrue(new File(files(), "spash/yt_filename_loading_img.jpg").isFile());
    }
}
