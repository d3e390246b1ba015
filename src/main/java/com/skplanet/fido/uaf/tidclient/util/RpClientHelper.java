/*
 * Static helpers for the relying-party FIDO client. They check fingerprint readiness, find the
 * consumer authenticator matching an ID, and collect a provider's registered keys from this app's
 * local key store or from another app's content provider. They also expose fixed SDK and protocol
 * version values and a preset PrepareRequestBuilder. The methods share no state.
 */
package com.skplanet.fido.uaf.tidclient.util;

import model.KeyInfo;
import fido.asm.impl.DatabaseKeyStore;
import crypto.UserNameCipher;

import android.annotation.SuppressLint;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;
import androidx.core.hardware.fingerprint.FingerprintManagerCompat;

import com.google.gson.Gson;
import com.skplanet.fido.uaf.tidclient.data.AuthenticatorResult;
import com.skplanet.fido.uaf.tidclient.data.OidcApplicationType;
import com.skplanet.fido.uaf.tidclient.data.ProviderAuthenticatorVo;
import com.skplanet.fido.uaf.tidclient.data.ProviderFidoData;
import com.skplanet.fido.uaf.tidclient.data.UriType;

import java.util.List;

public class RpClientHelper {

	public static final int UPDATED_PROTOCOL_VERSION = 1;

	private static final String RPCLIENTHELPER = "RpclientHelper";

	public enum FIDO_STATE {
		OK, DISABLE, NO_PERMISSION, NOT_HAS_ENROLLED_FINGERPRINT, UNSUPPORTED_VERSION
	}

	/**
	 * Checks run in order and the first failure wins: permission, then API 23 (M), then hardware,
	 * then enrolled fingerprints. For example, a device on API 22 with the permission reports
	 * UNSUPPORTED_VERSION without probing the hardware.
	 */
	public static FIDO_STATE checkFingerprintState(Context context) {
		final String permission = "android.permission.USE_FINGERPRINT";
		if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
			return FIDO_STATE.NO_PERMISSION;
		}
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			return FIDO_STATE.UNSUPPORTED_VERSION;
		}
		if (!FingerprintManagerCompat.from(context).isHardwareDetected()) {
			return FIDO_STATE.DISABLE;
		}
		if (!FingerprintManagerCompat.from(context).hasEnrolledFingerprints()) {
			return FIDO_STATE.NOT_HAS_ENROLLED_FINGERPRINT;
		}
		return FIDO_STATE.OK;
	}

	/**
	 * Returns the first entry whose URI type is consumer and whose app ID equals tid, or null when
	 * none matches. A null tid matches only a null app ID.
	 */
	public static AuthenticatorResult.AuthenticatorInfo findConsumerAuthenticator(
			List<AuthenticatorResult.AuthenticatorInfo> autheniticatorInfoList, String tid) {
		for (int i = 0; i < autheniticatorInfoList.size(); i++) {
			if (!UriType.isConsumer(autheniticatorInfoList.get(i).getUriType())) {
				continue;
			}
			if (TextUtils.equals(tid, autheniticatorInfoList.get(i).getAppId())) {
				return autheniticatorInfoList.get(i);
			}
		}
		return null;
	}

	@SuppressLint("Recycle")
	public static ProviderFidoData getProviderFidoData(Context context, String packageName, String uri) {
		final ProviderFidoData providerFidoData = new ProviderFidoData();

		// The requested package is this app, so keys come straight from the local
		// DatabaseKeyStore, with user names kept as stored.
		if (TextUtils.equals(context.getPackageName(), packageName)) {
			providerFidoData.setSdkVersion(getSdkVersion());

			List<KeyInfo> keyInfo = new DatabaseKeyStore(context).getKeyInfoList(); // 로컬 정보 가져오기
			for (int i = 0; i < keyInfo.size(); i++) {
				final ProviderAuthenticatorVo authVo = new ProviderAuthenticatorVo();
				authVo.setUserName(keyInfo.get(i).getUserName()); // user id
				authVo.setAuthenticatorIndex(keyInfo.get(i).getAuthenticatorIdx());
				providerFidoData.setKeyInformation(authVo);
			}

		} else {
			// For another app, its content provider is probed before getProviderFidoInformation()
			// is called. If no provider is registered, the result carries no SDK version and no
			// keys.
			final Uri parsedUri = Uri.parse(uri);
			
			ContentResolver cr = context.getContentResolver();
			ContentProviderClient cpc = cr.acquireContentProviderClient(parsedUri);
			if (cpc != null) {// query only when the provider exists
				final Bundle fidoInfo = cr.call(parsedUri, "getProviderFidoInformation()", null, null);
				// The acquired client serves only as an existence check; the call itself goes
				// through the ContentResolver.
				cpc.release();
				if (fidoInfo == null) {
					return providerFidoData;
				}
				providerFidoData.setSdkVersion(fidoInfo.getString("sdkVersion"));

				final String[] keyInformations = fidoInfo.getStringArray("keyInformation");
				if (keyInformations != null && keyInformations.length > 0) {
					final int length = keyInformations.length;
					for (int j = 0; j < length; j++) {
						final String keyInformation = keyInformations[j];
						DebugLog.logDebug(RPCLIENTHELPER, "keyInformation : " + keyInformation);
						// Each entry is a JSON ProviderAuthenticatorVo. Entries without a user
						// name are skipped. Kept entries have their user name replaced by
						// UserNameCipher.encrypt, which the local branch does not do.
						final ProviderAuthenticatorVo authVo = new Gson().fromJson(keyInformation,
								ProviderAuthenticatorVo.class);
						DebugLog.logDebug(RPCLIENTHELPER, uri + " / keyInformation : " + providerFidoData.toString());
						if (authVo == null || TextUtils.isEmpty(authVo.getUserName())) // NO TID
						{
							continue;
						}
						final String encryptedTid = UserNameCipher.encrypt(authVo.getUserName());
						DebugLog.logDebug("getProviderFIdoInformation",
								uri + " / Key Information : " + keyInformation + " / " + UserNameCipher.decrypt(encryptedTid));
						authVo.setUserName(encryptedTid);

						providerFidoData.setKeyInformation(authVo);
					}
				}
			}
		}

		return providerFidoData;
	}

	public static String getSdkVersion() {
		return "1.1.0";
	}

	public static int getProtocolVersion() {
		return UPDATED_PROTOCOL_VERSION;
	}

	/**
	 * Always uses the SCHEME application type; only the provider-only flag varies.
	 */
	public static
	PrepareRequestBuilder createPrepareRequestBuilder(boolean onlyProviderAuthenticator) {
		return new PrepareRequestBuilder()
				.setOIDCApplicationType(OidcApplicationType.SCHEME)
				.setOnlyProviderAuthenticator(onlyProviderAuthenticator);
	}
}
