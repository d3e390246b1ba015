/*
 * Both methods throw GeneralSecurityException on every call, whatever the input, so neither ever
 * returns a value and callers must handle the exception.
 */
package app.network;

import java.security.GeneralSecurityException;

/**
 * The app's cipher for its hidden settings and request parameters. Its key is not part of this
 * tree, so both directions fail; the callers catch that (MainActivity.onCreate,
 * ServerApiClient.encryptParamTest).
 */
public class CryptoHelper {

	public String Decrypt(String value) throws Exception {
		throw new GeneralSecurityException("no key for the app's cipher");
	}

	public String Encrypt(String value) throws Exception {
		throw new GeneralSecurityException("no key for the app's cipher");
	}
}
