/*
 * Holds the fixed set of focus-timer methods shipped with the app, each pairing Chinese display
 * text with its timing parameters. It can also turn an entry into a JSON method entry and turn
 * such an entry back into a one-line parameter summary. BUILTINS is the only data source:
 * isBuiltinId scans it by id, and toJson flattens one Builtin, adding a colour stripe that
 * stripeOf picks by id. summaryOf reads any JSON entry using optional lookups with defaults.
 * toJson writes the keys stepMin, chain and targetMin only when they are set, and summaryOf treats
 * a missing key as off, so the two agree on that encoding.
 */
package com.daltelor.phone;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 内置方法目录：每套方法的介绍、参数摘要、推荐场景与备注文案，
 * 并可转换为方法条目 JSON 及生成参数摘要。
 */
public class MethodCatalog {

    /** 内置方法条目。 */
    public static class Builtin {
        /**
         * The key that isBuiltinId matches exactly and that stripeOf switches on to pick a colour
         * pair; the ids in BUILTINS are all distinct.
         */
        public final String id;
        public final String name;
        public final String desc;     // 一句话说明（副标题用）
        public final String intro;    // 原理介绍
        public final String params;   // 参数摘要
        public final String scene;    // 推荐场景（tip 角标用）
        public final String note;     // 备注/适配建议
        /**
         * Either "countup" or "countdown" in BUILTINS; summaryOf returns fixed text for "countup"
         * and ignores every other field.
         */
        public final String timerType;
        public final int focusMin;
        public final int restMin;
        /**
         * Number of focus/rest rounds; summaryOf shows the round count and long rest only when
         * this is greater than 1.
         */
        public final int cycles;
        public final int longRestMin;
        public final boolean strictDefault;
        public final boolean randomCue;
        /**
         * Bounds in seconds for the random cue interval; they matter only when randomCue is true,
         * so the 45/90 in the other entries never reach a summary.
         */
        public final int cueMinSec;
        public final int cueMaxSec;
        /**
         * Written into the randomCue JSON object; the random-cue entry uses "triple", and all the
         * others use "double".
         */
        public final String vibPattern;
        // 每轮递增的专注分钟数，0=不递进
        public final int stepMin;
        // 是否为番茄链
        public final boolean chain;
        // 今日专注目标分钟数，0=不用日目标
        public final int targetMin;

        /**
         * The plain-method constructor: it passes 0, false and 0 for stepMin, chain and targetMin,
         * so toJson leaves those keys out.
         */
        Builtin(String id, String name, String desc, String intro, String params,
                String scene, String note, String timerType, int focusMin, int restMin,
                int cycles, int longRestMin, boolean strictDefault, boolean randomCue,
                int cueMinSec, int cueMaxSec, String vibPattern) {
            this(id, name, desc, intro, params, scene, note, timerType, focusMin, restMin,
                 cycles, longRestMin, strictDefault, randomCue, cueMinSec, cueMaxSec, vibPattern, 0, false, 0);
        }

        // 带递进、连链、日目标参数的构造
        Builtin(String id, String name, String desc, String intro, String params,
                String scene, String note, String timerType, int focusMin, int restMin,
                int cycles, int longRestMin, boolean strictDefault, boolean randomCue,
                int cueMinSec, int cueMaxSec, String vibPattern, int stepMin,
                boolean chain, int targetMin) {
            this.id = id;
            this.name = name;
            this.desc = desc;
            this.intro = intro;
            this.params = params;
            this.scene = scene;
            this.note = note;
            this.timerType = timerType;
            this.focusMin = focusMin;
            this.restMin = restMin;
            this.cycles = cycles;
            this.longRestMin = longRestMin;
            this.strictDefault = strictDefault;
            this.randomCue = randomCue;
            this.cueMinSec = cueMinSec;
            this.cueMaxSec = cueMaxSec;
            this.vibPattern = vibPattern;
            this.stepMin = stepMin;
            this.chain = chain;
            this.targetMin = targetMin;
        }
    }

