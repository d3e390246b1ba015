/*
 * Holds the values parsed from one registration assertion, filled field by field through setters.
 * Only keyId can be read back, through getKeyId.
 */
package messages;

import com.skplanet.fido.uaf.tidclient.combolib.authenticator.CommonConstants;

/** The fields of a registration assertion (TAG_UAFV1_KRD and its attestation). */
public class RegistrationData {
    private String aaid;
    /**
     * Stored by reference, so getKeyId hands back the same array the setter received.
     */
    private byte[] keyId;
    private byte[] finalChallenge;
    private int authenticatorVersion;
    private int authenticationMode;
    /**
     * The signature algorithm and the public key format are kept as CommonConstants enums, not as
     * raw numbers.
     */
    private CommonConstants.AuthenticationAlgorithm signatureAlgorithm;
    private CommonConstants.PubKeyRepresentationFormat publicKeyAlgorithm;
    /**
     * counter and signCounter are Java ints, so a UINT32 count above 2147483647 can only be held
     * here as a negative number.
     */
    private int counter;
    private int signCounter;
    private byte[] publicKey;
    /**
     * attestationCert, signature and rawKeyData, like the other byte arrays, keep the references
     * passed to their setters.
     */
    private byte[] attestationCert;
    private byte[] signature;
    private byte[] rawKeyData;
    private CommonConstants.UAFProtocolTag attestationType;

    public void setAaid(String aaid) {
        this.aaid = aaid;
    }

    public byte[] getKeyId() {
        return keyId;
    }

    public void setKeyId(byte[] keyId) {
        this.keyId = keyId;
    }

    public void setFinalChallenge(byte[] finalChallenge) {
        this.finalChallenge = finalChallenge;
    }

    public void setAuthenticatorVersion(int authenticatorVersion) {
        this.authenticatorVersion = authenticatorVersion;
    }

    public void setAuthenticationMode(int authenticationMode) {
        this.authenticationMode = authenticationMode;
    }

    public void setSignatureAlgorithm(CommonConstants.AuthenticationAlgorithm signatureAlgorithm) {
        this.signatureAlgorithm = signatureAlgorithm;
    }

    public void setPublicKeyAlgorithm(CommonConstants.PubKeyRepresentationFormat publicKeyAlgorithm) {
        this.publicKeyAlgorithm = publicKeyAlgorithm;
    }

    /** The first UINT32 of TAG_COUNTERS. */
    public void setCounter(int counter) {
        this.counter = counter;
    }

    /** The second UINT32 of TAG_COUNTERS. */
    public void setSignCounter(int signCounter) {
        this.signCounter = signCounter;
    }

    public void setPublicKey(byte[] publicKey) {
        this.publicKey = publicKey;
    }

    public void setAttestationCert(byte[] attestationCert) {
        this.attestationCert = attestationCert;
    }

    public void setSignature(byte[] signature) {
        this.signature = signature;
    }

    public void setRawKeyData(byte[] rawKeyData) {
        this.rawKeyData = rawKeyData;
    }

    public void setAttestationType(CommonConstants.UAFProtocolTag attestationType) {
        this.attestationType = attestationType;
    }
}
