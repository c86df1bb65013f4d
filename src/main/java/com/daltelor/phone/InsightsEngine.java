/*
 * Turns one backup JSON into focus statistics and then into short advice strings, without touching
 * any UI. compute makes one pass over records[] to fill totals, mode counts, mood and pause
 * figures, net-rate buckets, time-of-day counts, week buckets and a local per-day seconds map. A
 * non-empty achStats then overrides the totals, and a non-empty dailyMap replaces the per-day map
 * and fills the heatmap and month fields through processDailyMap. A second pass ranks methods,
 * ratios and sentinels are derived from the shared Insights object, and buildSuggestions runs last
 * because its rules read nearly every field.
 */
package com.daltelor.phone;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 数据中心的"洞察引擎"——从一份专注记录备份(records[] + achStats.dailyMap)里
 * 离线算出一组行为指标，再用一组有序规则把它们翻译成建议。纯逻辑、不碰UI。
 * backup 为 null 时返回空 Insights。
 */
public class InsightsEngine {

    /**
     * Minimum sample size: gates enough, the overall rated-session count, and each method's
     * rated-session count before bestMethodMood can be chosen.
     */
    public static final int MIN_RECORDS = 3;     // 样本少于它就不下断言
    /**
     * A day counts as met when its summed seconds reach this (600 s = 10 min); the streak, the
     * 14-day comparison, the heatmap, the month stats and bestStreak all use it.
     */
    public static final long GOAL_SEC = 600;     // 日目标(秒)

    /**
     * Per-method accumulator; name starts as the lookup key (methodId, else mode) and is swapped
     * for a display name only after the top list is trimmed.
     */
    public static class MethodStat {
        public String name;
        public int count;
        public double moodSum;
        public int moodN;
    }

    /**
     * Result object; fields preset to -1 or Integer.MIN_VALUE keep that value when their sample is
     * empty, so the UI can tell "no data" from a real zero.
     */
    public static class Insights {
        public boolean hasData;        // 有备份数据 = true
        public boolean enough;         // 样本够，才展示核心指标与建议
        public int totalSessions;
        public long totalDur;          // 总时长
        public long netDur;            // 总净时长
        public int netRatePct;         // 总净专注率(0-100)
        public long maxSingle;         // 单次最长(秒)
        public int normalCount, pomodoroCount, todoCount;
        /**
         * Number of distinct lookup keys, counted before methodTop is cut to five.
         */
        public int methodCount;        // 方法总数
        /**
         * Filled only from achStats.maxNetRate; stays 0 without cloud stats.
         */
        public long maxNetRatePct;     // 单次最高净专注率(0-100)
        public List<MethodStat> methodTop = new ArrayList<>();
        /**
         * Set only from achStats.dailyMap, and reset to null when that map is missing or parses to
         * nothing.
         */
        public Map<String, Long> dailySec;
        public int streak;             // 连续达标天数
        /**
         * True when one of the last three array entries has a totalDuration equal to maxSingle,
         * which may be the cloud value.
         */
        public boolean recentRecord;   // 最近3次里是否含单次最长
        public String bestMethodMood;  // 感受显著压过平均的方法
        public double bestMethodMoodAvg;
        public double avgSessionMin;   // 平均单次时长(分)

        // —— 暂停洞察 ——
        public double avgPauseCount;     // 平均每次专注的暂停次数
        public double pauseRatioPct;     // 总暂停秒数 / 总时长 (%)
        public int pauseSessions;        // 带暂停统计的会话数
        public int pauseTotal;           // 累计暂停次数
        public long pauseSecTotal;       // 累计暂停秒数

        // —— 暂停趋势(按周桶) ——
        // 索引0=3周前 → 3=本周，与 weeklySec 同节奏；值为该周累计暂停秒 / 该周带暂停统计的会话次数(用于均值)
        public long[] pauseWeeklySec = new long[4];
        /**
         * -1 for a week with no session carrying pause fields, so an empty week is not shown as
         * zero pause.
         */
        public double[] pauseWeeklyAvg = new double[4];

        // —— 净专注率分布 ——
        // [0]=0-70% [1]=70-85% [2]=85-95% [3]=95-100%
        // 哪档场次最多 = 你的"典型净专注区间"，比均值更能看出稳定度
        public int[] netRateBuckets = new int[4];
        public int netRateBucketTotal;   // 总样本数（用来给"占比"）
        /**
         * Ties resolve to the lower index because the scan uses a strict greater-than.
         */
        public int netRateBucketTop = -1; // 场次最多的那档下标(0-3)，-1表示样本不足

