/*
 * Checks BackupStore.merge on small JSON backups. rec builds one record, and backup puts records
 * under the records key. Each test merges a stored side a with an incoming side b and asserts one
 * rule per key: records pair up by id, stats take the larger value, flags are ORed, and devices
 * pair up by code and get labels.
 */
package com.daltelor.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class BackupMergeTest {

    /**
     * deviceCode and deviceWidth 336 are added only when a code is given, so rec with null gives a
     * record with neither field.
     */
    private static JSONObject rec(String id, int mood, String deviceCode) throws Exception {
        JSONObject r = new JSONObject().put("id", id).put("mood", mood).put("totalDuration", 60);
        if (deviceCode != null) r.put("deviceCode", deviceCode).put("deviceWidth", 336);
        return r;
    }

    static JSONObject backup(JSONObject... records) throws Exception {
        JSONArray arr = new JSONArray();
        for (JSONObject r : records) arr.put(r);
        return new JSONObject().put("records", arr);
    }

    @Test
    public void recordsMergeByIdKeepingTheStoredOnesAndFillingMoodAndDevice() throws Exception {
        // Both sides hold a record with an empty id. The merged count of 5 (r1, r2, empty, r3,
        // empty) shows that empty ids are never paired, while r1 and r2 match up and only r3 is
        // new from b.
        JSONObject a = backup(rec("r1", 0, null), rec("r2", 3, null), rec("", 1, null));
        JSONObject b = backup(rec("r2", 5, "B2"), rec("r1", 4, "B1"), rec("r3", 2, null), rec("", 1, null));
        JSONObject m = BackupStore.merge(a, b);
        JSONArray r = m.getJSONArray("records");
        assertEquals(5, r.length());
        assertEquals("r1", r.getJSONObject(0).getString("id"));
        // r1 had mood 0 in a and takes 4 from b, along with b's device code and width. r2 keeps
        // its stored mood 3 over b's 5, so b fills in only a zero mood.
        assertEquals(4, r.getJSONObject(0).getInt("mood"));
        assertEquals("B1", r.getJSONObject(0).getString("deviceCode"));
        assertEquals(336, r.getJSONObject(0).getInt("deviceWidth"));
        assertEquals(3, r.getJSONObject(1).getInt("mood"));
        assertEquals("r3", r.getJSONObject(3).getString("id"));
        // With one side null, merge returns the other object itself, not a copy.
        assertSame(a, BackupStore.merge(a, null));
        assertSame(b, BackupStore.merge(null, b));
    }

    @Test
    public void achStatsTakeTheLargerSideAndDailyMapFormsBecomeObjects() throws Exception {
        JSONObject a = new JSONObject().put("achStats", new JSONObject().put("totalSessions", 10).put("maxNetRate", 90)
                .put("owl", true).put("dailyMap", new JSONObject().put("Thu Jun 05 2025", 5).put("Fri Jun 06 2025", 100)));
        JSONObject b = new JSONObject().put("achStats", new JSONObject().put("totalSessions", 7).put("maxNetRate", 95)
                .put("early_bird", true).put("dailyMap", new JSONObject().put("Thu Jun 05 2025", new JSONObject().put("t", 3).put("n", 7))
                        .put("Sat Jun 07 2025", new JSONObject().put("t", 40))));
        // Counters take the larger side, 10 over 7 and 95 over 90, flags from either side are
        // combined, and a flag absent from both is written as false.
        JSONObject s = BackupStore.merge(a, b).getJSONObject("achStats");
        assertEquals(10, s.getLong("totalSessions"));
        assertEquals(95, s.getLong("maxNetRate"));
        assertTrue(s.getBoolean("owl") && s.getBoolean("early_bird"));
        assertFalse(s.getBoolean("bullseye"));
        JSONObject d = s.getJSONObject("dailyMap");
        // A bare number becomes an object with t and n both equal to it, and then each field takes
        // the larger value. The day on both sides gives t = max(5,3) = 5 and n = max(5,7) = 7, and
        // b's day with only t = 40 gets n = 40.
        assertEquals("{\"t\":5,\"n\":7}", d.getJSONObject("Thu Jun 05 2025").toString());
        assertEquals("{\"t\":100,\"n\":100}", d.getJSONObject("Fri Jun 06 2025").toString());
        assertEquals("{\"t\":40,\"n\":40}", d.getJSONObject("Sat Jun 07 2025").toString());
        JSONObject onlyB = BackupStore.merge(new JSONObject(), b);
        // When the stored side has no achStats, b's object is put in unchanged.
        assertSame(b.getJSONObject("achStats"), onlyB.getJSONObject("achStats"));
    }

    @Test
    public void achievementFlagsAreOredAndOtherValuesKeptFromTheStoredSide() throws Exception {
        JSONObject a = new JSONObject().put("achievements", new JSONObject().put("first", true).put("streak3", false).put("level", 2))
                .put("activated", false).put("deviceCode", "A1");
        JSONObject b = new JSONObject().put("achievements", new JSONObject().put("streak3", true).put("first", false).put("level", 5).put("rank", "x"))
                .put("activated", true);
        JSONObject m = BackupStore.merge(a, b);
        JSONObject ach = m.getJSONObject("achievements");
        // Booleans are ORed per key, and a number is kept from a (2, not 5). A key found only in b
        // is added, top-level activated is ORed, and deviceCode stays from a.
        assertTrue(ach.getBoolean("first"));
        assertTrue(ach.getBoolean("streak3"));
        assertEquals(2, ach.getInt("level"));
        assertEquals("x", ach.getString("rank"));
        assertTrue(m.getBoolean("activated"));
        assertEquals("A1", m.getString("deviceCode"));
    }

    @Test
    public void devicesMergeByCodeAndGetLabels() throws Exception {
        JSONObject a = backup(rec("r1", 0, "CODE_OLD_123456"))
                .put("devices", new JSONArray().put(new JSONObject().put("code", "X9").put("width", 0).put("lastBackupTs", 5)));
        JSONObject b = backup(rec("r2", 0, null), rec("r3", 0, null))
                .put("devices", new JSONArray().put(new JSONObject().put("code", "X9").put("width", 432).put("lastBackupTs", 9)));
        // A width of 0 makes sourceFor guess the width from the name, giving 212.
        BackupStore.DeviceInfo src = BackupStore.sourceFor("node-7", "Band 10", 0);
        assertEquals(212, src.width);
        JSONObject m = BackupStore.merge(a, b, null, src);
        JSONArray devices = m.getJSONArray("devices");
        // X9, present on both sides, becomes one entry with b's nonzero width 432 and the larger
        // timestamp 9; the source device comes third.
        assertEquals(3, devices.length());
        assertEquals("X9", devices.getJSONObject(0).getString("code"));
        assertEquals(432, devices.getJSONObject(0).getInt("width"));
        assertEquals(9, devices.getJSONObject(0).getLong("lastBackupTs"));
        assertEquals("node-7", devices.getJSONObject(2).getString("code"));
        assertEquals("Band 10", devices.getJSONObject(2).getString("name"));
        // b's records carry no device code and receive the source code node-7.
        assertEquals("node-7", m.getJSONArray("records").getJSONObject(1).getString("deviceCode"));
        assertEquals("手环 10", BackupStore.describeDeviceNames(m));

        assertEquals("名字", BackupStore.deviceLabel("C", 212, "名字"));
        assertEquals("手环 9 Pro", BackupStore.deviceLabel("C", 336, ""));
        // Without a name or width, the label is built from the code's trailing 123456, and an
        // empty code gives the fixed unknown label; an empty id makes sourceFor return null.
        assertEquals("设备 123456", BackupStore.deviceLabel("CODE_OLD_123456", 0, null));
        assertEquals("未知设备", BackupStore.deviceLabel("", 0, ""));
        assertEquals(null, BackupStore.sourceFor("", "手表", 0));
    }
}
