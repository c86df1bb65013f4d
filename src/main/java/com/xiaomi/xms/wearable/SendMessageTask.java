/*
 * Sends a byte array to one node through the client's service and completes with no value when the
 * callback reports a successful status. A failed status becomes the exception from ExceptionUtil,
 * or a generic "sendMessage failed" exception when the status maps to none, so every reply settles
 * the task.
 */
package com.xiaomi.xms.wearable;

import com.xiaomi.xms.wearable.exception.ExceptionUtil;
import com.xiaomi.xms.wearable.message.IMessageCallback;
import com.xiaomi.xms.wearable.taskimpl.TaskWork;

public class SendMessageTask extends TaskWork<Void> {

    public final ApiClient client;
    public final String nodeId;
    public final byte[] message;

    public SendMessageTask(ApiClient client, String nodeId, byte[] message) {
        this.client = client;
        this.nodeId = nodeId;
        this.message = message;
    }

    @Override
    public void doWork() {
        this.client.service.sendMessage(this.nodeId, this.message, new SendMessageCallback());
    }

    public class SendMessageCallback extends IMessageCallback.Stub {

        @Override
        public void onMessageSent(Status status) {
            // Only a successful status yields a result; any other status is an error, even when
            // ExceptionUtil has no mapping for it.
            if(status.isSuccess()) {
                completionSource.setResult(null);
            } else {
                Exception exception = ExceptionUtil.convertStatusToException(status);
                if(exception != null) {
                    completionSource.setException(exception);
                } else {
                    completionSource.setException(new Exception("sendMessage failed"));
                }
            }
        }
    }
}