        // —— 周节奏(近4周，索引0=3周前→3=本周) ——
        public long[] weeklySec = new long[4];
        public String[] weeklyLabels = new String[4]; // "M/d起" 周一为基准
        /**
         * Stays at MIN_VALUE when last week's bucket is 0, which avoids dividing by zero.
         */
        public int weeklyDeltaPct = Integer.MIN_VALUE; // 本周 vs 上周 累计时长变化，MIN_VALUE=样本不足

        // —— 时段分布: 上午(6-12)/下午(12-18)/晚上(18-22)/深夜(22-6) ——
        public int[] timeCounts = new int[4];
        public int topTimeIdx = -1;
        public int timeTotal;            // 有合法时间戳的场次数
        public int topTimePct;

        // —— 本周 vs 上周（均会话时长 / 净专注率） ——
        public double prevWeekAvgMin = -1;
        public double curWeekAvgMin = -1;
        public int prevWeekNetRate = -1;
        public int curWeekNetRate = -1;

        // —— 分心率(当场感受 1-5 平分的占比) ——
        public int[] moodCounts = new int[5]; // [0]=1分 ... [4]=5分
        public int moodTotal;
        public double moodAvg;           // 1-5
        public int distractedPct = -1;   // 1-2 分占比
        public double avgMinFocused = -1;     // 4-5 分时平均单次时长(分)
        public double avgMinDistracted = -1;  // 1-2 分时平均单次时长(分)
        public int nFocused, nDistracted;

        // —— 目标达成(近7天 vs 前7天，区分"根本没碰"和"开始摸鱼") ——
        public int recent7GoalDays = -1;
        public int prev7GoalDays = -1;

        // —— 30 天热力图 + 月度 ——
        public long[] daily30Sec;        // 长度 30，索引 0=29 天前 ... 29 =今天
        public String[] daily30Labels;   // 长度 30，"M/d" 格式
        public int heatmapGoalDays;      // 近 30 天中达标天数(≥600s)
        public long monthSec;            // 本月累计
        public int monthGoalDays;        // 本月达标天数
        /**
         * Divides by today's day of month, so days with no entry still count in the denominator.
         */
        public long monthAvgSec;         // 本月日均(按已过天数)
        public long prevMonthSec;        // 上月累计(用于对比)
        public int monthDeltaPct = Integer.MIN_VALUE;
        public long bestStreak;          // 历史最长连续天数

        public List<String> suggestions = new ArrayList<>();
    }

