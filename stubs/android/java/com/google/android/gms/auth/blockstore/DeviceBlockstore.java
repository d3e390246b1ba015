// Stand-in for the Play services Block Store service: the bytes live in a file of the app's no-backup directory.
package com.google.android.gms.auth.blockstore;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

final class DeviceBlockstore implements BlockstoreClient {
    private final File file;

    DeviceBlockstore(Context context) {
        file = new File(context.getNoBackupFilesDir(), "blockstore.bin");
    }

    @Override
    public Task<byte[]> retrieveBytes() {
        try {
            return new DoneTask<>(file.exists() ? Files.readAllBytes(file.toPath()) : new byte[0], true);
        } catch (IOException e) {
            return new DoneTask<>(null, false);
        }
    }

    @Override
    public Task<Integer> storeBytes(StoreBytesData data) {
        try {
            Files.write(file.toPath(), data.getBytes());
            return new DoneTask<>(data.getBytes().length, true);
        } catch (IOException e) {
            return new DoneTask<>(null, false);
        }
    }

    /** A finished task: a success tells its listeners on the main thread, a failure tells none. */
    private static final class DoneTask<T> extends Task<T> {
        private final T result;
        private final boolean success;

        DoneTask(T result, boolean success) {
            this.result = result;
            this.success = success;
        }

        @Override
        public Task<T> addOnSuccessListener(final OnSuccessListener<? super T> listener) {
            if (success) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onSuccess(result);
                    }
                });
            }
            return this;
        }
    }
}
