package com.xiaomi.xms.wearable.taskimpl;

/**
 * Writer side of a TaskImpl. The first setResult or setException wins, and later calls are
 * ignored. Listeners are notified while the task lock is held.
 */
public class TaskCompletionSource<TResult> {
    public final TaskImpl<TResult> task = new TaskImpl<>();

    public void setException(Exception exc) {
        TaskImpl<TResult> taskImpl = this.task;
        synchronized (taskImpl.lock) {
            if (!taskImpl.completed) {
                taskImpl.completed = true;
                taskImpl.exception = exc;
                taskImpl.notifyListeners();
            }
        }
    }

    public void setResult(TResult tresult) {
        TaskImpl<TResult> taskImpl = this.task;
        synchronized (taskImpl.lock) {
            if (!taskImpl.completed) {
                taskImpl.completed = true;
                taskImpl.result = tresult;
                taskImpl.notifyListeners();
            }
        }
    }
}
