/*
 * Gets each incoming message as raw bytes, paired with a node id.
 */
package com.xiaomi.xms.wearable.message;

public interface OnMessageReceivedListener {
    void onMessageReceived(String nodeId, byte[] message);
}
