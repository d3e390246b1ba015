// Stand-in for Play services Block Store's client (its AAR is on Google's repository only).
package com.google.android.gms.auth.blockstore;

import com.google.android.gms.tasks.Task;

/** Stores and reads back the app's bytes (empty when none are stored). */
public interface BlockstoreClient {
    Task<byte[]> retrieveBytes();

    /** The task's result is the number of bytes stored. */
    Task<Integer> storeBytes(StoreBytesData data);
}
