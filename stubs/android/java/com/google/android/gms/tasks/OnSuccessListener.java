// Stand-in for Play services Tasks' OnSuccessListener (its AAR is on Google's repository only).
package com.google.android.gms.tasks;

/** Told the result of a task that succeeded, on the main thread. */
public interface OnSuccessListener<TResult> {
    void onSuccess(TResult result);
}
