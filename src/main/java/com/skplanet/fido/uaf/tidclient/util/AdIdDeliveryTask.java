/*
 * Main-thread step after a fetch: marks the ID as loaded, then hands the fetched value, context
 * and callback to AdIdManager.storeAdId.
 */
package com.skplanet.fido.uaf.tidclient.util;

class AdIdDeliveryTask implements Runnable{

    final AdIdFetcher fetcher;

    AdIdDeliveryTask(AdIdFetcher fetcher) {
        this.fetcher = fetcher;
    }

    public void run() {
        AdIdManager.adIdLoaded = true;
        DebugLog.logDebug("ADID", "GET ADID : " + AdIdManager.adId);
        AdIdManager.storeAdId(fetcher.context, AdIdManager.adId, fetcher.callback);
    }
}
