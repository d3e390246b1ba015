/*
 * Carries a major and minor version pair that Gson writes under the keys major and minor.
 */
package png;

import com.google.gson.annotations.SerializedName;

/**
 * Boxed Shorts, so either part may be null. No getters exist.
 */
public class Version {
    @SerializedName("major") private Short major;
    @SerializedName("minor") private Short minor;

    public Version(Short major, Short minor) {
        this.major = major;
        this.minor = minor;
    }
}
