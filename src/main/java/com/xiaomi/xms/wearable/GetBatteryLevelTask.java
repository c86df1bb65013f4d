/*
 * Reads the battery level synchronously from the client's auth service inside doWork and completes
 * with it; with no auth service it throws IllegalStateException instead.
 */
package com.xiaomi.xms.wearable;

import com.xiaomi.xms.wearable.taskimpl.TaskWork;

public class GetBatteryLevelTask extends TaskWork<Integer> {

    public final ApiClient client;

    public GetBatteryLevelTask(ApiClient client) {
        this.client = client;
    }

    @Override
    public void doWork() {
        if(client.authService == null) {
            throw new IllegalStateException("not bond");
        } else {
            completionSource.setResult(client.authService.getBatteryLevel());
        }
    }
}
