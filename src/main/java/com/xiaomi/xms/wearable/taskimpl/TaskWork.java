/*
 * Base for background operations: subclasses implement doWork and finish the task through
 * completionSource, which TaskSubmitter sets before running.
 */
package com.xiaomi.xms.wearable.taskimpl;

public abstract class TaskWork<TResult> implements Runnable {
    public TaskCompletionSource<TResult> completionSource;

    public abstract void doWork();

    @Override
    public void run() {
        try {
            doWork();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
