/*
 * GetInfo command: has no fields of its own, only the shared ones and its fixed tag.
 */
package command;

import com.skplanet.fido.uaf.tidclient.combolib.authenticator.CommonConstants;

public class GetInfoCommand extends AuthCommand {
    @Override
    public CommonConstants.CommandTag getTag() {
        return CommonConstants.CommandTag.TAG_UAFV1_GETINFO_CMD;
    }
}