    /** 全部内置方法。 */
    public static final Builtin[] BUILTINS = new Builtin[]{
        new Builtin("free", "普通模式", "自由正计时专注",
            "不限时长的自由专注，随时开始、随时结束，手环正计时记录。",
            "正计时 · 无固定时长",
            "不确定要专注多久的任务、临时起意的学习与工作。",
            "手环端原有模式，无计时参数。",
            "countup", 0, 0, 1, 15, false, false, 45, 90, "double"),
        new Builtin("pomodoro", "番茄钟", "自定义倒计时专注",
            "经典番茄节奏：短时专注 + 短休息循环，降低启动门槛，适合对抗拖延。",
            "推荐 25 分钟专注 + 5 分钟休息 ×4 循环后长休 15 分钟（手环上可自定义时长）",
            "启动困难、任务碎片化、需要外部节奏带动的工作学习。",
            "手环端保留时间滑轮自定义，卡片参数为推荐值。",
            "countdown", 25, 5, 4, 15, false, false, 45, 90, "double"),
        new Builtin("m_52_17", "52/17 法则", "工作 52 分钟休 17 分钟",
            "深度工作与充分恢复的平衡：52 分钟全力投入，17 分钟彻底放松。",
            "专注 52 分钟 / 休息 17 分钟 / 单次循环",
            "写作、编程、研究等需要长时间深度投入的任务。",
            "休息期间建议离开座位，不看屏幕。",
            "countdown", 52, 17, 1, 15, false, false, 45, 90, "double"),
        new Builtin("m_ultradian", "90 分钟超昼夜节律", "顺应 90 分钟生理节律",
            "人的注意力以约 90 分钟为一个生理周期起伏，顺周期工作而非硬撑。",
            "专注 90 分钟 / 休息 20 分钟 / 单次循环",
            "有整块时间可安排时的攻坚任务，如备考、创作、方案设计。",
            "需要一个相对不被打扰的完整时间段。",
            "countdown", 90, 20, 1, 15, false, false, 45, 90, "double"),
        new Builtin("m_random_cue", "随机提示音法", "随机提示微休息",
            "专注过程中，手环以随机间隔（默认 3–5 分钟，手环端可调整区间）三短震一次并亮屏提示。"
                + "每次提示是一个「微休息」信号：闭眼休息 10 秒，让眼睛和大脑短暂放松，然后继续专注。"
                + "随机的意义在于无法预测，短暂休息不打断心流。",
            "专注 45 分钟 / 休息 10 分钟 / 提示间隔默认 3–5 分钟随机（手环端可调整）",
            "阅读、刷题、背诵、听课笔记等需要长时间保持状态的任务；也适合长时间用眼的场景。",
            "提示为三短震，与其它震动区分；建议关闭手环设置中的「异动提醒」以免混淆。",
            "countdown", 45, 10, 1, 15, false, true, 180, 300, "triple"),
        new Builtin("m_50_10", "50/10 深度番茄", "进入状态后的加长番茄",
            "番茄钟进阶版：进入状态后用 50 分钟深度专注搭配 10 分钟休息，两轮后长休。",
            "专注 50 分钟 / 休息 10 分钟 / ×2 循环后长休 15 分钟",
            "已经能轻松完成 25 分钟番茄、需要更长连续深度时间的工作学习。",
            "初学者建议先从 25 分钟番茄钟起步。",
            "countdown", 50, 10, 2, 15, false, false, 45, 90, "double"),
        new Builtin("m_15_start", "15 分钟启动法", "最小承诺骗过拖延",
            "只承诺 15 分钟：用最小的心理成本骗过拖延，启动后往往会自然继续做下去。",
            "专注 15 分钟 / 休息 5 分钟 / 单次循环",
            "严重拖延、迟迟无法开始的任务；也适合状态低谷期重建节奏。",
            "15 分钟结束后想继续，直接再开一轮即可。",
            "countdown", 15, 5, 1, 15, false, false, 45, 90, "double"),
        // 递进专注法：短轮次先降启动门槛，后续每轮加长 stepMin 分钟。
        new Builtin("m_progressive", "递进专注法", "5 分钟起步，每轮加长 5 分钟",
            "递进专注法把「坐不住」拆成能完成的台阶：第一轮只有 5 分钟，毫无压力；"
                + "之后每轮自动加长 5 分钟，像爬坡一样把专注时长一点点抬上去。"
                + "短轮次先帮你骗过启动阻力，等注意力热起来，后面的长轮次反而顺理成章。"
                + "默认 6 轮从 5 分钟递进到 30 分钟，全程约 105 分钟；中途想停就停，下次从头再来即可，破窗没有惩罚。",
            "专注 5 分钟起步 / 每轮 +5 分钟 / 休息 5 分钟 / ×6 轮（5→10→15→20→25→30 分钟）",
            "注意力容易被手机切碎、连 25 分钟番茄都坐不住的阶段，用它把单轮时长一级级练上去。",
            "手环端每轮开始时自动重算时长；能稳定走完 6 轮后，可换番茄钟或 50/10 巩固节奏。",
            "countdown", 5, 5, 6, 15, false, false, 45, 90, "double", 5, false, 0),
        // 番茄链：每天完整走完一串即续链（chain=true）。
        new Builtin("m_chain", "番茄链", "每天一串完整番茄，连链不断",
            "番茄链借用「别断链」的习惯养成机制：每天完整走完一串番茄（默认 25 分钟专注加 "
                + "5 分钟休息共 4 轮，最后长休 20 分钟）就算续上一天；完成当天全链，连链天数加一，"
                + "中途提前结束则当天断链、连链清零。它把抽象的「坚持」变成一条看得见的链："
                + "你不用追求完美，只需要每天把这一串走完。",
            "专注 25 分钟 / 休息 5 分钟 / ×4 轮为 1 链 / 长休 20 分钟",
            "需要建立稳定日常节奏的人，把「每天一串」当成最低承诺，状态好可以再加一轮。",
            "连链统计在手环总结页和记录页可见；当天完成过完整一串后再次放弃不会重复断链。",
            "countdown", 25, 5, 4, 20, false, false, 45, 90, "double", 0, true, 0),
        // 目标倒推法：按今日专注目标 targetMin 自动倒推轮数。
        new Builtin("m_target", "目标倒推法", "定今日总目标，自动倒推轮数",
            "目标倒推法不数「做了几轮」，而是盯住「今天还要多少分钟」：先定一个今日专注总目标"
                + "（默认 120 分钟），开始时手环读取今天已完成的时长，自动倒推出还需要几轮（每轮默认 "
                + "30 分钟）。已完成越多、排的轮数越少；今天达标后再开始，只会排 1 轮巩固。目标"
                + "感替代了轮次感，适合按「产出总量」而非「坐了多久」来管理一天。",
            "今日目标 120 分钟 / 每轮专注 30 分钟 / 休息 5 分钟 / 最多 4 轮，轮数随完成进度自动收缩",
            "备考冲刺、赶稿这类有明确每日总投入要求的阶段，目标别定太高，先从 60 到 120 分钟起步。",
            "手环准备页会显示「今日已专注 / 目标」；全部轮次走完仍未达标时，总结页会提示还差多少。",
            "countdown", 30, 5, 4, 15, false, false, 45, 90, "double", 0, false, 120)
    };

