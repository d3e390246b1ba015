/*
 * Wraps the platform's default X509 trust manager, found once in the constructor, and passes every
 * check on to it.
 */
package tid.sktelecom.ssolib.manager;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import tid.sktelecom.ssolib.common.SsoLog;

/**
 * Checks the server's certificate against the platform's trusted certificates. A certificate that
 * does not verify raises a plain CertificateException, which the requesters report as
 * SSL_VERIFY_FAIL.
 */
public class SSOTrustManager implements X509TrustManager {
	/**
	 * Null when no default X509 trust manager was found; every check then throws and no issuers
	 * are accepted.
	 */
	private X509TrustManager platform;

	public SSOTrustManager() {
		try {
			TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			// A null KeyStore makes the factory use the platform's default trust store.
			factory.init((KeyStore) null);
			for (TrustManager tm : factory.getTrustManagers()) {
				if (tm instanceof X509TrustManager) {
					platform = (X509TrustManager) tm;
					break;
				}
			}
		} catch (GeneralSecurityException e) {
			// The failure is only logged, which leaves platform null, so every later check throws
			// instead of passing.
			SsoLog.error(e.toString());
		}
	}

	@Override
	public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		if (platform == null) {
			throw new CertificateException("no trusted certificates");
		}
		platform.checkClientTrusted(chain, authType);
	}

	@Override
	public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		if (platform == null) {
			throw new CertificateException("no trusted certificates");
		}
		try {
			platform.checkServerTrusted(chain, authType);
		} catch (CertificateException e) {
			// The new exception keeps the platform's message in its text and the original
			// exception as its cause.
			throw new CertificateException("server certificate is not trusted: " + e.getMessage(), e);
		}
	}

	@Override
	public X509Certificate[] getAcceptedIssuers() {
		// Returns an empty array rather than null when there is no platform manager.
		return platform == null ? new X509Certificate[0] : platform.getAcceptedIssuers();
	}
}
