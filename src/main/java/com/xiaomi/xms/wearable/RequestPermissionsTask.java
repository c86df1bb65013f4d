/*
 * Asks the service to request a set of permissions for a node and completes with the permissions
 * the callback reports as granted. Unlike the check tasks, it calls client.service rather than
 * authService, so it has no "not bond" guard.
 */
package com.xiaomi.xms.wearable;

import com.xiaomi.xms.wearable.auth.IPermissionCallback;
import com.xiaomi.xms.wearable.auth.Permission;
import com.xiaomi.xms.wearable.exception.ExceptionUtil;
import com.xiaomi.xms.wearable.taskimpl.TaskWork;

public class RequestPermissionsTask extends TaskWork<Permission[]> {

    public final ApiClient client;
    public final String nodeId;
    public final Permission[] permissions;

    public RequestPermissionsTask(ApiClient client, String nodeId, Permission[] permissions) {
        this.client = client;
        this.nodeId = nodeId;
        this.permissions = permissions;

    }

    @Override
    public void doWork() {
        client.service.requestPermissions(nodeId, permissions, new RequestPermissionsCallback());
    }

    public class RequestPermissionsCallback extends IPermissionCallback.Stub {

        @Override
        public void onPermissionGranted(Permission[] permissions) {
            // A null or empty array counts as denial and fails the task. For example, requesting
            // two permissions and getting back one still succeeds with that one-element array.
            if(permissions != null && permissions.length != 0) {
                completionSource.setResult(permissions);
            } else {
                completionSource.setException(new Exception("permission denied"));
            }
        }

        @Override
        public void onFailure(Status status) {
            Exception exception = ExceptionUtil.convertStatusToException(status);
            if(exception != null) {
                completionSource.setException(exception);
            } else {
                completionSource.setException(new Exception("requestPermissions failed"));
            }
        }
    }
}
