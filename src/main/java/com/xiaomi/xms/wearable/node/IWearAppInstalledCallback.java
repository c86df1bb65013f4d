/*
 * Answers ICompanionService.isWearAppInstalled for one node id with a single flag, or with a
 * failure Status in onFailure. Stub attaches itself under its descriptor and is its own binder.
 */
package com.xiaomi.xms.wearable.node;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

import com.xiaomi.xms.wearable.Status;

/**
 * Binder callback telling whether the wear app is installed on a node.
 */
public interface IWearAppInstalledCallback extends IInterface {
    void onWearAppInstalled(boolean appInstalled);
    void onFailure(Status status);

    public static abstract class Stub extends Binder implements IWearAppInstalledCallback {
        private static final String DESCRIPTOR = "com.xiaomi.xms.wearable.node.IWearAppInstalledCallback";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
