/*
 * Static helpers for device state, the web session cookie, camera and zip files, folder cleanup,
 * sharing and number formatting. They share no state except the session host constant that
 * removeJSessionCookies uses.
 */
package app.util2;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.webkit.CookieManager;

import androidx.core.app.NotificationManagerCompat;

import com.weldano.ytpoc.ApplicationClass;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import app.common.CommonUtils;

/** Device, network, file and sharing helpers; the checks without a Context use the app's own. */
public class AppUtils {

	public static final String TAG = "AppUtils";

	/** Host whose session cookie the server calls keep for the WebView. */
	static final String SESSION_HOST = "https://m.service.example:9443";

	public static int getSdkVersion() {
		return Build.VERSION.SDK_INT;
	}

	/** True when the device has a connected network. */
	public static boolean isNetworkOnCheck() {
		return CommonUtils.Helpers.isNetworkConnected(ApplicationClass.getContext());
	}

	public static boolean isAirModeOn() {
		// Settings.Global returns the default 0 when the setting is absent, and any non-zero value
		// counts as on.
		return Settings.Global.getInt(ApplicationClass.getContext().getContentResolver(),
				Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
	}

	/** Drops the web session (JSESSIONID) cookie of the service host. */
	public static void removeJSessionCookies() {
		CookieManager cookieManager = CookieManager.getInstance();
		// An empty value with Max-Age=0 expires the JSESSIONID cookie at that path. flush then
		// writes the change to storage at once rather than at the next periodic sync.
		cookieManager.setCookie(SESSION_HOST, "JSESSIONID=; Max-Age=0; Path=/");
		cookieManager.flush();
	}

	/** A new empty JPEG file in the public pictures folder, for the camera to write into. */
	public static File createImageFile() throws IOException {
		// Locale.US keeps the timestamp digits ASCII. createTempFile adds a random part after the
		// trailing underscore, so two photos in the same second still get names like
		// JPEG_yyyyMMdd_HHmmss_<random>.jpg that differ.
		String imageFileName = "JPEG_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date()) + "_";
		File storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		if (!storageDir.exists() && !storageDir.mkdirs()) {
			throw new IOException("No folder " + storageDir);
		}
		return File.createTempFile(imageFileName, ".jpg", storageDir);
	}

	/** Extracts every entry of the zip file under dstDir; an entry naming a place outside it is refused. */
	public static void unzip(File zip, File dstDir) throws IOException {
		// The trailing separator stops a sibling such as dst2 from passing the prefix test meant
		// for dst. Canonical paths resolve "..", so an entry like ../x lands outside and throws.
		String root = dstDir.getCanonicalPath() + File.separator;
		byte[] buffer = new byte[8192];
		try (ZipInputStream in = new ZipInputStream(new BufferedInputStream(new FileInputStream(zip)))) {
			for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
				File target = new File(dstDir, entry.getName());
				if (!target.getCanonicalPath().startsWith(root)) {
					throw new IOException("Zip entry outside the folder: " + entry.getName());
				}
				if (entry.isDirectory()) {
					target.mkdirs();
					continue;
				}
				// Parent folders are made here for file entries whose directory entries come later
				// or not at all.
				target.getParentFile().mkdirs();
				try (OutputStream out = new FileOutputStream(target)) {
					// ZipInputStream.read returns -1 at the end of the current entry, so this loop
					// copies exactly one entry.
					for (int n; (n = in.read(buffer)) > 0; ) {
						out.write(buffer, 0, n);
					}
				}
			}
		}
	}

	/** Deletes everything the folder holds and keeps the folder. */
	public static void setDirEmpty(String dirPath) {
		// listFiles returns null for a missing path or a plain file, and then the method returns
		// without changing anything.
		File[] children = new File(dirPath).listFiles();
		if (children == null) {
			return;
		}
		for (File child : children) {
			if (child.isDirectory()) {
				setDirEmpty(child.getPath());
			}
			child.delete();
		}
	}

	public static boolean areNotificationsEnabled(Context context) {
		return NotificationManagerCompat.from(context).areNotificationsEnabled();
	}

	/**
	 * Shares the title and the link with the Kakao messenger; when it is not installed, its market
	 * page opens, as the popup's kakaolink handling does.
	 */
	public static void sendKakaoLink(Activity activity, String title, String imageUrl, String moveUrl, String buttonText) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.setPackage("com.kakao.talk");
		intent.putExtra(Intent.EXTRA_SUBJECT, title);
		// For example, title "Sale", button "Open" and link L give "Sale\nOpen: L"; an empty
		// button text leaves just the title and the link.
		intent.putExtra(Intent.EXTRA_TEXT, title + "\n" + (StringUtils.isEmpty(buttonText) ? "" : buttonText + ": ") + moveUrl);
		try {
			activity.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			DebugLog.d(TAG, "KakaoTalk is not installed: " + e);
			activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.kakao.talk")));
		}
	}

	/** Digits with thousands separators: "1234567" gives "1,234,567". */
	public static String toCommifyString(String value) {
		// Surrounding spaces are trimmed and a sign is kept, so "-1234" gives "-1,234". Text that
		// is not a whole number throws NumberFormatException.
		return String.format(Locale.US, "%,d", Long.parseLong(value.trim()));
	}
}
