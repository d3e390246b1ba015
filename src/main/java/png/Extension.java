/*
 * Holds an extension's id, data and fail_if_unknown flag for Gson; failIfUnknown reads false when
 * the flag is absent.
 */
package png;

import com.google.gson.annotations.SerializedName;

/** An extension of an ASM request or response (FIDO UAF protocol, "Extension"). */
public class Extension {
    @SerializedName("id") private String id;
    @SerializedName("data") private String data;
    @SerializedName("fail_if_unknown") private boolean failIfUnknown;
}
