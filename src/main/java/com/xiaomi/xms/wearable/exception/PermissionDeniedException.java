/*
 * Checked exception carrying just a message, which callers catch or declare.
 */
package com.xiaomi.xms.wearable.exception;

public class PermissionDeniedException extends Exception {
    public PermissionDeniedException(String message) {
        super(message);
    }
}
