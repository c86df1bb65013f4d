/*
 * Sends a title and a message to a node as a background task whose result is a Status.
 */
package com.xiaomi.xms.wearable.notify;

import android.content.Context;

import com.xiaomi.xms.wearable.ApiBase;
import com.xiaomi.xms.wearable.SendNotificationTask;
import com.xiaomi.xms.wearable.Status;
import com.xiaomi.xms.wearable.taskimpl.TaskSubmitter;
import com.xiaomi.xms.wearable.tasks.Task;

public class NotifyApi extends ApiBase {
    public NotifyApi(Context context) {
        super(context);
    }

    public Task<Status> sendNotify(String node, String title, String message) {
        // The argument order differs from this method's: the task takes title, message, then node.
        return TaskSubmitter.submit(new SendNotificationTask(this.apiClient, title, message, node));
    }
}
