/*
 * Holds the state of one asynchronous operation: a completed flag plus either a result or an
 * exception, all guarded by one lock. Listeners added before completion are queued as dispatchers
 * and fired once by notifyListeners, which TaskCompletionSource calls. Listeners added after
 * completion are called directly by whenComplete. Each success or failure listener is wrapped in a
 * dispatcher that posts it to an executor, the main thread unless one is given.
 */
package com.xiaomi.xms.wearable.taskimpl;

import com.xiaomi.xms.wearable.tasks.OnFailureListener;
import com.xiaomi.xms.wearable.tasks.OnSuccessListener;
import com.xiaomi.xms.wearable.tasks.Task;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Executor;

public class TaskImpl<TResult> extends Task<TResult> {
    /**
     * Set to true by TaskCompletionSource, under the lock, together with exactly one of exception
     * or result.
     */
    public boolean completed;
    public Exception exception;
    public TResult result;
    public final Object lock = new Object();
    /**
     * Dispatchers waiting for completion; set to null once they have been notified.
     */
    public List<CompleteListener<TResult>> listeners = new ArrayList<>();

    @Override
    public Task<TResult> addOnFailureListener(OnFailureListener onFailureListener) {
        return whenComplete(new FailureDispatcher<>(TaskRunner.instance.callbackExecutor, onFailureListener));
    }

    @Override
    public Task<TResult> addOnFailureListener(Executor executor, OnFailureListener onFailureListener) {
        return whenComplete(new FailureDispatcher<>(executor, onFailureListener));
    }

    @Override
    public Task<TResult> addOnSuccessListener(OnSuccessListener<? super TResult> onSuccessListener) {
        return whenComplete(new SuccessDispatcher<>(TaskRunner.instance.callbackExecutor, onSuccessListener));
    }

    @Override
    public Task<TResult> addOnSuccessListener(Executor executor, OnSuccessListener<? super TResult> onSuccessListener) {
        return whenComplete(new SuccessDispatcher<>(executor, onSuccessListener));
    }

    @Override
    public Exception getException() {
        synchronized (this.lock) {
            return this.exception;
        }
    }

    @Override
    public TResult getResult() {
        synchronized (this.lock) {
            // A failed task throws its exception wrapped in a RuntimeException. An incomplete task
            // returns null, because result has not been set.
            if (this.exception != null) {
                throw new RuntimeException(this.exception);
            }
            return this.result;
        }
    }

    @Override
    public <X extends Throwable> TResult getResult(Class<X> cls) throws X {
        synchronized (this.lock) {
            // An exception of the requested type is thrown as is. For example,
            // getResult(IOException.class) on a task that failed with an IOException rethrows that
            // IOException, while any other failure comes wrapped.
            if (cls.isInstance(this.exception)) {
                throw cls.cast(this.exception);
            }
            if (this.exception != null) {
                throw new RuntimeException(this.exception);
            }
            return this.result;
        }
    }

    @Override
    public boolean isCanceled() {
        // Cancellation is not supported, so this is always false.
        return false;
    }

    @Override
    public boolean isComplete() {
        synchronized (this.lock) {
            return this.completed;
        }
    }

    @Override
    public boolean isSuccessful() {
        synchronized (this.lock) {
            return this.completed && this.exception == null;
        }
    }

    /**
     * TaskCompletionSource calls this while already holding the lock; Java monitors are reentrant,
     * so this nested synchronized block does not block itself. A listener that throws stops the
     * loop, and the listeners after it are not called.
     */
    public final void notifyListeners() {
        synchronized (this.lock) {
            Iterator<CompleteListener<TResult>> it = this.listeners.iterator();
            while (it.hasNext()) {
                CompleteListener<TResult> next = it.next();
                try {
                    next.onComplete(this);
                } catch (RuntimeException e) {
                    throw e;
                } catch (Exception e2) {
                    throw new RuntimeException(e2);
                }
            }
            // Dropping the list releases the dispatchers. whenComplete does not use it again,
            // because completed is already true by the time this runs.
            this.listeners = null;
        }
    }

    /**
     * The check and the add happen under one lock, so a listener is either queued before
     * completion or sees completed as true and runs directly; it cannot be missed.
     */
    public final Task<TResult> whenComplete(CompleteListener<TResult> completeListener) {
        boolean done;
        synchronized (this.lock) {
            done = this.completed;
            if (!done) {
                this.listeners.add(completeListener);
            }
        }
        // Called outside the lock, for a task that has already finished.
        if (done) {
            completeListener.onComplete(this);
        }
        return this;
    }
}
