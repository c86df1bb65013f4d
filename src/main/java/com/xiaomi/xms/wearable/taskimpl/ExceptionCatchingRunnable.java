/*
 * Runs a TaskWork on a pool thread and turns any Exception it throws into a failed result on the
 * paired completion source.
 */
package com.xiaomi.xms.wearable.taskimpl;

public class ExceptionCatchingRunnable implements Runnable {
    public final TaskCompletionSource<?> completionSource;
    public final TaskWork<?> work;

    public ExceptionCatchingRunnable(DirectScheduler directScheduler, TaskWork<?> taskWork, TaskCompletionSource<?> taskCompletionSource) {
        this.work = taskWork;
        this.completionSource = taskCompletionSource;
    }

    @Override
    public void run() {
        try {
            this.work.run();
        } catch (Exception e) {
            // If the work has already set a result, this call is ignored, because the source
            // completes only once.
            this.completionSource.setException(e);
        }
    }
}
