/*
 * Base of the parsed authenticator commands. The shared fields are filled through the setters and
 * read back through the getters, and getTag tells which subclass a command is. Byte arrays are
 * stored by reference, not copied.
 */
package command;

import com.skplanet.fido.uaf.tidclient.combolib.authenticator.CommonConstants;

/**
 * A parsed authenticator command. The fields are those the command TLVs share; each subclass
 * reports its own command tag.
 */
public abstract class AuthCommand {
    /**
     * Stays 0 when no index is set.
     */
    private int authenticatorIndex;
    private String appId;
    private String username;
    /**
     * Kept as given, so later changes to the caller's array show through getAccessToken.
     */
    private byte[] keyHandleAccessToken;
    private byte[] userVerifyToken;
    /**
     * Stored as given, not copied or hashed again.
     */
    private byte[] finalChallenge;

    /**
     * Each subclass returns one fixed tag, so handlers can dispatch on it instead of testing the
     * class.
     */
    public abstract CommonConstants.CommandTag getTag();

    public void setAuthenticatorIndex(int authenticatorIndex) {
        this.authenticatorIndex = authenticatorIndex;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    /** The TAG_USERNAME value; only a register command carries one. */
    public String getUsername() {
        return username;
    }

    public void setKeyHandleAccessToken(byte[] keyHandleAccessToken) {
        this.keyHandleAccessToken = keyHandleAccessToken;
    }

    /** The KHAccessToken. */
    public byte[] getAccessToken() {
        return keyHandleAccessToken;
    }

    public void setUserVerifyToken(byte[] userVerifyToken) {
        this.userVerifyToken = userVerifyToken;
    }

    public void setFinalChallenge(byte[] finalChallenge) {
        this.finalChallenge = finalChallenge;
    }

    /** The final challenge hash. */
    public byte[] getChallenge() {
        return finalChallenge;
    }
}
