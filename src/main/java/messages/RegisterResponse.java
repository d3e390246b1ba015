/*
 * Carries a Register command result next to the inherited status code: the key handle, the parsed
 * registration data and the raw authenticator assertion bytes, each set through its setter.
 */
package messages;

import com.skplanet.fido.uaf.tidclient.combolib.authenticator.CommonConstants;

/** The Register command response. */
public class RegisterResponse extends AuthCommandResponse {
    /**
     * Arrays are stored and returned by reference, so a caller that changes one changes what every
     * later getter returns.
     */
    private byte[] keyHandle;
    /**
     * Null until setRegistrationData is called.
     */
    private RegistrationData registrationData;
    private byte[] authenticatorAssertion;

    @Override
    public CommonConstants.CommandTag getTag() {
        return CommonConstants.CommandTag.TAG_UAFV1_REGISTER_CMD_RESPONSE;
    }

    public byte[] getKeyHandle() {
        return keyHandle;
    }

    public void setKeyHandle(byte[] keyHandle) {
        this.keyHandle = keyHandle;
    }

    public RegistrationData getRegistrationData() {
        return registrationData;
    }

    public void setRegistrationData(RegistrationData registrationData) {
        this.registrationData = registrationData;
    }

    public byte[] getAuthenticatorAssertion() {
        return authenticatorAssertion;
    }

    public void setAuthenticatorAssertion(byte[] authenticatorAssertion) {
        this.authenticatorAssertion = authenticatorAssertion;
    }
}