    /**
     * Sequence matters: the records pass builds the local daily map first, achStats may then
     * replace it, and calcStreak and the 14-day check read whichever map survived.
     */
    public static Insights compute(JSONObject backup) {
        Insights in = new Insights();
        // With a null backup, hasData stays false, every field keeps its default and suggestions
        // stay empty.
        if (backup == null) return in;
        in.hasData = true;
        JSONArray records = backup.optJSONArray("records");
        int recordCount = records == null ? 0 : records.length();
        // Uses the raw array length, so null entries still count toward the threshold.
        in.enough = recordCount >= MIN_RECORDS;

        // —— 周桶标签：以本周一为基准，往前推3周 ——
        Calendar now = Calendar.getInstance();
        // Cloned from now and moved to midnight of the most recent Monday (today, if today is
        // Monday); it is the boundary for both the week buckets and the this-week/last-week split.
        Calendar weekStart = (Calendar) now.clone();
        weekStart.setFirstDayOfWeek(Calendar.MONDAY);
        weekStart.set(Calendar.HOUR_OF_DAY, 0); weekStart.set(Calendar.MINUTE, 0);
        weekStart.set(Calendar.SECOND, 0); weekStart.set(Calendar.MILLISECOND, 0);
        while (weekStart.get(Calendar.DAY_OF_WEEK) != Calendar.MONDAY) weekStart.add(Calendar.DATE, -1);
        SimpleDateFormat wfmt = new SimpleDateFormat("M/d", Locale.US);
        for (int i = 0; i < 4; i++) {
            Calendar c = (Calendar) weekStart.clone();
            // For i = 0..2 the label is the Monday 3 - i weeks before this one; index 3 is always
            // labelled as the current week.
            c.add(Calendar.WEEK_OF_YEAR, -(3 - i));
            in.weeklyLabels[i] = (i == 3) ? "本周" : (wfmt.format(c.getTime()) + "起");
        }
        // 本周 vs 上周的本地累计(用于判断"摸鱼"，这俩只算带合法时间戳的记录)
        long prevWeekDur = 0, prevWeekNet = 0, curWeekDur = 0, curWeekNet = 0;
        int prevWeekN = 0, curWeekN = 0;
        // 暂停趋势按周累计：[周下标]{暂停秒, 带暂停统计的会话次数}
        long[][] pauseWeek = new long[4][2];

        long focusedDur = 0, distractedDur = 0; // 4-5 分 vs 1-2 分累计(用于算均单次时长)
        long recordDur = 0;

        Map<String, Long> daily = new HashMap<>();
        if (records != null) {
            // Counts null entries as well; achStats.totalSessions may replace it.
            in.totalSessions = records.length();
            for (int i = 0; i < records.length(); i++) {
                JSONObject r = records.optJSONObject(i);
                if (r == null) continue;
                int dur = r.optInt("totalDuration", 0);
                int nd = r.optInt("netDuration", 0);
                in.totalDur += dur;
                in.netDur += nd;
                recordDur += dur;
                if (dur > in.maxSingle) in.maxSingle = dur;

                String mode = r.optString("mode", "");
                if ("normal".equals(mode)) in.normalCount++;
                else if ("pomodoro".equals(mode)) in.pomodoroCount++;
                else if ("todo".equals(mode)) in.todoCount++;

                // 分心率：当场感受分布 + 4-5 分 vs 1-2 分的平均单次时长
                int mood = r.optInt("mood", 0);
                // A missing mood reads as 0 and is ignored; a mood of 3 enters the distribution
                // but neither the focused nor the distracted group.
                if (mood >= 1 && mood <= 5) {
                    in.moodCounts[mood - 1]++;
                    if (mood >= 4) { focusedDur += dur; in.nFocused++; }
                    else if (mood <= 2) { distractedDur += dur; in.nDistracted++; }
                }

                // 暂停记录：老记录没有这些字段，用 has 判断
                if (r.has("pauseCount")) {
                    // Only records that have a pauseCount key count as pause sessions; negative
                    // values are clamped to 0.
                    int pc = Math.max(0, r.optInt("pauseCount", 0));
                    long ps = Math.max(0L, r.optLong("pauseDuration", 0L));
                    in.pauseSessions++;
                    in.pauseTotal += pc;
                    in.pauseSecTotal += ps;
                }

                // 净专注率：每次会话的 net/total 落入四档之一（dur=0 跳过避免除零/显示误导）
                if (dur > 0) {
                    // Without a netDuration key the session is treated as fully net (100%).
                    // Example: dur 1000 with nd 900 gives 90, bucket 2; nd 950 gives 95, still
                    // bucket 2; nd 960 gives 96, bucket 3.
                    long nr = r.has("netDuration") ? nd : dur;
                    int pct = (int) Math.round(nr * 100.0 / dur);
                    if (pct < 70) in.netRateBuckets[0]++;
                    else if (pct < 85) in.netRateBuckets[1]++;
                    else if (pct <= 95) in.netRateBuckets[2]++;
                    else in.netRateBuckets[3]++;
                    in.netRateBucketTotal++;
                }

                // startTime wins over date. A record whose time fails to parse still counts in
                // totals, moods, pauses and buckets, but it skips time of day, the weeks and the
                // local daily map.
                String dateStr = r.optString("startTime", r.optString("date", ""));
                Date start = parseIso(dateStr);
                if (start == null) continue;
                Calendar sc = Calendar.getInstance(); sc.setTime(start);

                // 时段分布
                int h = sc.get(Calendar.HOUR_OF_DAY);
                // Hours 22 through 5 all fall into index 3.
                if (h >= 6 && h < 12) in.timeCounts[0]++;
                else if (h >= 12 && h < 18) in.timeCounts[1]++;
                else if (h >= 18 && h < 22) in.timeCounts[2]++;
                else in.timeCounts[3]++;
                in.timeTotal++;

                // 周桶：距今几周落到哪个桶(0=3周前,3=本周)；超出范围的忽略
                long diffMs = weekStart.getTimeInMillis() - sc.getTimeInMillis();
                // diffMs is positive before this Monday. A record from last Sunday gives a
                // fraction of a week, so ceil gives 1 and bucket 2. Anything later this week gives
                // a value between -1 and 0, so ceil gives 0 and bucket 3. Records 15 to 21 days
                // back map to bucket 0; older ones, or ones more than a week ahead, fall outside
                // 0-3 and are skipped.
                int weeksAgo = (int) Math.ceil(diffMs / (7.0 * 86400000.0));
                int wbucket = 3 - weeksAgo;
                if (wbucket >= 0 && wbucket < 4) {
                    in.weeklySec[wbucket] += dur;
                    if (r.has("pauseCount")) {
                        pauseWeek[wbucket][0] += Math.max(0L, r.optLong("pauseDuration", 0L));
                        pauseWeek[wbucket][1]++;
                    }
                }

                // 本周 vs 上周
                if (sc.before(weekStart)) {
                    Calendar prevStart = (Calendar) weekStart.clone();
                    prevStart.add(Calendar.WEEK_OF_YEAR, -1);
                    if (!sc.before(prevStart)) {
                        prevWeekDur += dur; prevWeekNet += nd; prevWeekN++;
                    }
                } else { curWeekDur += dur; curWeekNet += nd; curWeekN++; }

                // The key uses the device's local calendar, so a UTC timestamp near midnight may
                // land on the neighbouring local day.
                String dk = dayKey(sc);
                Long v = daily.get(dk);
                daily.put(dk, (v == null ? 0L : v) + dur);
            }
        }

        // 优先用云端 achStats 作为权威数据来源(覆盖本地records推算)
        JSONObject achStats = backup.optJSONObject("achStats");
        if (achStats != null && achStats.keys().hasNext()) {
            in.totalSessions = achStats.optInt("totalSessions", in.totalSessions);
            in.totalDur = achStats.optLong("totalDuration", in.totalDur);
            in.netDur = achStats.optLong("netDuration", in.netDur);
            in.maxSingle = achStats.optLong("maxSingleDuration", in.maxSingle);
            in.normalCount = achStats.optInt("normalCount", in.normalCount);
            in.pomodoroCount = achStats.optInt("pomodoroCount", in.pomodoroCount);
            in.maxNetRatePct = achStats.optLong("maxNetRate", 0);
            // An empty parsed map is treated the same as a missing one, so the heatmap and month
            // fields stay unset.
            in.dailySec = parseDailyMap(achStats.optJSONObject("dailyMap"));
            if (in.dailySec != null) {
                if (in.dailySec.isEmpty()) in.dailySec = null;
                else {
                    // 用云端数据重新计算 daily 相关派生
                    daily = in.dailySec;
                    processDailyMap(in, now);
                }
            }
        }

        // —— 方法统计（从 records） ——
        if (records != null) {
            // byName is keyed by methodId, else mode; displayNames keeps the last non-empty
            // methodName seen for each key.
            Map<String, MethodStat> byName = new HashMap<>();
            Map<String, String> displayNames = new HashMap<>();
            for (int i = 0; i < records.length(); i++) {
                JSONObject r = records.optJSONObject(i);
                if (r == null) continue;
                String rawName = r.optString("methodName", "");
                String name = resolveLookupName(r);
                if (name == null) continue;
                if (!rawName.isEmpty()) displayNames.put(name, rawName);
                MethodStat ms = byName.get(name);
                if (ms == null) { ms = new MethodStat(); ms.name = name; byName.put(name, ms); }
                ms.count++;
                int mood = r.optInt("mood", 0);
                if (mood >= 1 && mood <= 5) { ms.moodN++; ms.moodSum += mood; }
            }
            in.methodCount = byName.size();
            in.methodTop.addAll(byName.values());
            // Descending by count; List.sort is stable, so ties keep HashMap iteration order,
            // which is unspecified.
            in.methodTop.sort((a, b) -> b.count - a.count);
            while (in.methodTop.size() > 5) in.methodTop.remove(in.methodTop.size() - 1);
            for (MethodStat ms : in.methodTop) {
                String dn = displayNames.get(ms.name);
                // Renaming happens after trimming so lookups above keep using the stable key; keys
                // with no methodName keep the key as their name.
                if (dn != null) ms.name = dn;
            }
        }

        // Compares against maxSingle, which may come from achStats, so a cloud maximum absent from
        // local records leaves this false.
        if (records != null && in.maxSingle > 0) {
            int check = Math.min(3, records.length());
            for (int k = 0; k < check; k++) {
                JSONObject r = records.optJSONObject(records.length() - 1 - k);
                if (r != null && r.optInt("totalDuration", 0) == in.maxSingle) { in.recentRecord = true; break; }
            }
        }

        // Uses the possibly cloud-overridden totals, e.g. netDur 5400 over totalDur 6000 gives 90.
        in.netRatePct = in.totalDur > 0 ? (int) Math.round(in.netDur * 100.0 / in.totalDur) : 0;
        in.streak = calcStreak(daily);
        // Deliberately uses local recordDur and recordCount, e.g. three records totalling 5400 s
        // give 30 minutes.
        in.avgSessionMin = recordCount > 0 ? (recordDur / 60.0) / recordCount : 0;

        // 暂停派生 + 周桶(-1 表示该周样本不足，避免用 0 误导"暂停特别多")
        if (in.pauseSessions > 0) {
            in.avgPauseCount = in.pauseTotal * 1.0 / in.pauseSessions;
            // Pause seconds are local but totalDur may be the cloud total, so the ratio mixes both
            // sources when achStats is present.
            in.pauseRatioPct = in.totalDur > 0 ? (in.pauseSecTotal * 100.0 / in.totalDur) : 0;
        }
        for (int w = 0; w < 4; w++) {
            in.pauseWeeklySec[w] = pauseWeek[w][0];
            in.pauseWeeklyAvg[w] = pauseWeek[w][1] > 0 ? (pauseWeek[w][0] * 1.0 / pauseWeek[w][1]) : -1;
        }
        // 净专注率典型区间 = 场次最多的那档
        if (in.netRateBucketTotal > 0) {
            int topIdx = 0;
            for (int b = 1; b < 4; b++) if (in.netRateBuckets[b] > in.netRateBuckets[topIdx]) topIdx = b;
            in.netRateBucketTop = topIdx;
        }

        // 周节奏：上一周 0 = 样本不足
        if (in.weeklySec[2] > 0) {
            // Example: last week 3000 s and this week 4500 s give +50.
            in.weeklyDeltaPct = (int) Math.round((in.weeklySec[3] - in.weeklySec[2]) * 100.0 / in.weeklySec[2]);
        }

        // 时段最高
        int topIdx = -1, topVal = 0;
        // topVal starts at 0, so all-zero counts leave topIdx at -1; ties keep the earlier time
        // slot.
        for (int i = 0; i < 4; i++) if (in.timeCounts[i] > topVal) { topVal = in.timeCounts[i]; topIdx = i; }
        if (in.timeTotal > 0 && topIdx >= 0) { in.topTimeIdx = topIdx; in.topTimePct = (int) Math.round(topVal * 100.0 / in.timeTotal); }

        // 上周/本周对比
        if (prevWeekN > 0) { in.prevWeekAvgMin = (prevWeekDur / 60.0) / prevWeekN; in.prevWeekNetRate = prevWeekDur > 0 ? (int) Math.round(prevWeekNet * 100.0 / prevWeekDur) : -1; }
        if (curWeekN > 0) { in.curWeekAvgMin = (curWeekDur / 60.0) / curWeekN; in.curWeekNetRate = curWeekDur > 0 ? (int) Math.round(curWeekNet * 100.0 / curWeekDur) : -1; }

        // 分心率
        for (int i = 0; i < 5; i++) { in.moodTotal += in.moodCounts[i]; }
        int moodSum = 0;
        for (int i = 0; i < 5; i++) moodSum += (i + 1) * in.moodCounts[i];
        // Example: counts [1,1,2,3,3] give total 10, average (1+2+6+12+15)/10 = 3.6, and
        // distractedPct 20.
        if (in.moodTotal > 0) { in.moodAvg = moodSum * 1.0 / in.moodTotal; in.distractedPct = (int) Math.round((in.moodCounts[0] + in.moodCounts[1]) * 100.0 / in.moodTotal); }
        if (in.nFocused > 0) in.avgMinFocused = (focusedDur / 60.0) / in.nFocused;
        if (in.nDistracted > 0) in.avgMinDistracted = (distractedDur / 60.0) / in.nDistracted;

        // 感受明显高于整体平均的方法(需在 moodTotal/moodAvg 算出之后)
        if (in.methodTop != null && in.moodTotal >= MIN_RECORDS) {
            double overallAvg = in.moodAvg;
            for (MethodStat ms : in.methodTop) {
                if (ms.moodN >= MIN_RECORDS) {
                    double avg = ms.moodSum / ms.moodN;
                    if (avg > overallAvg + 0.5 && (in.bestMethodMood == null || avg > in.bestMethodMoodAvg)) {
                        in.bestMethodMood = ms.name; in.bestMethodMoodAvg = avg;
                    }
                }
            }
        }

        // 目标达成节奏：近7天 vs 前7天 各有几天累计 ≥ 目标时长
        in.recent7GoalDays = 0; in.prev7GoalDays = 0;
        // i = 0..6 covers today back to six days ago; i = 7..13 covers the seven days before that.
        for (int i = 0; i < 14; i++) {
            Calendar c = (Calendar) now.clone();
            c.add(Calendar.DATE, -i);
            Long v = daily.get(dayKey(c));
            boolean ok = v != null && v >= GOAL_SEC;
            if (i < 7) { if (ok) in.recent7GoalDays++; } else { if (ok) in.prev7GoalDays++; }
        }

        // Must run last, because every rule reads fields derived above.
        buildSuggestions(in);
        return in;
    }

