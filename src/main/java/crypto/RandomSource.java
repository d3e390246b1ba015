/*
 * One shared SecureRandom gives out fresh 16-byte prefixes for raw key handles.
 */
package crypto;

import java.security.SecureRandom;

/** Random bytes from a CSPRNG. */
public final class RandomSource {
    /**
     * Created once and used by every call.
     */
    private static final SecureRandom random = new SecureRandom();

    private RandomSource() {
    }

    /**
     * 16 random bytes that open a raw key handle; with the 16 the authenticator adds, the key ID
     * stays within the 32 bytes the FIDO UAF specification allows.
     */
    public static byte[] nextPrefix() {
        // A new array on each call, so callers may keep or change it freely.
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        return bytes;
    }
}
