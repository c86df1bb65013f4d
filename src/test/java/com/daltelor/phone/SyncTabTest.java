package com.daltelor.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.CheckBox;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import standin.BandStandIn;

@RunWith(RobolectricTestRunner.class)
public class SyncTabTest {

    private final BandStandIn band = BandStandIn.install(RuntimeEnvironment.getApplication());

    /** A record of band-1 (Band 10) that started daysAgo days ago at 9:00, local time. */
    static JSONObject record(String id, int daysAgo, int totalSec, int netSec) throws Exception {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, -daysAgo);
        c.set(Calendar.HOUR_OF_DAY, 9);
        String start = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(c.getTime());
        return new JSONObject().put("id", id).put("mode", "pomodoro").put("startTime", start)
                .put("totalDuration", totalSec).put("netDuration", netSec).put("mood", 4)
                .put("deviceCode", "DC7F3A21").put("deviceWidth", 212);
    }

    static JSONObject bandData(JSONObject... records) throws Exception {
        JSONArray arr = new JSONArray();
        for (JSONObject r : records) arr.put(r);
        return new JSONObject().put("records", arr).put("activated", true)
                .put("achStats", new JSONObject().put("totalSessions", records.length));
    }

    static void backup(MainActivity a) {
        a.findViewById(R.id.btn_backup).performClick();
        Wait.until(() -> MainActivityTest.text(a, R.id.sync_progress_action).equals("备份完成"));
    }

    private static String analysis(MainActivity a) {
        StringBuilder sb = new StringBuilder();
        for (android.widget.TextView tv : MethodsTabTest.views(a.findViewById(R.id.analysis_container), android.widget.TextView.class)) {
            sb.append(tv.getText()).append('\n');
        }
        return sb.toString();
    }

    @Test
    public void backupLandsOnThePhoneAndFeedsTheAnalysis() throws Exception {
        band.blockSize = 300;
        band.data = bandData(record("r1", 0, 1500, 1400), record("r2", 1, 1500, 1500), record("r3", 2, 3000, 2700));
        MainActivity a = MainActivityTest.connect(band);
        assertTrue(analysis(a).startsWith("还没有备份数据"));
        backup(a);
        JSONObject saved = BackupStore.load(a);
        assertEquals(3, saved.getJSONArray("records").length());
        assertEquals(band.deviceCode, saved.getString("deviceCode"));
        assertEquals("100%", MainActivityTest.text(a, R.id.sync_progress_pct));
        assertTrue(MainActivityTest.text(a, R.id.tv_last_done).matches("上次备份：\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d · 来自 手环 10"));
        String shown = analysis(a);
        assertTrue(shown, shown.contains("专注次数：3 次"));
        assertTrue(shown, shown.contains("净专注率：93%"));
        assertTrue(shown, shown.contains("单次最长：50 分钟"));
    }

    @Test
    public void secondBackupMergesRatherThanDuplicates() throws Exception {
        band.data = bandData(record("r1", 0, 600, 600), record("r2", 1, 600, 600));
        MainActivity a = MainActivityTest.connect(band);
        backup(a);
        band.data.getJSONArray("records").put(record("r3", 0, 900, 900));
        backup(a);
        JSONArray records = BackupStore.load(a).getJSONArray("records");
        assertEquals(3, records.length());
        assertEquals("r3", records.getJSONObject(2).getString("id"));
    }

    @Test
    public void backupWithoutRecordsKeepsThoseOnThePhone() throws Exception {
        band.data = bandData(record("r1", 0, 600, 600));
        MainActivity a = MainActivityTest.connect(band);
        backup(a);
        ((CheckBox) a.findViewById(R.id.cb_sync_records)).setChecked(false);
        band.data.put("records", new JSONArray());
        backup(a);
        assertEquals(1, BackupStore.load(a).getJSONArray("records").length());
    }

    @Test
    public void restoreReplacesTheBandDataAndABackupReturnsIt() throws Exception {
        band.blockSize = 200;
        JSONObject phone = bandData(record("p1", 0, 1200, 1100), record("p2", 3, 1200, 1000));
        BackupStore.save(RuntimeEnvironment.getApplication(), phone);
        band.data = bandData(record("b1", 0, 60, 60));
        MainActivity a = MainActivityTest.connect(band);
        a.findViewById(R.id.btn_restore).performClick();
        Wait.until(() -> MainActivityTest.text(a, R.id.sync_progress_action).equals("恢复完成"));
        Wait.until(() -> phone.toString().equals(band.data.toString()));

        backup(a);
        JSONArray records = BackupStore.load(a).getJSONArray("records");
        assertEquals(2, records.length());
        assertEquals("p1", records.getJSONObject(0).getString("id"));
        assertEquals("p2", records.getJSONObject(1).getString("id"));
    }

    @Test
    public void restoreWithoutABackupOrABandSaysSo() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        a.findViewById(R.id.btn_restore).performClick();
        assertEquals("请先在「设备」页连接手环", ShadowToast.getTextOfLatestToast());
        MainActivity b = MainActivityTest.connect(band);
        b.findViewById(R.id.btn_restore).performClick();
        assertEquals("手机上还没有备份，请先「备份到手机」", ShadowToast.getTextOfLatestToast());
    }
}
