// Stand-in for Play services Tasks' Task (its AAR is on Google's repository only).
package com.google.android.gms.tasks;

/** A result that arrives later; success listeners hear it on the main thread. */
public abstract class Task<TResult> {
    public abstract Task<TResult> addOnSuccessListener(OnSuccessListener<? super TResult> listener);
}
