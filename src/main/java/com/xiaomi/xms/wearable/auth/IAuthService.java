/*
 * Declares the companion's auth calls: two permission checks for a node, whose answers come back
 * through callback binders, and a battery level returned directly. Stub attaches itself under the
 * interface descriptor, so asInterface can find it in the same process.
 */
package com.xiaomi.xms.wearable.auth;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

/**
 * Binder interface of the companion's auth service.
 */
public interface IAuthService extends IInterface {
    void checkPermission(String nodeId, Permission permission, IPermissionCheckCallback callback);
    void checkPermissions(String nodeId, Permission[] permissions, IPermissionsCheckCallback callback);
    int getBatteryLevel();

    public static abstract class Stub extends Binder implements IAuthService {
        private static final String DESCRIPTOR = "com.xiaomi.xms.wearable.auth.IAuthService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /** The local object when the binder lives in this process, else null. */
        public static IAuthService asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            IInterface local = iBinder.queryLocalInterface(DESCRIPTOR);
            // A binder from another process gives null here, so the caller gets null rather than a
            // proxy.
            return local instanceof IAuthService ? (IAuthService) local : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
