/*
 * Sign command: adds the transaction content to display and the key handles to sign with to the
 * shared fields, and reports the sign tag.
 */
package command;

import com.skplanet.fido.uaf.tidclient.combolib.authenticator.CommonConstants;

import java.util.ArrayList;
import java.util.List;

public class SignCommand extends AuthCommand {
    /**
     * Stays null when the command has no transaction.
     */
    private byte[] transactionContent;
    /**
     * Starts empty. setKeyHandles stores the list it is given, so passing null would make
     * getKeyHandles return null.
     */
    private List<byte[]> keyHandles = new ArrayList<>();

    @Override
    public CommonConstants.CommandTag getTag() {
        return CommonConstants.CommandTag.TAG_UAFV1_SIGN_CMD;
    }

    public void setTransactionContent(byte[] transactionContent) {
        this.transactionContent = transactionContent;
    }

    public byte[] getTransactionContent() {
        return transactionContent;
    }

    public void setKeyHandles(List<byte[]> keyHandles) {
        this.keyHandles = keyHandles;
    }

    /** Empty, not null, when the command names no key handle. */
    public List<byte[]> getKeyHandles() {
        return keyHandles;
    }
}
