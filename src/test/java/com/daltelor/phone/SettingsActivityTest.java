package com.daltelor.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    private final SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void chooseBackgroundItem(int which) {
        activity.findViewById(R.id.row_background).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getListView().performItemClick(null, which, which);
    }

    @Test
    public void themeRowStoresItsModeAndMovesTheCheck() {
        int[][] rows = {
                {R.id.row_theme_dark, ThemeStore.MODE_DARK, R.id.tv_check_dark},
                {R.id.row_theme_light, ThemeStore.MODE_LIGHT, R.id.tv_check_light},
                {R.id.row_theme_system, ThemeStore.MODE_SYSTEM, R.id.tv_check_system}};
        for (int[] row : rows) {
            activity.findViewById(row[0]).performClick();
            assertEquals(row[1], ThemeStore.getMode(activity));
            for (int[] other : rows) {
                int expected = other == row ? View.VISIBLE : View.INVISIBLE;
                assertEquals(expected, activity.findViewById(other[2]).getVisibility());
            }
        }
    }

    @Test
    public void presetAndRestoreDefaultChangeTheStoredBackground() {
        assertEquals("默认", text(R.id.tv_bg_value));
        chooseBackgroundItem(2);
        assertEquals("预设：暮色", text(R.id.tv_bg_value));
        assertEquals("预设：暮色", BackgroundManager.currentName(activity));
        chooseBackgroundItem(BackgroundManager.PRESET_NAMES.length + 1);
        assertEquals("默认", text(R.id.tv_bg_value));
        assertEquals("默认", BackgroundManager.currentName(activity));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void pickedImageBecomesTheCustomBackground() {
        Bitmap bmp = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bmp.eraseColor(0xFF336699);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.PNG, 100, png);
        Uri uri = Uri.parse("content://test.images/bg.png");
        shadowOf(activity.getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(png.toByteArray()));

        chooseBackgroundItem(0);
        Intent pick = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
        assertEquals("自定义图片", text(R.id.tv_bg_value));
        assertEquals("自定义图片", BackgroundManager.currentName(activity));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(View.VISIBLE, main.findViewById(R.id.bg_image).getVisibility());
    }

    @Test
    public void helpDialogAndVersionShow() {
        activity.findViewById(R.id.row_help).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        TextView message = dialog.findViewById(android.R.id.message);
        assertTrue(message.getText().toString().contains("【连接手环】"));
        assertEquals("1.0", text(R.id.tv_version));
    }
}
