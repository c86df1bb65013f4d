/*
 * Connects task completion to a user OnFailureListener. TaskImpl calls onComplete when the task
 * finishes. On failure, the listener runs on the given executor, which is the main-thread executor
 * unless the caller supplies one.
 */
package com.xiaomi.xms.wearable.taskimpl;

import com.xiaomi.xms.wearable.tasks.OnFailureListener;
import com.xiaomi.xms.wearable.tasks.Task;

import java.util.concurrent.Executor;

public class FailureDispatcher<TResult> implements CompleteListener<TResult> {
    public Executor executor;
    public OnFailureListener listener;
    public final Object lock = new Object();

    public FailureDispatcher(Executor executor, OnFailureListener onFailureListener) {
        this.listener = onFailureListener;
        this.executor = executor;
    }

    @Override
    public final void onComplete(Task<TResult> task) {
        // Successful tasks are ignored here; SuccessDispatcher handles those.
        if (!task.isSuccessful()) {
            this.executor.execute(new FailureRunnable(task));
        }
    }

    public class FailureRunnable implements Runnable {
        public final Task<TResult> task;

        public FailureRunnable(Task<TResult> task) {
            this.task = task;
        }

        @Override
        public void run() {
            // Runs later on the executor thread, so the listener is read under the lock at that
            // moment; if it is null, nothing is called.
            synchronized (FailureDispatcher.this.lock) {
                if (FailureDispatcher.this.listener != null) {
                    FailureDispatcher.this.listener.onFailure(this.task.getException());
                }
            }
        }
    }
}
