/*
 * Robolectric tests of MethodEditorActivity and the MethodStore it saves into. open builds the
 * editor for a new method when editJson is null, or for editing when it is passed as
 * EXTRA_EDIT_METHOD. A save either stores the method and finishes with a result intent, or refuses
 * with a toast and keeps the editor open; the cases cover an empty name, save-and-import, editing,
 * a narrow screen, the store cap, recreation and the cue interval.
 */
package com.daltelor.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MethodEditorActivityTest {

    private static MethodEditorActivity open(String editJson) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MethodEditorActivity.class);
        if (editJson != null) intent.putExtra(MethodEditorActivity.EXTRA_EDIT_METHOD, editJson);
        return Robolectric.buildActivity(MethodEditorActivity.class, intent).setup().get();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void emptyNameIsRefusedWithItsError() {
        MethodEditorActivity a = open(null);
        // An empty name shows the inline error and a toast, keeps the editor open and stores
        // nothing.
        a.findViewById(R.id.btn_save).performClick();
        assertEquals(View.VISIBLE, a.findViewById(R.id.tv_name_error).getVisibility());
        assertEquals("请填写方法名称", ShadowToast.getTextOfLatestToast());
        assertFalse(a.isFinishing());
        assertTrue(MethodStore.load(a).isEmpty());
    }

    @Test
    public void namedMethodIsStoredAndReturnedForImport() throws Exception {
        MethodEditorActivity a = open(null);
        ((EditText) a.findViewById(R.id.et_name)).setText("晨读");
        // Save-and-import finishes with RESULT_OK, sets EXTRA_IMPORT, and returns the method as
        // JSON in EXTRA_RESULT_METHOD.
        a.findViewById(R.id.btn_save_import).performClick();
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        Intent data = shadowOf(a).getResultIntent();
        assertTrue(data.getBooleanExtra(MethodEditorActivity.EXTRA_IMPORT, false));
        JSONObject result = new JSONObject(data.getStringExtra(MethodEditorActivity.EXTRA_RESULT_METHOD));
        List<JSONObject> stored = MethodStore.load(a);
        assertEquals(1, stored.size());
        // The returned id is the one the store generated, and an untouched form saves a 25-minute
        // focus and a method that is not built in.
        assertEquals(stored.get(0).getString("id"), result.getString("id"));
        assertEquals("晨读", result.getString("name"));
        assertEquals(25, result.getInt("focusMin"));
        assertFalse(result.getBoolean("builtIn"));
    }

    @Test
    public void editingKeepsTheIdAndLoadsItsValues() throws Exception {
        String json = "{\"id\":\"m_keep\",\"name\":\"旧名\",\"focusMin\":50,\"restMin\":10,\"cycles\":3,"
                + "\"strictDefault\":true,\"stripe\":[\"#9C27B0\",\"#6A1B9A\"]}";
        MethodEditorActivity a = open(json);
        assertEquals("编辑方法", text(a, R.id.tv_title));
        assertEquals("旧名", text(a, R.id.et_name));
        // Three cycles sets the cycle label and opens the long-rest block.
        assertEquals("×3 循环", text(a, R.id.tv_cycles));
        assertEquals(View.VISIBLE, a.findViewById(R.id.longrest_block).getVisibility());
        // Plain save keeps the passed id and the loaded values rather than form defaults.
        a.findViewById(R.id.btn_save).performClick();
        List<JSONObject> stored = MethodStore.load(a);
        assertEquals(1, stored.size());
        JSONObject m = stored.get(0);
        assertEquals("m_keep", m.getString("id"));
        assertEquals(50, m.getInt("focusMin"));
        assertEquals(10, m.getInt("restMin"));
        assertTrue(m.getBoolean("strictDefault"));
        assertEquals("#9C27B0", m.getJSONArray("stripe").getString(0));
        // EXTRA_IMPORT is read with a default of true, so this proves plain save writes false
        // explicitly.
        assertFalse(shadowOf(a).getResultIntent().getBooleanExtra(MethodEditorActivity.EXTRA_IMPORT, true));
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp")
    public void onA360dpScreenTheEighthColourIsReachableAndTheCounterStaysRight() throws Exception {
        MethodEditorActivity a = open(null);
        // At 360dp wide the name counter must sit flush with its parent's right edge, both before
        // and after a refused save shows the error line.
        View count = a.findViewById(R.id.tv_name_count);
        int right = ((View) count.getParent()).getWidth();
        assertEquals(right, count.getRight());
        a.findViewById(R.id.btn_save).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(right, count.getRight());

        LinearLayout palette = a.findViewById(R.id.palette_row);
        // Child 7 is the eighth swatch; after its parent is asked to scroll it on screen its whole
        // width must be visible, and picking it saves #64748B as the first stripe colour.
        View last = palette.getChildAt(7);
        last.requestRectangleOnScreen(new Rect(0, 0, last.getWidth(), last.getHeight()), true);
        shadowOf(Looper.getMainLooper()).idle();
        Rect shown = new Rect();
        assertTrue(last.getGlobalVisibleRect(shown));
        assertEquals(last.getWidth(), shown.width());
        last.performClick();
        ((EditText) a.findViewById(R.id.et_name)).setText("夜读");
        a.findViewById(R.id.btn_save).performClick();
        assertEquals("#64748B", MethodStore.load(a).get(0).getJSONArray("stripe").getString(0));
    }

    @Test
    public void thirteenthCustomMethodIsRefusedWithTheStoreMessage() throws Exception {
        Activity ctx = open(null);
        // The store is filled to MAX_CUSTOM directly, so the editor's own save is the thirteenth.
        for (int i = 0; i < MethodStore.MAX_CUSTOM; i++) {
            MethodStore.upsert(ctx, new JSONObject().put("id", "m_" + i).put("name", "方法" + i));
        }
        MethodEditorActivity a = open(null);
        ((EditText) a.findViewById(R.id.et_name)).setText("第十三个");
        a.findViewById(R.id.btn_save).performClick();
        // The store's refusal reaches the user as a toast, the editor stays open and the count
        // stays at the cap.
        assertEquals("自定义方法已满（12 个），请先删除一个再保存", ShadowToast.getTextOfLatestToast());
        assertFalse(a.isFinishing());
        assertEquals(MethodStore.MAX_CUSTOM, MethodStore.load(a).size());
    }

    @Test
    public void editsSurviveARotation() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MethodEditorActivity.class)
                .putExtra(MethodEditorActivity.EXTRA_EDIT_METHOD, "{\"id\":\"m_rot\",\"name\":\"转屏\",\"focusMin\":30}");
        ActivityController<MethodEditorActivity> controller = Robolectric.buildActivity(MethodEditorActivity.class, intent).setup();
        MethodEditorActivity a = controller.get();
        // Child 2 of each stepper raises its value by one: focus 30 becomes 31, rest 5 becomes 6
        // and the cue maximum 300 becomes 301.
        for (int id : new int[]{R.id.focus_stepper, R.id.rest_stepper, R.id.cue_max_stepper}) {
            ((LinearLayout) a.findViewById(id)).getChildAt(2).performClick();
        }
        ((LinearLayout) a.findViewById(R.id.vib_chips)).getChildAt(2).performClick();
        ((LinearLayout) a.findViewById(R.id.palette_row)).getChildAt(3).performClick();
        // recreate destroys and rebuilds the activity like a rotation; the three steps, vibration
        // chip 2 (the long pattern) and swatch 3 (#3FB950) must all survive into the saved method.
        a = controller.recreate().get();
        a.findViewById(R.id.btn_save).performClick();
        JSONObject m = MethodStore.load(a).get(0);
        assertEquals(31, m.getInt("focusMin"));
        assertEquals(6, m.getInt("restMin"));
        assertEquals(301, m.getJSONObject("randomCue").getInt("maxSec"));
        assertEquals("long", m.getJSONObject("randomCue").getString("vibPattern"));
        assertEquals("#3FB950", m.getJSONArray("stripe").getString(0));
    }

    @Test
    public void cueIntervalMaxFollowsMinUpward() {
        MethodEditorActivity a = open("{\"id\":\"m_cue\",\"name\":\"提示\",\"randomCue\":{\"enabled\":true,\"minSec\":300,\"maxSec\":300}}");
        // An enabled cue shows its settings block.
        assertEquals(View.VISIBLE, a.findViewById(R.id.cue_body).getVisibility());
        LinearLayout minStepper = a.findViewById(R.id.cue_min_stepper);
        // Raising the minimum to 301 pushes the maximum up with it so min never exceeds max;
        // lowering the minimum back to 300 leaves the maximum at 301.
        minStepper.getChildAt(2).performClick();
        assertEquals("301 秒 – 301 秒", text(a, R.id.tv_cue_interval));
        minStepper.getChildAt(0).performClick();
        assertEquals("300 秒 – 301 秒", text(a, R.id.tv_cue_interval));
    }
}
