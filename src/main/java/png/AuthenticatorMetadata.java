/*
 * Converts authenticator metadata between a fixed 15-byte record and typed fields. The byte
 * constructor reads a record, toBytes writes one back, and the empty constructor plus setters
 * builds one from scratch. Each field takes fewer bytes in the record than its Java type holds,
 * and reading and writing both go through ByteConverter, so a value survives the round trip only
 * if it fits its record width.
 */
package png;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import tlv.ByteConverter;

/** The TAG_AUTHENTICATOR_METADATA value of a GetInfo response (FIDO UAF Authenticator Commands). */
public class AuthenticatorMetadata {
    private int authenticatorType;
    /**
     * No getter exists; this value leaves the object only through toBytes.
     */
    private short maxKeyHandles;
    /**
     * Held as a long, although the record keeps only 4 bytes of it.
     */
    private long userVerification;
    private int keyProtection;
    private int matcherProtection;
    private int tcDisplay;
    private int authenticationAlg;

    public int getAuthenticatorType() {
        return authenticatorType;
    }

    public long getUserVerification() {
        return userVerification;
    }

    public int getKeyProtection() {
        return keyProtection;
    }

    public int getMatcherProtection() {
        return matcherProtection;
    }

    public int getTcDisplay() {
        return tcDisplay;
    }

    public int getAuthenticationAlg() {
        return authenticationAlg;
    }

    /**
     * Writes a fixed 15-byte record: authenticatorType 2, maxKeyHandles 1, userVerification 4, then
     * keyProtection, matcherProtection, tcDisplay and authenticationAlg at 2 each. Only the leading bytes of each converted value are kept, so this order must match
     * the constructor.
     */
    public byte[] toBytes() {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

        // Each write appends after the last, giving byte offsets of type 0-1, maxKeyHandles 2,
        // userVerification 3-6, keyProtection 7-8, matcherProtection 9-10, tcDisplay 11-12 and
        // authenticationAlg 13-14.
        outputStream.write(ByteConverter.intToBytes(authenticatorType), 0, 2);
        outputStream.write(ByteConverter.shortToBytes(maxKeyHandles), 0, 1);
        outputStream.write(ByteConverter.longToBytes(userVerification), 0, 4);
        outputStream.write(ByteConverter.intToBytes(keyProtection), 0, 2);
        outputStream.write(ByteConverter.intToBytes(matcherProtection), 0, 2);
        outputStream.write(ByteConverter.intToBytes(tcDisplay), 0, 2);
        outputStream.write(ByteConverter.intToBytes(authenticationAlg), 0, 2);

        return outputStream.toByteArray();
    }

    /**
     * Reads the layout that toBytes writes. If raw is shorter than 15 bytes, the unread arrays
     * stay zero-filled and no error is raised. Extra bytes are ignored.
     */
    public AuthenticatorMetadata(byte[] raw) {
        // A null raw throws NullPointerException here, from the ByteArrayInputStream constructor.
        ByteArrayInputStream inputStream = new ByteArrayInputStream(raw);

        byte[] authenticatorTypeRaw = new byte[2];
        byte[] maxKeyHandlesRaw = new byte[1];
        byte[] userVerificationRaw = new byte[4];
        byte[] keyProtectionRaw = new byte[2];
        byte[] matcherProtectionRaw = new byte[2];
        byte[] tcDisplayRaw = new byte[2];
        byte[] authenticationAlgRaw = new byte[2];

        // Each read continues where the last one stopped, so the order must match toBytes. For
        // example, with a 10-byte raw the first four reads take 9 bytes, matcherProtectionRaw gets
        // one byte with a zero after it, and the last two arrays stay all zero.
        inputStream.read(authenticatorTypeRaw, 0, 2);
        inputStream.read(maxKeyHandlesRaw, 0, 1);
        inputStream.read(userVerificationRaw, 0, 4);
        inputStream.read(keyProtectionRaw, 0, 2);
        inputStream.read(matcherProtectionRaw, 0, 2);
        inputStream.read(tcDisplayRaw, 0, 2);
        inputStream.read(authenticationAlgRaw, 0, 2);

        authenticatorType = ByteConverter.bytesToInt(authenticatorTypeRaw);
        // The single byte goes through byteToShort, unlike the other fields, which go through
        // bytesToInt or bytesToLong.
        maxKeyHandles = ByteConverter.byteToShort(maxKeyHandlesRaw[0]);
        userVerification = ByteConverter.bytesToLong(userVerificationRaw);
        keyProtection = ByteConverter.bytesToInt(keyProtectionRaw);
        matcherProtection = ByteConverter.bytesToInt(matcherProtectionRaw);
        tcDisplay = ByteConverter.bytesToInt(tcDisplayRaw);
        authenticationAlg = ByteConverter.bytesToInt(authenticationAlgRaw);
    }

    /**
     * Empty metadata, to be filled through the setters before toBytes.
     */
    public AuthenticatorMetadata() {
    }

    public void setAuthenticatorType(int authenticatorType) {
        this.authenticatorType = authenticatorType;
    }

    public void setKeyProtection(int keyProtection) {
        this.keyProtection = keyProtection;
    }

    public void setMatcherProtection(int matcherProtection) {
        this.matcherProtection = matcherProtection;
    }

    public void setTcDisplay(int tcDisplay) {
        this.tcDisplay = tcDisplay;
    }

    public void setAuthenticationAlg(int authenticationAlg) {
        this.authenticationAlg = authenticationAlg;
    }

    public void setMaxKeyHandles(short maxKeyHandles) {
        this.maxKeyHandles = maxKeyHandles;
    }

    public void setUserVerification(long userVerification) {
        this.userVerification = userVerification;
    }
}
