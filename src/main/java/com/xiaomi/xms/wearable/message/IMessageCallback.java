/*
 * Returns the Status of a message call to the caller; ICompanionService uses it for sending
 * messages and for registering and unregistering message listeners. Stub registers under its
 * descriptor and is its own binder.
 */
package com.xiaomi.xms.wearable.message;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

import com.xiaomi.xms.wearable.Status;

/**
 * Binder callback with the status of a message call.
 */
public interface IMessageCallback extends IInterface {
    void onMessageSent(Status status);

    public static abstract class Stub extends Binder implements IMessageCallback {
        private static final String DESCRIPTOR = "com.xiaomi.xms.wearable.message.IMessageCallback";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
