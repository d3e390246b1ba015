package listeners;

/**
 * Notified when the FID changes.
 */
public interface FidChangeListener {
    /**
     * FID changed
     * @param fid the new FID
     */
    void onFidChanged(String fid);
}
