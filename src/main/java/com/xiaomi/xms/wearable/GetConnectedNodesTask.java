/*
 * Fetches the list of connected nodes from the client's service and completes with it. The request
 * is asynchronous: doWork only passes a ConnectedNodesCallback. The task settles when that
 * callback reports either the node list or a failure status.
 */
package com.xiaomi.xms.wearable;

import com.xiaomi.xms.wearable.exception.ExceptionUtil;
import com.xiaomi.xms.wearable.node.INodeCallback;
import com.xiaomi.xms.wearable.node.Node;
import com.xiaomi.xms.wearable.taskimpl.TaskWork;

import java.util.List;

public class GetConnectedNodesTask extends TaskWork<List<Node>> {

    public final ApiClient client;

    public GetConnectedNodesTask(ApiClient client) {
        this.client = client;
    }

    @Override
    public void doWork() {
        client.service.getConnectedNodes(new ConnectedNodesCallback());
    }

    public class ConnectedNodesCallback extends INodeCallback.Stub {

        @Override
        public void onNodesConnected(List<Node> nodes) {
            completionSource.setResult(nodes);
        }

        @Override
        public void onFailure(Status status) {
            // A null from the conversion means the status has no mapped exception, so a generic
            // failure is set; either way the task ends in error.
            Exception exception = ExceptionUtil.convertStatusToException(status);
            if(exception != null) {
                completionSource.setException(exception);
            } else {
                completionSource.setException(new Exception("getConnectedNodes failed"));
            }
        }
    }
}
