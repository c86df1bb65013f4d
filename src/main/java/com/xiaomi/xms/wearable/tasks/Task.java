/*
 * Abstract view of an asynchronous result. Listeners are added by chaining, since each add returns
 * the task, and the state can be polled with isComplete, isSuccessful and isCanceled.
 */
package com.xiaomi.xms.wearable.tasks;

import java.util.concurrent.Executor;

/**
 * Result of an asynchronous call. Listeners without an executor run on the main thread.
 */
public abstract class Task<TResult> {
    public abstract Task<TResult> addOnFailureListener(OnFailureListener onFailureListener);

    public abstract Task<TResult> addOnFailureListener(Executor executor, OnFailureListener onFailureListener);

    public abstract Task<TResult> addOnSuccessListener(OnSuccessListener<? super TResult> onSuccessListener);

    public abstract Task<TResult> addOnSuccessListener(Executor executor, OnSuccessListener<? super TResult> onSuccessListener);

    public abstract Exception getException();

    public abstract TResult getResult();

    /**
     * The type parameter names a Throwable the caller is ready to catch, declared through throws
     * X.
     */
    public abstract <X extends Throwable> TResult getResult(Class<X> cls) throws X;

    public abstract boolean isCanceled();

    public abstract boolean isComplete();

    public abstract boolean isSuccessful();
}
