/*
 * Runs one request-and-reply exchange at a time with a band over MessageApi: a backup or
 * activation query that pulls a chunked JSON payload, a restore that pushes one, or a device-code
 * query. Each start method records the node, callback and mode in shared fields and sends an
 * opening JSON command. The caller then passes each incoming text to handle, which advances the
 * exchange, answers with acks, chunks or sync_end, and reports through the Callback. Every
 * successful send restarts a ten-second main-thread watchdog. A closing reply, a send failure or a
 * timeout returns the mode to IDLE so a new exchange can start.
 */
package com.daltelor.phone;

import android.os.Handler;
import android.os.Looper;

import com.xiaomi.xms.wearable.message.MessageApi;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public class DataSyncHandler {

    /**
     * onError can end an exchange at any point; the other result methods fire when handle sees the
     * closing reply for the current mode, while onProgress may fire many times before that.
     */
    public interface Callback {
        void onProgress(String msg);
        /** 百分比 0-100，用于 UI 进度条 */
        default void onProgressPercent(int pct) {}
        /** 设备回传的屏幕宽度 */
        default void onDeviceWidth(int designWidth) {}
        void onBackupReady(JSONObject payload);
        void onRestoreDone(String msg);
        /** 设备回传的设备码结果 */
        void onDeviceCode(String deviceCode);
        void onError(String msg);
    }

    /**
     * Delay after each successful send before the exchange is failed with a timeout; every new
     * send restarts the countdown.
     */
    private static final long WATCHDOG_MS = 10000L;

    /**
     * Mode of the current exchange; handle accepts only the replies that belong to it and consumes
     * nothing while IDLE.
     */
    private static final int IDLE = 0;
    private static final int BACKUP = 1;
    private static final int RESTORE = 2;
    private static final int DEVICE_QUERY = 3;

    private final MessageApi messageApi;

    private int state = IDLE;
    private String nodeId = "";
    private Callback callback;

    /**
     * Backup bookkeeping: packCount is the total announced by sync_meta, recvCount is the index of
     * the next block expected, and recvChunks holds the block texts in arrival order.
     */
    private int packCount = 0;
    private int recvCount = 0;
    private final List<String> recvChunks = new ArrayList<>();

    /**
     * Restore payload already cut into 8192-character pieces; the number in each sync_ack from the
     * band indexes into this list.
     */
    private final List<String> sendChunks = new ArrayList<>();

    /**
     * Bound to the main looper, so the timeout runnable runs on the main thread.
     */
    private final Handler watchdogHandler = new Handler(Looper.getMainLooper());
    private Runnable watchdogRunnable;
    private String watchdogMsg;

    public DataSyncHandler(MessageApi messageApi) {
        this.messageApi = messageApi;
    }

    public boolean isBusy() {
        return state != IDLE;
    }

    /** 开始备份：phone 发 sync_pull，手环回 sync_meta 与分块，收齐后 phone 发 sync_end */
    public void startBackup(String nodeId, boolean includeRecords, Callback cb) {
        // All four start methods refuse while another exchange runs and report through the new
        // callback, leaving the running exchange's fields untouched.
        if (state != IDLE) {
            cb.onError("有同步进行中，请稍后再试");
            return;
        }
        this.nodeId = nodeId;
        this.callback = cb;
        state = BACKUP;
        // Cleared before sending so the new exchange starts at block 0 even if the previous one
        // was aborted midway.
        packCount = 0;
        recvCount = 0;
        recvChunks.clear();

        JSONObject o = new JSONObject();
        try {
            o.put("c", "sync_pull");
            o.put("t", "all");
            o.put("records", includeRecords);
            // send wraps a platform exception in a RuntimeException, which lands in the catch
            // below and ends the exchange through fail.
            send(o.toString());
            progress("已请求备份，等待手环返回元信息...");
        } catch (Throwable t) {
            fail("发起备份失败: " + t.getMessage());
        }
    }

    /** 查询手环激活状态，走与备份相同的 sync_pull 流程。 */
    public void startActivationQuery(String nodeId, Callback cb) {
        if (state != IDLE) {
            cb.onError("有同步进行中，请稍后再试");
            return;
        }
        this.nodeId = nodeId;
        this.callback = cb;
        // Uses the BACKUP mode, so the reply is handled exactly like a backup: sync_meta, then
        // blocks, then onBackupReady with the parsed payload.
        state = BACKUP;
        packCount = 0;
        recvCount = 0;
        recvChunks.clear();

        JSONObject o = new JSONObject();
        try {
            o.put("c", "sync_pull");
            o.put("t", "activation");
            send(o.toString());
            progress("正在查询手环激活状态...");
        } catch (Throwable t) {
            fail("发起激活查询失败: " + t.getMessage());
        }
    }


    /** 设备码查询，通过 sync_device 获取设备端生成的设备码 */
    public void startDeviceQuery(String nodeId, Callback cb) {
        if (state != IDLE) {
            cb.onError("有同步进行中，请稍后再试");
            return;
        }
        this.nodeId = nodeId;
        this.callback = cb;
        // The chunk counters are left alone because this query expects a single sync_device_r
        // reply.
        state = DEVICE_QUERY;

        JSONObject o = new JSONObject();
        try {
            o.put("c", "sync_device");
            send(o.toString());
            progress("已请求设备码...");
        } catch (Throwable t) {
            fail("发起设备码查询失败: " + t.getMessage());
        }
    }

    /** 开始恢复：phone 发 sync_push（带总块数），再按手环 sync_ack 节奏发分块 */
    public void startRestore(String nodeId, JSONObject payload, Callback cb) {
        if (state != IDLE) {
            cb.onError("有同步进行中，请稍后再试");
            return;
        }
        this.nodeId = nodeId;
        this.callback = cb;
        state = RESTORE;
        sendChunks.clear();

        String json = payload.toString();
        // For example a 20000-character payload becomes pieces of 8192, 8192 and 3616 characters,
        // so n is sent as 3.
        sendChunks.addAll(split(json, 8192));

        JSONObject o = new JSONObject();
        try {
            o.put("c", "sync_push");
            o.put("t", "all");
            o.put("n", sendChunks.size());
            send(o.toString());
            progress("已请求恢复，等待手环就绪...");
        } catch (Throwable t) {
            fail("发起恢复失败: " + t.getMessage());
        }
    }

    /**
     * 处理手表回来的 JSON 文本。返回 true 表示本次消息已被消费。
     */
    public boolean handle(String text) {
        // Returning false lets the caller route the text elsewhere; text that does not parse as
        // JSON is likewise left unconsumed.
        if (state == IDLE) return false;

        JSONObject o;
        try {
            o = new JSONObject(text);
        } catch (Throwable e) {
            return false;
        }

        String c = o.optString("c");

        if ("sync_block".equals(c) && state == BACKUP) {
            int n = o.optInt("n");
            String d = o.optString("d");
            // A negative or out-of-order index is swallowed without an ack, so the band is not
            // told to advance; if no matching block follows, the watchdog armed by the last send
            // ends the exchange.
            if (n < 0 || n != recvCount) return true;
            recvChunks.add(d);
            recvCount++;
            // Each accepted block is acked with the next index wanted; with packCount 8, after
            // block 2 recvCount is 3, the ack asks for 3 and the bar shows 3*100/8 = 37.
            if (recvCount < packCount) {
                sendAck(recvCount);
                progress("备份中: 已收 " + recvCount + "/" + packCount + " 块");
                if (callback!=null) callback.onProgressPercent(recvCount*100/Math.max(1,packCount));
            } else {
                // The last block gets no ack: sync_end closes the band side, then the pieces are
                // joined and parsed as one JSON object before the mode returns to IDLE.
                sendEnd();
                JSONObject backup = joinAndParse(recvChunks);
                state = IDLE;
                cancelWatchdog();
                if (callback != null) {
                    if (backup != null) callback.onBackupReady(backup);
                    else callback.onError("备份数据解析失败");
                }
            }
            return true;
        }

        if ("sync_meta".equals(c) && state == BACKUP) {
            // A missing n reads as 0; the ack for 0 asks the band for its first block.
            packCount = o.optInt("n");
            recvCount = 0;
            recvChunks.clear();
            sendAck(0);
            progress("手环将发送 " + packCount + " 块数据");
            return true;
        }

        if ("sync_ack".equals(c) && state == RESTORE) {
            // n is the index the band wants next; once it reaches the piece count every piece has
            // been delivered and sync_end finishes the restore.
            int nextSeq = o.optInt("n");
            if (nextSeq >= sendChunks.size()) {
                sendEnd();
                state = IDLE;
                cancelWatchdog();
                if (callback != null) callback.onRestoreDone("恢复完成");
            } else {
                sendChunk(nextSeq);
                progress("恢复中: 已发 " + nextSeq + "/" + sendChunks.size() + " 块");
                if (callback!=null) callback.onProgressPercent(nextSeq*100/Math.max(1,sendChunks.size()));
            }
            return true;
        }

        if ("sync_device_r".equals(c) && state == DEVICE_QUERY) {
            state = IDLE;
            cancelWatchdog();
            if (callback != null) {
                // A missing or non-positive width is not reported; the device code is always
                // passed on, as an empty string when absent.
                int dw = o.optInt("designWidth", 0);
                if (dw > 0) callback.onDeviceWidth(dw);
                callback.onDeviceCode(o.optString("deviceCode"));
            }
            return true;
        }

        return false;
    }

    /**
     * Stops the timer and ends the exchange, so isBusy turns false.
     */
    public void cancelAll() {
        // Resets local state only and sends nothing to the band; listeners of a pending send then
        // find IDLE and report nothing.
        cancelWatchdog();
        state = IDLE;
    }

    private void sendChunk(int n) {
        try {
            // Frames are plain text, not JSON: 's' plus the index zero-padded to eight digits, so
            // chunk 12 becomes 's00000012' followed by its data; Locale.US keeps the digits ASCII.
            String hdr = String.format(Locale.US, "%08d", n);
            String msg = "s" + hdr + sendChunks.get(n);
            send(msg);
        } catch (Throwable t) {
            fail("发送第 " + (n + 1) + " 块失败: " + t.getMessage());
        }
    }

    private void sendAck(int n) {
        JSONObject o = new JSONObject();
        try {
            o.put("c", "sync_ack");
            o.put("n", n);
            send(o.toString());
        } catch (Throwable t) {
            fail("发送 sync_ack 失败: " + t.getMessage());
        }
    }

    private void sendEnd() {
        JSONObject o = new JSONObject();
        try {
            o.put("c", "sync_end");
            send(o.toString());
        } catch (Throwable t) {
            fail("发送 sync_end 失败: " + t.getMessage());
        }
    }

    private void send(String s) {
        try {
            // The watchdog is armed only once the platform reports the message sent; a failure is
            // reported unless the exchange has already ended.
            messageApi.sendMessage(nodeId, s.getBytes(StandardCharsets.UTF_8))
                    .addOnSuccessListener(aVoid -> armWatchdog("同步传输超时，手环未响应，请重试"))
                    .addOnFailureListener(e -> { if (state != IDLE) fail("发送失败: " + (e == null ? "unknown" : e.getMessage())); });
        } catch (Throwable t) {
            throw new RuntimeException(t);
        }
    }

    private void armWatchdog(String msg) {
        cancelWatchdog();
        watchdogMsg = msg;
        // The state is read when the runnable fires, so a timeout after the exchange has finished
        // is ignored.
        watchdogRunnable = () -> {
            if (state != IDLE) fail(watchdogMsg);
        };
        watchdogHandler.postDelayed(watchdogRunnable, WATCHDOG_MS);
    }

    private void cancelWatchdog() {
        if (watchdogRunnable != null) {
            watchdogHandler.removeCallbacks(watchdogRunnable);
            watchdogRunnable = null;
        }
    }

    private void progress(String msg) {
        if (callback != null) callback.onProgress(msg);
    }

    private void fail(String msg) {
        cancelWatchdog();
        // Every error returns to IDLE so the same handler can start another exchange.
        state = IDLE;
        if (callback != null) callback.onError(msg);
    }

    /**
     * Splits by character count; an empty input yields one empty piece, so at least one chunk is
     * always announced.
     */
    private static List<String> split(String s, int size) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < s.length(); i += size) {
            out.add(s.substring(i, Math.min(s.length(), i + size)));
        }
        if (out.isEmpty()) out.add("");
        return out;
    }

    /**
     * Concatenates in arrival order and returns null when the text is not a valid JSON object,
     * which handle reports as a parse failure.
     */
    private static JSONObject joinAndParse(List<String> chunks) {
        StringBuilder sb = new StringBuilder();
        for (String c : chunks) sb.append(c);
        try {
            return new JSONObject(sb.toString());
        } catch (Throwable e) {
            return null;
        }
    }
}
