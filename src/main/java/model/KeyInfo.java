/*
 * Plain holder for one stored key, passed between DatabaseKeyStore and KeyInformationDbHelper: an
 * int authenticator index plus String values, each with a getter and a setter.
 */
package model;

/** One registered key, as a row of the ASM database's key_information table. */
public class KeyInfo {
    /**
     * 0 until set, so a KeyInfo whose index was never set looks like one for authenticator 0.
     */
    private int authenticatorIdx;
    private String appId;
    /**
     * Every value besides the index is a String, including keyHandle and timestamp, and each stays
     * null until it is set.
     */
    private String keyId;
    private String callerId;
    private String keyHandle;
    private String timestamp;
    private String userName;

    public int getAuthenticatorIdx() {
        return authenticatorIdx;
    }

    public void setAuthenticatorIdx(int authenticatorIdx) {
        this.authenticatorIdx = authenticatorIdx;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getKeyId() {
        return keyId;
    }

    public void setKeyId(String keyId) {
        this.keyId = keyId;
    }

    public String getCallerId() {
        return callerId;
    }

    public void setCallerId(String callerId) {
        this.callerId = callerId;
    }

    public String getKeyHandle() {
        return keyHandle;
    }

    public void setKeyHandle(String keyHandle) {
        this.keyHandle = keyHandle;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }
}
