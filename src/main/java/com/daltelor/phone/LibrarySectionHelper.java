/*
 * Builds a clickable header row for a collapsible list section and keeps each section's collapsed
 * flag as a boolean in shared preferences. makeHeader reads the flag once while building the
 * views, which picks the arrow and whether a count badge appears. Its click listener only flips
 * the stored flag and runs onToggle. The header is not redrawn in place, so the new state shows
 * once the caller rebuilds the views from onToggle and asks shouldRenderGrid whether to draw the
 * grid.
 */
package com.daltelor.phone;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * 「我的预设 / 预设库」板块 折叠工具。
 *
 * 两块可独立折叠，状态持久化在 "daltelor" SharedPreferences 的
 *   - lib_mine_collapsed   （默认 false -> 默认展开）
 *   - lib_preset_collapsed （默认 true  -> 默认收起）
 */
public final class LibrarySectionHelper {

    /**
     * Preference keys passed as prefKey; each section's flag is stored independently.
     */
    public static final String KEY_MINE   = "lib_mine_collapsed";
    public static final String KEY_PRESET = "lib_preset_collapsed";

    public static final boolean DEFAULT_MINE_COLLAPSED   = false;  // 默认展开
    public static final boolean DEFAULT_PRESET_COLLAPSED = true;   // 默认收起

    private LibrarySectionHelper() {}

    public static boolean isCollapsed(Context ctx, String key, boolean defCollapsed) {
        // Both keys live in the private "daltelor" preferences file. An unset key falls back to
        // defCollapsed.
        return ctx.getSharedPreferences("daltelor", Context.MODE_PRIVATE).getBoolean(key, defCollapsed);
    }

    /**
     * apply writes to disk in the background, but the in-memory preferences change at once, so an
     * isCollapsed call right after sees the new value.
     */
    public static void setCollapsed(Context ctx, String key, boolean collapsed) {
        ctx.getSharedPreferences("daltelor", Context.MODE_PRIVATE).edit().putBoolean(key, collapsed).apply();
    }

    /**
     * 创建板块标题栏：整行可点击，右侧显示 ▼ / ▲ 指示；收起时额外显示件数徽标。
     * @param title        板块标题文字
     * @param prefKey      持久化 key（KEY_MINE / KEY_PRESET）
     * @param defCollapsed 默认是否收起
     * @param itemCount    收起时的件数徽标数字
     * @param onToggle     状态变化后的回调
     */
    public static View makeHeader(Activity activity, String title, String prefKey, boolean defCollapsed,
                                  int itemCount, Runnable onToggle) {
        // Read once here; the badge and arrow built below show this snapshot and do not change on
        // click.
        boolean collapsed = isCollapsed(activity, prefKey, defCollapsed);

        LinearLayout header = new LinearLayout(activity);
        header.setOrientation(LinearLayout.HORIZONTAL);
        header.setGravity(Gravity.CENTER_VERTICAL);
        // 顶部留 18dp，底部留 8dp
        header.setPadding(0, dp(activity, 18), 0, dp(activity, 8));

        // 标题
        TextView tv = new TextView(activity);
        tv.setText(title);
        tv.setTextColor(activity.getColor(R.color.text2));
        tv.setTextSize(14);
        tv.getPaint().setFakeBoldText(true);
        header.addView(tv, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // 收起时的件数徽标（圆角底色）
        if (collapsed && itemCount > 0) {
            TextView badge = new TextView(activity);
            badge.setText(String.valueOf(itemCount));
            badge.setTextColor(activity.getColor(R.color.on_primary_soft));
            badge.setTextSize(10);
            badge.getPaint().setFakeBoldText(true);
            badge.setGravity(Gravity.CENTER);
            GradientDrawable bg = new GradientDrawable();
            bg.setColor(activity.getColor(R.color.chip_bg));
            // A 9dp radius on an 18dp-high badge rounds the ends into a pill, and the 18dp minimum
            // width keeps a single digit circular.
            bg.setCornerRadius(dp(activity, 9));
            badge.setBackground(bg);
            LinearLayout.LayoutParams bLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dp(activity, 18));
            bLp.leftMargin = dp(activity, 8);
            badge.setMinimumWidth(dp(activity, 18));
            badge.setPadding(dp(activity, 6), 0, dp(activity, 6), 0);
            header.addView(badge, bLp);
        }

        // 弹性空位，把箭头推到最右
        View spacer = new View(activity);
        header.addView(spacer, new LinearLayout.LayoutParams(0, 1, 1));

        // 箭头指示
        TextView arrow = new TextView(activity);
        // ▲ marks the collapsed state, ▼ the expanded one.
        arrow.setText(collapsed ? "▲" : "▼");
        arrow.setTextColor(activity.getColor(R.color.text2));
        arrow.setTextSize(12);
        arrow.setPadding(dp(activity, 8), 0, dp(activity, 4), 0);
        header.addView(arrow, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // 整行可点击 + 涟漪反馈
        TypedValue ripple = new TypedValue();
        activity.getTheme().resolveAttribute(android.R.attr.selectableItemBackground, ripple, true);
        header.setForeground(activity.getDrawable(ripple.resourceId));
        header.setClickable(true);
        header.setOnClickListener(v -> {
            // Re-reads the stored flag at click time rather than using the snapshot, so repeated
            // clicks on a stale header still alternate the value.
            setCollapsed(activity, prefKey, !isCollapsed(activity, prefKey, defCollapsed));
            if (onToggle != null) onToggle.run();
        });
        return header;
    }

    /** 未收起时才渲染网格。 */
    public static boolean shouldRenderGrid(Context ctx, String key, boolean defCollapsed) {
        // The inverse of the flag the header reads.
        return !isCollapsed(ctx, key, defCollapsed);
    }

    private static int dp(Context ctx, int v) {
        // Converts dp to pixels, rounding to nearest: at density 2.75, 18dp gives 49.5 + 0.5 = 50
        // pixels.
        return (int) (v * ctx.getResources().getDisplayMetrics().density + 0.5f);
    }
}
