/*
 * Register command: adds the attestation type to the shared fields, and uses the shared user name
 * as its display name.
 */
package command;

import com.skplanet.fido.uaf.tidclient.combolib.authenticator.CommonConstants;

public class RegisterCommand extends AuthCommand {
    /**
     * Stays 0 when setAttestationType is never called.
     */
    private int attestationType;

    @Override
    public CommonConstants.CommandTag getTag() {
        return CommonConstants.CommandTag.TAG_UAFV1_REGISTER_CMD;
    }

    public void setAttestationType(int attestationType) {
        this.attestationType = attestationType;
    }

    /** The name the key handle keeps: the command's TAG_USERNAME. */
    public String getDisplayName() {
        return getUsername();
    }
}
