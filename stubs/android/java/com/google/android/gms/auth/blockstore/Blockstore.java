// Stand-in for Play services Block Store's entry class (its AAR is on Google's repository only).
package com.google.android.gms.auth.blockstore;

import android.content.Context;

/** Hands out the Block Store client, which keeps the app's bytes on the device. */
public final class Blockstore {
    private Blockstore() {
    }

    public static BlockstoreClient getClient(Context context) {
        return new DeviceBlockstore(context.getApplicationContext());
    }
}
