// Stand-in for Firebase's FirebaseInstanceId: issues this install's push token (made on the device; no Firebase server here).
package com.google.firebase.iid;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import java.security.SecureRandom;
import java.util.Base64;

public class FirebaseInstanceId {

    private static FirebaseInstanceId instance;
    private final String token;

    /**
     * A new random token for each process, whereas Firebase keeps one token per install across
     * restarts until it is rotated.
     */
    private FirebaseInstanceId() {
        byte[] id = new byte[8];
        byte[] secret = new byte[96];
        SecureRandom random = new SecureRandom();
        random.nextBytes(id);
        random.nextBytes(secret);
        Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
        // The form of an FCM registration token: instance id, a colon, then the signed part.
        token = b64.encodeToString(id) + ":APA91b" + b64.encodeToString(secret);
    }

    public static synchronized FirebaseInstanceId getInstance() {
        if (instance == null) {
            instance = new FirebaseInstanceId();
        }
        return instance;
    }

    /** Already done: its listeners hear the token on the main thread. */
    public Task<InstanceIdResult> getInstanceId() {
        final InstanceIdResult result = new InstanceIdResult() {
            @Override
            public String getToken() {
                return token;
            }
        };
        return new Task<InstanceIdResult>() {
            @Override
            public Task<InstanceIdResult> addOnSuccessListener(final OnSuccessListener<? super InstanceIdResult> listener) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onSuccess(result);
                    }
                });
                return this;
            }
        };
    }
}