    /**
     * Rules append in priority order and the list is cut to the first five, so later rules drop
     * first. Nothing is added when the sample is below MIN_RECORDS.
     */
    private static void buildSuggestions(Insights in) {
        List<String> out = in.suggestions;
        if (!in.enough) return;
        String[] timeNames = {"上午", "下午", "晚上", "深夜"};
        // Needs at least 5 timed sessions and one slot holding 45% or more of them.
        if (in.topTimeIdx >= 0 && in.timeTotal >= 5 && in.topTimePct >= 45) {
            out.add("你在" + timeNames[in.topTimeIdx] + "专注最多（占 " + in.topTimePct + "%），重要工作可以优先安排在这个时段。");
        }
        // Covers only a distraction share from 31% through 39%. It is suppressed when the pause
        // rule below will fire; 40% and up goes to the high-distraction branch instead.
        if (in.moodTotal >= 5 && in.distractedPct > 30 && in.distractedPct < 40 && !(in.pauseSessions >= 3 && in.pauseRatioPct >= 18)) {
            out.add("分心记录偏多（" + in.distractedPct + "%），可以在手环上开启严格模式，或适当缩短单次时长。");
        }
        // The pause rule and the high-distraction rule exclude each other, and pause wins; e.g. a
        // ratio of 18.4 prints as 18%.
        if (in.enough && in.pauseSessions >= 3 && in.pauseRatioPct >= 18) {
            out.add(String.format(Locale.US, "暂停占专注总时长 %.0f%%（平均每次 %.1f 次），可尝试开启屏蔽通知或改为番茄钟模式减少打断。",
                    in.pauseRatioPct, in.avgPauseCount));
        } else if (in.enough && in.moodTotal >= 3 && in.distractedPct >= 40) {
            out.add("近期分心打分偏多（1-2 分占 " + in.distractedPct + "%），可以优先选短周期、低干扰时段开始。");
        }
        // Low overall net rate takes precedence. Otherwise the weekly drop must exceed 10 points,
        // e.g. 90 to 79 fires but 90 to 80 does not.
        if (in.totalDur > 0 && in.netRatePct < 70) {
            out.add("净专注率偏低（" + in.netRatePct + "%），试试开启体动检测并调高灵敏度。");
        } else if (in.prevWeekNetRate >= 0 && in.curWeekNetRate >= 0 && in.curWeekNetRate < in.prevWeekNetRate - 10) {
            out.add("本周净专注率从 " + in.prevWeekNetRate + "% 降至 " + in.curWeekNetRate + "%，可以关注一下近期的干扰来源。");
        }
        // Flags a drop only from at least 3 met days in the earlier week to at most 1 in the last
        // seven.
        if (in.prev7GoalDays >= 3 && in.recent7GoalDays <= 1) {
            out.add("近期达标率下降（近 7 天仅 " + in.recent7GoalDays + " 天达标），可以考虑调整每日目标。");
        }
        // The focused average must beat the distracted one by more than 30%, e.g. 20 min
        // distracted needs over 26 min focused.
        if (in.nFocused >= 2 && in.nDistracted >= 2 && in.avgMinFocused > in.avgMinDistracted * 1.3) {
            out.add("记录显示专注时的单次时长明显更长，可以从容易进入状态的小事开始每次练习。");
        }
        if (in.recentRecord) {
            // Minutes round up, e.g. 1501 s gives (1501 + 59) / 60 = 26; the max keeps the shown
            // value at least 1.
            out.add("刚创下个人最长单次纪录 " + ((Math.max(1L, in.maxSingle) + 59) / 60) + " 分钟，继续保持。");
        }
        // Fires only when the streak is one day short of 3, 7 or 30.
        int nextMs = in.streak == 2 ? 3 : in.streak == 6 ? 7 : in.streak == 29 ? 30 : 0;
        if (nextMs > 0) {
            out.add("还差 1 天就能解锁连续 " + nextMs + " 天成就，今天专注 10 分钟即可续上。");
        }
        if (in.bestMethodMood != null) {
            out.add("用「" + in.bestMethodMood + "」时平均感受最高（" + String.format(Locale.US, "%.1f", in.bestMethodMoodAvg) + " 分），重要任务优先用它。");
        }
        // Praise is the fallback, added only when no other rule produced text.
        if (out.isEmpty() && in.moodTotal >= 3 && in.moodAvg >= 4.0) {
            out.add("近期状态不错，平均感受 " + String.format(Locale.US, "%.1f", in.moodAvg) + " 分，保持当前节奏。");
        }
        while (out.size() > 5) out.remove(out.size() - 1);
    }

