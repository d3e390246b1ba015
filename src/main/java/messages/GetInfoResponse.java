/*
 * Carries a GetInfo command result: the inherited status code, the API version and one
 * png.AuthenticatorInfo per authenticator, all filled in through setters.
 */
package messages;

import com.skplanet.fido.uaf.tidclient.combolib.authenticator.CommonConstants;

import java.util.List;

import png.AuthenticatorInfo;

/** The GetInfo command response: API version and the authenticators' information. */
public class GetInfoResponse extends AuthCommandResponse {
    /**
     * 0 until setApiVersion is called.
     */
    private int apiVersion;
    private List<AuthenticatorInfo> authenticatorInfos;

    @Override
    public CommonConstants.CommandTag getTag() {
        return CommonConstants.CommandTag.TAG_UAFV1_GETINFO_CMD_RESPONSE;
    }

    public int getApiVersion() {
        return apiVersion;
    }

    public void setApiVersion(int apiVersion) {
        this.apiVersion = apiVersion;
    }

    public List<AuthenticatorInfo> getAuthenticatorInfos() {
        return authenticatorInfos;
    }

    /**
     * Keeps the given list itself, so later changes to it show through getAuthenticatorInfos.
     */
    public void setAuthenticatorInfos(List<AuthenticatorInfo> authenticatorInfos) {
        this.authenticatorInfos = authenticatorInfos;
    }
}
