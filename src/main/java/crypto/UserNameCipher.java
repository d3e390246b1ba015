/*
 * encrypt and decrypt share one AES key that is made on first use and kept only in a static field.
 * Text therefore decrypts only in the process that encrypted it, and never after a restart. The
 * output is the IV followed by the cipher text and its 16-byte GCM tag, Base64-encoded.
 */
package crypto;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/**
 * Keeps user names read from other apps encrypted while they are held in memory: AES-GCM under a
 * key made once per process, the random IV in front of the cipher text, Base64 without wrapping.
 */
public final class UserNameCipher {

	/**
	 * GCM's standard 12-byte IV; decrypt reads the IV back from the same position.
	 */
	private static final int IV_LENGTH = 12;
	/**
	 * Null until the first encrypt or decrypt; see key().
	 */
	private static SecretKey key;

	private UserNameCipher() {
	}

	public static String encrypt(String plain) {
		try {
			byte[] iv = new byte[IV_LENGTH];
			// A fresh random IV on every call, so encrypting the same name twice gives different
			// text.
			new SecureRandom().nextBytes(iv);
			Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
			cipher.init(Cipher.ENCRYPT_MODE, key(), new GCMParameterSpec(128, iv));
			byte[] sealed = cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8));
			// For example, a 5-byte name gives 12 + 5 + 16 = 33 bytes, which is 44 Base64
			// characters.
			byte[] out = new byte[IV_LENGTH + sealed.length];
			System.arraycopy(iv, 0, out, 0, IV_LENGTH);
			System.arraycopy(sealed, 0, out, IV_LENGTH, sealed.length);
			return Base64.encodeToString(out, Base64.NO_WRAP);
		} catch (GeneralSecurityException e) {
			// Cipher failures surface unchecked, so callers need no checked-exception handling.
			throw new IllegalStateException(e);
		}
	}

	/** Throws IllegalArgumentException for text this process did not encrypt. */
	public static String decrypt(String encrypted) {
		try {
			// Android's Base64.decode throws IllegalArgumentException on malformed input, the same
			// exception type used below.
			byte[] in = Base64.decode(encrypted, Base64.NO_WRAP);
			Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
			cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128, in, 0, IV_LENGTH));
			// doFinal checks the GCM tag, so changed text, or text made under another key, fails
			// here and is rethrown as IllegalArgumentException.
			return new String(cipher.doFinal(in, IV_LENGTH, in.length - IV_LENGTH), StandardCharsets.UTF_8);
		} catch (GeneralSecurityException e) {
			throw new IllegalArgumentException(e);
		}
	}

	/**
	 * synchronized so that two first calls on different threads cannot each make their own key.
	 */
	private static synchronized SecretKey key() throws GeneralSecurityException {
		if (key == null) {
			KeyGenerator generator = KeyGenerator.getInstance("AES");
			generator.init(256);
			key = generator.generateKey();
		}
		return key;
	}
}
