/*
 * Groups key IDs under their appID for the GetRegistrations response that Gson writes.
 */
package messages;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/** The responseData of GetRegistrations (FIDO UAF ASM API, "GetRegistrationsOut"). */
public class KeyIdsResponse {
    @SerializedName("appRegs")
    private List<AppRegistration> appRegs = new ArrayList<>();

    /** Adds keyID under appID, opening the app's entry on its first key. */
    public void addKeyId(String appID, String keyID) {
        // Linear search by appID, and a repeated keyID under one app is added again, not merged.
        // For example, adding (a,k1), (b,k2) and then (a,k3) gives [a:[k1,k3], b:[k2]], with apps
        // in the order they were first seen.
        for (AppRegistration registration : appRegs) {
            if (registration.appID.equals(appID)) {
                registration.keyIDs.add(keyID);
                return;
            }
        }
        AppRegistration registration = new AppRegistration();
        registration.appID = appID;
        registration.keyIDs.add(keyID);
        appRegs.add(registration);
    }

    /** FIDO UAF ASM API, "AppRegistration". */
    public static class AppRegistration {
        @SerializedName("appID")
        private String appID;

        @SerializedName("keyIDs")
        private List<String> keyIDs = new ArrayList<>();
    }
}
