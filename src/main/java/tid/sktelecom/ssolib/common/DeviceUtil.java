/*
 * Static helpers for device and package facts: package names for a uid, the Android ID as device
 * id, the device name, signing-certificate digests, SHA-256 hex, query-to-JSON conversion and date
 * handling. A device id is looked for first in the token store, then in preferences under
 * PREF_DEVICE_ID, and only then taken from the Android ID. The token-owning app also stores a new
 * id and starts a sync so other apps share it. Most helpers catch exceptions, log them and return
 * null or an empty value instead of throwing.
 */
package tid.sktelecom.ssolib.common;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;

import org.apache.commons.codec.binary.Base64;
import org.json.JSONObject;
import androidx.core.content.ContextCompat;
import tid.sktelecom.ssolib.SSOInterface;
import tid.sktelecom.ssolib.manager.ServiceConnectionManager;
import tid.sktelecom.ssolib.preference.PrefStore;
import tid.sktelecom.ssolib.service.SyncDelegate;

public class DeviceUtil {
	public static String getPackageNameForUid(Context context, int uid){
		String packageName = null;
		try{
			PackageManager packageManager = context.getPackageManager();
			String packageNames[] = packageManager.getPackagesForUid(uid);
			
			// The first package is returned; when several share the uid, the rest are only logged.
			if(packageNames != null && packageNames.length > 0){
				packageName = packageNames[0];

				if(packageNames.length > 1) { 
					SsoLog.debug("[FROM UID] shared user id=" + packageManager.getNameForUid(uid) + ", packageName=" + packageName);
					int i = 0;
					for(String app : packageNames) {
						SsoLog.debug("[FROM UID] packageName[" + i + "]=" + app);
						i++;
					}
				}					
			} else {
				// Used when there is no package list; for a shared uid the platform returns the
				// shared user name rather than a package.
				packageName = packageManager.getNameForUid(uid);
				SsoLog.debug("[FROM UID] use 2nd method, packageName=" + packageName);
			}
		}catch(Exception e){
			SsoLog.warn(e.toString());
		}
		// Null when both lookups come back empty or throw.
		return packageName;
	}

	public static String getNameForUidOrEmpty(Context context, int uid){
		String packageName = null;
		try{
			PackageManager packageManager = context.getPackageManager();
			packageName = packageManager.getNameForUid(uid);
		}catch(Exception e){
				SsoLog.warn(e.toString());
		}
		
		// Never null: a failed or empty lookup gives "".
		return packageName != null ? packageName : "";
	}
	
	public static String getAndStoreDeviceId(Context context) {
		String deviceId = getAndroidId(context);
		// Always overwrites PREF_DEVICE_ID with the current Android ID, unlike storeDeviceId,
		// which skips empty values.
		new PrefStore(context).put("PREF_DEVICE_ID", deviceId);
		return deviceId;
	}
	
	public static String getDeviceId(Context context)
	{
		String deviceId;

		// The token store's id has priority; resolveDeviceId, with creation allowed, is only the
		// fallback.
		deviceId = SSOInterface.getDBHandler(context).getDeviceId();

		if (!TextUtils.isEmpty(deviceId)) return deviceId;

		return resolveDeviceId(context, true);
	}
	
	public static String getEncodedDeviceId(Context context)
	{
		// A null Android ID becomes the text "null" through concatenation, so the key is still
		// built.
		String fkey = DeviceUtil.getAndroidId(context);
		String concatKey = fkey + "APP_SDK_SALT_PLACEHOLDER_DO_NOT_CHANGE_THIS_SENTENCE";

		// The first 32 characters of Android ID plus suffix are Base64-encoded with the default
		// charset. For example, a 16-character Android ID contributes all 16 characters and the
		// suffix the other 16.
		String ivKey = concatKey.substring(0, 32);
		return new String(Base64.encodeBase64(ivKey.getBytes()));
	}

	public static String getDeviceName(Context context) {
		String deviceName = null;
		String encodedName = null;

		try
		{
			// device_name is read only on API 17 and up. When the API is lower, the value is
			// missing or the read throws, Build.MODEL is used instead.
			if (android.os.Build.VERSION.SDK_INT >= 17) 
				deviceName = Settings.Global.getString(context.getContentResolver(), "device_name");
		}
		catch(Exception e)
		{
			SsoLog.warn(e.getMessage());
		}

		if (deviceName == null)	deviceName = Build.MODEL;

		try
		{
			// URL-encoded for requests, so "My Phone" becomes "My+Phone"; if encoding throws, null
			// is returned.
			encodedName = URLEncoder.encode(deviceName, "utf-8");
		}
		catch(Exception e)
		{
			SsoLog.warn(e.getMessage());
		}
		
		return encodedName;
	}
	
	private static String getAndroidId(Context context) {
		String androidId = null;

		try
		{
			androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		}
		catch(Exception e)
		{
			SsoLog.warn(e.getMessage());
		}
		
		// Null when the settings read throws.
		return androidId;
	}

