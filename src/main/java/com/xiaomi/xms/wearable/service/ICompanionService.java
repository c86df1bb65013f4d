/*
 * Declares every call the client makes on the companion service: node listing and wear app
 * control, data queries and subscriptions, permission requests, message listeners and sending, and
 * notifications. Apart from the two getters, the calls return void and report through the callback
 * binder passed in, so each caller supplies a callback object to learn the outcome. Stub ties an
 * implementation to the descriptor for lookup within the same process.
 */
package com.xiaomi.xms.wearable.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

import com.xiaomi.xms.wearable.auth.IPermissionCallback;
import com.xiaomi.xms.wearable.auth.Permission;
import com.xiaomi.xms.wearable.message.IMessageCallback;
import com.xiaomi.xms.wearable.message.IMessageListener;
import com.xiaomi.xms.wearable.node.DataItem;
import com.xiaomi.xms.wearable.node.IDataCallback;
import com.xiaomi.xms.wearable.node.INodeCallback;
import com.xiaomi.xms.wearable.node.IWearAppInstalledCallback;
import com.xiaomi.xms.wearable.node.IWearAppLaunchedCallback;
import com.xiaomi.xms.wearable.notify.INotifyCallback;
import com.xiaomi.xms.wearable.notify.NotificationData;

/**
 * Binder interface of the companion service that ApiClient binds; the auth service is reached through getAuthBinder.
 */
public interface ICompanionService extends IInterface {
    /**
     * Returns a bare IBinder; IAuthService.Stub.asInterface turns it into the auth interface.
     */
    IBinder getAuthBinder();
    int getServiceApiLevel();
    void getConnectedNodes(INodeCallback callback);
    void isWearAppInstalled(String nodeId, IWearAppInstalledCallback callback);
    void launchWearApp(String nodeId, String path, IWearAppLaunchedCallback callback);
    void queryData(String nodeId, DataItem item, IDataCallback callback);
    void subscribeData(String nodeId, DataItem item, IDataCallback callback);
    /**
     * No callback is taken, so the caller gets no Status back for an unsubscribe.
     */
    void unsubscribeData(String nodeId, DataItem item);
    void requestPermissions(String nodeId, Permission[] permissions, IPermissionCallback callback);
    void registerMessageListener(String nodeId, IMessageListener listener, IMessageCallback callback);
    /**
     * Only the node id is given here, not the IMessageListener that was registered.
     */
    void unregisterMessageListener(String nodeId, IMessageCallback callback);
    void sendMessage(String nodeId, byte[] message, IMessageCallback callback);
    void sendNotification(String nodeId, NotificationData notification, INotifyCallback callback);

    public static abstract class Stub extends Binder implements ICompanionService {
        private static final String DESCRIPTOR = "com.xiaomi.xms.wearable.service.ICompanionService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /** The local object when the binder lives in this process, else null. */
        public static ICompanionService asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            IInterface local = iBinder.queryLocalInterface(DESCRIPTOR);
            // Only a binder attached in this process under the same descriptor gives a non-null
            // result; a remote binder yields null.
            return local instanceof ICompanionService ? (ICompanionService) local : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
