/*
 * Unregisters the node's message listener through the service and clears client.messageListener
 * once the service reports success. It mirrors RegisterMessageListenerTask: the task fails at once
 * with IllegalStateException when no listener is recorded. A failed status leaves the stored
 * listener in place.
 */
package com.xiaomi.xms.wearable;

import com.xiaomi.xms.wearable.exception.ExceptionUtil;
import com.xiaomi.xms.wearable.message.IMessageCallback;
import com.xiaomi.xms.wearable.taskimpl.TaskWork;

public class UnregisterMessageListenerTask extends TaskWork<Void> {

    public final ApiClient client;
    public final String nodeId;

    public UnregisterMessageListenerTask(ApiClient client, String nodeId) {
        this.client = client;
        this.nodeId = nodeId;
    }

    @Override
    public void doWork() {
        if(client.messageListener == null) {
            completionSource.setException(new IllegalStateException("you have not registered"));
        } else {
            client.service.unregisterMessageListener(this.nodeId, new UnregisterMessageCallback());
        }
    }

    public class UnregisterMessageCallback extends IMessageCallback.Stub {

        @Override
        public void onMessageSent(Status status) {
            if(status.isSuccess()) {
                completionSource.setResult(null);
                // Cleared only after success, which lets a later RegisterMessageListenerTask pass
                // its check that no listener is set.
                client.messageListener = null;
            } else {
                Exception exception = ExceptionUtil.convertStatusToException(status);
                if(exception != null) {
                    completionSource.setException(exception);
                } else {
                    completionSource.setException(new Exception("unregisterMessageListener failed"));
                }
            }
        }
    }
}
