/*
 * Holds one authenticator's GetInfo values: its identity and assertion scheme, the display and
 * attestation lists, and the parsed metadata object that carries the numeric properties.
 */
package png;

import java.util.List;

/**
 * One TAG_AUTHENTICATOR_INFO of a GetInfo response. Setters keep the given list and metadata
 * references, and getters return them as they are, so later changes to a list show through. Unset
 * fields stay null and authenticatorIndex stays 0.
 */
public class AuthenticatorInfo {
    /**
     * A short, so the index must fit the Java short range of -32768 to 32767.
     */
    private short authenticatorIndex;
    private String tcDisplayContentType;
    private String assertionScheme;
    private List<PngHeader> tcDisplayPNGCharacteristics;
    private String aaid;
    /**
     * Attestation types as boxed Integers, in the order of the list passed to the setter.
     */
    private List<Integer> attestationTypes;
    private List<String> supportedExtensionIDs;
    /**
     * Carries the numeric values, such as authenticator type, userVerification, keyProtection,
     * matcherProtection, tcDisplay and authenticationAlg, for which this class has no fields of
     * its own.
     */
    private AuthenticatorMetadata authenticatorMetadata;

    public short getAuthenticatorIndex() {
        return authenticatorIndex;
    }

    public String getAaid() {
        return aaid;
    }

    public AuthenticatorMetadata getAuthenticatorMetadata() {
        return authenticatorMetadata;
    }

    public String getTcDisplayContentType() {
        return tcDisplayContentType;
    }

    public List<PngHeader> getTcDisplayPNGCharacteristics() {
        return tcDisplayPNGCharacteristics;
    }

    public String getAssertionScheme() {
        return assertionScheme;
    }

    public List<Integer> getAttestationTypes() {
        return attestationTypes;
    }

    public List<String> getSupportedExtensionIDs() {
        return supportedExtensionIDs;
    }

    public void setAuthenticatorIndex(short authenticatorIndex) {
        this.authenticatorIndex = authenticatorIndex;
    }

    public void setTcDisplayContentType(String tcDisplayContentType) {
        this.tcDisplayContentType = tcDisplayContentType;
    }

    public void setAssertionScheme(String assertionScheme) {
        this.assertionScheme = assertionScheme;
    }

    public void setAaid(String aaid) {
        this.aaid = aaid;
    }

    public void setAttestationTypes(List<Integer> attestationTypes) {
        this.attestationTypes = attestationTypes;
    }

    public void setSupportedExtensionIDs(List<String> supportedExtensionIDs) {
        this.supportedExtensionIDs = supportedExtensionIDs;
    }

    public void setAuthenticatorMetadata(AuthenticatorMetadata authenticatorMetadata) {
        this.authenticatorMetadata = authenticatorMetadata;
    }

    public void setTcDisplayPNGCharacteristics(List<PngHeader> tcDisplayPNGCharacteristics) {
        this.tcDisplayPNGCharacteristics = tcDisplayPNGCharacteristics;
    }
}
