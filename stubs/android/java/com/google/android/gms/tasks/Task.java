// Stand-in for Play services' Task (Tasks API): a result that arrives later, handed to listeners on the main thread.
package com.google.android.gms.tasks;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class Task<TResult> {

    private final TResult result;

    /** A task that has succeeded with this result. */
    public Task(TResult result) {
        this.result = result;
    }

    /** The listener gets the result on the main thread, unless the activity is finishing by then. */
    public Task<TResult> addOnSuccessListener(final Activity activity, final OnSuccessListener<? super TResult> listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!activity.isFinishing()) {
                    listener.onSuccess(result);
                }
            }
        });
        return this;
    }
}
