/*
 * Checks several permissions for one node in a single auth-service call and completes with a
 * boolean array from the callback, or with an exception on failure. As in the single-permission
 * check, doWork throws IllegalStateException when the client has no authService and makes no call.
 */
package com.xiaomi.xms.wearable;

import com.xiaomi.xms.wearable.auth.IPermissionsCheckCallback;
import com.xiaomi.xms.wearable.auth.Permission;
import com.xiaomi.xms.wearable.exception.ExceptionUtil;
import com.xiaomi.xms.wearable.taskimpl.TaskWork;

public class CheckPermissionsTask extends TaskWork<boolean[]> {

    public final ApiClient client;
    public final String nodeId;
    public final Permission[] permissions;

    public CheckPermissionsTask(ApiClient client, String nodeId, Permission[] permissions) {
        this.client = client;
        this.nodeId = nodeId;
        this.permissions = permissions;
    }

    @Override
    public void doWork() {
        if(client.authService == null) {
            throw new IllegalStateException("not bond");
        } else {
            client.authService.checkPermissions(this.nodeId, this.permissions, new CheckPermissionsCallback());
        }
    }

    public class CheckPermissionsCallback extends IPermissionsCheckCallback.Stub {

        @Override
        public void onPermissionGranted(boolean[] granted) {
            // The array is handed to completionSource as received, with no length check against
            // the permissions that were asked for.
            completionSource.setResult(granted);
        }

        @Override
        public void onFailure(Status status) {
            // A status with no mapped exception still fails the task, through a fallback exception
            // built from the permissions array.
            Exception exception = ExceptionUtil.convertStatusToException(status);
            if(exception != null) {
                completionSource.setException(exception);
            } else {
                completionSource.setException(new Exception("checkPermission " + permissions + " failed"));
            }
        }
    }
}
