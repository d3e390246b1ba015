/*
 * Turns a passcode into a 64-character lower-case hex SHA-256 digest.
 */
package passcode;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/** Hashes a passcode so that only its digest is kept or compared. */
public final class PasscodeHasher {

    private PasscodeHasher() {
    }

    /** Lower-case hex of the SHA-256 digest of the UTF-8 passcode; the same input, the same hash. */
    public static String hash(String passcode) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(passcode.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                // %02x prints each byte as two hex digits, 0x0a as 0a and -1 as ff, so 32 digest
                // bytes give 64 characters.
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-256, so this branch is not expected to run.
            throw new IllegalStateException(e);
        }
    }
}
