/*
 * Write side of a TaskImpl. The first call to setResult or setException marks the task complete,
 * stores the value and fires the queued listeners. Any later call is ignored.
 */
package com.xiaomi.xms.wearable.taskimpl;

public class TaskCompletionSource<TResult> {
    public final TaskImpl<TResult> task = new TaskImpl<>();

    public void setException(Exception exception) {
        synchronized (task.lock) {
            // Listeners are notified while the task lock is held, on the thread that completes the
            // task.
            if (!task.completed) {
                task.completed = true;
                task.exception = exception;
                task.notifyListeners();
            }
        }
    }

    public void setResult(TResult result) {
        synchronized (task.lock) {
            if (!task.completed) {
                task.completed = true;
                task.result = result;
                task.notifyListeners();
            }
        }
    }
}
