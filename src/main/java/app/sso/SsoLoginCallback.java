/*
 * Receives the SSO result map, split into success and failure.
 */
package app.sso;

import java.util.HashMap;

public interface SsoLoginCallback {
 public abstract void onSuccess(HashMap<String, String> result);
 public abstract void onFail(HashMap<String, String> result);
}
