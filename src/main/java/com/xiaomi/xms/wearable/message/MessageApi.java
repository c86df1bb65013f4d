/*
 * Adds and removes a per-node message listener and sends byte messages, each as a Task<Void>.
 * Every call builds a task object around the inherited apiClient and submits it through
 * TaskSubmitter. The work runs on the shared I/O pool, and callers attach success or failure
 * listeners to learn the outcome.
 */
package com.xiaomi.xms.wearable.message;

import android.content.Context;

import com.xiaomi.xms.wearable.ApiBase;
import com.xiaomi.xms.wearable.RegisterMessageListenerTask;
import com.xiaomi.xms.wearable.SendMessageTask;
import com.xiaomi.xms.wearable.UnregisterMessageListenerTask;
import com.xiaomi.xms.wearable.taskimpl.TaskSubmitter;
import com.xiaomi.xms.wearable.tasks.Task;

public class MessageApi extends ApiBase {
    public MessageApi(Context context) {
        super(context);
    }

    public Task<Void> addListener(String node, OnMessageReceivedListener onMessageReceivedListener) {
        return TaskSubmitter.submit(new RegisterMessageListenerTask(this.apiClient, node, onMessageReceivedListener));
    }

    public Task<Void> removeListener(String node) {
        return TaskSubmitter.submit(new UnregisterMessageListenerTask(this.apiClient, node));
    }

    public Task<Void> sendMessage(String node, byte[] message) {
        return TaskSubmitter.submit(new SendMessageTask(this.apiClient, node, message));
    }
}
