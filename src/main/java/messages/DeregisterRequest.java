/*
 * Holds the Deregister args that Gson fills from the request JSON.
 */
package messages;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

/** The args of an ASM Deregister request (FIDO UAF ASM API, "DeregisterIn"). */
public class DeregisterRequest {
    @SerializedName("appID")
    private String appID;

    @SerializedName("keyID")
    private String keyID;

    /**
     * Both appID and keyID must be non-null and non-empty; if either is missing, the result is
     * false.
     */
    public boolean isValid() {
        return !TextUtils.isEmpty(appID) && !TextUtils.isEmpty(keyID);
    }

    public String getAppID() {
        return appID;
    }

    public String getKeyID() {
        return keyID;
    }
}
