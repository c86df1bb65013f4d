/*
 * Starts a TaskWork on the shared I/O pool and returns its Task immediately, before the work runs.
 */
package com.xiaomi.xms.wearable.taskimpl;

import com.xiaomi.xms.wearable.tasks.Task;

public class TaskSubmitter {
    public static final DirectScheduler scheduler = new DirectScheduler();

    public static <TResult> Task<TResult> submit(TaskWork<TResult> taskWork) {
        TaskCompletionSource<TResult> taskCompletionSource = new TaskCompletionSource<>();
        // Assigned before execute so that doWork can complete the task through completionSource.
        taskWork.completionSource = taskCompletionSource;
        try {
            TaskRunner.instance.ioExecutor.execute(new ExceptionCatchingRunnable(scheduler, taskWork, taskCompletionSource));
        } catch (Exception e) {
            taskCompletionSource.setException(e);
        }
        return taskCompletionSource.task;
    }
}
