/*
 * Computes a Base64 SHA-1 fingerprint of an X.509 certificate given as bytes, returning null on
 * parse failure.
 */
package app.util;

import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

/** Certificate fingerprint utility. */
public final class CertificateFingerprints {

  public static String sha1Fingerprint(byte[] certificate) {
    try {
      InputStream is = new ByteArrayInputStream(certificate);
      CertificateFactory cf = CertificateFactory.getInstance("X509");
      X509Certificate c = (X509Certificate) cf.generateCertificate(is);

      MessageDigest md = MessageDigest.getInstance("SHA1");
      // The digest covers the certificate's re-encoded form, not the input bytes as given.
      byte[] digest = md.digest(c.getEncoded());
      // A 20-byte digest becomes 27 characters with no padding or line breaks.
      return Base64.encodeToString(digest, Base64.NO_PADDING | Base64.NO_WRAP);

    } catch (CertificateException | NoSuchAlgorithmException e) {
      e.printStackTrace();
    }
    return null;
  }
}
