/*
 * Receives the result value of a Task that completed successfully.
 */
package com.xiaomi.xms.wearable.tasks;

public interface OnSuccessListener<TResult> {
    void onSuccess(TResult result);
}
