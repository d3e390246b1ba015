/*
 * Stores and looks up registered keys by authenticator index, passing every call straight to
 * KeyInformationDbHelper and keeping no state of its own beyond the helper reference. The getKey,
 * getKeyInfos and getKeyInfoList methods read, addKey writes, and the clear and remove methods
 * delete rows through the same helper.
 */
package fido.asm.impl;

import android.content.Context;

import java.util.List;

import app.keyinfo.KeyInformationDbHelper;
import model.KeyInfo;

/** The ASM's registered keys, kept in the "asm" database through KeyInformationDbHelper. */
public class DatabaseKeyStore {
    private final KeyInformationDbHelper helper;

    public DatabaseKeyStore(Context context) {
        // The helper comes from KeyInformationDbHelper.getInstance rather than being constructed
        // here.
        helper = KeyInformationDbHelper.getInstance(context);
    }

    public void addKey(KeyInfo keyInfo) {
        helper.insertKeyInfo(keyInfo);
    }

    /** The first key registered with the authenticator, or null when it has none. */
    public KeyInfo getKey(int authenticatorIndex) {
        List<KeyInfo> keys = helper.findByAuthenticatorIdx(authenticatorIndex);
        return keys.isEmpty() ? null : keys.get(0);
    }

    /**
     * All of the authenticator's keys, in the order the helper returns them; getKey takes the
     * first entry of this same query.
     */
    public List<KeyInfo> getKeyInfos(int authenticatorIndex) {
        return helper.findByAuthenticatorIdx(authenticatorIndex);
    }

    public List<KeyInfo> getKeyInfoList() {
        return helper.getAllKeyInfos();
    }

    public void clearKeys(int authenticatorIndex) {
        helper.deleteByAuthenticatorIdx(authenticatorIndex);
    }

    /** Removes the user's keys registered with the authenticator. */
    public void removeKey(int authenticatorIndex, String userName) {
        helper.deleteByUserName(authenticatorIndex, userName);
    }

    /**
     * Removes only the key that matches all four values and passes on the helper's boolean result,
     * unlike the two-argument removeKey, which returns nothing.
     */
    public boolean removeKey(int authenticatorIndex, String appId, String keyId, String callerId) {
        return helper.deleteKeyInfo(authenticatorIndex, appId, keyId, callerId);
    }
}
