/*
 * Immutable pair of counters passed around together; both values are fixed when the object is
 * built.
 */
package command;

/** The authenticator's registration counter and one key's sign counter. */
public class AuthCounters {
    private final long regCounter;
    private final long signCounter;

    public AuthCounters(long regCounter, long signCounter) {
        this.regCounter = regCounter;
        this.signCounter = signCounter;
    }

    public long getRegCounter() {
        return regCounter;
    }

    public long getSignCounter() {
        return signCounter;
    }
}
