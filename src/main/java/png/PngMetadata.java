package png;

import java.util.List;

/**
 * Plain holder for parsed metadata. Setters keep the given list and block references, and getters
 * return them as they are, so later changes to a list show through. Unset fields stay null and
 * revision stays 0.
 */
public class PngMetadata {
    private short revision;
    private String description;
    private String summary;
    private List<PngHeader> headers;
    private String label;
    private List<Integer> codes;
    private List<String> names;
    private AuthenticatorMetadata trailer;

    public short getRevision() {
        return revision;
    }

    public String getLabel() {
        return label;
    }

    public AuthenticatorMetadata getTrailer() {
        return trailer;
    }

    public String getDescription() {
        return description;
    }

    public List<PngHeader> getHeaders() {
        return headers;
    }

    public String getSummary() {
        return summary;
    }

    public List<Integer> getCodes() {
        return codes;
    }

    public List<String> getNames() {
        return names;
    }

    public void setRevision(short revision) {
        this.revision = revision;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setCodes(List<Integer> codes) {
        this.codes = codes;
    }

    public void setNames(List<String> names) {
        this.names = names;
    }

    public void setTrailer(AuthenticatorMetadata trailer) {
        this.trailer = trailer;
    }

    public void setHeaders(List<PngHeader> headers) {
        this.headers = headers;
    }
}
