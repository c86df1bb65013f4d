/*
 * Turns image bytes into lowercase hex text, cuts it into pieces and uploads them to the band at
 * the pace the band sets. The start call stores the node, callback and pieces in fields that
 * handle and sendChunk read later. Replies fed to handle then drive the upload: ready sends the
 * first piece, each d reply sends the piece it names or finishes, and error ends the transfer.
 * Each successful send restarts a ten-second main-thread watchdog, and fail stops the timer,
 * clears busy and reports the message.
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

/**
 * Sends one image to the band as hex text. The sequence is start, then chunks requested one at a
 * time by the band's "d" replies, then end. busy stays true from start until end, an error reply,
 * a send failure, the watchdog or cancelAll.
 */
public class ImageTransferHandler {

    public interface Callback {
        void onProgress(String msg);
        /** 百分比 0-100，用于 UI 进度条 */
        default void onProgressPercent(int pct) {}
        void onDone(String msg);
        void onError(String msg);
    }

    /**
     * Timeout measured from each successful send; a new send restarts it.
     */
    private static final long WATCHDOG_MS = 10000L;
    /**
     * Lowercase hex digits, indexed by a 4-bit value in toHex.
     */
    private static final char[] HEX = "0123456789abcdef".toCharArray();

    private final MessageApi messageApi;

    private String nodeId = "";
    /**
     * Hex pieces of the current image, replaced on every start and indexed by the chunk number the
     * band requests.
     */
    private List<String> chunks = new ArrayList<>();
    private Callback callback;
    private boolean busy = false;

    private final Handler watchdogHandler = new Handler(Looper.getMainLooper());
    private Runnable watchdogRunnable;
    private String watchdogMsg;

    public ImageTransferHandler(MessageApi messageApi) {
        this.messageApi = messageApi;
    }

    public boolean isBusy() {
        return busy;
    }

    /** 便捷入口：直接传入 PNG 字节，内部转 hex 后走标准流程。 */
    public void startPng(String nodeId, byte[] pngBytes, String fileName, String note, String colors, Callback cb) {
        start(nodeId, toHex(pngBytes), fileName, note, colors, cb);
    }

    /** 启动一次图片传输：发送 start（手环回 ready 后再发分块） */
    public void start(String nodeId, String hex, String fileName, String note, String colorsJson, Callback cb) {
        this.nodeId = nodeId;
        this.callback = cb;

        // 每块 10240 个 hex 字符，约 5KB PNG 数据
        chunks = split(hex, 10240);
        busy = true;

        try {
            JSONObject o = new JSONObject();
            o.put("c", "start");
            o.put("d", "internal://mass/");
            o.put("f", fileName);
            o.put("n", chunks.size());
            // Two hex characters per byte, so this is the image size in bytes; 4096 hex characters
            // give 2048.
            o.put("bytes", hex.length() / 2);
            if (note != null && !note.isEmpty()) o.put("note", note);
            // Valid JSON is embedded as an object; any other text is sent as a plain string so the
            // start message still goes out.
            if (colorsJson != null && !colorsJson.isEmpty()) {
                try {
                    o.put("colors", new JSONObject(colorsJson));
                } catch (Throwable te) {
                    o.put("colors", colorsJson);
                }
            }
            send(o.toString());
            if (callback != null) callback.onProgress("已发送 start，等待手环 ready...");
        } catch (Throwable t) {
            fail("发送 start 失败: " + t.getMessage());
        }
    }

    /** 处理手环回包；返回 true 表示已消费。 */
    public boolean handle(String text) {
        // Replies are ignored before a transfer starts and after it ends.
        if (!busy) return false;

        JSONObject o;
        try {
            o = new JSONObject(text);
        } catch (Throwable e) {
            return false;
        }

        String c = o.optString("c");

        // A too_large reply and any other band error both end the transfer; only the message
        // differs.
        if ("error".equals(c)) {
            String err = o.optString("error");
            if ("too_large".equals(err)) {
                fail("图片过大，手环已拒收（上限 1.5MB），请压缩后重试");
            } else {
                fail("手环端错误: " + err);
            }
            return true;
        }

        if ("ready".equals(c)) {
            if (callback != null) callback.onProgress("手环已就绪，开始传第 1 块");
            // ready only starts the flow; every later piece is sent in answer to a d reply that
            // names its index.
            sendChunk(0);
            return true;
        }

        if ("d".equals(c)) {
            int n = o.optInt("n");
            // n is the next index the band wants, and reaching the count means every piece
            // arrived; chunks is never empty, so the percentage below never divides by zero, and
            // with 5 pieces n = 2 shows 40.
            if (n >= chunks.size()) {
                try {
                    JSONObject end = new JSONObject();
                    end.put("c", "end");
                    send(end.toString());
                } catch (Throwable t) {
                    // If end cannot be sent the transfer fails and onDone is not called.
                    fail("发送 end 失败: " + t.getMessage());
                    return true;
                }
                busy = false;
                cancelWatchdog();
                if (callback != null) callback.onDone("上传完成，请在手环「样式→图片背景」中应用该图");
            } else {
                if (callback != null) {
                    callback.onProgress("正在传第 " + (n + 1) + "/" + chunks.size() + " 块");
                    callback.onProgressPercent(n*100/chunks.size());
                }
                sendChunk(n);
            }
            return true;
        }

        return false;
    }

    public void cancelAll() {
        // Local reset only; the band is not told to stop.
        cancelWatchdog();
        busy = false;
    }

    // =========================================================================
    // 内部
    // =========================================================================

    private void sendChunk(int n) {
        try {
            String hdr = String.format(Locale.US, "%08d", n);
            // Text frame: 'd', the index zero-padded to eight digits, then the hex piece.
            String msg = "d" + hdr + chunks.get(n);
            send(msg);
        } catch (Throwable t) {
            fail("发送第 " + (n + 1) + " 块失败: " + t.getMessage());
        }
    }

    private void send(String s) {
        try {
            messageApi.sendMessage(nodeId, s.getBytes(StandardCharsets.UTF_8))
                    .addOnSuccessListener(aVoid -> armWatchdog("图片传输超时，手环未响应，请重试"))
                    .addOnFailureListener(e -> { if (busy) fail("发送失败: " + (e == null ? "unknown" : e.getMessage())); });
        } catch (Throwable t) {
            throw new RuntimeException(t);
        }
    }

    private void armWatchdog(String msg) {
        cancelWatchdog();
        watchdogMsg = msg;
        // Checks busy when it fires, so a timer left over from a finished transfer does nothing.
        watchdogRunnable = () -> {
            if (busy) fail(watchdogMsg);
        };
        watchdogHandler.postDelayed(watchdogRunnable, WATCHDOG_MS);
    }

    private void cancelWatchdog() {
        if (watchdogRunnable != null) {
            watchdogHandler.removeCallbacks(watchdogRunnable);
            watchdogRunnable = null;
        }
    }

    private void fail(String msg) {
        cancelWatchdog();
        busy = false;
        if (callback != null) callback.onError(msg);
    }

    private static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // Masking after the shift drops the sign extension: byte -1 gives (-1 >> 4) & 0xf = 15
            // and -1 & 0xf = 15, producing 'ff'.
            sb.append(HEX[(b >> 4) & 0xf]);
            sb.append(HEX[b & 0xf]);
        }
        return sb.toString();
    }

    private static List<String> split(String s, int size) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < s.length(); i += size) {
            out.add(s.substring(i, Math.min(s.length(), i + size)));
        }
        // An empty hex string still yields one empty piece, so the announced count is at least 1.
        if (out.isEmpty()) out.add("");
        return out;
    }
}
