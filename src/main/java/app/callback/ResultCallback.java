package app.callback;

/**
 * Callback that returns the result of an operation.
 */

public interface ResultCallback {
    /**
     * The result is typed Object, and callers cast it to the operation's type.
     */
    void onSuccess(Object result);
    void onFail(int errorCode, String errorDescription);
}
