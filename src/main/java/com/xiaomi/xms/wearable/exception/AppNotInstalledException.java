/*
 * Checked exception with only a message, so callers must catch or declare it.
 */
package com.xiaomi.xms.wearable.exception;

public class AppNotInstalledException extends Exception {
    public AppNotInstalledException(String message) {
        super(message);
    }
}
