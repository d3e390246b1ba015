/*
 * Holds the Authenticate args as Gson fills them from the request JSON. No setters exist, so the
 * fields are set only by deserialization, and isValid lets callers check the required ones.
 */
package messages;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

import png.Transaction;

/** The args of an ASM Authenticate request (FIDO UAF ASM API, "AuthenticateIn"). */
public class AuthenticateRequest {
    @SerializedName("appID")
    private String appID;

    @SerializedName("keyIDs")
    private String[] keyIDs;

    @SerializedName("finalChallenge")
    private String finalChallenge;

    @SerializedName("transaction")
    private Transaction[] transaction;

    /** appID and finalChallenge are required; keyIDs and transaction are optional. */
    public boolean isValid() {
        // TextUtils.isEmpty is true for null or "", so a missing or empty appID or finalChallenge
        // fails the check.
        return !TextUtils.isEmpty(appID) && !TextUtils.isEmpty(finalChallenge);
    }

    public String getAppID() {
        return appID;
    }

    /**
     * Returned as is, and null when the JSON leaves keyIDs out.
     */
    public String[] getKeyIDs() {
        return keyIDs;
    }

    public String getFinalChallenge() {
        return finalChallenge;
    }

    public Transaction[] getTransaction() {
        return transaction;
    }
}
