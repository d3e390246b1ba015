/*
 * Keeps the status code common to every command response, while each subclass adds its own fields
 * and fixes the tag it reports.
 */
package messages;

import com.skplanet.fido.uaf.tidclient.combolib.authenticator.CommonConstants;

/** A parsed authenticator command response; each subclass reports its own response tag. */
public abstract class AuthCommandResponse {
    /**
     * 0 until setStatusCode is called.
     */
    private int statusCode;

    public abstract CommonConstants.CommandTag getTag();

    public int getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }
}
