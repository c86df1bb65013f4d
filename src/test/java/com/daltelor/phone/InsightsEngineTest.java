/*
 * Plain JUnit tests of InsightsEngine.compute, each feeding it a backup built from session
 * records. rec dates a record daysAgo at hour:00 in local time with the given total and net
 * durations, and backup wraps the records through BackupMergeTest's helper. The cases pin the
 * empty and too-few states, the net-rate and time-of-day counts, the daily streak, the achStats
 * overrides and the suggestion thresholds.
 */
package com.daltelor.phone;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.Test;

public class InsightsEngineTest {

    private static JSONObject rec(int daysAgo, int hour, int total, int net) throws Exception {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, -daysAgo);
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, 0);
        // Locale.US keeps the digits ASCII whatever the default locale, matching the fixed
        // startTime pattern.
        String start = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(c.getTime());
        return new JSONObject().put("startTime", start).put("totalDuration", total).put("netDuration", net);
    }

    private static JSONObject backup(JSONObject... records) throws Exception {
        return BackupMergeTest.backup(records);
    }

    @Test
    public void emptyAndTooFewRecordsGiveTheirStates() throws Exception {
        // A null backup has no data; two records have data but are not enough for suggestions.
        assertFalse(InsightsEngine.compute(null).hasData);
        InsightsEngine.Insights few = InsightsEngine.compute(backup(rec(0, 9, 100, 10), rec(0, 9, 100, 10)));
        assertTrue(few.hasData);
        assertFalse(few.enough);
        assertTrue(few.suggestions.isEmpty());
    }

    @Test
    public void netRateBucketsAndTimesOfDaySplitAtTheirEdges() throws Exception {
        // Net rates run 69, 70, 84, 85, 95, 96 and 100 percent; the counts {1,2,2,2} put the
        // bucket edges at 70, 85 and 96, and the zero-total record is left out, giving seven.
        InsightsEngine.Insights in = InsightsEngine.compute(backup(
                rec(20, 5, 100, 69), rec(20, 6, 100, 70), rec(20, 11, 100, 84), rec(20, 12, 100, 85),
                rec(20, 17, 100, 95), rec(20, 18, 100, 96), rec(20, 21, 100, 100), rec(20, 22, 0, 0)));
        assertArrayEquals(new int[]{1, 2, 2, 2}, in.netRateBuckets);
        assertEquals(7, in.netRateBucketTotal);
        // Buckets 1 to 3 tie at two and the lowest index wins; all eight records, the zero-total
        // one included, tie at two per time slot, so index 0 wins there.
        assertEquals(1, in.netRateBucketTop);
        assertArrayEquals(new int[]{2, 2, 2, 2}, in.timeCounts);
        assertEquals(0, in.topTimeIdx);
    }

    @Test
    public void streakCountsFromTodayOrFromYesterday() throws Exception {
        // Days 0, 1 and 2 give 3; the gap at day 3 stops the count before day 4.
        assertEquals(3, InsightsEngine.compute(backup(rec(0, 9, 600, 600), rec(1, 9, 600, 600), rec(2, 9, 600, 600), rec(4, 9, 600, 600))).streak);
        // Today's 599 misses the 600 mark, so the count starts from yesterday, whose 300 and 300
        // add up to 600: yesterday plus two days ago gives 2.
        assertEquals(2, InsightsEngine.compute(backup(rec(0, 9, 599, 599), rec(1, 9, 300, 300), rec(1, 10, 300, 300), rec(2, 9, 600, 600))).streak);
        // Nothing today or yesterday means no current streak, however long the older run.
        assertEquals(0, InsightsEngine.compute(backup(rec(2, 9, 600, 600), rec(3, 9, 600, 600), rec(4, 9, 600, 600))).streak);
    }

    @Test
    public void achStatsOverrideTheRecordTotalsAndFillTheMonthFigures() throws Exception {
        Calendar today = Calendar.getInstance();
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DATE, -1);
        SimpleDateFormat key = new SimpleDateFormat("EEE MMM dd yyyy", Locale.US);
        // dailyMap keys use the EEE MMM dd yyyy pattern in US English; a value is either a bare
        // number or an object holding t, and a key that is not a date adds no goal day.
        JSONObject daily = new JSONObject().put(key.format(today.getTime()), 700)
                .put(key.format(yesterday.getTime()), new JSONObject().put("t", 800)).put("not a day", 5000);
        JSONObject b = backup(rec(0, 9, 60, 60), rec(1, 9, 60, 60), rec(2, 9, 60, 60))
                .put("achStats", new JSONObject().put("totalSessions", 99).put("totalDuration", 36000)
                        .put("netDuration", 18000).put("maxSingleDuration", 60).put("dailyMap", daily));
        InsightsEngine.Insights in = InsightsEngine.compute(b);
        // achStats replaces the record figures: 99 sessions instead of three, and 18000 net of
        // 36000 total gives 50 percent.
        assertEquals(99, in.totalSessions);
        assertEquals(50, in.netRatePct);
        assertNotNull(in.daily30Sec);
        // Index 29 is today and 28 yesterday.
        assertEquals(700, in.daily30Sec[29]);
        assertEquals(800, in.daily30Sec[28]);
        // Today's 700 and yesterday's 800 count as goal days and make both streaks, though every
        // record here holds only 60.
        assertEquals(2, in.heatmapGoalDays);
        assertEquals(2, in.streak);
        assertEquals(2, in.bestStreak);
        assertTrue(in.recentRecord);
    }

    @Test
    public void suggestionsFollowTheirThresholds() throws Exception {
        // Three records at 69 percent trigger the low net-rate tip, which quotes the rate; at 70
        // it is absent.
        JSONObject low = backup(rec(20, 9, 100, 69), rec(20, 14, 100, 69), rec(20, 19, 100, 69));
        assertTrue(InsightsEngine.compute(low).suggestions.contains("净专注率偏低（69%），试试开启体动检测并调高灵敏度。"));
        JSONObject ok = backup(rec(20, 9, 100, 70), rec(20, 14, 100, 70), rec(20, 19, 100, 70));
        for (String s : InsightsEngine.compute(ok).suggestions) assertFalse(s, s.startsWith("净专注率偏低"));

        // Three of five records in the morning make 60 percent, and that tip comes first.
        JSONObject mornings = backup(rec(20, 9, 100, 100), rec(20, 9, 100, 100), rec(20, 10, 100, 100),
                rec(20, 15, 100, 100), rec(20, 20, 100, 100));
        assertEquals("你在上午专注最多（占 60%），重要工作可以优先安排在这个时段。",
                InsightsEngine.compute(mornings).suggestions.get(0));
        // Three of four in the morning give no such tip, so four records fall below its threshold.
        JSONObject fourOnly = backup(rec(20, 9, 100, 100), rec(20, 9, 100, 100), rec(20, 10, 100, 100), rec(20, 15, 100, 100));
        for (String s : InsightsEngine.compute(fourOnly).suggestions) assertFalse(s, s.startsWith("你在上午"));
    }
}
