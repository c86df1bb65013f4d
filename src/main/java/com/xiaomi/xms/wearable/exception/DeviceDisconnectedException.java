/*
 * Checked exception holding a message; callers catch or declare it.
 */
package com.xiaomi.xms.wearable.exception;

public class DeviceDisconnectedException extends Exception {
    public DeviceDisconnectedException(String message) {
        super(message);
    }
}
