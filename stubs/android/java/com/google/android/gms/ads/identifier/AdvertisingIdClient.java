// Stand-in for Play services' AdvertisingIdClient: answers from the device's state; without the Play services package (the default here) it fails as such a device does.
package com.google.android.gms.ads.identifier;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;
import java.util.UUID;

public class AdvertisingIdClient {

    private static final String GMS_PACKAGE = "com.google.android.gms";

    /** Blocks while Play services answer, so it must not run on the main thread. */
    public static Info getAdvertisingIdInfo(Context context)
            throws IOException, GooglePlayServicesNotAvailableException, GooglePlayServicesRepairableException {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new IllegalStateException("Calling this from your main thread can lead to deadlock");
        }
        ApplicationInfo gms;
        try {
            gms = context.getPackageManager().getApplicationInfo(GMS_PACKAGE, 0);
        } catch (PackageManager.NameNotFoundException e) {
            throw new GooglePlayServicesNotAvailableException(1); // SERVICE_MISSING
        }
        if (!gms.enabled) {
            throw new GooglePlayServicesRepairableException(3, "Google Play services is disabled"); // SERVICE_DISABLED
        }
        // The user's opt-out; an opted-out device reports the zeroed id.
        boolean limited = Settings.Secure.getInt(context.getContentResolver(), "limit_ad_tracking", 0) == 1;
        if (limited) {
            return new Info("00000000-0000-0000-0000-000000000000", true);
        }
        // One id per device, made the first time it is asked for and kept.
        SharedPreferences store = context.getSharedPreferences("adid_settings", Context.MODE_PRIVATE);
        // The id lives in this app's own preferences, so each app, and each clearing of its data,
        // gets a new one, unlike the device-wide id Play services gives every app.
        String id = store.getString("adid_key", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            store.edit().putString("adid_key", id).commit();
        }
        return new Info(id, false);
    }

    /** The advertising id and whether the user limited ad tracking. */
    public static final class Info {
        private final String id;
        private final boolean limitAdTracking;

        public Info(String id, boolean limitAdTracking) {
            this.id = id;
            this.limitAdTracking = limitAdTracking;
        }

        public String getId() {
            return id;
        }

        public boolean isLimitAdTrackingEnabled() {
            return limitAdTracking;
        }
    }
}
