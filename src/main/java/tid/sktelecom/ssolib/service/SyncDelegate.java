/*
 * Implemented by the sync's caller; values are the peer's reply values, and always null when
 * success is false.
 */
package tid.sktelecom.ssolib.service;

/** Told how a sync with the token-owning app ended. */
public interface SyncDelegate {
	void syncStatus(int syncType, boolean success, String[] values);
}
