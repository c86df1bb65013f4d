/*
 * Asks the service to launch the wear app on a node at the given path, and completes with no value
 * once it has launched. A single callback method receives both outcomes, so it has to test
 * status.isSuccess() itself to choose between a result and an exception.
 */
package com.xiaomi.xms.wearable;

import com.xiaomi.xms.wearable.exception.ExceptionUtil;
import com.xiaomi.xms.wearable.node.IWearAppLaunchedCallback;
import com.xiaomi.xms.wearable.taskimpl.TaskWork;

public class LaunchWearAppTask extends TaskWork<Void> {

    public final ApiClient client;
    public final String nodeId;
    public final String path;

    public LaunchWearAppTask(ApiClient client, String nodeId, String path) {
        this.client = client;
        this.nodeId = nodeId;
        this.path = path;
    }

    @Override
    public void doWork() {
        client.service.launchWearApp(this.nodeId, this.path, new LaunchWearAppCallback());
    }

    public class LaunchWearAppCallback extends IWearAppLaunchedCallback.Stub {

        @Override
        public void onWearAppLaunched(Status status) {
            if(status.isSuccess()) {
                completionSource.setResult(null);
            } else {
                // For a failed status ExceptionUtil may return null; a generic "launchWearApp
                // failed" exception is then set, so every reply settles the task.
                Exception exception = ExceptionUtil.convertStatusToException(status);
                if(exception != null) {
                    completionSource.setException(exception);
                } else {
                    completionSource.setException(new Exception("launchWearApp failed"));
                }
            }
        }
    }
}
