/*
 * Asks the service whether the wear app is installed on a given node and completes with the
 * boolean it reports. The answer comes back through WearAppInstalledCallback. A failure status is
 * turned into an exception by ExceptionUtil, with a generic one used when no mapping exists.
 */
package com.xiaomi.xms.wearable;

import com.xiaomi.xms.wearable.exception.ExceptionUtil;
import com.xiaomi.xms.wearable.node.IWearAppInstalledCallback;
import com.xiaomi.xms.wearable.taskimpl.TaskWork;

public class IsWearAppInstalledTask extends TaskWork<Boolean> {

    public final ApiClient client;
    public final String nodeId;

    public IsWearAppInstalledTask(ApiClient client, String nodeId) {
        this.client = client;
        this.nodeId = nodeId;
    }

    @Override
    public void doWork() {
        client.service.isWearAppInstalled(this.nodeId, new WearAppInstalledCallback());
    }

    public class WearAppInstalledCallback extends IWearAppInstalledCallback.Stub {

        @Override
        public void onWearAppInstalled(boolean appInstalled) {
            // The flag is passed through as reported, so false is a normal result, not an error.
            completionSource.setResult(appInstalled);
        }

        @Override
        public void onFailure(Status status) {
            Exception exception = ExceptionUtil.convertStatusToException(status);
            if(exception != null) {
                completionSource.setException(exception);
            } else {
                completionSource.setException(new Exception("get isWearAppInstalled failed"));
            }
        }
    }
}