	public static Boolean checkPhoneStatePermission(Context context) {
		PackageManager pm = context.getPackageManager();

		// Returns true when READ_PHONE_STATE is not granted, but only on devices with telephony
		// and API 23 or higher, where runtime permissions apply; otherwise false.
		if (pm.hasSystemFeature(PackageManager.FEATURE_TELEPHONY) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE)
					!= PackageManager.PERMISSION_GRANTED
			) {
				SsoLog.debug("READ_PHONE_STATE permission is denied.");
				return true;
			}
		}

		return false;
	}

	public static String trimToEmpty(String target) {
		// The text "null" counts as null: null and "null" both give "", and " ab " gives "ab".
		if (target == null || "null".equals(target))
			return "";

		return target.trim();
	}

	public static byte[] decodeBase64(String target) {
		return UrlSafeBase64.decodeUrlSafe(target);
	}

	public static String hmacSign(String value) {
		HmacSigner signer = new HmacSigner();

		try {
			// Any signing failure is logged and the method returns an empty string.
			return signer.sign(value, "YOUR_PROD_SIGNING_KEY");
		} catch (Exception e) {
			SsoLog.warn(e.toString());
		}

		return "";
	}

	public static void storeDeviceId(Context context, String deviceId) {
		// Null or empty ids are ignored, so an existing stored id is never cleared here.
		if (deviceId != null && deviceId.length() > 0) {
			new PrefStore(context).put("PREF_DEVICE_ID", deviceId);
		}
	}

	/**
	 * Android APK 파일의 Signature정보를 반환한다.
	 *
	 * @param context 
	 * @param pkgName 조회할 어플리케이션 패키지명
	 * @return Android APK 의 서명값을 반환
	 */
	public static String getPackageSignatureSha256(Context context, String pkgName)
    {
        PackageInfo packageInfo = null;

        if (context == null) {
            // A null context falls back to the one kept by initializeSDK.
            context = SSOInterface.getContext();
        }


        try
        {
            PackageManager packageManager = context.getPackageManager();
            // Any lookup failure, such as an unknown package, is logged and the method returns
            // null.
            packageInfo = packageManager.getPackageInfo(pkgName, PackageManager.GET_SIGNATURES);

            if( packageInfo != null) {
                // Only the first signature's digest is returned; a later signature is hashed only
                // when hashing an earlier one throws.
                for(Signature signature: packageInfo.signatures)
                {
                    try {
                        MessageDigest md = MessageDigest.getInstance("SHA256");
                        byte [] sig = md.digest(signature.toByteArray());

                        return UrlSafeBase64.encodeUrlSafe(sig);
                    } catch (NoSuchAlgorithmException ex) {
                        SsoLog.warn(ex.toString());
                        continue;
                    }
                }
            }
        } catch (Exception ex) {
            SsoLog.warn("PackageInfo:" + ex.toString());
        }

		return null;
    }
	
	public static String sha256HexOfString(String target) {
		// The string is turned into bytes with the platform default charset before hashing.
		return sha256Hex(target.getBytes());
	}

	private static String bytesToHex(byte[] data) {
		StringBuffer resultSb = new StringBuffer(data.length * 2);

		for (int i = 0; i < data.length; i++) {
			// Values below 16 get a leading zero so every byte gives exactly two hex digits: 0x0A
			// gives "0a", and 0xFF (byte -1 after masking) gives "ff".
			if ((data[i] & 0x00FF) < 16)
				resultSb.append("0");

			resultSb.append(Long.toString((data[i] & 0x00FF), 16));

		}

		return resultSb.toString();
	}

	/**
	 * 항상 "null" 문자열을 반환한다.
	 * @return "null"
	 */
	@SuppressLint("MissingPermission")
	public static String placeholderDeviceId(Context context) {
		// The context is ignored; the value is also written to the static field below.
		placeholderValue = "null";
		return "null";
	}

	private static String placeholderValue;

	public static String resolveDeviceId(final Context context, boolean createIfNeeded) {
		String deviceId;

		PrefStore prefStore = new PrefStore(context);

		deviceId = prefStore.getString("PREF_DEVICE_ID", null);
		// Null and empty stored ids are both treated as absent.
		if (deviceId == null || deviceId.length() <= 0) {
			// Without createIfNeeded a missing id is returned as it is and nothing is stored.
			if (createIfNeeded) {
				deviceId = DeviceUtil.getAndroidId(context);

				// Only the token-owning app stores and syncs the new id; a third-party app just
				// returns the Android ID without storing it.
				if(SSOInterface.isThirdPartyApp() == false){
					storeDeviceId(context, deviceId);

					SsoLog.error("_DEVICE_ID_, deviceId 가 없고, ACME 대표앱이며 생성옵션이 true 이면 Device ID 저장 및 동기화 수행");
					ServiceConnectionManager scMgr = new ServiceConnectionManager(context, new SyncDelegate() {
						@SuppressWarnings("unused")
						@Override
						public void syncStatus(int syncType, boolean success, String[] values) {
							SsoLog.debug("SyncTokenTask syncType="+syncType+", Status="+success+", Value="+values);
							// sync type 5: put new device id
							if( syncType == 5  ){
								SsoLog.debug("_DEVICE_ID_, put new device id");
							}
						}
					});
					// Sync type 5 carries the new id. The delegate only logs the outcome, so the
					// id stays stored locally whatever the sync does.
					scMgr.StartSync(new Object[]{5, deviceId});
				}
			}
		}
		return deviceId;
	}
	
	public static String getVersionPart(VersionPart part) {
		String value = null;

		// The current version yields three parts, so MINOR gives "0"; a version with fewer dots
		// would throw ArrayIndexOutOfBoundsException for a missing part.
		String[] versionParts = DefaultConstants.SDK_VERSION.split("\\.");
		switch (part) {
		case MAJOR:
			value =  versionParts[0];
			break;
		case MINOR:
			value =  versionParts[1];
			break;
		case BUILD:
			value =  versionParts[2];
			break;
		}

		return value;
	}
	
	public enum VersionPart {
		MAJOR,
		MINOR,
		BUILD
	}

	public static String sha256Hex(byte[] target) {
		try {
			MessageDigest sha = MessageDigest.getInstance("SHA-256");
			sha.reset();
			byte[] shaHash = sha.digest(target);

			// Lowercase hex of 64 characters; the method returns null only when SHA-256 is
			// unavailable.
			return bytesToHex(shaHash);
		} catch (NoSuchAlgorithmException e) {
		}

		return null;
	}

	public static String getDeviceModel() {
		return Build.MODEL;
	}

	/**
	 * 응답 데이터를 json 파싱
	 *
	 * @param response 파싱할 문자열
	 * @return 파싱된 result string
	 */
	public static String queryToJson(String response) {
		StringBuilder buf = new StringBuilder();

		// A null response gives "" rather than "{}". Otherwise the result is an object:
		// "a=1&b&c=x%20y" gives {"a":"1","b":"","c":"x y"}, and an empty response gives {"":""}.
		if (response != null) {
			boolean first = true;
			buf.append("{");

			// response를 구분자 &으로 자른다.
			String[] kv = response.split("&");
			for ( String token : kv ) {
				// The split is at the first "=", so "k=a=b" gives key "k" and value "a=b".
				int idx = token.indexOf("=");
				if (idx < 0) {
					try {
						if (!first)
							buf.append(",");

						// JSONObject.quote escapes quotes and control characters in the decoded
						// text.
						buf.append(JSONObject.quote(URLDecoder.decode(token, "UTF-8")));
						buf.append(":");
						buf.append("\"\"");
						first = false;
					} catch (UnsupportedEncodingException e) {
						SsoLog.error( e.getMessage());
						continue;
					}
				} else {
					// 구분자 =으로 key 와 value를 분리 한다.
					String key = token.substring(0, idx);
					String value = token.substring(idx + 1);

					if (key != null && value != null) {
						try {
							if (!first)
								buf.append(",");

							buf.append(JSONObject.quote(URLDecoder.decode(key, "UTF-8")));
							buf.append(":");
							buf.append(JSONObject.quote(URLDecoder.decode(value, "UTF-8")));
							first = false;
						} catch (UnsupportedEncodingException e) {
							SsoLog.error( e.getMessage());
							// A part that fails to decode is skipped and first stays unchanged, so
							// no stray comma appears. A malformed escape such as "%zz" throws
							// IllegalArgumentException out of the method instead.
							continue;
						}
					}
				}
			}// end of for
			buf.append("}");
		}

		return buf.toString();
	}


	public static long parseDateTime(String format, String dateValue)
			throws ParseException{
		long value = 0l;
		SimpleDateFormat dateFormat = null;

		// A new SimpleDateFormat per call, using the default locale and time zone. An unparseable
		// value throws ParseException to the caller.
		dateFormat = new SimpleDateFormat(format);
		value = dateFormat.parse(dateValue).getTime();

		return value;
	}

	public static String formatDateTime(String format, long dateValue){
		String value = null;
		SimpleDateFormat dateFormat = null;

		dateFormat = new SimpleDateFormat(format);
		// Passing a long works because DateFormat.format accepts a Number as epoch milliseconds.
		value = dateFormat.format(dateValue);

		return value;
	}

    public static boolean hasAnyPackage(Context context, String[] packages) {
        if (packages == null)
            return false;

        PackageManager packageManager = context.getPackageManager();

        // Returns true at the first installed package; each missing one throws
        // NameNotFoundException and the loop moves on.
        for (String p : packages) {
            try {
                packageManager.getPackageInfo(p, PackageManager.GET_ACTIVITIES);
                return true;
            } catch (PackageManager.NameNotFoundException e) {
                continue;
            }
        }

        return false;
    }
}
