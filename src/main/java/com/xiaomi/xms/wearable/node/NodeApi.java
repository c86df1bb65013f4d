/*
 * Turns node-level requests into Tasks. Each method builds a task object from its arguments and
 * the apiClient inherited from ApiBase, passes it to TaskSubmitter.submit and returns what submit
 * gives back. No argument is checked here, so a null or unknown node id reaches the task object as
 * it is.
 */
package com.xiaomi.xms.wearable.node;

import android.content.Context;

import com.xiaomi.xms.wearable.AddDataListenerTask;
import com.xiaomi.xms.wearable.ApiBase;
import com.xiaomi.xms.wearable.GetConnectedNodesTask;
import com.xiaomi.xms.wearable.IsWearAppInstalledTask;
import com.xiaomi.xms.wearable.LaunchWearAppTask;
import com.xiaomi.xms.wearable.QueryDataItemTask;
import com.xiaomi.xms.wearable.RemoveDataListenerTask;
import com.xiaomi.xms.wearable.taskimpl.TaskSubmitter;
import com.xiaomi.xms.wearable.tasks.Task;

import java.util.List;

/**
 * Each method only queues a task on the shared IO pool and returns at once. Results and failures
 * arrive through the returned Task.
 */
public class NodeApi extends ApiBase {
    public NodeApi(Context context) {
        super(context);
    }

    public Task<List<Node>> getConnectedNodes() {
        return TaskSubmitter.submit(new GetConnectedNodesTask(this.apiClient));
    }

    public Task<Boolean> isWearAppInstalled(String node) {
        return TaskSubmitter.submit(new IsWearAppInstalledTask(this.apiClient, node));
    }

    public Task<Void> launchWearApp(String node, String path) {
        return TaskSubmitter.submit(new LaunchWearAppTask(this.apiClient, node, path));
    }

    public Task<DataQueryResult> query(String node, DataItem dataItem) {
        return TaskSubmitter.submit(new QueryDataItemTask(this.apiClient, node, dataItem));
    }

    /**
     * The listener goes to AddDataListenerTask together with the node and item; unsubscribe later
     * names only the same node and item, not the listener.
     */
    public Task<Void> subscribe(String node, DataItem dataItem, OnDataChangedListener onDataChangedListener) {
        return TaskSubmitter.submit(new AddDataListenerTask(this.apiClient, node, dataItem, onDataChangedListener));
    }

    public Task<Void> unsubscribe(String node, DataItem dataItem) {
        // RemoveDataListenerTask takes the item before the node, the reverse of this method's
        // parameter order.
        return TaskSubmitter.submit(new RemoveDataListenerTask(this.apiClient, dataItem, node));
    }
}
