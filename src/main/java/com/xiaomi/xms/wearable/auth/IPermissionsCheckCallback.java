/*
 * Reports the answer to IAuthService.checkPermissions, which takes an array of permissions, as a
 * boolean array, or as a failure Status instead. Stub registers under its descriptor and returns
 * itself from asBinder.
 */
package com.xiaomi.xms.wearable.auth;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

import com.xiaomi.xms.wearable.Status;

/**
 * Binder callback of a permission check on several permissions, one flag each.
 */
public interface IPermissionsCheckCallback extends IInterface {
    void onPermissionGranted(boolean[] granted);
    void onFailure(Status status);

    public static abstract class Stub extends Binder implements IPermissionsCheckCallback {
        private static final String DESCRIPTOR = "com.xiaomi.xms.wearable.auth.IPermissionsCheckCallback";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
