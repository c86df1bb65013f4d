/*
 * Exercises DataSyncHandler against an installed BandStandIn set to silent, with the band's
 * replies passed straight to handle as JSON strings. The callback collects errors and finished
 * backups in lists that the tests assert on. The tests cover the rule of one exchange at a time,
 * reassembly from sync_meta and numbered sync_block messages, a parse failure, and the watchdog
 * timeout.
 */
package com.daltelor.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.xiaomi.xms.wearable.message.MessageApi;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.BandStandIn;

/** The handler's rules, with a band that receives but never answers; its replies are fed by hand. */
@RunWith(RobolectricTestRunner.class)
public class DataSyncHandlerTest {

    private final BandStandIn band = BandStandIn.install(RuntimeEnvironment.getApplication());
    private final DataSyncHandler handler;
    private final List<String> errors = new ArrayList<>();
    private final List<JSONObject> backups = new ArrayList<>();
    private final DataSyncHandler.Callback callback = new DataSyncHandler.Callback() {
        @Override public void onProgress(String msg) {}
        @Override public void onBackupReady(JSONObject payload) { backups.add(payload); }
        @Override public void onRestoreDone(String msg) {}
        @Override public void onDeviceCode(String deviceCode) {}
        @Override public void onError(String msg) { errors.add(msg); }
    };

    public DataSyncHandlerTest() {
        band.silent = true;
        MessageApi messageApi = new MessageApi(RuntimeEnvironment.getApplication());
        // Drains the main looper, so anything MessageApi queued there on creation has run before
        // the handler is built.
        shadowOf(Looper.getMainLooper()).idle();
        handler = new DataSyncHandler(messageApi);
    }

    private static String block(int n, String d) throws Exception {
        return new JSONObject().put("c", "sync_block").put("n", n).put("d", d).toString();
    }

    @Test
    public void secondExchangeIsRefusedWhileBusy() {
        handler.startBackup(band.nodeId, true, callback);
        // A query made while a backup is open is refused through onError, and the first exchange
        // stays busy.
        handler.startDeviceQuery(band.nodeId, callback);
        assertEquals(List.of("有同步进行中，请稍后再试"), errors);
        assertTrue(handler.isBusy());
    }

    @Test
    public void outOfOrderBlockIsIgnoredAndTheJoinedBlocksParsed() throws Exception {
        handler.startBackup(band.nodeId, true, callback);
        assertTrue(handler.handle("{\"c\":\"sync_meta\",\"n\":2}"));
        // sync_meta announces 2 blocks. Block 1 arriving before block 0 is consumed but dropped;
        // then block 0 and a new block 1 join into {"a":2}, and nothing is delivered until the
        // last block arrives.
        assertTrue(handler.handle(block(1, "\"x\":1}")));
        assertTrue(handler.handle(block(0, "{\"a\":")));
        assertTrue(backups.isEmpty());
        assertTrue(handler.handle(block(1, "2}")));
        assertEquals(2, backups.get(0).getInt("a"));
        assertFalse(handler.isBusy());
        // Once finished, the handler is idle, and a stray block returns false because it is not
        // consumed.
        assertFalse(handler.handle(block(2, "late")));
    }

    @Test
    public void badJsonIsReported() throws Exception {
        handler.startBackup(band.nodeId, false, callback);
        handler.handle("{\"c\":\"sync_meta\",\"n\":1}");
        // Joined text that does not parse ends the exchange with an error.
        handler.handle(block(0, "{not json"));
        assertEquals(List.of("备份数据解析失败"), errors);
        assertFalse(handler.isBusy());
    }

    @Test
    public void silentBandTimesOutAfterTheWatchdog() {
        handler.startActivationQuery(band.nodeId, callback);
        // Waits until a delayed task is queued on the main looper; the timeout then fires after
        // more than 9 and at most 11 seconds.
        Wait.until(() -> shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis() > 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
        assertTrue(errors.isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(List.of("同步传输超时，手环未响应，请重试"), errors);
        assertFalse(handler.isBusy());
    }
}
