/*
 * Answers ICompanionService.launchWearApp with one Status and has no separate failure method, so
 * success and failure both arrive in onWearAppLaunched. Stub registers under its descriptor.
 */
package com.xiaomi.xms.wearable.node;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

import com.xiaomi.xms.wearable.Status;

/**
 * Binder callback with the status of a wear app launch.
 */
public interface IWearAppLaunchedCallback extends IInterface {
    void onWearAppLaunched(Status status);

    public static abstract class Stub extends Binder implements IWearAppLaunchedCallback {
        private static final String DESCRIPTOR = "com.xiaomi.xms.wearable.node.IWearAppLaunchedCallback";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
