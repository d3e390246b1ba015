/*
 * Checks the rules of the app's shared helpers. These are StringUtils' emptiness and URL
 * rewriting, and AppUtils' unzip, folder clearing, device checks, cookie removal and number
 * formatting. PreferControl and WakeLockManager are covered too, along with the login reset and
 * deep-link handling in BaseActivity and AnalyticsManager. Each test stands alone on the
 * Robolectric application context. The unzip test uses a TemporaryFolder and the zip helper, which
 * writes each entry's own name as its content.
 */
package app.util2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.net.Uri;
import android.os.PowerManager;
import android.provider.Settings;
import android.webkit.CookieManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import analytics.AnalyticsManager;
import app.base.BaseActivity;

/** The rules of the shared helpers that the app's screens rely on. */
@RunWith(RobolectricTestRunner.class)
public class SharedHelpersTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void isEmptyTakesTextAndUris() {
        // null, "" and Uri.EMPTY all count as empty, but a single space does not, so text is not
        // trimmed first.
        assertTrue(StringUtils.isEmpty(null));
        assertTrue(StringUtils.isEmpty(""));
        assertTrue(StringUtils.isEmpty(Uri.EMPTY));
        assertFalse(StringUtils.isEmpty(Uri.parse("ytonepass://goOnePass:/a")));
        assertFalse(StringUtils.isEmpty(" "));
    }

    @Test
    public void urlsGetTheirHostSchemeAndHeightOnce() {
        // A path starting with a slash gets the mobile web host and port in front; a full URL is
        // returned as given.
        assertEquals("https://m.mobile-web.example:9443/appweb/a.html", StringUtils.chkPreHttp("/appweb/a.html"));
        assertEquals("https://m.service.example:9443/a", StringUtils.chkPreHttp("https://m.service.example:9443/a"));
        assertEquals("http://www.example.com/a", StringUtils.chkPreHttpOnly("www.example.com/a"));
        assertEquals("tel:0101234", StringUtils.chkPreHttpOnly("tel:0101234"));

        String sh = "sh=" + StringUtils.statusBarHeight();
        String url = StringUtils.getUrlwithHeight("https://m.service.example:9443/p?a=1#top");
        // sh=<status bar height> joins an existing query with & and stays before the fragment, so
        // "?a=1#top" becomes "?a=1&sh=…#top".
        assertEquals("https://m.service.example:9443/p?a=1&" + sh + "#top", url);
        // A URL that already carries sh is returned unchanged, so applying the method twice adds
        // nothing.
        assertEquals(url, StringUtils.getUrlwithHeight(url));
        // Without a query, the parameter starts one with ?.
        assertEquals("https://h/p?" + sh, StringUtils.getUrlwithHeight("https://h/p"));
        // A pocview: URL is left alone. Below, decodeURL turns %2F into / and + into a space, and
        // getFullURL then puts the host in front of the path.
        assertEquals("pocview://x", StringUtils.getUrlwithHeight("pocview://x"));

        // A push image path, as FCMMessagingService reads it.
        assertEquals("https://m.mobile-web.example:9443/img/a b.png",
                BaseActivity.getFullURL(BaseActivity.decodeURL("%2Fimg%2Fa+b.png")));
    }

    @Test
    public void unzipFillsTheFolderAndSetDirEmptyClearsIt() throws IOException {
        File dst = folder.newFolder("html");
        // The archive holds index.html and js/app.js, so the second entry also shows that
        // subfolders are created.
        AppUtils.unzip(zip("web.zip", "index.html", "js/app.js"), dst);
        assertEquals("index.html", new String(Files.readAllBytes(new File(dst, "index.html").toPath()), StandardCharsets.UTF_8));
        assertEquals("js/app.js", new String(Files.readAllBytes(new File(dst, "js/app.js").toPath()), StandardCharsets.UTF_8));

        // setDirEmpty removes the contents but keeps the folder itself.
        AppUtils.setDirEmpty(dst.getPath());
        assertTrue(dst.isDirectory());
        assertEquals(0, dst.list().length);

        try {
            // An entry whose path climbs out of the target folder makes unzip throw IOException,
            // and nothing is written beside the folder.
            AppUtils.unzip(zip("evil.zip", "../outside.txt"), dst);
            fail("an entry outside the folder is refused");
        } catch (IOException expected) {
        }
        assertFalse(new File(folder.getRoot(), "outside.txt").exists());
    }

    @Test
    public void preferencesAreOneStoreAndMissingTextIsEmpty() {
        PreferControl prefs = new PreferControl(context);
        // A missing string reads as "", and a missing boolean reads as the default passed in.
        assertEquals("", prefs.getPrefer("registrationID"));
        assertTrue(prefs.getPrefer("app_first_start", true));
        // The singleton and a new PreferControl read the same store, so a value set through one is
        // seen by the other.
        PreferControl.getInstance().setPrefer("uuid", "u-1");
        assertEquals("u-1", prefs.getPrefer("uuid", ""));
    }

    @Test
    public void deviceChecksCookiesAndNumbers() {
        // Airplane mode follows Settings.Global.AIRPLANE_MODE_ON, which stays off until the test
        // sets it to 1.
        assertFalse(AppUtils.isAirModeOn());
        Settings.Global.putInt(context.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 1);
        assertTrue(AppUtils.isAirModeOn());
        assertTrue(AppUtils.isNetworkOnCheck());

        CookieManager cookies = CookieManager.getInstance();
        cookies.setCookie("https://m.service.example:9443", "JSESSIONID=abc; Path=/");
        cookies.setCookie("https://m.service.example:9443", "XTLID=user");
        // Only the JSESSIONID cookie is removed; XTLID stays for the same host.
        AppUtils.removeJSessionCookies();
        String left = cookies.getCookie("https://m.service.example:9443");
        assertTrue(left.contains("XTLID=user"));
        assertFalse(left.contains("abc"));

        // Groups the digits in threes from the right, with commas.
        assertEquals("1,234,567", AppUtils.toCommifyString("1234567"));
    }

    @Test
    public void aNewPushReleasesTheEarlierWakeLock() {
        new WakeLockManager(context).acquireWakeLock();
        PowerManager.WakeLock first = ShadowPowerManager.getLatestWakeLock();
        assertTrue(first.isHeld());
        WakeLockManager next = new WakeLockManager(context);
        // After a second instance releases and acquires, the first instance's lock is no longer
        // held. The held lock is therefore shared across instances, and only the newest one stays
        // held.
        next.releaseWakeLock();
        next.acquireWakeLock();
        assertFalse(first.isHeld());
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void resetUserInfoForgetsTheLoginAndDeepLinksReachTheListener() {
        PreferControl prefs = new PreferControl(context);
        prefs.setPrefer("isSSOAutoLogin", true);
        prefs.setPrefer("ssoLoginID", "id-1");
        BaseActivity activity = Robolectric.buildActivity(BaseActivity.class).create().get();
        // checkSsoValidate with an empty value leaves the stored login id as it was.
        BaseActivity.checkSsoValidate(activity, "");
        assertEquals("id-1", prefs.getPrefer("ssoLoginID"));
        // resetUserInfo clears both the auto-login flag and the stored login id.
        activity.resetUserInfo();
        assertFalse(prefs.getPrefer("isSSOAutoLogin", true));
        assertEquals("", prefs.getPrefer("ssoLoginID"));

        List<String> landed = new ArrayList<>();
        AnalyticsManager.getInstance().start(activity, new AnalyticsManager.DeepLinkListener() {
            public void onConversionDataSuccess() {
            }

            public void onDeepLinking() {
                landed.add(AnalyticsManager.getInstance().getDeepLinkUrl());
            }
        }, null);
        // A non-empty deep link reaches onDeepLinking, where the listener reads it back. Setting
        // "" makes no call, so landed holds only the first URL.
        AnalyticsManager.getInstance().setDeepLinkUrl("https://m.service.example:9443/event");
        AnalyticsManager.getInstance().setDeepLinkUrl("");
        assertEquals(List.of("https://m.service.example:9443/event"), landed);
    }

    private File zip(String name, String... entries) throws IOException {
        // Writes one entry per name, with that name as its content, so the unzip test can compare
        // file contents to file names.
        File file = new File(folder.getRoot(), name);
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            for (String entry : entries) {
                out.putNextEntry(new ZipEntry(entry));
                out.write(entry.getBytes(StandardCharsets.UTF_8));
                out.closeEntry();
            }
        }
        return file;
    }
}
