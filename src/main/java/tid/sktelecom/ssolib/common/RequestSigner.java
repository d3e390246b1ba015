/*
 * Produces random request nonces and HMAC-SHA256 request signatures. The signing key is chosen by
 * comparing DefaultConstants.getServerUrl() with the single production URL held in
 * isStagingServer.
 */
package tid.sktelecom.ssolib.common;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

public class RequestSigner {

    /**
     * Matching is exact string equality, so any other value, even one differing only by a trailing
     * slash, counts as staging.
     */
    private boolean isStagingServer() {
        return ! DefaultConstants.getServerUrl()
                .equals("https://login.service.example");
    }

    /**
     * 32 random bytes encode to 43 characters, with no padding and no line breaks.
     */
    public String generateNonce() {
        SecureRandom random = new SecureRandom();
        byte [] nonce = new byte[32];
        random.nextBytes(nonce);

        return Base64.encodeToString(nonce, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }

    public String sign(String target) throws UnsupportedEncodingException, InvalidKeyException,
            NoSuchAlgorithmException {
        HmacSigner signer = new HmacSigner();

        // Exceptions are logged and then rethrown unchanged, so callers see the original exception
        // type.
        try {
            if (isStagingServer()) {
                return signer.sign(target, "YOUR_DEV_SIGNING_KEY");
            } else {
                return signer.sign(target, "YOUR_PROD_SIGNING_KEY");
            }
        } catch (Exception ex) {
            SsoLog.warn(ex.toString());
            throw ex;
        }
    }
}