    /**
     * Trimmed methodId, else trimmed mode; null when both are blank, which drops the record from
     * method stats.
     */
    private static String resolveLookupName(JSONObject r) {
        String id = r.optString("methodId", "").trim();
        if (id.isEmpty()) id = r.optString("mode", "").trim();
        if (id.isEmpty()) return null;
        return id;
    }


    /**
     * 把云端 achStats.dailyMap 解析成"日 yyyy-MM-dd → 总秒数"。
     * 值可以是数字（累计秒数），也可以是对象 {t: 秒数}——这里只要时长。
     * 日期键不可解析的都丢弃，避免污染。
     */
    static Map<String, Long> parseDailyMap(JSONObject dailyMap) {
        // A null map yields null, which compute treats the same as having no cloud days.
        if (dailyMap == null) return null;
        Map<String, Long> out = new HashMap<>();
        Iterator<String> it = dailyMap.keys();
        while (it.hasNext()) {
            String k = it.next();
            Calendar c = parseDailyKey(k);
            if (c == null) continue;
            // Values that are neither an object nor a number count as 0, but their day key is
            // still stored.
            Object v = dailyMap.opt(k);
            long t = 0;
            if (v instanceof JSONObject) t = ((JSONObject) v).optLong("t", 0);
            else if (v instanceof Number) t = ((Number) v).longValue();
            if (t < 0) t = 0;
            // 多个键解析成同一天时累加
            String nk = dayKey(c);
            Long prev = out.get(nk);
            out.put(nk, (prev == null ? 0L : prev) + t);
        }
        return out;
    }

