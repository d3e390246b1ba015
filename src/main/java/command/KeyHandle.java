/*
 * Writes and reads the serialized key handle. Set all three fields and call getKeyHandle to write
 * it; the two-argument constructor reads the same layout back. The token length is not stored in
 * the bytes, so the reader must pass the same length the writer used.
 */
package command;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

/**
 * The key handle the authenticator hands out and gets back: KHAccessToken, then the user name
 * after a one-byte length, then the raw key handle (the key ID; the private key itself stays in
 * the key store under an alias made from it). The layout follows the example RawKeyHandle of the
 * FIDO UAF Authenticator Commands specification, with the raw key handle in place of the key.
 */
public class KeyHandle {
    private byte[] accessToken;
    private byte[] username;
    private byte[] rawKeyHandle;

    public KeyHandle() {
    }

    /** Reads a serialized key handle whose KHAccessToken is accessTokenLength bytes long. */
    public KeyHandle(byte[] keyHandle, int accessTokenLength) {
        // Leaves every field null when the input cannot hold even the length byte after the token.
        if (keyHandle == null || keyHandle.length <= accessTokenLength) {
            return;
        }
        // Masked so the byte reads as 0 to 255. For example, with a 32-byte token and a length
        // byte of 0x05, the name takes bytes 33 to 37 and the raw handle starts at 38.
        int usernameLength = keyHandle[accessTokenLength] & 0xFF;
        int rawStart = accessTokenLength + 1 + usernameLength;
        // A length that runs past the end leaves all fields null rather than throwing. If rawStart
        // equals the length, the raw key handle is empty.
        if (rawStart > keyHandle.length) {
            return;
        }
        // Copies the ranges, so the parsed fields share nothing with the input array.
        accessToken = Arrays.copyOfRange(keyHandle, 0, accessTokenLength);
        username = Arrays.copyOfRange(keyHandle, accessTokenLength + 1, rawStart);
        rawKeyHandle = Arrays.copyOfRange(keyHandle, rawStart, keyHandle.length);
    }

    public void setAccessToken(byte[] accessToken) {
        this.accessToken = accessToken;
    }

    public byte[] getAccessToken() {
        return accessToken;
    }

    public void setUsername(byte[] username) {
        this.username = username;
    }

    public byte[] getUsername() {
        return username;
    }

    public void setRawKeyHandle(byte[] rawKeyHandle) {
        this.rawKeyHandle = rawKeyHandle;
    }

    public byte[] getRawKeyHandle() {
        return rawKeyHandle;
    }

    /** The raw key handle, which (base64url-encoded, after the AAID) names the key's alias. */
    public byte[] toAliasBytes() {
        return rawKeyHandle;
    }

    /** The serialized key handle. */
    public byte[] getKeyHandle() {
        // All three fields must be set; if any is null, the write throws NullPointerException.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(accessToken, 0, accessToken.length);
        // Only the low 8 bits are written, so the user name must be at most 255 bytes long to read
        // back correctly.
        out.write(username.length);
        out.write(username, 0, username.length);
        out.write(rawKeyHandle, 0, rawKeyHandle.length);
        return out.toByteArray();
    }
}
