/*
 * Drops the listener stored for a data item's type, asks the service to unsubscribe that item on
 * the node, and completes with a null result without waiting for any reply.
 */
package com.xiaomi.xms.wearable;

import com.xiaomi.xms.wearable.node.DataItem;
import com.xiaomi.xms.wearable.taskimpl.TaskWork;

public class RemoveDataListenerTask extends TaskWork<Void> {

    public final ApiClient client;
    public final DataItem dataItem;
    public final String nodeId;

    public RemoveDataListenerTask(ApiClient client, DataItem dataItem, String nodeId) {
        this.client = client;
        this.dataItem = dataItem;
        this.nodeId = nodeId;
    }

    @Override
    public void doWork() {
        this.client.dataListeners.remove(dataItem.getType());
        this.client.service.unsubscribeData(this.nodeId, this.dataItem);
        completionSource.setResult(null);
    }
}
