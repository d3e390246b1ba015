/*
 * Pairs a user name with a key handle, both kept as raw bytes.
 */
package messages;

/** A user name with the key handle registered for it. */
public class UsernameAndKeyHandle {
    private byte[] username;
    private byte[] keyHandle;

    /**
     * Leaves both arrays null until the setters fill them.
     */
    public UsernameAndKeyHandle() {
    }

    /**
     * Keeps the arrays that are passed in, not copies of them.
     */
    public UsernameAndKeyHandle(byte[] username, byte[] keyHandle) {
        this.username = username;
        this.keyHandle = keyHandle;
    }

    public byte[] getUsername() {
        return username;
    }

    public void setUsername(byte[] username) {
        this.username = username;
    }

    public byte[] getKeyHandle() {
        return keyHandle;
    }

    public void setKeyHandle(byte[] keyHandle) {
        this.keyHandle = keyHandle;
    }
}
