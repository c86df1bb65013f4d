/*
 * Receives data item values from ICompanionService.queryData and subscribeData, each with the item
 * it belongs to and a Bundle holding the value, or a failure Status. Stub registers under its
 * descriptor and returns itself as the binder.
 */
package com.xiaomi.xms.wearable.node;

import android.os.Binder;
import android.os.IBinder;
import android.os.Bundle;
import android.os.IInterface;

import com.xiaomi.xms.wearable.Status;

/**
 * Binder callback with the value of one data item, as the bundle the service sends.
 */
public interface IDataCallback extends IInterface {
    void onResult(DataItem item, Bundle bundle);
    void onFailure(Status status);

    public static abstract class Stub extends Binder implements IDataCallback {
        private static final String DESCRIPTOR = "com.xiaomi.xms.wearable.node.IDataCallback";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
