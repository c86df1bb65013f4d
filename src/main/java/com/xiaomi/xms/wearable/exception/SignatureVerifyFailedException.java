/*
 * Checked exception with a message only; it must be caught or declared.
 */
package com.xiaomi.xms.wearable.exception;

public class SignatureVerifyFailedException extends Exception {
    public SignatureVerifyFailedException(String message) {
        super(message);
    }
}
