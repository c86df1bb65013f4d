/*
 * Keeps one JSON backup in the app's private files directory and folds each incoming backup into
 * it. saveMerged loads the stored object, merge combines it with the incoming one field by field,
 * and save writes the result back. Records with an id are deduplicated, stats are combined by
 * maximum or OR, and achievements by OR or first value kept. mergeDevices rebuilds a device list
 * keyed by code from DeviceInfo sources, each side's devices array, its top-level deviceCode and
 * per-record tags. devices and describeDeviceNames reuse it for display, and names fall back to
 * BandDevice's width-based model labels.
 */
package com.daltelor.phone;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class BackupStore {
    /**
     * save, load and exists all resolve this name under getFilesDir, so changing it leaves any
     * earlier backup unread.
     */
    private static final String FILE_NAME = "daltelor-backup.json";

    /**
     * Replaces the whole file with obj's compact JSON in UTF-8; a null obj or any I/O error is
     * caught and reported as false instead of being thrown.
     */
    public static boolean save(Context ctx, JSONObject obj) {
        File f = new File(ctx.getFilesDir(), FILE_NAME);
        try (FileOutputStream fos = new FileOutputStream(f)) {
            fos.write(obj.toString().getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (Throwable e) { return false; }
    }

    /**
     * Returns null when the file is absent, cannot be read or does not parse as a JSON object, so
     * callers treat all three the same.
     */
    public static JSONObject load(Context ctx) {
        File f = new File(ctx.getFilesDir(), FILE_NAME);
        if (!f.exists()) return null;
        try (FileInputStream fis = new FileInputStream(f)) {
            // The buffer is sized from the file length, and the loop keeps reading until it is
            // full or the stream stops early; only the off bytes actually read are decoded.
            byte[] buf = new byte[(int) f.length()];
            int off = 0;
            while (off < buf.length) {
                int r = fis.read(buf, off, buf.length - off);
                if (r <= 0) break; off += r;
            }
            return new JSONObject(new String(buf, 0, off, StandardCharsets.UTF_8));
        } catch (Throwable e) { return null; }
    }

    /**
     * Without sources, tagSource writes an empty deviceCode and width 0 onto untagged records, and
     * no device gets a fresh lastBackupTs.
     */
    public static JSONObject merge(JSONObject a, JSONObject b) {
        return merge(a, b, null, null);
    }

    /**
     * A null side returns the other side unchanged. Otherwise both inputs are modified in place:
     * records are tagged, and a-side records may gain fields from b. The output array holds those
     * same record objects. Any exception returns a.
     */
    public static JSONObject merge(JSONObject a, JSONObject b,
                                   DeviceInfo sourceA, DeviceInfo sourceB) {
        if (a == null) return b;
        if (b == null) return a;
        try {
            JSONObject out = new JSONObject();

            JSONArray ra = a.optJSONArray("records");
            JSONArray rb = b.optJSONArray("records");
            JSONArray merged = new JSONArray();
            // byId only ever holds a-side records, so a b record whose id already appeared earlier
            // in b finds no target and is dropped without filling anything.
            Set<String> seen = new HashSet<>();
            Map<String, JSONObject> byId = new HashMap<>();
            if (ra != null) for (int i = 0; i < ra.length(); i++) {
                JSONObject r = ra.optJSONObject(i);
                if (r != null) {
                    tagSource(r, sourceA);
                    merged.put(r);
                    String id = r.optString("id", "");
                    if (!id.isEmpty()) { seen.add(id); byId.put(id, r); }
                }
            }
            if (rb != null) for (int i = 0; i < rb.length(); i++) {
                JSONObject r = rb.optJSONObject(i);
                if (r == null) continue;
                tagSource(r, sourceB);
                String id = r.optString("id", "");
                // Records without an id are always appended, so they are never deduplicated.
                if (id.isEmpty()) { merged.put(r); continue; }
                // On a duplicate id, a's record is kept, and b can only fill gaps. For example, a
                // mood of 0 with b's 3 becomes 3, while a's 2 stays 2. An empty deviceCode takes
                // b's code and width together; after tagging, that happens only when sourceA was
                // null or had an empty code.
                if (seen.contains(id)) {
                    JSONObject lr = byId.get(id);
                    if (lr != null && lr.optInt("mood", 0) == 0 && r.optInt("mood", 0) > 0)
                        lr.put("mood", r.optInt("mood", 0));
                    if (lr != null && lr.optString("deviceCode", "").isEmpty()
                            && !r.optString("deviceCode", "").isEmpty()) {
                        lr.put("deviceCode", r.optString("deviceCode", ""));
                        lr.put("deviceWidth", r.optInt("deviceWidth", 0));
                    }
                } else { merged.put(r); seen.add(id); }
            }
            out.put("records", merged);

            // A side missing achStats yields the other side's object as it is. With both present,
            // counters take the larger value rather than the sum, so 10 and 7 sessions give 10.
            // Flags are ORed.
            JSONObject sa = a.optJSONObject("achStats"), sb = b.optJSONObject("achStats");
            if (sb != null && sa == null) out.put("achStats", sb);
            else if (sa != null && sb != null) {
                JSONObject s = new JSONObject();
                for (String k : new String[]{"totalSessions", "normalCount", "pomodoroCount",
                        "totalDuration", "netDuration", "maxSingleDuration", "maxNetRate"}) s.put(k, Math.max(sa.optLong(k, 0), sb.optLong(k, 0)));
                for (String k : new String[]{"bullseye", "oclock", "afternoon", "golden_hour", "owl", "early_bird"}) s.put(k, sa.optBoolean(k, false) || sb.optBoolean(k, false));
                // Each day is normalised to a {t, n} object, and the two sides are combined per
                // field by maximum. For example, a bare number 5 and {t:3,n:8} give t = max(5,3) =
                // 5 and n = max(5,8) = 8.
                JSONObject da = sa.optJSONObject("dailyMap"), db = sb.optJSONObject("dailyMap"), dm = new JSONObject();
                if (da != null) for (Iterator<String> it = da.keys(); it.hasNext(); ) { String k = it.next(); Object av = da.opt(k); dm.put(k, new JSONObject().put("t", dailyT(av)).put("n", dailyN(av))); }
                if (db != null) for (Iterator<String> it = db.keys(); it.hasNext(); ) {
                    String k = it.next(); Object bv = db.opt(k);
                    long bt = dailyT(bv), bn = dailyN(bv); Object av = dm.opt(k);
                    if (av == null) dm.put(k, new JSONObject().put("t", bt).put("n", bn));
                    else ((JSONObject) av).put("t", Math.max(dailyT(av), bt)).put("n", Math.max(dailyN(av), bn));
                }
                s.put("dailyMap", dm); out.put("achStats", s);
            } else if (sa != null) out.put("achStats", sa);

            // Every key from a is copied first. Boolean b values are ORed with a's, where a
            // non-boolean a value counts as false. Other b values only fill keys a lacks. The key
            // is left out when neither side has it.
            JSONObject aa = a.optJSONObject("achievements"), ab = b.optJSONObject("achievements");
            if (aa != null || ab != null) {
                JSONObject ach = new JSONObject();
                if (aa != null) for (Iterator<String> it = aa.keys(); it.hasNext(); ) { String k = it.next(); Object v = aa.opt(k); if (v != null) ach.put(k, v); }
                if (ab != null) for (Iterator<String> it = ab.keys(); it.hasNext(); ) {
                    String k = it.next(); Object bv = ab.opt(k); if (bv == null) continue;
                    if (bv instanceof Boolean) { Object av = ach.opt(k); ach.put(k, av instanceof Boolean && (Boolean) av || (Boolean) bv); }
                    else { if (!ach.has(k)) ach.put(k, bv); }
                }
                out.put("achievements", ach);
            }
            out.put("activated", a.optBoolean("activated", false) || b.optBoolean("activated", false));
            // deviceCode：优先取传入方的，没有再用已存档的
            String dc = b.optString("deviceCode", "");
            if (dc.isEmpty()) dc = a.optString("deviceCode", "");
            out.put("deviceCode", dc);

            // 设备清单：合并两份带的 devices[] + 每条记录自带的 deviceCode/Width。
            out.put("devices", mergeDevices(a, b, sourceA, sourceB));

            // 传入方设备就是合并结果的 deviceCode 时，把它的 lastBackupTs 刷成当前时间。
            if (sourceB != null && !sourceB.code.isEmpty() && sourceB.code.equals(dc))
                touchDevice(out.optJSONArray("devices"), sourceB.code, System.currentTimeMillis());
            return out;
        } catch (Throwable e) { return a; }
    }

    // ── 多设备身份合并 ─────────────────────────────────────

    /** 给每条 record 打上来源设备。已带 deviceCode 的不覆盖。 */
    private static void tagSource(JSONObject r, DeviceInfo src) {
        // An empty deviceCode counts as untagged, so a record written with an empty code by a null
        // source can be tagged again by a later merge. A negative width is clamped to 0.
        if (r == null) return;
        if (!r.optString("deviceCode", "").isEmpty()) return;  // 已有标不覆盖
        try {
            r.put("deviceCode", src != null ? src.code : "");
            r.put("deviceWidth", src != null ? Math.max(0, src.width) : 0);
        } catch (Throwable ignored) {}
    }

    /**
     * An empty or null name falls back to the width-based model label. The unknown-model label is
     * stored as an empty string so that later sources and deviceLabel can still supply a name.
     */
    private static JSONObject deviceEntry(String code, String name, int width, long lastBackupTs) {
        JSONObject d = new JSONObject();
        try {
            d.put("code", code);
            // name 显式传入就用，否则按宽度归纳型号；未知型号不落名。
            String n = (name != null && !name.isEmpty()) ? name : BandDevice.modelName(width);
            d.put("name", "未知型号".equals(n) ? "" : n);
            d.put("width", Math.max(0, width));
            d.put("lastBackupTs", lastBackupTs);
        } catch (Throwable ignored) {}
        return d;
    }

    /**
     * 合并 devices[]：按 code 去重，a 侧先入、b 侧后入。
     * 每侧依次收：来源设备、自带 devices[]、顶层 deviceCode、记录上的 deviceCode/Width。
     */
    private static JSONArray mergeDevices(JSONObject a, JSONObject b,
                                          DeviceInfo sourceA, DeviceInfo sourceB) {
        // Insertion order puts a-side devices first in the output, which describeDeviceNames
        // relies on when a backup has no records. DeviceInfo sources may overwrite width and name,
        // while the array and record passes only fill gaps.
        Map<String, JSONObject> byCode = new LinkedHashMap<>();
        // a 侧：先用 sourceA，再收 a 自己的 devices[]/deviceCode/records
        addDevice(byCode, sourceA, false);
        collectDevices(byCode, a.optJSONArray("devices"));
        String ac = a.optString("deviceCode", "");
        // A top-level code not yet listed gets its width from the first devices entry with that
        // code, or else from the first record carrying it with a positive width.
        if (!ac.isEmpty() && !byCode.containsKey(ac))
            addDevice(byCode, new DeviceInfo(ac, "", widthOfCode(a, ac)), false);
        collectRecordDevices(byCode, a.optJSONArray("records"));

        // b 侧
        addDevice(byCode, sourceB, true);
        // sourceB was registered just above with isBackup true, so its entry carries the current
        // time; the devices arrays can only raise lastBackupTs after that.
        collectDevices(byCode, b.optJSONArray("devices"));
        String bc = b.optString("deviceCode", "");
        if (!bc.isEmpty() && !byCode.containsKey(bc))
            addDevice(byCode, new DeviceInfo(bc, "", widthOfCode(b, bc)), false);
        collectRecordDevices(byCode, b.optJSONArray("records"));

        // Entries come out in first-seen code order, one entry per code.
        JSONArray arr = new JSONArray();
        for (JSONObject d : byCode.values()) arr.put(d);
        return arr;
    }

    /**
     * An empty code with a positive width gets the key "width:" plus the width, so 336 becomes
     * "width:336"; with width 0 or less the source is skipped. For an existing entry, a positive
     * width and a non-empty name overwrite the stored values, and isBackup restamps lastBackupTs.
     */
    private static void addDevice(Map<String, JSONObject> byCode, DeviceInfo src, boolean isBackup) {
        if (src == null) return;
        String code = src.code;
        if (code.isEmpty() && src.width > 0) code = "width:" + src.width;
        if (code.isEmpty()) return;
        JSONObject cur = byCode.get(code);
        if (cur == null) {
            byCode.put(code, deviceEntry(code, src.name, src.width,
                    isBackup ? System.currentTimeMillis() : 0L));
        } else {
            try {
                if (src.width > 0) cur.put("width", src.width);
                if (!src.name.isEmpty()) cur.put("name", src.name);
                if (isBackup) cur.put("lastBackupTs", System.currentTimeMillis());
            } catch (Throwable ignored) {}
        }
    }

    /**
     * Entries without a code are ignored. For a repeated code, width and name are filled only when
     * missing, and lastBackupTs keeps the larger value.
     */
    private static void collectDevices(Map<String, JSONObject> byCode, JSONArray devices) {
        if (devices == null) return;
        for (int i = 0; i < devices.length(); i++) {
            JSONObject d = devices.optJSONObject(i);
            if (d == null) continue;
            String code = d.optString("code", "");
            if (code.isEmpty()) continue;
            JSONObject cur = byCode.get(code);
            if (cur == null) {
                byCode.put(code, deviceEntry(code, d.optString("name", ""),
                        d.optInt("width", 0), d.optLong("lastBackupTs", 0L)));
            } else {
                try {
                    // width/name 缺则补齐；lastBackupTs 取最新
                    if (cur.optInt("width", 0) <= 0 && d.optInt("width", 0) > 0)
                        cur.put("width", d.optInt("width", 0));
                    if (cur.optString("name", "").isEmpty() && !d.optString("name", "").isEmpty())
                        cur.put("name", d.optString("name", ""));
                    if (d.optLong("lastBackupTs", 0L) > cur.optLong("lastBackupTs", 0L))
                        cur.put("lastBackupTs", d.optLong("lastBackupTs", 0L));
                } catch (Throwable ignored) {}
            }
        }
    }

    /** 兜底兼容老数据：devices[] 没覆盖到的 code 从记录上补出。 */
    private static void collectRecordDevices(Map<String, JSONObject> byCode, JSONArray records) {
        // Codes found only on records get lastBackupTs 0 and a name derived from the record's
        // width; for known codes, only a missing width is supplied.
        if (records == null) return;
        for (int i = 0; i < records.length(); i++) {
            JSONObject r = records.optJSONObject(i);
            if (r == null) continue;
            String code = r.optString("deviceCode", "");
            if (code.isEmpty()) continue;
            int w = r.optInt("deviceWidth", 0);
            JSONObject cur = byCode.get(code);
            if (cur == null) {
                byCode.put(code, deviceEntry(code, "", w, 0L));
            } else if (cur.optInt("width", 0) <= 0 && w > 0) {
                try { cur.put("width", w); } catch (Throwable ignored) {}
            }
        }
    }

    /**
     * The first devices entry with a matching code decides, even when its width is 0; only if no
     * entry matches are records scanned for a positive width. A null object gives 0.
     */
    private static int widthOfCode(JSONObject o, String code) {
        JSONArray devices = o == null ? null : o.optJSONArray("devices");
        if (devices != null) for (int i = 0; i < devices.length(); i++) {
            JSONObject d = devices.optJSONObject(i);
            if (d != null && code.equals(d.optString("code", ""))) return d.optInt("width", 0);
        }
        JSONArray records = o == null ? null : o.optJSONArray("records");
        if (records != null) for (int i = 0; i < records.length(); i++) {
            JSONObject r = records.optJSONObject(i);
            if (r != null && code.equals(r.optString("deviceCode", ""))) {
                int w = r.optInt("deviceWidth", 0);
                if (w > 0) return w;
            }
        }
        return 0;
    }

    /** 在已合并的 devices 里把该 code 设备的 lastBackupTs 刷成 now。 */
    private static void touchDevice(JSONArray devices, String code, long now) {
        // mergeDevices leaves at most one entry per code, so stopping at the first match updates
        // the only one.
        if (devices == null || code == null || code.isEmpty()) return;
        for (int i = 0; i < devices.length(); i++) {
            JSONObject d = devices.optJSONObject(i);
            if (d != null && code.equals(d.optString("code", ""))) {
                try { d.put("lastBackupTs", now); } catch (Throwable ignored) {}
                return;
            }
        }
    }

    /** 外部只读：取备份里 devices 清单（逐 code 去重）。读不到给空列表。 */
    public static List<JSONObject> devices(JSONObject b) {
        // Merging b with an empty object and no sources applies the same collection rules to a
        // single backup. The returned objects are new entries built by deviceEntry, not b's own.
        List<JSONObject> out = new ArrayList<>();
        if (b == null) return out;
        JSONArray dv = mergeDevices(b, new JSONObject(), null, null);
        for (int i = 0; i < dv.length(); i++) {
            JSONObject d = dv.optJSONObject(i);
            if (d != null) out.add(d);
        }
        return out;
    }

    /** 设备名兜底：name 显式 > 宽度归纳 > "设备 <code 末 6 位>" > "未知设备"。 */
    public static String deviceLabel(String code, int width, String name) {
        if (name != null && !name.isEmpty()) return name;
        String n = BandDevice.modelName(width);
        if (width > 0 && !"未知型号".equals(n)) return n;
        // With no name and an unknown width, a code such as "A1B2C3D4" becomes a label ending in
        // its last six characters, "B2C3D4".
        if (code != null && !code.isEmpty()) return "设备 " + shortCode(code);
        return "未知设备";
    }

    /**
     * Codes of six characters or fewer are returned whole.
     */
    private static String shortCode(String code) {
        return code.length() > 6 ? code.substring(code.length() - 6) : code;
    }

    /**
     * 描述备份里记录所属的设备。
     * 记录按 deviceCode 分组，取记录数最多的设备名；
     * 无记录 → 退回 devices[] 第一个设备的名字。
     */
    public static String describeDeviceNames(JSONObject backup) {
        // Records without a deviceCode are counted under the empty key. The label map keeps the
        // label from the last record of each code, so that record's width decides the name.
        Map<String, Integer> count = new LinkedHashMap<>();
        Map<String, String> label = new HashMap<>();
        if (backup != null) {
            JSONArray records = backup.optJSONArray("records");
            if (records != null) for (int i = 0; i < records.length(); i++) {
                JSONObject r = records.optJSONObject(i);
                if (r == null) continue;
                String code = r.optString("deviceCode", "");
                count.put(code, (count.containsKey(code) ? count.get(code) : 0) + 1);
                label.put(code, deviceLabel(code, r.optInt("deviceWidth", 0), ""));
            }
        }
        // Only a strictly larger count replaces the leader, so ties go to the code seen first. For
        // example, codes X, Y, Y, X leave X on top with 2.
        String top = null; int topN = 0;
        for (Map.Entry<String, Integer> e : count.entrySet()) if (e.getValue() > topN) { topN = e.getValue(); top = e.getKey(); }
        if (top != null) return label.get(top);
        // 无记录时按设备清单首个展示
        List<JSONObject> ds = devices(backup);
        if (!ds.isEmpty()) {
            JSONObject d = ds.get(0);
            return deviceLabel(d.optString("code", ""), d.optInt("width", 0),
                    d.optString("name", ""));
        }
        return "未知设备";
    }

    /**
     * 写入入口：读旧档 → 合并 → 保存。
     * 用这个而非裸 {@link #save(Context, JSONObject)}，磁盘上已有的数据按 merge 规则保留。
     * 返回是否写成功。
     */
    public static boolean saveMerged(Context ctx, JSONObject incoming) {
        // With no source, untagged records on both sides receive an empty deviceCode.
        return saveMerged(ctx, incoming, null);
    }

    /**
     * 同上，带传入方设备源：记录已带 deviceCode 则保留，否则用 source 标注。
     */
    public static boolean saveMerged(Context ctx, JSONObject incoming, DeviceInfo source) {
        // A missing or unreadable file makes load return null, and merge then returns incoming
        // alone, which replaces the file. merged is null only when incoming is also null; then
        // nothing is written and false is returned.
        JSONObject local = load(ctx);
        // 两侧用同一来源标注
        JSONObject merged = merge(local, incoming, source, source);
        return merged != null && save(ctx, merged);
    }

    /**
     * code and name are normalised to empty strings so callers can test isEmpty without null
     * checks. width is stored as given; deviceEntry and tagSource clamp it to 0 or more.
     */
    public static final class DeviceInfo {
        public final String code;  // 设备码
        public final String name;  // 设备名（可为空串）
        public final int width;    // 设计宽
        public DeviceInfo(String code, String name, int width) {
            this.code = code == null ? "" : code;
            this.name = name == null ? "" : name;
            this.width = width;
        }
    }

    /**
     * 由同步上下文构建 DeviceInfo：code 取 nodeId；
     * designWidth 不大于 0 时按节点名猜宽度。
     * code 与宽度都拿不到则返回 null。
     */
    public static DeviceInfo sourceFor(String nodeId, String nodeName, int designWidth) {
        // A positive designWidth wins over the name guess. For example, designWidth 0 with a name
        // guessed as 212 gives 212. The name is passed through, and a null name becomes an empty
        // string.
        String code = nodeId == null ? "" : nodeId;
        Integer fromName = BandDevice.guessWidthFromName(nodeName);
        int width = designWidth > 0 ? designWidth : (fromName == null ? 0 : fromName);
        if (code.isEmpty() && width <= 0) return null;
        return new DeviceInfo(code, nodeName, width);
    }

    /**
     * Accepts both the {t, n} object form and a bare number; anything else counts as 0.
     */
    private static long dailyT(Object v) {
        if (v instanceof JSONObject) return ((JSONObject) v).optLong("t", 0);
        if (v instanceof Number) return ((Number) v).longValue();
        return 0;
    }

    /**
     * An object without n falls back to its t, so {t:4} counts as n = 4.
     */
    private static long dailyN(Object v) {
        if (v instanceof JSONObject) { JSONObject o = (JSONObject) v; return o.optLong(o.has("n") ? "n" : "t", 0); }
        if (v instanceof Number) return ((Number) v).longValue();
        return 0;
    }

    /**
     * Only checks that the file is present; load can still return null for it.
     */
    public static boolean exists(Context ctx) {
        return new File(ctx.getFilesDir(), FILE_NAME).exists();
    }
}
