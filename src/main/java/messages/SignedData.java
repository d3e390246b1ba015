/*
 * Holds the values parsed from one authentication assertion. Every field is set through a setter
 * and none has a getter, so nothing in this class reads them back.
 */
package messages;

import com.skplanet.fido.uaf.tidclient.combolib.authenticator.CommonConstants;

/** The fields of an authentication assertion (TAG_UAFV1_SIGNED_DATA and its signature). */
public class SignedData {
    private String aaid;
    private byte[] keyId;
    private byte[] finalChallenge;
    /**
     * Each byte array field keeps the reference its setter receives, without copying it.
     */
    private byte[] authenticatorNonce;
    private int authenticatorVersion;
    private int authenticationMode;
    /**
     * Kept as a CommonConstants enum rather than the raw algorithm number.
     */
    private CommonConstants.AuthenticationAlgorithm signatureAlgorithm;
    private byte[] transactionContentHash;
    /**
     * A Java int, so a counter above 2147483647 can only be held as a negative number.
     */
    private int counter;
    private byte[] signature;
    private byte[] signedDataBytes;

    public void setAaid(String aaid) {
        this.aaid = aaid;
    }

    public void setKeyId(byte[] keyId) {
        this.keyId = keyId;
    }

    public void setFinalChallenge(byte[] finalChallenge) {
        this.finalChallenge = finalChallenge;
    }

    public void setAuthenticatorNonce(byte[] authenticatorNonce) {
        this.authenticatorNonce = authenticatorNonce;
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

    public void setTransactionContentHash(byte[] transactionContentHash) {
        this.transactionContentHash = transactionContentHash;
    }

    public void setCounter(int counter) {
        this.counter = counter;
    }

    public void setSignature(byte[] signature) {
        this.signature = signature;
    }

    public void setSignedDataBytes(byte[] signedDataBytes) {
        this.signedDataBytes = signedDataBytes;
    }
}
