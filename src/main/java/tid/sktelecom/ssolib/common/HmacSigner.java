/*
 * Computes an HMAC-SHA256 of a string under a string key, taking both as UTF-8 bytes, and returns
 * the 32-byte tag as unpadded URL-safe Base64, 43 characters long.
 */
package tid.sktelecom.ssolib.common;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class HmacSigner {
	private byte[] hmacSha256(String value, String key) throws UnsupportedEncodingException,
	InvalidKeyException, NoSuchAlgorithmException {
		// A fresh Mac is obtained on every call, so no state is kept between signatures.
		Mac sha256_HMAC = Mac.getInstance("HmacSHA256");
		SecretKeySpec secret_key =
			new SecretKeySpec(key.getBytes("UTF-8"), "HmacSHA256");
		sha256_HMAC.init(secret_key);

		return sha256_HMAC.doFinal(value.getBytes("UTF-8"));
	}

	public String sign(String value, String key) throws UnsupportedEncodingException, InvalidKeyException, NoSuchAlgorithmException {
		String encodedString = UrlSafeBase64.encodeUrlSafe(hmacSha256(value, key));
		return encodedString;
	}
	
}
