/*
 * Binder interface, in the usual AIDL shape, that delivers a node id and a byte payload across
 * processes. A holder of an IBinder calls Stub.asInterface and gets back either the local object
 * or a Proxy. The Proxy writes the interface token, node id and bytes into a Parcel and transacts.
 * The receiving Stub's onTransact reads them back in the same order and calls onMessageReceived. A
 * process-wide fallback implementation can be installed once through setDefaultImpl; the Proxy
 * uses it when the remote side does not handle the call.
 */
package com.xiaomi.xms.wearable.message;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IMessageListener extends IInterface {
    void onMessageReceived(String nodeId, byte[] message);

    /**
     * No-op implementation with no binder, useful where a listener object is required but nothing
     * should happen.
     */
    public static class Default implements IMessageListener {
        @Override
        public IBinder asBinder() {
            return null;
        }

        @Override
        public void onMessageReceived(String nodeId, byte[] message) {
        }
    }

    public static abstract class Stub extends Binder implements IMessageListener {
        /**
         * Token that the Proxy writes and onTransact checks with enforceInterface; both sides must
         * use the same string or the call is rejected.
         */
        private static final String DESCRIPTOR = "com.xiaomi.xms.wearable.message.IMessageListener";
        public static final int TRANSACTION_onMessageReceived = 1;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IMessageListener asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            IInterface local = iBinder.queryLocalInterface(DESCRIPTOR);
            // A caller in the same process gets the Stub object itself, with no parceling; any
            // other binder is wrapped in a Proxy.
            return local instanceof IMessageListener ? (IMessageListener) local : new Proxy(iBinder);
        }

        public static IMessageListener getDefaultImpl() {
            return Proxy.sDefaultImpl;
        }

        /**
         * The fallback can be set only once. A second call throws even when its argument is null,
         * and a null argument on the first call is refused by returning false.
         */
        public static boolean setDefaultImpl(IMessageListener iMessageListener) {
            if (Proxy.sDefaultImpl != null) {
                throw new IllegalStateException("setDefaultImpl() called twice");
            }
            if (iMessageListener == null) {
                return false;
            }
            Proxy.sDefaultImpl = iMessageListener;
            return true;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Codes other than this method's go to the descriptor query below or to Binder's own
            // handling.
            if (code != TRANSACTION_onMessageReceived) {
                if (code == INTERFACE_TRANSACTION) {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                return super.onTransact(code, data, reply, flags);
            }
            data.enforceInterface(DESCRIPTOR);
            // Reads the string and then the byte array, the same order the Proxy writes them;
            // changing only one side misreads the payload.
            onMessageReceived(data.readString(), data.createByteArray());
            reply.writeNoException();
            return true;
        }

        public static class Proxy implements IMessageListener {
            public static IMessageListener sDefaultImpl;
            private IBinder mRemote;

            public Proxy(IBinder iBinder) {
                this.mRemote = iBinder;
            }

            @Override
            public IBinder asBinder() {
                return this.mRemote;
            }

            public String getInterfaceDescriptor() {
                return Stub.DESCRIPTOR;
            }

            @Override
            public void onMessageReceived(String nodeId, byte[] message) {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(Stub.DESCRIPTOR);
                    data.writeString(nodeId);
                    data.writeByteArray(message);
                    // The fallback runs only when transact returns false, meaning the remote side
                    // did not handle the code. Otherwise readException rethrows any exception that
                    // the remote side wrote into the reply.
                    if (!this.mRemote.transact(TRANSACTION_onMessageReceived, data, reply, 0) && getDefaultImpl() != null) {
                        getDefaultImpl().onMessageReceived(nodeId, message);
                    } else {
                        reply.readException();
                    }
                } catch (RemoteException e) {
                    // A RemoteException from the transaction is printed and not rethrown, so the
                    // caller returns normally.
                    e.printStackTrace();
                } finally {
                    // Both parcels are recycled on every path, including when an exception is
                    // thrown.
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
