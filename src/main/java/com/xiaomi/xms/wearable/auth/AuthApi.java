/*
 * Exposes permission checks and permission requests for a node as asynchronous operations. Each
 * method wraps its arguments and the inherited apiClient in a task object and passes it to
 * TaskSubmitter. TaskSubmitter runs the work on the shared I/O pool and returns a Task at once.
 */
package com.xiaomi.xms.wearable.auth;

import android.content.Context;

import com.xiaomi.xms.wearable.ApiBase;
import com.xiaomi.xms.wearable.CheckPermissionTask;
import com.xiaomi.xms.wearable.CheckPermissionsTask;
import com.xiaomi.xms.wearable.RequestPermissionsTask;
import com.xiaomi.xms.wearable.taskimpl.TaskSubmitter;
import com.xiaomi.xms.wearable.tasks.Task;

public class AuthApi extends ApiBase {
    public AuthApi(Context context) {
        super(context);
    }

    public Task<Boolean> checkPermission(String node, Permission permission) {
        return TaskSubmitter.submit(new CheckPermissionTask(this.apiClient, node, permission));
    }

    public Task<boolean[]> checkPermissions(String node, Permission[] permissions) {
        return TaskSubmitter.submit(new CheckPermissionsTask(this.apiClient, node, permissions));
    }

    /**
     * Varargs, so callers may pass one permission, several, or an array.
     */
    public Task<Permission[]> requestPermission(String node, Permission... permissions) {
        return TaskSubmitter.submit(new RequestPermissionsTask(this.apiClient, node, permissions));
    }
}
