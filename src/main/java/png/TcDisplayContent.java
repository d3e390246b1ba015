package png;

import annotations.FieldName;

/**
 * Getters only. This class never assigns its fields, so any values must come from outside it.
 */
public class TcDisplayContent {
    @FieldName("contentType") private String contentType;
    @FieldName("content") private String content;

    public String getContentType() {
        return contentType;
    }

    public String getContent() {
        return content;
    }

    @FieldName("tcDisplayPNGCharacteristics") private PngHeader displayCharacteristics;

    public PngHeader getDisplayCharacteristics() {
        return displayCharacteristics;
    }
}
