/*
 * Receives the exception with which a Task ended unsuccessfully.
 */
package com.xiaomi.xms.wearable.tasks;

public interface OnFailureListener {
    void onFailure(Exception e);
}
