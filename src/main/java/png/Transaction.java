/*
 * Holds one transaction's content type, content and display characteristics under the JSON names
 * Gson uses.
 */
package png;

import com.google.gson.annotations.SerializedName;

/**
 * Getters only. This class never assigns its fields, so any values must come from outside it.
 */
public class Transaction {
    @SerializedName("contentType") private String contentType;
    @SerializedName("content") private String content;

    public String getContentType() {
        return contentType;
    }

    public String getContent() {
        return content;
    }

    /**
     * A single PngHeader read from the tcDisplayPNGCharacteristics key, not a list of them.
     */
    @SerializedName("tcDisplayPNGCharacteristics") private PngHeader displayCharacteristics;

    public PngHeader getDisplayCharacteristics() {
        return displayCharacteristics;
    }
}