    /** 解析 dailyMap 日键，格式为 Date.toString 风格 (e.g. "Thu Jun 05 2025")。
     *  必须用 Locale.US：英文月份/星期名换语言环境会解析失败。 */
    static Calendar parseDailyKey(String raw) {
        if (raw == null) return null;
        Date d;
        try {
            // Any parse exception yields null, and the key is skipped.
            d = new SimpleDateFormat("EEE MMM dd yyyy", Locale.US).parse(raw.trim());
        } catch (Throwable ignore) { d = null; }
        if (d == null) return null;
        Calendar c = Calendar.getInstance();
        c.setTime(d);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c;
    }

    /** "yyyy-MM"。日键 yyyy-MM-dd 前缀即命中。 */
    static String monthKey(Calendar c) {
        // Produces the prefix of every day key in that month, so startsWith selects a month's
        // entries.
        return String.format(Locale.US, "%04d-%02d",
                c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1);
    }

    /**
     * Called only for a non-empty cloud map; fills the 30-day heatmap, this month's and last
     * month's totals and bestStreak from in.dailySec.
     */
    private static void processDailyMap(Insights in, Calendar now) {
        Map<String, Long> daily = in.dailySec;

        // 近 30 天热力图
        in.daily30Sec = new long[30];
        in.daily30Labels = new String[30];
        in.heatmapGoalDays = 0;
        SimpleDateFormat fmt = new SimpleDateFormat("M/d", Locale.US);
        for (int i = 0; i < 30; i++) {
            Calendar c = (Calendar) now.clone();
            // Index 29 is today and index 0 is 29 days ago, matching daily30Keys.
            c.add(Calendar.DATE, -(29 - i));
            Long v = daily.get(dayKey(c));
            long t = v == null ? 0 : v;
            in.daily30Sec[i] = t;
            in.daily30Labels[i] = fmt.format(c.getTime());
            if (t >= GOAL_SEC) in.heatmapGoalDays++;
        }

        // 本月 + 上月累计(扫整个 daily map 而非只最近 30 天)
        int todayDay = now.get(Calendar.DAY_OF_MONTH);
        String curMonthPrefix = monthKey(now);
        Calendar prevMonthStart = (Calendar) now.clone();
        // Only year and month of this clone are read, so Calendar's day clamping at month ends
        // does not matter here.
        prevMonthStart.add(Calendar.MONTH, -1);
        String prevMonthPrefix = monthKey(prevMonthStart);

        for (Map.Entry<String, Long> e : daily.entrySet()) {
            String k = e.getKey();
            long v = e.getValue();
            if (k.startsWith(curMonthPrefix)) {
                in.monthSec += v;
                // Met days are counted for the current month only; last month contributes seconds
                // alone.
                if (v >= GOAL_SEC) in.monthGoalDays++;
            } else if (k.startsWith(prevMonthPrefix)) {
                in.prevMonthSec += v;
            }
        }
        // Example: 36000 s by day 10 gives 3600 s per day.
        in.monthAvgSec = todayDay > 0 ? (in.monthSec / todayDay) : 0;
        if (in.prevMonthSec > 0) {
            // Example: 10000 s last month and 12000 s this month give +20.
            in.monthDeltaPct = (int) Math.round((in.monthSec - in.prevMonthSec) * 100.0 / in.prevMonthSec);
        }

        // 最长连续天数(全 map)
        List<Long> okDays = new ArrayList<>();
        for (Map.Entry<String, Long> e : daily.entrySet()) {
            if (e.getValue() < GOAL_SEC) continue;
            // Keys are re-parsed to local-midnight millis so consecutive days can be measured.
            Calendar c = parseIsoDay(e.getKey());
            if (c != null) okDays.add(c.getTimeInMillis());
        }
        Collections.sort(okDays);
        long best = 0, runLen = 0, prevT = -1;
        for (Long t : okDays) {
            // Rounding the day gap tolerates 23- or 25-hour days. Example: met days 1, 2, 3 and 5
            // form runs of 3 and 1, so best is 3.
            if (runLen > 0 && prevT >= 0 && Math.round((t - prevT) / (double) 86400000L) == 1) {
                runLen++;
            } else runLen = 1;
            prevT = t;
            if (runLen > best) best = runLen;
        }
        in.bestStreak = best;
    }

