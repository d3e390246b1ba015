/*
 * Encrypts and decrypts strings and byte arrays with AES under one key, exchanging ciphertext as
 * unpadded URL-safe Base64 text. The key either comes from a caller-supplied URL-safe Base64
 * string, or is generated fresh when that string is null or empty, or comes from
 * JNIModule.getEncKey fed with the name DeviceUtil returns for a uid. Every call builds its own
 * Cipher from the stored key bytes. getKeyString hands back the encoded key, which can later be
 * passed to the string constructor to get the same key.
 */
package tid.sktelecom.ssolib.common;

import android.content.Context;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import tid.sktelecom.ssolib.JNIModule;

public class AesCrypto {
	private final String transformation;
	private String keyString;
	private byte[] key;

	/**
	 * The supplied string is decoded without a length check, so a key of unsupported size is only
	 * rejected when the first encrypt or decrypt builds the cipher.
	 */
	public AesCrypto(String key) throws NoSuchAlgorithmException {
		transformation = "AES/ECB/PKCS7Padding";
		if (key == null || "".equals(key)) {
			this.keyString = generateKey();
		} else {
			this.keyString = key;
		}
		this.key = UrlSafeBase64.decodeUrlSafe(this.keyString);
	}

	/**
	 * A new Cipher is created and initialised on each call, so no cipher state carries over
	 * between calls on one instance.
	 */
	private Cipher createCipher(int mode) throws InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException {
		SecretKeySpec skeySpec = new SecretKeySpec(key, "AES");
		Cipher cipher = Cipher.getInstance(transformation);

		cipher.init(mode, skeySpec);

		return cipher;
	}

	/**
	 * 256 bits give 32 raw bytes, which encode to 43 characters once the single "=" pad is
	 * stripped.
	 */
	private String generateKey() throws NoSuchAlgorithmException {
		KeyGenerator kgen = KeyGenerator.getInstance("AES");
		kgen.init(256);

		SecretKey skey = kgen.generateKey();
		byte[] raw = skey.getEncoded();

		return UrlSafeBase64.encodeUrlSafe(raw);
	}

	/**
	 * Null or empty input is returned unchanged, not encrypted. Any failure is logged and replaced
	 * by a generic exception that drops the original cause.
	 */
	public String encrypt(String target) throws Exception {
		if (target == null || "".equals(target)) {
			return target;
		}

		String encryptedText = null;
		try {
			Cipher cipher = createCipher(Cipher.ENCRYPT_MODE);
			byte[] clearText = target.getBytes("UTF-8");
			byte[] encryptedBytes = cipher.doFinal(clearText);

			encryptedText = UrlSafeBase64.encodeUrlSafe(encryptedBytes);
		} catch (Exception e) {
			SsoLog.error(e.getMessage());
			throw new Exception("encrypt exception");
		}

		return encryptedText;
	}

	/**
	 * Unlike the String overload, there is no empty check here, so an empty array still yields one
	 * 16-byte padding block, encoded as 22 characters.
	 */
	public String encrypt(byte target[]) throws Exception {
		String encryptedText = null;
		try {
			Cipher cipher = createCipher(Cipher.ENCRYPT_MODE);
			byte[] encryptedBytes = cipher.doFinal(target);

			encryptedText = UrlSafeBase64.encodeUrlSafe(encryptedBytes);
		} catch (Exception e) {
			SsoLog.error(e.getMessage());
			throw new Exception("encrypt exception");
		}

		return encryptedText;
	}

	/**
	 * Reverses encrypt(String): decode, decrypt, then read the bytes as UTF-8. A wrong key or
	 * damaged text usually fails the padding check and surfaces only as the generic decrypt
	 * exception.
	 */
	public String decrypt(String target) throws Exception {
		if (target == null || "".equals(target)) {
			return target;
		}

		String palinText = null;
		
		try {
			Cipher cipher = createCipher(Cipher.DECRYPT_MODE);
			byte[] encryptedText = UrlSafeBase64.decodeUrlSafe(target);
			byte[] decryptedBytes = cipher.doFinal(encryptedText);
			palinText = new String(decryptedBytes, "UTF-8");
		} catch (Exception e) {
			SsoLog.error(e.getMessage());
			throw new Exception("decrypt exception");
		}

		return palinText;
	}

	public String getKeyString() {
		return this.keyString;
	}

	/**
	 * Key bytes come from native code keyed by the uid's name. A failure is only logged, leaving
	 * key and keyString null, and the first encrypt or decrypt then fails when building the key
	 * spec.
	 */
	public AesCrypto(Context context, int uid) {
		transformation = "AES/ECB/PKCS7Padding";

		String key = null;
		try{
			key = DeviceUtil.getNameForUidOrEmpty(context, uid);			
			byte[] out = JNIModule.getEncKey(key);
			this.key = out;
		}catch(Exception e){
			SsoLog.warn(e.toString());
		}

        // Skips encoding when no key was obtained, so keyString stays null rather than holding an
        // encoding of nothing.
        if (this.key != null) {
            this.keyString = UrlSafeBase64.encodeUrlSafe(this.key);
        }

	}
}
