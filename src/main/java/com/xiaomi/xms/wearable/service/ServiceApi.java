/*
 * Works on the connection held by the inherited apiClient. The service API level is read on the
 * I/O pool. Connection listeners are kept in the client's shared listener collection.
 */
package com.xiaomi.xms.wearable.service;

import android.content.Context;

import com.xiaomi.xms.wearable.ApiBase;
import com.xiaomi.xms.wearable.taskimpl.TaskSubmitter;
import com.xiaomi.xms.wearable.taskimpl.TaskWork;
import com.xiaomi.xms.wearable.tasks.Task;

public class ServiceApi extends ApiBase {
    public ServiceApi(Context context) {
        super(context);
    }

    public Task<Integer> getServiceApiLevel() {
        return TaskSubmitter.submit(new TaskWork<Integer>() {
            @Override
            public void doWork() {
                // An exception here is wrapped in a RuntimeException by TaskWork.run and stored as
                // the Task's failure instead of reaching the caller.
                completionSource.setResult(apiClient.service.getServiceApiLevel());
            }
        });
    }

    public void registerServiceConnectionListener(OnServiceConnectionListener onServiceConnectionListener) {
        this.apiClient.serviceConnectionListeners.add(onServiceConnectionListener);
        // A new listener is called at once only when a service is present and no bind is in
        // progress; otherwise it is only stored.
        if (this.apiClient.binding || this.apiClient.service == null) {
            return;
        }
        onServiceConnectionListener.onServiceConnected();
    }

    public void unregisterServiceConnectionListener(OnServiceConnectionListener onServiceConnectionListener) {
        this.apiClient.serviceConnectionListeners.remove(onServiceConnectionListener);
    }
}
