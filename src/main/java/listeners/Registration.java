package listeners;

/**
 * A Registration object represents an attachment of a listener.
 */
public interface Registration {
    /**
     * Removes listen notifications for the associated event.
     */
    void unregister();
}
