// Stand-in for the Facebook SDK's FacebookSdk: the app's context, as the SDK keeps it once its init provider has run at app start.
package com.facebook;

import android.content.Context;

public final class FacebookSdk {

    private FacebookSdk() {
    }

    /**
     * Never checks initialisation, whereas the real SDK throws FacebookSdkNotInitializedException
     * before it is initialised.
     */
    public static Context getApplicationContext() {
        try {
            // The running app, which the SDK's init provider is handed when the process starts.
            return (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("The SDK has not been initialized", e);
        }
    }
}
