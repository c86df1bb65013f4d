package com.daltelor.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.google.android.material.button.MaterialButton;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import standin.BandStandIn;

@RunWith(RobolectricTestRunner.class)
public class MethodsTabTest {

    private final BandStandIn band = BandStandIn.install(RuntimeEnvironment.getApplication());

    static <T extends View> List<T> views(View root, Class<T> type) {
        List<T> out = new ArrayList<>();
        if (type.isInstance(root)) out.add(type.cast(root));
        if (root instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) root;
            for (int i = 0; i < g.getChildCount(); i++) out.addAll(views(g.getChildAt(i), type));
        }
        return out;
    }

    static TextView textView(View root, String text) {
        for (TextView tv : views(root, TextView.class)) if (tv.getText().toString().equals(text)) return tv;
        return null;
    }

    private static View methods(MainActivity a) {
        return a.findViewById(R.id.methods_container);
    }

    private void saveInEditor(MainActivity a, String name) {
        Intent editorIntent = shadowOf(a).getNextStartedActivity();
        MethodEditorActivity editor = Robolectric.buildActivity(MethodEditorActivity.class, editorIntent).setup().get();
        ((EditText) editor.findViewById(R.id.et_name)).setText(name);
        editor.findViewById(R.id.btn_save_import).performClick();
        shadowOf(a).receiveResult(editorIntent, Activity.RESULT_OK, shadowOf(editor).getResultIntent());
    }

    @Test
    public void tabListsTheBuiltinsAndTheStoredMethods() throws Exception {
        MethodStore.upsert(RuntimeEnvironment.getApplication(), new JSONObject().put("id", "m_mine").put("name", "我的番茄"));
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        for (MethodCatalog.Builtin b : MethodCatalog.BUILTINS) assertNotNull(b.name, textView(methods(a), b.name));
        assertNotNull(textView(methods(a), "我的番茄"));
        assertNotNull(textView(methods(a), "未导入"));
    }

    @Test
    public void importingABuiltinMarksItImportedOnceTheBandHoldsIt() {
        MainActivity a = MainActivityTest.connect(band);
        List<MaterialButton> buttons = views(methods(a), MaterialButton.class);
        buttons.get(2).performClick();
        Wait.until(() -> MainActivity.isBuiltinPushed(a, "m_52_17"));
        assertTrue(band.methods.containsKey("m_52_17"));
        assertEquals("重新导入手环", views(methods(a), MaterialButton.class).get(2).getText().toString());
        assertNotNull(textView(methods(a), "✓ 已导入手环"));
        assertEquals("已导入手环: 52/17 法则", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void importWithoutABandAsksToConnect() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        views(methods(a), MaterialButton.class).get(2).performClick();
        assertEquals("请先在「设备」页连接手环", ShadowToast.getTextOfLatestToast());
        assertFalse(MainActivity.isBuiltinPushed(a, "m_52_17"));
    }

    @Test
    public void newMethodSavedWithImportIsStoredPushedAndShownImported() {
        MainActivity a = MainActivityTest.connect(band);
        textView(methods(a), "＋ 新建自定义方法").performClick();
        saveInEditor(a, "晚间复盘");
        Wait.until(() -> MethodStore.load(a).get(0).optBoolean("pushed"));
        String id = MethodStore.load(a).get(0).optString("id");
        assertEquals("晚间复盘", band.methods.get(id).optString("name"));
        assertFalse(band.methods.get(id).has("pushed"));
        assertNotNull(textView(methods(a), "已导入"));
    }

    @Test
    public void deletingAnImportedMethodRemovesItFromPhoneAndBand() throws Exception {
        MainActivity a = MainActivityTest.connect(band);
        textView(methods(a), "＋ 新建自定义方法").performClick();
        saveInEditor(a, "要删的");
        Wait.until(() -> !MethodStore.load(a).isEmpty() && MethodStore.load(a).get(0).optBoolean("pushed"));
        String id = MethodStore.load(a).get(0).optString("id");

        textView(methods(a), "⋯").performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().getItem(1));
        assertTrue(MethodStore.load(a).isEmpty());
        Wait.until(() -> !band.methods.containsKey(id));
        assertEquals("已从手环删除: 要删的", ShadowToast.getTextOfLatestToast());
        assertNull(textView(methods(a), "要删的"));
    }

    @Test
    public void bandFullRefusalIsShown() throws Exception {
        for (int i = 0; i < BandStandIn.MAX_CUSTOM_METHODS; i++) {
            band.methods.put("m_b" + i, new JSONObject().put("id", "m_b" + i).put("name", "b" + i));
        }
        MainActivity a = MainActivityTest.connect(band);
        textView(methods(a), "＋ 新建自定义方法").performClick();
        saveInEditor(a, "第十三个");
        Wait.until(() -> "手环自定义方法已满（12 个），请先在手环或本页删除一个再导入".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(MethodStore.load(a).get(0).optBoolean("pushed"));
    }
}
