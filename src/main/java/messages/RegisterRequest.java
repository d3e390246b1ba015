/*
 * Holds the Register args that Gson fills from the request JSON; the fields are read only through
 * getters.
 */
package messages;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

/** The args of an ASM Register request (FIDO UAF ASM API, "RegisterIn"). */
public class RegisterRequest {
    @SerializedName("appID")
    private String appID;

    @SerializedName("username")
    private String username;

    @SerializedName("finalChallenge")
    private String finalChallenge;

    /**
     * A primitive, so it reads 0 when the JSON leaves it out, and isValid does not check it.
     */
    @SerializedName("attestationType")
    private int attestationType;

    /** appID, username and finalChallenge are required. */
    public boolean isValid() {
        // TextUtils.isEmpty counts both null and "" as empty, so each of the three must be present
        // and non-empty.
        return !TextUtils.isEmpty(appID) && !TextUtils.isEmpty(username) && !TextUtils.isEmpty(finalChallenge);
    }

    public String getAppID() {
        return appID;
    }

    public String getUsername() {
        return username;
    }

    public String getFinalChallenge() {
        return finalChallenge;
    }

    public int getAttestationType() {
        return attestationType;
    }
}
