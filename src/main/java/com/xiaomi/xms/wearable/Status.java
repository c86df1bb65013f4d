/*
 * Wraps the integer result code of a service call; code 0 is the only success, and RESULT_SUCCESS
 * is a shared instance for it.
 */
package com.xiaomi.xms.wearable;

/**
 * Result code of a service call. Only SUCCESS is a success; the failure codes that
 * ExceptionUtil maps have exceptions of their own.
 */
public class Status {
    public static final int SUCCESS = 0;
    /**
     * Codes 1 to 5 are all failures and differ only in the cause they report.
     */
    public static final int FAILURE = 1;
    public static final int DEVICE_DISCONNECTED = 2;
    public static final int PERMISSION_DENIED = 3;
    public static final int APP_NOT_INSTALLED = 4;
    public static final int SIGNATURE_VERIFY_FAILED = 5;

    public static final Status RESULT_SUCCESS = new Status(SUCCESS);

    public final int code;

    public Status(int code) {
        this.code = code;
    }

    public boolean isSuccess() {
        return code == SUCCESS;
    }
}
