/*
 * Sends one method import or deletion at a time to a band node and turns the band's reply into an
 * onDone or onError callback. push and remove set state to PUSH and record the pending name, id
 * and kind, then send the message. Only a successful send arms a ten-second watchdog on the main
 * looper. handle consumes a matching method_ack; that, a send failure, the watchdog or cancelAll
 * return the state to IDLE, and only then can a new transfer start.
 */
package com.daltelor.phone;

import android.os.Handler;
import android.os.Looper;

import com.xiaomi.xms.wearable.message.MessageApi;

import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * 方法的手机→手环传输：push（导入）/ delete 的一问一答状态机 + 看门狗。
 * 发送成功后等待手环回 method_ack，超过 WATCHDOG_MS 仍无应答即判失败。
 */
public class MethodTransferHandler {

    /**
     * Gets progress text while a transfer runs, then onDone or onError when it ends; cancelAll
     * ends a transfer without calling either.
     */
    public interface Callback {
        void onProgress(String line);
        void onDone(String message);
        void onError(String message);
    }

    private static final int IDLE = 0;
    /**
     * PUSH covers both imports and deletions; pendingIsDelete tells them apart for the final
     * message.
     */
    private static final int PUSH = 1;
    private static final long WATCHDOG_MS = 10_000L;

    private final MessageApi messageApi;

    private int state = IDLE;
    private Callback callback;
    private Runnable watchdogRunnable;
    private String nodeId = "";
    private String pendingName = "";
    private String pendingId = "";
    private boolean pendingIsDelete = false;

    public MethodTransferHandler(MessageApi messageApi) {
        this.messageApi = messageApi;
    }

    public boolean isBusy() {
        return state != IDLE;
    }

    /**
     * Marks the handler busy before sending, so a second push or remove is rejected until an ack,
     * a send failure, the watchdog or cancelAll returns it to IDLE.
     */
    public void push(String nodeId, JSONObject methodDef, Callback cb) {
        if (state != IDLE) {
            cb.onError("有推送进行中，请稍候");
            return;
        }
        state = PUSH;
        this.nodeId = nodeId;
        callback = cb;
        // The name only feeds user messages; a missing id leaves pendingId empty, so handle then
        // accepts an ack carrying any id.
        pendingName = methodDef.optString("name", "方法");
        pendingId = methodDef.optString("id", "");
        pendingIsDelete = false;
        try {
            JSONObject msg = new JSONObject();
            msg.put("c", "method_push");
            msg.put("d", methodDef);
            // Failures that send throws at once land in the catch below; failures reported later
            // reach fail through the failure listener instead.
            send(msg.toString());
            progress("正在导入手环: " + pendingName);
        } catch (Throwable t) {
            fail("发送失败: " + t.getMessage());
        }
    }

    public void remove(String nodeId, String methodId, String methodName, Callback cb) {
        if (state != IDLE) {
            cb.onError("有推送进行中，请稍候");
            return;
        }
        state = PUSH;
        this.nodeId = nodeId;
        callback = cb;
        pendingName = methodName;
        pendingId = methodId;
        pendingIsDelete = true;
        try {
            JSONObject msg = new JSONObject();
            msg.put("c", "method_del");
            msg.put("id", methodId);
            send(msg.toString());
            progress("正在从手环删除: " + pendingName);
        } catch (Throwable t) {
            fail("发送失败: " + t.getMessage());
        }
    }

    /** true = 这条文本是本 handler 的 ack；false = 不是 ack，调用方转交下层处理。 */
    public boolean handle(String data) {
        // While idle, every message, acks included, is left to the caller's other handlers; text
        // that is not JSON is likewise passed on.
        if (state == IDLE) return false;
        JSONObject msg;
        try {
            msg = new JSONObject(data);
        } catch (Throwable t) {
            return false;
        }
        String c = msg.optString("c");
        if (!"method_ack".equals(c)) return false;
        String ackId = msg.optString("id", "");
        // Ids are compared only when both are non-empty: a pending "a1" with an ack "b2" is
        // swallowed and the watchdog keeps running, while an ack with no id ends any pending
        // transfer.
        if (!pendingId.isEmpty() && !ackId.isEmpty() && !pendingId.equals(ackId)) {
            return true; // 不是这笔的 ack，吞掉但不结束
        }
        boolean ok = msg.optBoolean("ok", false);
        String reason = msg.optString("reason", "");
        // State is cleared and the timeout dropped before the callback runs, so the callback may
        // start the next push or remove.
        state = IDLE;
        removeWatchdog();
        if (callback != null) {
            if (ok) {
                callback.onDone(pendingIsDelete ? "已从手环删除: " + pendingName : "已导入手环: " + pendingName);
            } else {
                callback.onError(mapReason(reason));
            }
        }
        return true;
    }

    public void cancelAll() {
        removeWatchdog();
        state = IDLE;
    }

    private static String mapReason(String reason) {
        if ("builtin".equals(reason)) return "该方法为手环内置，无需导入";
        // A "full" reply is shown with a fixed limit of 12 custom methods on the band.
        if ("full".equals(reason)) return "手环自定义方法已满（12 个），请先在手环或本页删除一个再导入";
        if ("invalid".equals(reason)) return "手环拒绝了该方法：参数无效";
        // Unknown codes pass through after the prefix; an empty reason yields just "手环拒绝: ".
        return "手环拒绝: " + reason;
    }

    private void send(String data) {
        try {
            messageApi.sendMessage(nodeId, data.getBytes(StandardCharsets.UTF_8))
                    .addOnSuccessListener(v -> armWatchdog())
                    .addOnFailureListener(e -> fail("发送失败: " + (e == null ? "unknown" : e.getMessage())));
        } catch (Throwable t) {
            // Wrapping lets push and remove treat a synchronous send error like any other failure
            // through their own catch.
            throw new RuntimeException(t);
        }
    }

    private void armWatchdog() {
        removeWatchdog();
        watchdogRunnable = () -> {
            // The state check keeps a timeout that runs after the transfer ended from reporting a
            // failure.
            if (state != IDLE) {
                fail("手环未响应：手环应用版本可能过旧，不支持学习法导入，请升级手环端应用后重试");
            }
        };
        watchdogHandler.postDelayed(watchdogRunnable, WATCHDOG_MS);
    }

    private void removeWatchdog() {
        if (watchdogRunnable != null) {
            watchdogHandler.removeCallbacks(watchdogRunnable);
            watchdogRunnable = null;
        }
    }

    private void progress(String line) {
        if (callback != null) callback.onProgress(line);
    }

    private void fail(String line) {
        removeWatchdog();
        state = IDLE;
        if (callback != null) callback.onError(line);
    }

    /**
     * Bound to the main looper, so the timeout runs on the main thread whichever thread armed it.
     */
    private final Handler watchdogHandler = new Handler(Looper.getMainLooper());
}