    /** 是否为内置方法 id。 */
    public static boolean isBuiltinId(String id) {
        // A null id returns false without scanning; matching is exact and case-sensitive.
        if (id == null) return false;
        for (Builtin b : BUILTINS) if (b.id.equals(id)) return true;
        return false;
    }

    // 条纹颜色（stripe=[color1, color2]），按 id 显式给出。
    private static String[] stripeOf(String id) {
        // Switching on a null String throws NullPointerException, so callers must pass a non-null
        // id. Each id in BUILTINS has a case here, so every built-in gets a stripe, and each call
        // returns a fresh array.
        switch (id) {
            case "free":        return new String[]{"#3FB950", "#2EA043"};
            case "pomodoro":    return new String[]{"#D29922", "#B8860B"};
            case "m_52_17":     return new String[]{"#58A6FF", "#1F6FEB"};
            case "m_ultradian": return new String[]{"#9C27B0", "#6A1B9A"};
            case "m_random_cue":return new String[]{"#FF9800", "#F57C00"};
            case "m_50_10":     return new String[]{"#00BCD4", "#0097A7"};
            case "m_15_start":  return new String[]{"#EF5350", "#D32F2F"};
            case "m_progressive":return new String[]{"#4CAF50", "#1B5E20"};
            case "m_chain":     return new String[]{"#E91E63", "#AD1457"};
            case "m_target":    return new String[]{"#FF5722", "#E64A19"};
            default:            return null; // 未知 id 无条纹
        }
    }

