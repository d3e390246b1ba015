/*
 * Loads an advertising ID and hands it to a callback. The first call starts a background
 * AdIdFetcher, and calls after delivery answer at once from the cached static value. Delivery
 * persists the ID to PrefStore, substituting a random UUID when the fetch gave null or an empty
 * string.
 */
package com.skplanet.fido.uaf.tidclient.util;

import android.content.Context;
import android.text.TextUtils;

import java.util.UUID;

public class AdIdManager {

    public static String packageName;

    static boolean adIdLoaded;
    static String adId;

    public synchronized static void loadAdId(Context context, AdIdCallback callback) {
        packageName = context.getPackageName();

        // Calls made before the first delivery sets adIdLoaded each start another fetch thread.
        if(adIdLoaded) {
            if(callback != null)
                callback.onAdIdReady(adId);
        } else {
            DebugLog.logDebug("ADID", "SAVE ADID : " + PrefStore.getInstance(context).getAdId());
            Thread thread = new Thread(new AdIdFetcher(context, callback));
            thread.start();
        }
    }

    static void storeAdId(Context context, String adId, AdIdCallback callback) {
        if (TextUtils.isEmpty(adId)) {
            // Fallback - just in case when AdId couldn't be fetched.
            adId = AdIdManager.adId = UUID.randomUUID().toString();
        }

        PrefStore.getInstance(context).setAdId(adId);
        if (callback != null)
            callback.onAdIdReady(adId);
    }

    public interface AdIdCallback {
        void onAdIdReady(String id);
    }
}
