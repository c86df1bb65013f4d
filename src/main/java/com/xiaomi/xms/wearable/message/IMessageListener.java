package com.xiaomi.xms.wearable.message;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface that delivers one message, as a string and a byte array, across processes.
 */
public interface IMessageListener extends IInterface {
    void onMessageReceived(String str, byte[] bArr);

    public static class Default implements IMessageListener {
        @Override
        public IBinder asBinder() {
            return null;
        }

        @Override
        public void onMessageReceived(String str, byte[] bArr) {
        }
    }

    public static abstract class Stub extends Binder implements IMessageListener {
        private static final String DESCRIPTOR = "com.xiaomi.xms.wearable.message.IMessageListener";
        public static final int TRANSACTION_onMessageReceived = 1;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns the local object when the binder lives in this process, so calls skip parceling.
         * Otherwise it wraps the binder in a Proxy. A null binder gives null.
         */
        public static IMessageListener asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            IInterface queryLocalInterface = iBinder.queryLocalInterface(DESCRIPTOR);
            return (queryLocalInterface == null || !(queryLocalInterface instanceof IMessageListener)) ? new Proxy(iBinder) : (IMessageListener) queryLocalInterface;
        }

        public static IMessageListener getDefaultImpl() {
            return Proxy.sDefaultImpl;
        }

        /**
         * The default can be set only once, and a second call throws. Passing null returns false
         * and leaves it unset.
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
        public boolean onTransact(int i, Parcel parcel, Parcel parcel2, int i2) throws RemoteException {
            if (i != 1) {
                // IBinder.INTERFACE_TRANSACTION answers with the descriptor so callers can check
                // which interface this is.
                if (i == 1598968902) {
                    parcel2.writeString(DESCRIPTOR);
                    return true;
                }
                return super.onTransact(i, parcel, parcel2, i2);
            }
            // Reads must follow the Proxy's write order: the string first, then the byte array.
            parcel.enforceInterface(DESCRIPTOR);
            onMessageReceived(parcel.readString(), parcel.createByteArray());
            parcel2.writeNoException();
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
            public void onMessageReceived(String str, byte[] bArr) {
                // Both parcels are recycled in finally, so no path leaves them unreturned.
                Parcel obtain = Parcel.obtain();
                Parcel obtain2 = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken(Stub.DESCRIPTOR);
                    obtain.writeString(str);
                    obtain.writeByteArray(bArr);
                    // Flag 0 makes this a blocking two-way call. If the remote does not handle the
                    // code and a default is set, the default receives the message instead.
                    if (!this.mRemote.transact(1, obtain, obtain2, 0) && getDefaultImpl() != null) {
                        getDefaultImpl().onMessageReceived(str, bArr);
                    } else {
                        obtain2.readException();
                    }
                } catch (RemoteException e) {
                    e.printStackTrace();
                } finally {
                    obtain2.recycle();
                    obtain.recycle();
                }
            }
        }
    }
}
