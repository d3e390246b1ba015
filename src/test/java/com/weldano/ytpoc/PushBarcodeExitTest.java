/*
 * Checks the barcode screen, push notifications and their taps, push token registration, image
 * download to external storage, deferred attribution deep links, and app exit, all on a simulated
 * Device whose server answers are shaped through AppServer. Results are read from Device events
 * and dialogs, Robolectric shadows (notifications, wake locks, broadcasts, permissions),
 * preferences and files. Direct calls into PushManager and RequestTask report through the collect
 * callback, which appends to a list so that each call's answer is read by its index.
 */
package com.weldano.ytpoc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPowerManager;

import java.io.File;
import java.net.CookieHandler;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import analytics.AnalyticsManager;
import app.auth.TokenResult;
import app.callback.ResultCallback;
import app.home.HomeUtil;
import app.init.PushManager;
import app.init.RequestTask;
import app.request.RequestData;
import app.state.PocSession;
import app.util2.PreferControl;
import host.Device;
import host.PlayedWebView;
import stubs.server.AppServer;

/** Jobs 18-22: barcode screen, push, image download, attribution deep link, exit. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlayedWebView.class)
public class PushBarcodeExitTest {

    private static final String HOME = "https://m.service.example:9443/appweb/html/main/personalMainView.html";
    /**
     * Relative onePass paths land under this host.
     */
    private static final String MOBILE_WEB = "https://m.mobile-web.example:9443";
    /**
     * The Robolectric application, used for shadows, preferences and the cache directory.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private Device device;

    @Before
    public void boot() throws Exception {
        // A fresh Device per test.
        device = new Device();
    }

    @After
    public void quit() {
        // Runs even after a failed assertion, so no test leaves its device open.
        device.close();
    }

    /**
     * Builds an ordered map from alternating keys and values, e.g. pairs("barcode", "123",
     * "title", "x") gives {barcode=123, title=x}; an odd count throws at kv[i + 1].
     */
    private static Map<String, String> pairs(String... kv) {
        Map<String, String> map = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            map.put(kv[i], kv[i + 1]);
        }
        return map;
    }

    private List<Notification> notifications() {
        // Every notification posted so far, read through the shadow NotificationManager.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    @Test
    public void barcodeScreenShowsNumberAndBarcodeAtFullBrightness() {
        // Starts the screen by relative class name with these extras; it must show the title,
        // number and close button at full brightness, with a bitmap taller than wide.
        device.activity(".view.WebBarcode", pairs("barcode", "1234567890123", "title", "쿠폰"));
        assertEquals("[screen: WebBarcode, shows: 쿠폰 | 1234567890123 | [닫기]]", device.describe().toString());
        assertEquals(1.0f, device.foreground().getWindow().getAttributes().screenBrightness, 0f);
        Bitmap bars = ((BitmapDrawable) device.view("barcode_image").getBackground()).getBitmap();
        assertTrue(bars.getHeight() > bars.getWidth()); // the barcode turned to run down the screen
        device.click("닫기");
        assertNull(device.foreground());
    }

    @Test
    public void pushNotificationTapOpensOnePassAtStartAndWhileRunning() throws Exception {
        // The title arrives percent-encoded; the push must hold a wake lock once and carry the
        // downloaded banner as the big picture.
        device.push(pairs("pushTitle", "%C0%CC%BA%A5%C6%AE", "onePass", "ytonepass://goOnePass:/event/main.html",
                "pushNotiImg", "/images/banner.png"));
        assertTrue(device.takeEvents().contains("notification: ytpoc | 이벤트"));
        assertEquals(1, shadowOf(ShadowPowerManager.getLatestWakeLock()).getTimesHeld());
        assertNotNull(notifications().get(0).extras.get(Notification.EXTRA_PICTURE));
        device.tapNotification();
        assertEquals(MOBILE_WEB + "/event/main.html", device.webUrl());

        // While the app runs, the tap delivers a new intent to the running MainActivity rather
        // than starting another.
        device.push(pairs("pushTitle", "%C4%ED%C6%F9", "onePass", "ytonepass://goOnePass:/coupon/box.html"));
        device.tapNotification();
        List<String> events = device.takeEvents();
        assertTrue(events.contains("notification: ytpoc | 쿠폰"));
        assertTrue(events.contains("intent to the running MainActivity: intent MainActivity onePass=ytonepass://goOnePass:/coupon/box.html"));
        assertEquals(MOBILE_WEB + "/coupon/box.html", device.webUrl());

        // An uninstall-tracking push posts no notification at all.
        device.push(pairs("af-uinstall-tracking", "true"));
        assertFalse(device.takeEvents().stream().anyMatch(e -> e.startsWith("notification")));
    }

    @Test
    public void pushTokenIsStoredAndRegisteredWithPushServer() throws Exception {
        device.open(null);
        PreferControl prefs = new PreferControl(app);
        String token = prefs.getPrefer("registrationID");
        // The stored token must be what the push-server request carries at its end, with an empty
        // push_user_id.
        assertTrue(token.contains(":APA91b"));
        assertTrue(AppServer.requests().stream().anyMatch(r -> r.startsWith("GET m.app-server.example/target/oa?oa_id=yt_app_push_token_info&phone_type=AN&")
                && r.endsWith("&device_tk=" + token + "&push_user_id=")));

        // A new token replaces the stored one at once.
        Robolectric.buildService(FCMMessagingService.class).create().get().onNewToken("newId:APA91bNEW");
        assertEquals("newId:APA91bNEW", prefs.getPrefer("registrationID"));

        // the server's reply is read as the push registration's (XML) answer
        List<Object> answers = new ArrayList<>();
        // The same callback serves both calls, so answers[0] is the first reply and answers[1] the
        // second.
        ResultCallback callback = collect(answers);
        PushManager.getInstance().sendDeviceToken("newId:APA91bNEW", "user01", callback);
        device.settle();
        TokenResult reply = (TokenResult) answers.get(0);
        assertEquals("0000 OK SUCCESS", reply.h_code + " " + reply.h_reason + " " + reply.result);

        // With the push server unreachable the call fails with type 4461 and the text "99922".
        AppServer.set("unavailable", "/target/oa");
        PushManager.getInstance().sendDeviceToken("newId:APA91bNEW", "user01", callback);
        device.settle();
        assertEquals("4461 99922", answers.get(1));
    }

    @Test
    public void downloadImageAsksForStorageThenSavesToGallery() throws Exception {
        device.open(null);
        // Storage permissions start denied; the Device then grants them when asked, so the save
        // goes ahead without any share chooser.
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        device.js("JSshowFullPopupDialog", "https://m.service.example:9443/appweb/html/event/popup.html");
        device.link("pocmobile://downloadImage:/images/banner.png");
        List<String> events = device.takeEvents();
        assertTrue(events.contains("user allows android.permission.WRITE_EXTERNAL_STORAGE, android.permission.READ_EXTERNAL_STORAGE"));
        assertFalse(events.stream().anyMatch(e -> e.startsWith("started CHOOSER")));
        assertEquals("T 멤버십 | 다운로드에 성공했습니다. 핸드폰의 갤러리 혹은 사진 저장소에서 확인해주세요. | [확인]", device.dialog());
        File[] saved = new File(Environment.getExternalStorageDirectory(), "Tmembership/Coupon").listFiles();
        assertEquals(1, saved.length);
        // One file, named by date and time, e.g. "20240101_093000.png", whose bytes equal the
        // served image; a media scan broadcast follows.
        assertTrue(saved[0].getName().matches("\\d{8}_\\d{6}\\.png"));
        assertArrayEquals(Files.readAllBytes(new File("stubs/data/mobile-web/images/banner.png").toPath()), Files.readAllBytes(saved[0].toPath()));
        assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> "android.intent.action.MEDIA_SCANNER_SCAN_FILE".equals(i.getAction())));
    }

    @Test
    public void attributionDeepLinkLandsOnceTheMainPageHasShown() {
        String deepLink = "https://m.service.example:9443/appweb/html/event/af.html";
        // A link that arrives before the app runs is kept; the first start still shows the
        // first-start home page and the restart lands the link, after which the stored link is
        // empty.
        device.deepLink(deepLink); // before the app runs: kept
        device.open(null);
        assertEquals(HOME + "?IS_FIRST=true", device.webUrl());
        assertEquals(deepLink, device.restart().webUrl()); // the main page lands it
        assertEquals("", AnalyticsManager.getInstance().getDeepLinkUrl());

        // While the app runs, the link loads at once.
        device.deepLink(deepLink + "?c=2"); // while the app runs: at once
        assertEquals(deepLink + "?c=2", device.webUrl());
    }

    @Test
    public void exitClearsCachesAndSessionButKeepsPreferences() throws Exception {
        device.open(null);
        File cached = new File(app.getCacheDir(), "web/page.bin");
        cached.getParentFile().mkdirs();
        // A cached file written before exit must be gone afterwards.
        Files.write(cached.toPath(), new byte[]{1});
        PocSession session = PocSession.getInstance();
        // Back then confirm quits; the session is a new instance, while first-start and token
        // preferences remain.
        device.back().click("확인");
        assertNull(device.foreground());
        assertEquals(0, app.getCacheDir().list().length);
        assertFalse(PocSession.getInstance() == session);
        PreferControl prefs = new PreferControl(app);
        assertFalse(prefs.getPrefer("app_first_start", true));
        assertFalse(prefs.getPrefer("registrationID").isEmpty());

        HomeUtil util = new HomeUtil(device.open(null).foreground());
        // chkUrlSetting appends three "n" flags to the settings URL.
        assertEquals("https://m.service.example:9443/setting/settingMain.do?fingerprint=n&available=n&isautologin=n",
                util.chkUrlSetting("https://m.service.example:9443/setting/settingMain.do"));
        util.showAlertDialog("확인해 주세요.");
        assertEquals("확인해 주세요. | [확인]", device.settle().dialog());
    }

    @Test
    public void answersBrokenOffMidwayAreFailures() throws Exception {
        device.open(null);
        // Both answers are cut off midway: the download shows a failure dialog and saves nothing.
        AppServer.set("cut", "/images/banner.png,/secured/api/scureKey");
        device.js("JSshowFullPopupDialog", "https://m.service.example:9443/appweb/html/event/popup.html");
        device.link("pocmobile://downloadImage:/images/banner.png");
        assertEquals("T 멤버십 | 다운로드에 실패했습니다. 잠시 후 다시 이용해 주시기 바랍니다. | [확인]", device.dialog());
        assertEquals(0, new File(Environment.getExternalStorageDirectory(), "Tmembership/Coupon").list().length);

        List<Object> answers = new ArrayList<>();
        RequestData ssoKey = new RequestData();
        // Type 4460 is sent, and the failure must come back as "4460 99911".
        ssoKey.type = 4460; // the SSO key, read as the base info
        CookieHandler cookies = CookieHandler.getDefault();
        new RequestTask(collect(answers)).execute(null, ssoKey);
        device.settle();
        // Restoring the default keeps the task's handler from leaking into later tests.
        CookieHandler.setDefault(cookies); // the task sets its own for the whole JVM
        assertEquals(Collections.singletonList("4460 99911"), answers);
    }

    /** A callback that adds each result, or "type error" for a failure, to answers. */
    private static ResultCallback collect(List<Object> answers) {
        // Success adds the result object itself; failure adds "type error" as one string.
        return new ResultCallback() {
            @Override
            public void onSuccess(Object result) {
                answers.add(result);
            }

            @Override
            public void onFail(int type, String error) {
                answers.add(type + " " + error);
            }
        };
    }
}
