/*
 * Shows the settings screen, where the user picks a theme mode, changes the app background and
 * reads a help text, and where the installed version name is displayed. Theme rows pass a mode to
 * ThemeStore, which saves it and applies it. Background choices go through BackgroundManager. A
 * picked image comes back through onActivityResult under REQ_PICK_BG. After each change the check
 * marks or the background label are read again from storage, so the screen always reflects what
 * was saved rather than what was clicked.
 */
package com.daltelor.phone;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

public class SettingsActivity extends AppCompatActivity {

    /**
     * Three check marks, one per theme row, plus the label naming the current background.
     */
    private TextView tvCheckSystem, tvCheckLight, tvCheckDark, tvBgValue;
    /**
     * Request code for the system document picker. onActivityResult only handles results carrying
     * this value.
     */
    private static final int REQ_PICK_BG = 30;

    /**
     * Static help text shown unchanged in the help dialog.
     */
    private static final String HELP_TEXT =
            "【连接手环】\n" +
            "手环先在小米运动健康中连接，回到本 App 点「连接手环」，按提示允许权限并在手环上打开拾分钟。\n\n" +

            "【多学习法体系】\n" +
            "「学习法」页内置 7 种方法：普通模式、番茄钟、52/17 法则、90 分钟超昼夜节律、随机提示音法，以及进阶的 50/10 深度番茄与 15 分钟启动法。点「导入手环」即可推送到手环；也可「新建自定义方法」自定义专注/休息时长、循环次数、随机提示与卡片颜色。\n\n" +

            "【随机提示音法】\n" +
            "专注中手环以随机间隔（默认 3–5 分钟，手环准备页可调整区间）三短震并亮屏提示：闭眼休息 10 秒，然后继续专注。建议关闭手环设置中的「异动提醒」以免与提示震动混淆。自定义方法中开启「随机提示」也可自设间隔与震动档型（点按可试听）。\n\n" +

            "【自动文字配色】\n" +
            "在同步页上传图片到图片库时，勾选「自动调整文字颜色」，App 会分析图片主色并同步给手环，手环卡片文字颜色随背景自动调整，保证清晰可读。\n\n" +

            "【深色模式三档】\n" +
            "设置 → 外观，可选跟随系统 / 浅色 / 深色，即时生效并记住选择。\n\n" +

            "【数据分析页】\n" +
            "在同步页点「备份到手机」后，「分析」页会生成今日概览、智能洞察、本周达标、近 4 周趋势、活跃时段、专注质量与连续记录等图表。数据越多，洞察越准。\n\n" +

            "【App 背景】\n" +
            "设置 → App 背景，可从相册选择图片或选用内置真图预设；图片会自动做磨砂模糊处理并加遮罩，保证文字可读。";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ThemeStore.applySaved(this); // 按已保存主题渲染
        setContentView(R.layout.activity_settings);

        tvCheckSystem = findViewById(R.id.tv_check_system);
        tvCheckLight = findViewById(R.id.tv_check_light);
        tvCheckDark = findViewById(R.id.tv_check_dark);
        tvBgValue = findViewById(R.id.tv_bg_value);

        findViewById(R.id.btn_back).setOnClickListener(v -> finish());
        findViewById(R.id.row_theme_system).setOnClickListener(v -> selectTheme(ThemeStore.MODE_SYSTEM));
        findViewById(R.id.row_theme_light).setOnClickListener(v -> selectTheme(ThemeStore.MODE_LIGHT));
        findViewById(R.id.row_theme_dark).setOnClickListener(v -> selectTheme(ThemeStore.MODE_DARK));
        findViewById(R.id.row_background).setOnClickListener(v -> showBackgroundSettings());
        findViewById(R.id.row_help).setOnClickListener(v -> showHelp());

        TextView tvVersion = findViewById(R.id.tv_version);
        // Any failure while looking up this app's own package info, including a name-not-found
        // error, falls back to the "未知" label instead of crashing the screen.
        try {
            PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
            tvVersion.setText(pi.versionName);
        } catch (Throwable t) {
            tvVersion.setText("未知");
        }

        // Both indicators are filled from stored values, so a recreated activity shows the saved
        // choice.
        updateThemeChecks();
        updateBgValue();
    }

    private void selectTheme(int mode) {
        // The mode is persisted before it is applied, so the onCreate that runs after recreation
        // reads the new value.
        ThemeStore.setMode(this, mode); // 即时应用，Activity 会重建
        updateThemeChecks();
    }

    /**
     * Exactly one check mark is visible when the stored mode is one of the three constants.
     * INVISIBLE rather than GONE keeps the row layout from shifting.
     */
    private void updateThemeChecks() {
        int mode = ThemeStore.getMode(this);
        tvCheckSystem.setVisibility(mode == ThemeStore.MODE_SYSTEM ? View.VISIBLE : View.INVISIBLE);
        tvCheckLight.setVisibility(mode == ThemeStore.MODE_LIGHT ? View.VISIBLE : View.INVISIBLE);
        tvCheckDark.setVisibility(mode == ThemeStore.MODE_DARK ? View.VISIBLE : View.INVISIBLE);
    }

    private void updateBgValue() {
        tvBgValue.setText(BackgroundManager.currentName(this));
    }

    private void showHelp() {
        new AlertDialog.Builder(this)
                .setTitle("帮助与功能介绍")
                .setMessage(HELP_TEXT).setPositiveButton("知道了", null).show();
    }

    private void showBackgroundSettings() {
        // The list is the album entry, then one entry per preset, then the reset entry. With 3
        // presets it has 5 items: 0 opens the album, 1 to 3 are presets, and 4 resets.
        String[] items = new String[1 + BackgroundManager.PRESET_NAMES.length + 1];
        items[0] = "从相册选择图片";
        for (int i = 0; i < BackgroundManager.PRESET_NAMES.length; i++) items[i + 1] = "预设：" + BackgroundManager.PRESET_NAMES[i];
        items[items.length - 1] = "恢复默认";
        new AlertDialog.Builder(this)
                .setTitle("App 背景")
                .setItems(items, (d, which) -> {
                    if (which == 0) {
                        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                        intent.addCategory(Intent.CATEGORY_OPENABLE);
                        intent.setType("image/*");
                        startActivityForResult(intent, REQ_PICK_BG);
                    } else if (which == items.length - 1) {
                        BackgroundManager.clear(this);
                        updateBgValue();
                    } else {
                        // Dialog positions are shifted by one past the album entry. For example,
                        // which = 2 selects preset index 1.
                        BackgroundManager.setPreset(this, which - 1); // 内置预设
                        updateBgValue();
                    }
                })
                .show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The result is ignored if the picker was cancelled, returned no data, or carries no URI.
        if (requestCode == REQ_PICK_BG && resultCode == RESULT_OK && data != null && data.getData() != null) {
            Uri uri = data.getData();
            // setCustom's boolean result decides whether the label is refreshed with a success
            // toast, or only a failure toast is shown.
            if (BackgroundManager.setCustom(this, uri)) {
                updateBgValue();
                Toast.makeText(this, "背景已更新", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(this, "背景设置失败，请换一张图片", Toast.LENGTH_SHORT).show();
            }
        }
    }
}
