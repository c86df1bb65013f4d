/*
 * Told when the companion service becomes connected and when the connection is lost.
 */
package com.xiaomi.xms.wearable.service;

public interface OnServiceConnectionListener {
    void onServiceConnected();

    void onServiceDisconnected();
}
