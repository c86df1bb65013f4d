/*
 * Turns the Status of a failed binder call into a typed exception; the class has no instances.
 */
package com.xiaomi.xms.wearable.exception;

import com.xiaomi.xms.wearable.Status;

public class ExceptionUtil {
    private ExceptionUtil() {
    }

    /** The exception for a failure code, or null for success and for codes without one. */
    public static Exception convertStatusToException(Status status) {
        // Reading status.code directly means a null status throws NullPointerException, and any
        // code other than the four listed falls to the default and returns null.
        switch (status.code) {
            case Status.DEVICE_DISCONNECTED: return new DeviceDisconnectedException("device disconnected");
            case Status.PERMISSION_DENIED: return new PermissionDeniedException("permission denied");
            case Status.APP_NOT_INSTALLED: return new AppNotInstalledException("wear app not installed");
            case Status.SIGNATURE_VERIFY_FAILED: return new SignatureVerifyFailedException("signature verify failed");
            default: return null;
        }
    }
}