    /** 30 天热力图对应的日期键(索引与 daily30Sec 对齐)。 */
    public static String[] daily30Keys() {
        // Builds keys from the current clock independently of compute; they line up with
        // daily30Sec when both run on the same day.
        Calendar end = Calendar.getInstance();
        end.set(Calendar.HOUR_OF_DAY, 0);
        end.set(Calendar.MINUTE, 0);
        end.set(Calendar.SECOND, 0);
        end.set(Calendar.MILLISECOND, 0);
        String[] keys = new String[30];
        for (int i = 0; i < 30; i++) {
            Calendar c = (Calendar) end.clone();
            c.add(Calendar.DATE, -(29 - i));
            keys[i] = dayKey(c);
        }
        return keys;
    }

    /** 解析严格 ISO "yyyy-MM-dd" key。parse 失败 → null → 调用方 skip。 */
    private static Calendar parseIsoDay(String key) {
        Date d;
        // Any exception returns null so the caller skips the key.
        try { d = new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(key); }
        catch (Throwable t) { return null; }
        if (d == null) return null;
        Calendar c = Calendar.getInstance();
        c.setTime(d);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c;
    }

    /** 解析 ISO 时间戳(UTC)。含 "." 时按带毫秒格式，否则按无毫秒格式；
     *  失败退到本地 "yyyy-MM-dd HH:mm:ss"，再退到纯日期；都不行返回 null。 */
    static Date parseIso(String iso) {
        // Null or empty input returns null at once, before any pattern is tried.
        if (iso == null || iso.isEmpty()) return null;
        // The pattern is chosen by whether the string contains a dot, i.e. whether milliseconds
        // are present before the literal Z.
        SimpleDateFormat sdf = new SimpleDateFormat(
                iso.contains(".") ? "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'" : "yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        try { return sdf.parse(iso); } catch (Throwable ignore) {}
        try {
            // The fallback patterns use the default time zone, unlike the UTC ISO forms.
            SimpleDateFormat local = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
            return local.parse(iso);
        } catch (Throwable ignore) {}
        try {
            SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            // A date-only string parses to local midnight of that day.
            return day.parse(iso);
        } catch (Throwable ignore) {}
        return null;
    }

    /**
     * Zero padding keeps keys fixed-width, so month prefixes from monthKey match with startsWith.
     */
    public static String dayKey(Calendar c) {
        return String.format(Locale.US, "%04d-%02d-%02d",
                c.get(Calendar.YEAR),
                c.get(Calendar.MONTH) + 1,
                c.get(Calendar.DAY_OF_MONTH));
    }

    /**
     * If today has not met the goal yet, counting starts from yesterday, so an unfinished today
     * does not break the streak. Example: today 300 s, yesterday 700 s, the day before 900 s, then
     * no entry gives 2.
     */
    private static int calcStreak(Map<String, Long> daily) {
        Calendar c = Calendar.getInstance();
        int streak = 0;
        Long today = daily.get(dayKey(c));
        if (today == null || today < GOAL_SEC) c.add(Calendar.DATE, -1);
        while (true) {
            Long v = daily.get(dayKey(c));
            if (v != null && v >= GOAL_SEC) { streak++; c.add(Calendar.DATE, -1); }
            else break;
        }
        return streak;
    }
}
