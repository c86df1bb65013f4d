/*
 * Carries the result of a permission request back to the caller: onPermissionGranted with the
 * permissions the user allowed, or onFailure with a Status. Stub is a local binder registered
 * under its descriptor and returns itself from asBinder.
 */
package com.xiaomi.xms.wearable.auth;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

import com.xiaomi.xms.wearable.Status;

/**
 * Binder callback of a permission request: the permissions the user granted.
 */
public interface IPermissionCallback extends IInterface {
    void onPermissionGranted(Permission[] permissions);
    void onFailure(Status status);

    public static abstract class Stub extends Binder implements IPermissionCallback {
        private static final String DESCRIPTOR = "com.xiaomi.xms.wearable.auth.IPermissionCallback";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
