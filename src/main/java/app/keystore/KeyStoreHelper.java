/*
 * Manages EC signing keys in the Android keystore. createKeyPair makes a P-256 pair under an
 * alias, initSigner turns that alias into a SHA256withECDSA signer, and the delete methods remove
 * one alias or every alias sharing a prefix. joinAlias builds aliases as prefix, "|", id, which
 * lets the prefix deletions target a group. Every method opens and loads its own keystore
 * instance, so no state is held between calls. The delete methods report any keystore error only
 * as a false return.
 */
package app.keystore;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.text.TextUtils;

import com.skplanet.fido.uaf.tidclient.util.DebugLog;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;
import java.security.spec.ECGenParameterSpec;
import java.util.Calendar;
import java.util.Enumeration;

public class KeyStoreHelper {

    /**
     * Returns true once deleteEntry completes without throwing; any of the four caught exceptions
     * leaves the result false.
     */
    public static boolean deleteKey(String alias) {
        boolean b = false;
        try {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            // The AndroidKeyStore takes no input stream, so null is passed, and its entries cannot
            // be read or removed before this load.
            keyStore.load(null);
            keyStore.deleteEntry(alias);
            b = true;
        } catch (KeyStoreException e) {
        } catch (IOException e) {
        } catch (NoSuchAlgorithmException e) {
        } catch (CertificateException e) {
        }
        return b;
    }

    /**
     * Removes every alias that starts with prefix. For example, with aliases "u|1", "u|2" and
     * "v|1" and prefix "u|", only "v|1" remains. An empty prefix matches every alias.
     */
    public static boolean deleteKeysWithPrefix(String prefix) {
        boolean b = false;
        try {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);

            for (Enumeration<String> e = keyStore.aliases(); e.hasMoreElements(); ) {
                String removeAlias = e.nextElement();
                DebugLog.logDebugMessage("removeAlias : " + removeAlias);
                if (removeAlias.startsWith(prefix)) {
                    keyStore.deleteEntry(removeAlias);
                }
            }

            // Reached only if the whole loop ran; an exception partway returns false but keeps the
            // deletions already made.
            b = true;
        } catch (KeyStoreException e) {
        } catch (IOException e) {
        } catch (NoSuchAlgorithmException e) {
        } catch (CertificateException e) {
        }
        return b;
    }

    /**
     * Same prefix deletion, but it keeps the alias equal to except. For example, prefix "u|" with
     * except "u|2" removes "u|1" and keeps "u|2". Since aliases are never null here, a null except
     * spares nothing.
     */
    public static boolean deleteKeysWithPrefixExcept(String prefix, String except) {
        boolean b = false;
        try {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);

            for (Enumeration<String> e = keyStore.aliases(); e.hasMoreElements(); ) {
                String removeAlias = e.nextElement();
                DebugLog.logDebugMessage("removeAlias : " + removeAlias + " // " + except);
                if (!TextUtils.equals(removeAlias, except)) {
                    if (removeAlias.startsWith(prefix)) {
                        keyStore.deleteEntry(removeAlias);
                    }
                }
            }

            b = true;
        } catch (KeyStoreException e) {
        } catch (IOException e) {
        } catch (NoSuchAlgorithmException e) {
        } catch (CertificateException e) {
        }
        return b;
    }

    /**
     * The algorithm matches the keys createKeyPair makes (EC, SHA-256 digest, sign purpose); the
     * returned signer is ready for update and sign calls.
     */
    public static Signature initSigner(String alias) throws IOException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableEntryException, CertificateException {
        Signature signer = Signature.getInstance("SHA256withECDSA");
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        PrivateKey pk = getPrivateKey(alias);
        signer.initSign(pk);
        return signer;
    }

    // Returns null when the alias does not hold a private key entry.
    private static PrivateKey getPrivateKey(String alias) throws IOException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableEntryException, CertificateException {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        // Android keystore entries take no password, so the protection parameter is null; a
        // missing alias or a non-key entry leads to the null return.
        KeyStore.Entry key = keyStore.getEntry(alias, null);
        if (key instanceof KeyStore.PrivateKeyEntry)
            return ((KeyStore.PrivateKeyEntry) key).getPrivateKey();
        return null;
    }

    /**
     * The private key is generated inside the keystore under alias and is used through initSigner.
     * With userAuthenticationRequired true, the key works only after the user authenticates.
     */
    public static KeyPair createKeyPair(String alias, boolean userAuthenticationRequired) throws InvalidAlgorithmParameterException, NoSuchAlgorithmException, NoSuchProviderException {
        Calendar start = Calendar.getInstance();
        Calendar end = Calendar.getInstance();
        end.add(Calendar.YEAR, 9999);

        KeyPairGenerator kpg = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, "AndroidKeyStore");

        KeyGenParameterSpec.Builder parameterBuilder =
                new KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_SIGN).setAlgorithmParameterSpec(new ECGenParameterSpec("secp256r1")).setDigests(KeyProperties.DIGEST_SHA256)
                        .setUserAuthenticationRequired(userAuthenticationRequired);

        kpg.initialize(parameterBuilder.build());

        KeyPair kp = kpg.generateKeyPair();
        return kp;
    }

    /**
     * Example: joinAlias("u", "42") gives "u|42", the form the prefix deletions match against.
     */
    public static String joinAlias(String prefix, String uniqueId) {
        return prefix + "|" + uniqueId;
    }
}
