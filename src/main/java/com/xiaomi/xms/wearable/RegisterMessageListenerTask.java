/*
 * Registers a message listener for a node, wrapped in MessageListenerStub, which forwards each
 * received message to the caller's OnMessageReceivedListener. The task refuses to run while
 * client.messageListener is already set. That field is assigned only after the service reports
 * success, and UnregisterMessageListenerTask checks the same field.
 */
package com.xiaomi.xms.wearable;

import com.xiaomi.xms.wearable.exception.ExceptionUtil;
import com.xiaomi.xms.wearable.message.IMessageCallback;
import com.xiaomi.xms.wearable.message.IMessageListener;
import com.xiaomi.xms.wearable.message.OnMessageReceivedListener;
import com.xiaomi.xms.wearable.taskimpl.TaskWork;

public class RegisterMessageListenerTask extends TaskWork<Void> {

    public final ApiClient client;
    public final String nodeId;
    public final OnMessageReceivedListener listener;

    public RegisterMessageListenerTask(ApiClient client, String nodeId, OnMessageReceivedListener listener) {
        this.client = client;
        this.nodeId = nodeId;
        this.listener = listener;
    }

    @Override
    public void doWork() {
        if(client.messageListener != null) {
            // Fails the task without contacting the service, so the existing registration is left
            // untouched.
            completionSource.setException(new IllegalStateException("you have registered"));
        } else {
            client.service.registerMessageListener(this.nodeId, new MessageListenerStub(), new RegisterMessageCallback());
        }
    }

    public class MessageListenerStub extends IMessageListener.Stub {

        @Override
        public void onMessageReceived(String node, byte[] data) {
            // The caller's listener is invoked directly from the stub, with no thread switch here.
            listener.onMessageReceived(node, data);
        }
    }

    public class RegisterMessageCallback extends IMessageCallback.Stub {

        @Override
        public void onMessageSent(Status status) {
            if(status.isSuccess()) {
                completionSource.setResult(null);
                // A failed registration never reaches this assignment, so messageListener stays
                // unset and registering again is allowed.
                client.messageListener = listener;
            } else {
                Exception exception = ExceptionUtil.convertStatusToException(status);
                if(exception != null) {
                    completionSource.setException(exception);
                } else {
                    completionSource.setException(new Exception("registerMessageListener failed"));
                }
            }
        }
    }
}
