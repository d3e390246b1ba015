package png;

import annotations.FieldName;

/**
 * Boxed Shorts, so either part may be null. No getters exist.
 */
public class PngVersion {
    @FieldName("major") private Short major;
    @FieldName("minor") private Short minor;

    public PngVersion(Short major, Short minor) {
        this.major = major;
        this.minor = minor;
    }
}
