/*
 * Converts between bytes and the unpadded URL-safe Base64 text used by the other classes, by
 * rewriting the characters of standard commons-codec Base64 output.
 */
package tid.sktelecom.ssolib.common;

import java.io.UnsupportedEncodingException;

import org.apache.commons.codec.binary.Base64;

public class UrlSafeBase64 {
    /**
     * Returns null only if UTF-8 is unsupported.
     */
    static String encodeUrlSafe(byte[] target){
    	try {
			String retString = new String(Base64.encodeBase64(target), "UTF-8");

			retString = retString.replaceAll("\\+", "-");
			retString = retString.replaceAll("/", "_");
			retString = retString.replaceAll("=", "");

			return retString;
		} catch (UnsupportedEncodingException e) {}
    	
    	return null;
    }
    
    static byte[] decodeUrlSafe(String target){
    	try {
			String retString = target.replaceAll("-", "\\+");
			retString = retString.replaceAll("_", "/");

			// Restores "=" padding up to a multiple of 4 characters, so 43 characters get one pad
			// and 22 get two.
			int padLength = retString.length() % 4 == 0 ? 0 : (4 - retString.length() % 4);

			for (int i = 0; i < padLength; i++)
				retString += "=";

			return Base64.decodeBase64(retString.getBytes("UTF-8"));

		} catch (UnsupportedEncodingException e) {
		}
		return null;
    }
}
