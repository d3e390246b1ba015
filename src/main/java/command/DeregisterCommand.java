/*
 * Deregister command: adds the key ID of the key to remove to the shared fields, and reports the
 * deregister tag.
 */
package command;

import com.skplanet.fido.uaf.tidclient.combolib.authenticator.CommonConstants;

public class DeregisterCommand extends AuthCommand {
    /**
     * Stays null until setKeyId is called.
     */
    private String keyId;

    @Override
    public CommonConstants.CommandTag getTag() {
        return CommonConstants.CommandTag.TAG_UAFV1_DEREGISTER_CMD;
    }

    public void setKeyId(String keyId) {
        this.keyId = keyId;
    }

    /** The TAG_KEYID value: the base64url key ID of the key to remove. */
    public String getKeyId() {
        return keyId;
    }
}
