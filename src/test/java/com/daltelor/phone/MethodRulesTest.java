/*
 * Robolectric tests of MethodStore's checks on saved methods and of MethodCatalog's summaries and
 * built-in JSON. upsert returns null on success or else the refusal message, and load returns the
 * stored methods in order; each test starts from an empty store, as the first test's isEmpty check
 * relies on.
 */
package com.daltelor.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MethodRulesTest {

    private final Context ctx = RuntimeEnvironment.getApplication();

    private static JSONObject method(String id, String name) throws Exception {
        return new JSONObject().put("id", id).put("name", name);
    }

    @Test
    public void storeRefusesBadIdsBuiltinIdsAndEmptyNames() throws Exception {
        // Ids with uppercase letters or a hyphen are refused, and so is an m_ id 27 characters
        // long.
        assertEquals("方法 id 非法", MethodStore.upsert(ctx, method("Bad-Id", "x")));
        assertEquals("方法 id 非法", MethodStore.upsert(ctx, method("m_1234567890123456789012345", "x")));
        // A built-in id cannot be reused, and a name of only spaces counts as empty.
        assertEquals("不能覆盖内置学习法", MethodStore.upsert(ctx, method("m_52_17", "x")));
        assertEquals("请填写方法名称", MethodStore.upsert(ctx, method("m_ok", "   ")));
        assertTrue(MethodStore.load(ctx).isEmpty());
    }

    @Test
    public void storeCutsTheNameAndClampsTheValues() throws Exception {
        // The name is trimmed and then cut to its first 12 characters, so the 14-character input
        // loses its last two.
        JSONObject m = method("m_clamp", "  一二三四五六七八九十十一十二  ")
                .put("timerType", "weird").put("focusMin", 999).put("restMin", 0).put("cycles", 40)
                .put("longRestMin", 1).put("version", 0)
                .put("randomCue", new JSONObject().put("minSec", 5).put("maxSec", 2).put("vibPattern", "buzz"));
        assertNull(MethodStore.upsert(ctx, m));
        JSONObject s = MethodStore.load(ctx).get(0);
        assertEquals("一二三四五六七八九十十一", s.getString("name"));
        // Out-of-range values are pulled into range: an unknown timer type becomes countdown,
        // focus 999 becomes 480, rest 0 becomes 1, cycles 40 becomes 12, long rest 1 becomes 5 and
        // version 0 becomes 1.
        assertEquals("countdown", s.getString("timerType"));
        assertEquals(480, s.getInt("focusMin"));
        assertEquals(1, s.getInt("restMin"));
        assertEquals(12, s.getInt("cycles"));
        assertEquals(5, s.getInt("longRestMin"));
        assertEquals(1, s.getInt("version"));
        JSONObject cue = s.getJSONObject("randomCue");
        // The cue minimum 5 rises to 15, the maximum 2 is raised to match it, and an unknown
        // vibration pattern becomes double.
        assertEquals(15, cue.getInt("minSec"));
        assertEquals(15, cue.getInt("maxSec"));
        assertEquals("double", cue.getString("vibPattern"));
    }

    @Test
    public void capOfTwelveAppliesOnlyToNewIds() throws Exception {
        // The cap counts only new ids: at twelve a new id is refused, but an existing one can
        // still be renamed in place and keeps its position.
        for (int i = 0; i < MethodStore.MAX_CUSTOM; i++) assertNull(MethodStore.upsert(ctx, method("m_" + i, "n" + i)));
        assertEquals("自定义方法已满（12 个），请先删除一个再保存", MethodStore.upsert(ctx, method("m_new", "新")));
        assertNull(MethodStore.upsert(ctx, method("m_3", "改名")));
        assertEquals(MethodStore.MAX_CUSTOM, MethodStore.load(ctx).size());
        assertEquals("改名", MethodStore.load(ctx).get(3).getString("name"));
        // delete reports whether something was removed, so a second call returns false; the freed
        // slot then takes the new id.
        assertTrue(MethodStore.delete(ctx, "m_3"));
        assertFalse(MethodStore.delete(ctx, "m_3"));
        assertNull(MethodStore.upsert(ctx, method("m_new", "新")));
    }

    @Test
    public void markPushedIsStoredButLeftOutOfThePushPayload() throws Exception {
        MethodStore.upsert(ctx, method("m_p", "推送").put("builtIn", true));
        MethodStore.markPushed(ctx, "m_p");
        JSONObject stored = MethodStore.load(ctx).get(0);
        assertTrue(stored.getBoolean("pushed"));
        // pushed stays in the store but not in the payload, and the payload reports builtIn false
        // even though the input set it.
        JSONObject payload = MethodStore.toPushPayload(stored);
        assertFalse(payload.has("pushed"));
        assertFalse(payload.getBoolean("builtIn"));
        assertEquals("推送", payload.getString("name"));
    }

    @Test
    public void summaryCoversEachBranch() throws Exception {
        // A count-up method is summarised without durations and strict is not shown; an empty
        // object falls back to 25 and 5 minutes.
        assertEquals("正计时 · 无固定时长", MethodCatalog.summaryOf(new JSONObject().put("timerType", "countup").put("strictDefault", true)));
        assertEquals("专注 25 分钟 / 休息 5 分钟", MethodCatalog.summaryOf(new JSONObject()));
        assertEquals("专注 25 分钟 / 休息 5 分钟 / ×4 循环 / 长休 20 分钟 / 严格",
                MethodCatalog.summaryOf(new JSONObject().put("cycles", 4).put("longRestMin", 20).put("strictDefault", true)));
        JSONObject cue = new JSONObject().put("enabled", true).put("minSec", 180).put("maxSec", 300);
        // A 180 to 300 second cue reads as 3–5 minutes; once the minimum is 90 the range is given
        // in seconds, and a disabled cue is left out.
        assertEquals("专注 25 分钟 / 休息 5 分钟 / 提示 3–5 分钟随机", MethodCatalog.summaryOf(new JSONObject().put("randomCue", cue)));
        cue.put("minSec", 90);
        assertEquals("专注 25 分钟 / 休息 5 分钟 / 提示 90–300 秒随机", MethodCatalog.summaryOf(new JSONObject().put("randomCue", cue)));
        cue.put("enabled", false);
        assertEquals("专注 25 分钟 / 休息 5 分钟", MethodCatalog.summaryOf(new JSONObject().put("randomCue", cue)));
        // stepMin, chain and targetMin each add their own part, in that order.
        assertEquals("专注 25 分钟 / 休息 5 分钟 / 每轮 +5 分钟递进 / 番茄链 / 今日目标 120 分钟",
                MethodCatalog.summaryOf(new JSONObject().put("stepMin", 5).put("chain", true).put("targetMin", 120)));
    }

    @Test
    public void builtinJsonCarriesItsKeys() throws Exception {
        JSONObject progressive = null, pomodoro = null;
        for (MethodCatalog.Builtin b : MethodCatalog.BUILTINS) {
            if (b.id.equals("m_progressive")) progressive = MethodCatalog.toJson(b);
            if (b.id.equals("pomodoro")) pomodoro = MethodCatalog.toJson(b);
        }
        // Optional keys appear only where a built-in uses them: stepMin on the progressive method,
        // neither stepMin nor params on pomodoro.
        assertEquals(5, progressive.getInt("stepMin"));
        assertFalse(progressive.has("chain"));
        assertFalse(pomodoro.has("stepMin"));
        assertFalse(pomodoro.has("params"));
        assertTrue(pomodoro.getBoolean("builtIn"));
        assertEquals(1, pomodoro.getInt("version"));
        assertEquals("#D29922", pomodoro.getJSONArray("stripe").getString(0));
        assertTrue(pomodoro.getJSONObject("randomCue").has("vibPattern"));
        // Pomodoro's tip equals the scene of BUILTINS[1], and the built-in id check is
        // case-sensitive.
        assertEquals(pomodoro.getString("tip"), MethodCatalog.BUILTINS[1].scene);
        assertTrue(MethodCatalog.isBuiltinId("m_chain"));
        assertFalse(MethodCatalog.isBuiltinId("M_CHAIN"));
    }
}
