/*
 * Persists one registration counter plus a sign counter per key id; updates report whether they
 * stored.
 */
package app.fido.fingerprint;

public interface CounterStore {

    long getSignCounter(String keyId);

    boolean updateSignCounter(String keyId, long signCount);

    void removeSignCounter(String keyId);

    long getRegCounter();

    boolean updateRegCounter(long regCount);
}
