/*
 * Builds an RSA public key from URL-safe Base64 modulus and exponent strings, and encrypts UTF-8
 * text under it with PKCS#1 v1.5 padding, returning URL-safe Base64. base64ToDecimal turns each
 * encoded big-endian number into a decimal string, and buildPublicKey parses that string back into
 * BigInteger. Failures are logged and rethrown as a plain Exception that keeps only the message.
 */
package tid.sktelecom.ssolib.common;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.RSAPublicKeySpec;

import javax.crypto.Cipher;

public class RsaUtil {

	/**
	 * PKCS#1 v1.5 padding caps the plaintext at the key size in bytes minus 11, for example 245
	 * bytes for a 2048-bit key. Longer text makes doFinal throw.
	 */
	public static String encryptRsa(String text, PublicKey key) throws Exception {
		try {
			byte[] cipherText = null;
			byte[] clearText = text.getBytes("UTF-8");

			Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			cipher.init(Cipher.ENCRYPT_MODE, key);

			cipherText = cipher.doFinal(clearText);

			String encryptedText = UrlSafeBase64.encodeUrlSafe(cipherText);

			return encryptedText;
		} catch (Exception e) {
			SsoLog.error(e.getMessage());
			throw new Exception (e.getMessage());
		}
	}

	public static PublicKey buildPublicKey(String key, String exponent) throws Exception
	{
		try {
			String num = base64ToDecimal(key);
			String exp = base64ToDecimal(exponent);
			BigInteger modulus = new BigInteger(num);
			BigInteger pubExp = new BigInteger(exp);

			RSAPublicKeySpec keySpec = new RSAPublicKeySpec(modulus, pubExp);
			KeyFactory keyFactory = KeyFactory.getInstance("RSA");

			PublicKey pubKey = keyFactory.generatePublic(keySpec);

			return pubKey;
		} catch (Exception e) {
			SsoLog.error(e.getMessage());
			throw new Exception(e.getMessage());
		}
	}

	/**
	 * Null or empty input gives null rather than "". Each byte is masked to 0–255, prefixed with
	 * "0", and cut to its last two characters, so 0x0A becomes "0a" and 0xFF becomes "ff".
	 */
	public static String toHex(byte[] bytes) {
		if (bytes == null || bytes.length == 0)
			return null;
		StringBuffer hexBuffer = new StringBuffer(bytes.length * 2);
		for (int i = 0; i < bytes.length; i++) {
			String hex = "0" + Integer.toHexString(((int) bytes[i]) & 0xFF);
			hexBuffer.append(hex.substring(hex.length() - 2));
		}

		return hexBuffer.toString();
	}
	
	public static String base64ToDecimal(String num) {
		byte[] numArr = UrlSafeBase64.decodeUrlSafe(num);
		byte[] tmp;
		
		// The decoded bytes are an unsigned magnitude, but BigInteger reads a first byte with its
		// high bit set as negative. A zero byte is therefore prepended, so 0x80 reads as 128, not
		// -128. An empty decode fails here on numArr[0].
		if (numArr[0] < 0) {
			tmp = new byte[numArr.length + 1];
			tmp[0] = 0;
			System.arraycopy(numArr, 0, tmp, 1, numArr.length);
		} else {
			tmp = new byte[numArr.length];
			System.arraycopy(numArr, 0, tmp, 0, numArr.length);
		}
		
		return new BigInteger(tmp).toString();
	}
}
