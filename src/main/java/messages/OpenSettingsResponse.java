/*
 * Marks the OpenSettings command response, which carries only the inherited status code.
 */
package messages;

import com.skplanet.fido.uaf.tidclient.combolib.authenticator.CommonConstants;

/** The OpenSettings command response. */
public class OpenSettingsResponse extends AuthCommandResponse {
    @Override
    public CommonConstants.CommandTag getTag() {
        return CommonConstants.CommandTag.TAG_UAFV1_OPEN_SETTINGS_CMD_RESPONSE;
    }
}
