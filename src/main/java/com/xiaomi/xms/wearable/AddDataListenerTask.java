/*
 * Subscribes to changes of one data item on a node and stores the caller's listener under that
 * item's type in the client's dataListeners. It then completes at once with a null result, without
 * waiting for any reply from the service.
 */
package com.xiaomi.xms.wearable;

import com.xiaomi.xms.wearable.node.DataItem;
import com.xiaomi.xms.wearable.node.OnDataChangedListener;
import com.xiaomi.xms.wearable.taskimpl.TaskWork;

public class AddDataListenerTask extends TaskWork<Void> {

    public final ApiClient client;
    public final String nodeId;
    public final DataItem dataItem;
    public final OnDataChangedListener listener;

    public AddDataListenerTask(ApiClient client, String nodeId, DataItem dataItem, OnDataChangedListener listener) {
        this.client = client;
        this.nodeId = nodeId;
        this.dataItem = dataItem;
        this.listener = listener;
    }

    @Override
    public void doWork() {
        // Every subscription passes the same client-wide dataChangedCallback, not a per-task
        // callback.
        this.client.service.subscribeData(this.nodeId, this.dataItem, this.client.dataChangedCallback);
        this.client.dataListeners.put(this.dataItem.getType(), this.listener);
        completionSource.setResult(null);
    }
}
