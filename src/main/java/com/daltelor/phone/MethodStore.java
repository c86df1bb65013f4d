/*
 * Keeps the user's custom methods as one JSON array string in SharedPreferences. Every change
 * reads the whole array, edits the list in memory and writes it all back with apply. upsert first
 * runs validateAndClamp, which rejects bad input and normalizes fields in place on the caller's
 * object, then applies MAX_CUSTOM only to ids not yet stored. markPushed sets the "pushed" flag
 * that the renderer shows, and toPushPayload drops that flag again and forces builtIn false when
 * building the outgoing payload.
 */
package com.daltelor.phone;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 自定义方法数据层：存取 + 校验。
 *
 * <p>存储键 {@code methods_json}（SharedPreferences "daltelor"）存 JSONArray；上限 {@link #MAX_CUSTOM}。
 */
public class MethodStore {

    private static final String PREF = "daltelor";
    private static final String KEY = "methods_json";
    /** 自定义方法上限。 */
    public static final int MAX_CUSTOM = 12;

    /** 读出全部自定义方法（无/损坏为空列表）。 */
    public static List<JSONObject> load(Context ctx) {
        List<JSONObject> out = new ArrayList<>();
        // The "[]" default makes a missing key load as an empty list.
        String raw = prefs(ctx).getString(KEY, "[]");
        try {
            JSONArray arr = new JSONArray(raw);
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.optJSONObject(i);
                // Entries that are not JSON objects are skipped without any error.
                if (o != null) out.add(o);
            }
        } catch (Throwable ignore) {}
        return out;
    }

    /**
     * 按 id upsert。成功返回 null；失败返回中文错误（id 非法/校验不过/超过上限）。
     * 同 id 覆盖不计入上限。
     */
    public static String upsert(Context ctx, JSONObject m) {
        // Also rewrites fields of m in place, so the caller's object is normalized even if the
        // save is then rejected for the limit.
        String err = validateAndClamp(m);
        if (err != null) return err;
        List<JSONObject> all = load(ctx);
        String id = m.optString("id");
        int idx = -1;
        for (int i = 0; i < all.size(); i++) {
            if (id.equals(all.get(i).optString("id"))) { idx = i; break; }
        }
        // For example, with 12 stored methods a new id is refused, while saving an existing id
        // still replaces it.
        if (idx < 0 && all.size() >= MAX_CUSTOM) {
            return "自定义方法已满（" + MAX_CUSTOM + " 个），请先删除一个再保存";
        }
        // Replacing at the found index keeps the method's place in the list order.
        if (idx >= 0) all.set(idx, m);
        else all.add(m);
        save(ctx, all);
        return null;
    }

    /** 按 id 删除，返回是否删了一条。 */
    public static boolean delete(Context ctx, String id) {
        List<JSONObject> all = load(ctx);
        boolean removed = false;
        // Walking backwards keeps the indices still to be visited unchanged after a removal. Every
        // entry with this id is removed, not just the first.
        for (int i = all.size() - 1; i >= 0; i--) {
            if (id.equals(all.get(i).optString("id"))) {
                all.remove(i);
                removed = true;
            }
        }
        if (removed) save(ctx, all);
        return removed;
    }

    /** 标记某自定义方法已推送（{@code pushed} 字段不进入 {@link #toPushPayload} 的载荷）。 */
    public static void markPushed(Context ctx, String id) {
        List<JSONObject> all = load(ctx);
        boolean touched = false;
        for (JSONObject o : all) {
            if (id.equals(o.optString("id"))) {
                // The flag is set on the freshly loaded copy, and save below persists it.
                try { o.put("pushed", true); } catch (Throwable ignore) {}
                touched = true;
            }
        }
        if (touched) save(ctx, all);
    }

    /** 生成新 id：{@code m_} + base36(当前毫秒)。 */
    public static String newId() {
        // Long.toString with radix 36 gives lowercase letters and digits, so the result passes the
        // id pattern in validateAndClamp and stays well under 24 characters.
        return "m_" + Long.toString(System.currentTimeMillis(), 36);
    }

    /**
     * 校验并就地夹紧字段，成功返回 null，否则返回中文错误。
     * 不做上限判断（上限在 {@link #upsert}）。
     */
    static String validateAndClamp(JSONObject m) {
        try {
            String id = m.optString("id");
            // Only 1–24 lowercase letters, digits or underscores are accepted. For example, "M1"
            // fails because of the capital letter.
            if (!id.matches("[a-z0-9_]{1,24}")) return "方法 id 非法";
            if (MethodCatalog.isBuiltinId(id)) return "不能覆盖内置学习法";
            String name = m.optString("name").trim();
            if (name.isEmpty()) return "请填写方法名称";
            // The name is trimmed, then cut to 12 characters. A missing desc is stored as an empty
            // string.
            m.put("name", truncate(name, 12));
            m.put("desc", truncate(m.optString("desc"), 40));

            String tt = m.optString("timerType", "countdown");
            // Any value other than the two known timer types is stored as countdown.
            if (!"countdown".equals(tt) && !"countup".equals(tt)) tt = "countdown";
            m.put("timerType", tt);

            // Missing values get defaults before clamping. For example, focusMin 600 becomes 480
            // and an absent focusMin becomes 25.
            m.put("focusMin", clamp(m.optInt("focusMin", 25), 1, 480));
            m.put("restMin", clamp(m.optInt("restMin", 5), 1, 60));
            m.put("cycles", clamp(m.optInt("cycles", 1), 1, 12));
            m.put("longRestMin", clamp(m.optInt("longRestMin", 15), 5, 60));

            JSONObject cue = m.optJSONObject("randomCue");
            if (cue == null) cue = new JSONObject();
            // minSec is clamped first and then used as the floor for maxSec, so maxSec is never
            // below minSec. For example, minSec 400 with maxSec 300 stores maxSec 400.
            int min = clamp(cue.optInt("minSec", 180), 15, 600);
            cue.put("minSec", min);
            cue.put("maxSec", clamp(cue.optInt("maxSec", 300), min, 900));
            String pat = cue.optString("vibPattern", "double");
            if (!"short".equals(pat) && !"long".equals(pat) && !"double".equals(pat) && !"triple".equals(pat)) {
                pat = "double";
            }
            cue.put("vibPattern", pat);
            m.put("randomCue", cue);

            if (m.optInt("version", 1) < 1) m.put("version", 1);
            return null;
        } catch (Throwable t) {
            return "方法数据非法: " + t.getMessage();
        }
    }

    /**
     * 产出去 {@code pushed} 字段 + 强制 {@code builtIn:false} 的推送载荷；其余字段原样透传。
     */
    public static JSONObject toPushPayload(JSONObject m) {
        JSONObject out = new JSONObject();
        try {
            // This is a shallow copy: nested values such as the randomCue object are the same
            // instances as in m.
            for (Iterator<String> it = m.keys(); it.hasNext(); ) {
                String k = it.next();
                if ("pushed".equals(k)) continue;
                out.put(k, m.opt(k));
            }
            out.put("builtIn", false);
        } catch (Throwable ignore) {}
        return out;
    }

    private static void save(Context ctx, List<JSONObject> all) {
        JSONArray arr = new JSONArray();
        for (JSONObject o : all) arr.put(o);
        // apply writes asynchronously, but an immediate load on the same SharedPreferences
        // instance already sees the new value.
        prefs(ctx).edit().putString(KEY, arr.toString()).apply();
    }

    private static SharedPreferences prefs(Context ctx) {
        return ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE);
    }

    private static int clamp(int v, int lo, int hi) {
        // Assumes lo ≤ hi. For example, clamp(0, 1, 12) gives 1 and clamp(20, 1, 12) gives 12.
        return Math.max(lo, Math.min(hi, v));
    }

    private static String truncate(String s, int max) {
        return s.length() > max ? s.substring(0, max) : s;
    }
}
