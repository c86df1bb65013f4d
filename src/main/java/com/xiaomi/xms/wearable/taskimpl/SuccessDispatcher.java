/*
 * Connects task completion to a user OnSuccessListener. TaskImpl calls onComplete when the task
 * finishes. Only for a successful task is a runnable posted to the executor, which is the
 * main-thread executor unless the caller gives another.
 */
package com.xiaomi.xms.wearable.taskimpl;

import com.xiaomi.xms.wearable.tasks.OnSuccessListener;
import com.xiaomi.xms.wearable.tasks.Task;

import java.util.concurrent.Executor;

public class SuccessDispatcher<TResult> implements CompleteListener<TResult> {
    public Executor executor;
    public OnSuccessListener<? super TResult> listener;
    public final Object lock = new Object();

    public SuccessDispatcher(Executor executor, OnSuccessListener<? super TResult> onSuccessListener) {
        this.listener = onSuccessListener;
        this.executor = executor;
    }

    @Override
    public void onComplete(Task<TResult> task) {
        // Failed tasks are ignored here; FailureDispatcher handles those.
        if (task.isSuccessful()) {
            this.executor.execute(new SuccessRunnable(task));
        }
    }

    public class SuccessRunnable implements Runnable {
        public final Task<TResult> task;

        public SuccessRunnable(Task<TResult> task) {
            this.task = task;
        }

        @Override
        public void run() {
            synchronized (SuccessDispatcher.this.lock) {
                if (SuccessDispatcher.this.listener != null) {
                    // getResult cannot throw here: this runnable is created only for a successful
                    // task, whose exception is null and stays null.
                    SuccessDispatcher.this.listener.onSuccess(this.task.getResult());
                }
            }
        }
    }
}
