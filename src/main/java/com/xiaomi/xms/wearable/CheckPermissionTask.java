/*
 * Asks the client's auth service whether one permission is granted on a node, and completes with
 * that boolean. doWork only starts the call. The outcome arrives later through
 * CheckPermissionCallback, whose two methods each settle the task, either with the granted flag or
 * with an exception.
 */
package com.xiaomi.xms.wearable;

import com.xiaomi.xms.wearable.auth.IPermissionCheckCallback;
import com.xiaomi.xms.wearable.auth.Permission;
import com.xiaomi.xms.wearable.exception.ExceptionUtil;
import com.xiaomi.xms.wearable.taskimpl.TaskWork;

public class CheckPermissionTask extends TaskWork<Boolean> {

    public final ApiClient client;
    public final String nodeId;
    public final Permission permission;

    public CheckPermissionTask(ApiClient client, String nodeId, Permission permission) {
        this.client = client;
        this.nodeId = nodeId;
        this.permission = permission;
    }

    @Override
    public void doWork() {
        // Without an authService nothing is called; the IllegalStateException is thrown out of
        // doWork rather than set on completionSource.
        if(client.authService == null) {
            throw new IllegalStateException("not bond");
        } else {
            client.authService.checkPermission(this.nodeId, this.permission, new CheckPermissionCallback());
        }
    }

    public class CheckPermissionCallback extends IPermissionCheckCallback.Stub {

        @Override
        public void onPermissionGranted(boolean granted) {
            completionSource.setResult(granted);
        }

        @Override
        public void onFailure(Status status) {
            // When ExceptionUtil maps the status to no exception it returns null, so a generic
            // exception naming the permission is used and the task still fails.
            Exception exception = ExceptionUtil.convertStatusToException(status);
            if(exception != null) {
                completionSource.setException(exception);
            } else {
                completionSource.setException(new Exception("checkPermission " + permission.getName() + " failed"));
            }
        }
    }
}