    /** 单套内置方法 → 方法条目 JSON（随机提示收纳在 randomCue 对象中）。 */
    public static JSONObject toJson(Builtin b) {
        // The JSON object is created before the try, so a JSONObject is always returned even if a
        // put fails.
        JSONObject o = new JSONObject();
        // Any exception is swallowed, and the keys written before it stay in the returned object.
        try {
            o.put("id", b.id);
            o.put("name", b.name);
            o.put("desc", b.desc);
            o.put("intro", b.intro);
            o.put("tip", b.scene);            // 角标 = 推荐场景
            o.put("timerType", b.timerType);
            o.put("focusMin", b.focusMin);
            o.put("restMin", b.restMin);
            o.put("cycles", b.cycles);
            o.put("longRestMin", b.longRestMin);
            o.put("strictDefault", b.strictDefault);
            // 仅递进方法携带 stepMin
            if (b.stepMin > 0) o.put("stepMin", b.stepMin);
            // 仅番茄链携带 chain
            if (b.chain) o.put("chain", true);
            // 仅目标倒推法携带 targetMin
            if (b.targetMin > 0) o.put("targetMin", b.targetMin);
            // The randomCue object is always attached, even when disabled; summaryOf reads its
            // interval only when enabled is true.
            JSONObject cue = new JSONObject();
            cue.put("enabled", b.randomCue);
            cue.put("minSec", b.cueMinSec);
            cue.put("maxSec", b.cueMaxSec);
            cue.put("vibPattern", b.vibPattern);
            o.put("randomCue", cue);
            // Only ids without a case in stripeOf lose the stripe key; every built-in has one.
            String[] stripe = stripeOf(b.id);
            if (stripe != null) o.put("stripe", new JSONArray(stripe));
            // These markers let a consumer tell built-in entries from other method entries.
            o.put("builtIn", true);
            o.put("version", 1);
        } catch (Throwable e) {
            // 忽略
        }
        return o;
    }

    /** 由方法条目 JSON 生成参数摘要。 */
    public static String summaryOf(JSONObject m) {
        // A missing timerType counts as countdown, so an entry without the key still gets a timed
        // summary.
        String timerType = m.optString("timerType", "countdown");
        // Returns the same text as the "free" entry's params field, and drops any cue, strict or
        // step settings.
        if ("countup".equals(timerType)) return "正计时 · 无固定时长";
        StringBuilder sb = new StringBuilder();
        // The defaults 25 and 5 apply only when the keys are absent; every toJson entry carries
        // both.
        sb.append("专注 ").append(m.optInt("focusMin", 25)).append(" 分钟");
        sb.append(" / 休息 ").append(m.optInt("restMin", 5)).append(" 分钟");
        // For example, pomodoro (cycles 4) gives "专注 25 分钟 / 休息 5 分钟 / ×4 循环 / 长休 15 分钟", while
        // m_52_17 (cycles 1) stops after "休息 17 分钟".
        int cycles = m.optInt("cycles", 1);
        if (cycles > 1) {
            sb.append(" / ×").append(cycles).append(" 循环");
            sb.append(" / 长休 ").append(m.optInt("longRestMin", 15)).append(" 分钟");
        }
        JSONObject cue = m.optJSONObject("randomCue");
        // The cue suffix is added only when the randomCue object exists and enabled is true; for
        // built-ins that is only m_random_cue.
        if (cue != null && cue.optBoolean("enabled", false)) {
            int cmin = cue.optInt("minSec", 180);
            int cmax = cue.optInt("maxSec", 300);
            // 整分钟时按分钟显示，否则按秒显示
            if (cmin >= 60 && cmax >= 60 && cmin % 60 == 0 && cmax % 60 == 0) {
                // For m_random_cue, 180 and 300 both divide by 60, so the text becomes "提示 3–5
                // 分钟随机".
                sb.append(" / 提示 ").append(cmin / 60).append("–").append(cmax / 60).append(" 分钟随机");
            } else {
                // If either bound is under 60 or not a whole minute, both are shown in seconds;
                // for example, 90 and 150 give "提示 90–150 秒随机".
                sb.append(" / 提示 ").append(cmin).append("–").append(cmax).append(" 秒随机");
            }
        }
        // The strict marker is added only when strictDefault is true, which no built-in sets.
        if (m.optBoolean("strictDefault", false)) sb.append(" / 严格");
        int stepMin = m.optInt("stepMin", 0);
        // m_progressive has stepMin 5 and six rounds, so its summary ends "/ ×6 循环 / 长休 15 分钟 / 每轮
        // +5 分钟递进".
        if (stepMin > 0) sb.append(" / 每轮 +").append(stepMin).append(" 分钟递进");
        // The chain flag is tested only for true, matching toJson, which writes the key only for
        // m_chain.
        if (m.optBoolean("chain", false)) sb.append(" / 番茄链");
        int targetMin = m.optInt("targetMin", 0);
        // m_target gives "专注 30 分钟 / 休息 5 分钟 / ×4 循环 / 长休 15 分钟 / 今日目标 120 分钟".
        if (targetMin > 0) sb.append(" / 今日目标 ").append(targetMin).append(" 分钟");
        // Suffixes always follow a fixed order: cycles, cue, strict, step, chain, then target.
        return sb.toString();
    }
}
