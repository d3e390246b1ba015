/*
 * Background job that asks Google Play services for the advertising ID and writes it into
 * AdIdManager's shared static field. On any of the four caught failures it writes null instead. It
 * then posts an AdIdDeliveryTask to the main looper, so storage and the callback run on the main
 * thread.
 */
package com.skplanet.fido.uaf.tidclient.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;

class AdIdFetcher implements Runnable {

    final Context context;
    final AdIdManager.AdIdCallback callback;

    AdIdFetcher(Context context, AdIdManager.AdIdCallback callback) {
        this.context = context;
        this.callback = callback;
    }

    public void run() {
        try {
            AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(context);
            AdIdManager.adId = info.getId();
        } catch (GooglePlayServicesRepairableException e) {
            AdIdManager.adId = null;
        } catch (GooglePlayServicesNotAvailableException e) {
            AdIdManager.adId = null;
        } catch (IOException e) {
            AdIdManager.adId = null;
        } catch (NullPointerException e){
            AdIdManager.adId = null;
        }

        // The result travels through the static AdIdManager.adId rather than through the posted
        // task, so delivery reads whatever was last written there.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new AdIdDeliveryTask(this));
    }
}
