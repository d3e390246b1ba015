/*
 * Marks the Deregister command response, which carries only the inherited status code.
 */
package messages;

import com.skplanet.fido.uaf.tidclient.combolib.authenticator.CommonConstants;

/** The Deregister command response. */
public class DeregisterResponse extends AuthCommandResponse {
    @Override
    public CommonConstants.CommandTag getTag() {
        return CommonConstants.CommandTag.TAG_UAFV1_DEREGISTER_CMD_RESPONSE;
    }
}
