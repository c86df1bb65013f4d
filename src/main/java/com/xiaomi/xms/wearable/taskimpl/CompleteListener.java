/*
 * Receives the finished Task itself, so it can read the result or the exception.
 */
package com.xiaomi.xms.wearable.taskimpl;

import com.xiaomi.xms.wearable.tasks.Task;

public interface CompleteListener<TResult> {
    void onComplete(Task<TResult> task);
}
