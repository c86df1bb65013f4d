/*
 * Builds a NotificationData from a title and message and sends it to one node, completing with the
 * returned Status on success. doWork creates a fresh NotificationData on each run.
 * SendNotificationCallback settles the task: a successful Status becomes the result, and a failed
 * one becomes an exception.
 */
package com.xiaomi.xms.wearable;

import com.xiaomi.xms.wearable.exception.ExceptionUtil;
import com.xiaomi.xms.wearable.notify.INotifyCallback;
import com.xiaomi.xms.wearable.notify.NotificationData;
import com.xiaomi.xms.wearable.taskimpl.TaskWork;

public class SendNotificationTask extends TaskWork<Status> {

    public final ApiClient client;
    public final String title;
    public final String message;
    public final String nodeId;

    public SendNotificationTask(ApiClient client, String title, String message, String nodeId) {
        this.client = client;
        this.title = title;
        this.message = message;
        this.nodeId = nodeId;
    }

    @Override
    public void doWork() {
        NotificationData notification = new NotificationData();
        notification.setTitle(title);
        notification.setMessage(message);
        client.service.sendNotification(this.nodeId, notification, new SendNotificationCallback());
    }

    public class SendNotificationCallback extends INotifyCallback.Stub {

        @Override
        public void onResult(Status status) {
            if(status.isSuccess()) {
                // Callers receive the Status object itself, so on success they can read what the
                // service returned; a failed status never reaches the result.
                completionSource.setResult(status);
            } else {
                Exception exception = ExceptionUtil.convertStatusToException(status);
                if(exception != null) {
                    completionSource.setException(exception);
                } else {
                    completionSource.setException(new Exception("send Notification failed"));
                }
            }
        }
    }
}
