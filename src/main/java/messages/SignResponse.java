/*
 * Carries a Sign command result next to the inherited status code. The setters fill either the
 * user name and key handle list or the signed data and raw assertion, and the class itself does
 * not enforce that only one of them is set.
 */
package messages;

import com.skplanet.fido.uaf.tidclient.combolib.authenticator.CommonConstants;

import java.util.List;

/**
 * The Sign command response: either the user name and key handle pairs to choose from, or the
 * signed assertion.
 */
public class SignResponse extends AuthCommandResponse {
    private List<UsernameAndKeyHandle> usernameAndKeyHandles;
    /**
     * No getter returns signedData, so once set it is only held here.
     */
    private SignedData signedData;
    private byte[] authenticatorAssertion;

    @Override
    public CommonConstants.CommandTag getTag() {
        return CommonConstants.CommandTag.TAG_UAFV1_SIGN_CMD_RESPONSE;
    }

    /**
     * Null until setUsernameAndKeyHandles is called; the list is kept by reference.
     */
    public List<UsernameAndKeyHandle> getUsernameAndKeyHandles() {
        return usernameAndKeyHandles;
    }

    public void setUsernameAndKeyHandles(List<UsernameAndKeyHandle> usernameAndKeyHandles) {
        this.usernameAndKeyHandles = usernameAndKeyHandles;
    }

    public void setSignedData(SignedData signedData) {
        this.signedData = signedData;
    }

    public byte[] getAuthenticatorAssertion() {
        return authenticatorAssertion;
    }

    public void setAuthenticatorAssertion(byte[] authenticatorAssertion) {
        this.authenticatorAssertion = authenticatorAssertion;
    }
}
