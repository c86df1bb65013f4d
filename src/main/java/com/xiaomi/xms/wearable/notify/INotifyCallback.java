/*
 * Returns the Status of ICompanionService.sendNotification through onResult, its one method, so
 * success and failure arrive by the same call. Stub registers under its descriptor and is its own
 * binder.
 */
package com.xiaomi.xms.wearable.notify;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

import com.xiaomi.xms.wearable.Status;

/**
 * Binder callback with the status of a notification.
 */
public interface INotifyCallback extends IInterface {
    void onResult(Status status);

    public static abstract class Stub extends Binder implements INotifyCallback {
        private static final String DESCRIPTOR = "com.xiaomi.xms.wearable.notify.INotifyCallback";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
