/*
 * Builds the method-library tab in code inside a LinearLayout that the caller supplies. render
 * clears the container and adds a header with one card per entry of MethodCatalog.BUILTINS. It
 * then adds a second header with either a hint line or one card that lists the custom methods from
 * MethodStore.load, followed by a dashed "new method" tile, and fades in every top-level child.
 * Nothing is cached, so the tab shows stored state as of the last render call. Import, edit,
 * delete and create taps are only forwarded to the Host callbacks; the tab has to be rendered
 * again before it shows their effect.
 */
package com.daltelor.phone;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.google.android.material.button.MaterialButton;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * “方法库”tab 绘制（内置学习法 + 我的方法库 + 新建入口）。
 * 宿主实现 {@link Host}，处理导入/编辑/删除等真正动作；这里只管把数据画完整。
 */
public class MethodRenderer {

    /** 宿主回调：编辑/删除/导入与提示。 */
    public interface Host {
        /**
         * Receives null when the dashed "new" tile is tapped, and the JSONObject loaded from
         * MethodStore when "编辑" is picked for an existing row.
         */
        void onEditMethod(JSONObject existingOrNull);
        void onDeleteMethod(JSONObject m);
        /**
         * Receives the JSON that MethodCatalog.toJson builds for the tapped built-in at click
         * time, so each tap gets a newly built object.
         */
        void onImportMethod(JSONObject builtin);
        void onToast(String msg);
    }

    /**
     * Rebuilds the whole tab from scratch. Only the first built-in (index 0) gets the "推荐" pill.
     */
    public static void render(Context ctx, LinearLayout container, Host host) {
        // Without this, repeated renders would append a second copy of every section under the
        // first.
        container.removeAllViews();

        // 1) 内置学习法
        addSection(ctx, container, "内置学习法");
        MethodCatalog.Builtin[] builtins = MethodCatalog.BUILTINS;
        for (int i = 0; i < builtins.length; i++) {
            addBuiltinCard(ctx, container, host, builtins[i], i == 0);
        }

        // 2) 自定义方法库
        addSection(ctx, container, "我的方法库");
        // load returns an empty list both when nothing is stored and when the stored JSON is
        // corrupt, so the hint below covers both cases.
        List<JSONObject> customs = MethodStore.load(ctx);
        if (customs.isEmpty()) {
            addText(ctx, container, "还没有自定义方法，点击下方「新建自定义方法」创建", ctx.getColor(R.color.text2), 12);
        } else {
            addLibraryCard(ctx, container, host, customs);
        }
        // The tile is added in both branches, and this renderer never checks
        // MethodStore.MAX_CUSTOM; the limit is only enforced when MethodStore.upsert saves.
        addDashedNewCard(ctx, container, host);
        // Runs last so that it covers every top-level child added above. Views nested inside cards
        // are not animated one by one.
        animateChildren(container);
    }

    /* ---------- 内置学习法卡 ---------- */

    private static void addBuiltinCard(Context ctx, LinearLayout container, Host host, MethodCatalog.Builtin b, boolean recommended) {
        LinearLayout card = addCard(ctx, container);

        // title row: 色点 + 标题 + “推荐”胶囊（仅第一条）
        LinearLayout head = new LinearLayout(ctx);
        head.setOrientation(LinearLayout.HORIZONTAL);
        head.setGravity(Gravity.CENTER_VERTICAL);
        // A 10dp square with a 4dp corner radius, so it draws as a rounded dot.
        View dot = new View(ctx);
        GradientDrawable dotBg = new GradientDrawable();
        dotBg.setColor(ctx.getColor(R.color.primary));
        dotBg.setCornerRadius(dp(ctx, 4));
        dot.setBackground(dotBg);
        head.addView(dot, new LinearLayout.LayoutParams(dp(ctx, 10), dp(ctx, 10)));

        TextView title = new TextView(ctx);
        title.setText(b.name);
        title.setTextColor(ctx.getColor(R.color.text));
        title.setTextSize(16);
        title.getPaint().setFakeBoldText(true);
        title.setPadding(dp(ctx, 10), 0, 0, 0);
        // Zero width with weight 1 makes the title take all the leftover width, which pushes the
        // optional pill to the right end of the row.
        head.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        if (recommended) {
            TextView pill = new TextView(ctx);
            pill.setText("推荐");
            pill.setTextColor(ctx.getColor(R.color.on_primary));
            pill.setTextSize(11);
            GradientDrawable pillBg = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
                    new int[]{ctx.getColor(R.color.blue_soft), ctx.getColor(R.color.purple_soft)});
            pillBg.setCornerRadius(dp(ctx, 10));
            pill.setBackground(pillBg);
            pill.setPadding(dp(ctx, 10), dp(ctx, 3), dp(ctx, 10), dp(ctx, 3));
            head.addView(pill, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        card.addView(head, lp());

        // 参数标签（flex 换行）+ 参数 + 场景
        addParamChips(ctx, card, b.timerType, b.focusMin, b.restMin, b.cycles, b.longRestMin,
                b.randomCue, b.strictDefault);
        addText(ctx, card, "参数：" + b.params, ctx.getColor(R.color.text2), 12);
        addText(ctx, card, "适用场景：" + b.scene, ctx.getColor(R.color.text2), 12);

        // 折叠的详情（默认隐藏，点击展开）
        LinearLayout detail = new LinearLayout(ctx);
        detail.setOrientation(LinearLayout.VERTICAL);
        detail.setVisibility(View.GONE);
        addText(ctx, detail, b.intro, ctx.getColor(R.color.text), 14);
        addText(ctx, detail, b.note, ctx.getColor(R.color.text2), 12);

        TextView toggle = new TextView(ctx);
        toggle.setText("了解原理 ▾");
        toggle.setTextColor(ctx.getColor(R.color.primary));
        toggle.setTextSize(13);
        toggle.setPadding(0, dp(ctx, 8), 0, dp(ctx, 2));
        // Decides from the current visibility rather than from a stored flag, so the label and the
        // panel cannot get out of step.
        toggle.setOnClickListener(v -> {
            boolean show = detail.getVisibility() != View.VISIBLE;
            detail.setVisibility(show ? View.VISIBLE : View.GONE);
            toggle.setText(show ? "收起原理 ▴" : "了解原理 ▾");
        });
        card.addView(toggle, lp());
        // Added after the toggle so the details open below the link.
        card.addView(detail, lp());

        // 导入按钮（已导入的内置法用次要样式）
        boolean pushed = MainActivity.isBuiltinPushed(ctx, b.id);
        // Not yet pushed gives the primary-coloured button; already pushed gives the secondary
        // track-coloured "re-import" button.
        MaterialButton btn = makeButton(ctx, pushed ? "重新导入手环" : "导入手环", !pushed);
        LinearLayout.LayoutParams bp = lp();
        bp.topMargin = dp(ctx, 10);
        btn.setLayoutParams(bp);
        btn.setOnClickListener(v -> host.onImportMethod(MethodCatalog.toJson(b)));
        card.addView(btn);

        if (pushed) {
            TextView ok = new TextView(ctx);
            ok.setText("✓ 已导入手环");
            ok.setTextColor(ctx.getColor(R.color.chart_teal));
            ok.setTextSize(12);
            ok.setPadding(0, dp(ctx, 6), 0, 0);
            card.addView(ok, lp());
        }
    }

    /* ---------- 我的方法库卡（列表 + 更多菜单） ---------- */

    private static void addLibraryCard(Context ctx, LinearLayout container, Host host, List<JSONObject> customs) {
        LinearLayout card = addCard(ctx, container);
        // Replaces the 16dp side padding from addCard with zero, because each row pads itself
        // (16dp left, 8dp right). Only a thin 4dp vertical padding is kept.
        card.setPadding(0, dp(ctx, 4), 0, dp(ctx, 4));

        for (int i = 0; i < customs.size(); i++) {
            JSONObject m = customs.get(i);
            LinearLayout row = new LinearLayout(ctx);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(dp(ctx, 16), dp(ctx, 10), dp(ctx, 8), dp(ctx, 10));

            // The icon gradient runs from the top-left to the bottom-right, using the method's own
            // first two stripe colours or the fallback pair.
            GradientDrawable icon = new GradientDrawable(GradientDrawable.Orientation.TL_BR, stripeColors(ctx, m));
            icon.setCornerRadius(dp(ctx, 12));
            TextView iconTv = new TextView(ctx);
            iconTv.setBackground(icon);
            iconTv.setGravity(Gravity.CENTER);
            iconTv.setTextColor(Color.WHITE);
            iconTv.setTextSize(16);
            iconTv.getPaint().setFakeBoldText(true);
            // The "未命名" fallback applies only when the key is missing. A stored empty name still
            // shows as empty text, with "?" in the icon.
            String name = m.optString("name", "未命名");
            iconTv.setText(name.isEmpty() ? "?" : name.substring(0, 1));
            row.addView(iconTv, new LinearLayout.LayoutParams(dp(ctx, 40), dp(ctx, 40)));

            LinearLayout texts = new LinearLayout(ctx);
            texts.setOrientation(LinearLayout.VERTICAL);
            texts.setPadding(dp(ctx, 12), 0, dp(ctx, 8), 0);
            TextView nameTv = new TextView(ctx);
            nameTv.setText(name);
            nameTv.setTextColor(ctx.getColor(R.color.text));
            nameTv.setTextSize(15);
            nameTv.setSingleLine(true);
            nameTv.getPaint().setFakeBoldText(true);
            texts.addView(nameTv);
            TextView meta = new TextView(ctx);
            meta.setText(MethodCatalog.summaryOf(m));
            meta.setTextColor(ctx.getColor(R.color.text2));
            meta.setTextSize(12);
            meta.setSingleLine(true);
            texts.addView(meta);
            row.addView(texts, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

            // 已导入/未导入胶囊
            boolean isPushed = m.optBoolean("pushed", false);
            TextView status = new TextView(ctx);
            status.setText(isPushed ? "已导入" : "未导入");
            status.setTextSize(11);
            status.setPadding(dp(ctx, 8), dp(ctx, 3), dp(ctx, 8), dp(ctx, 3));
            if (isPushed) {
                status.setTextColor(ctx.getColor(R.color.on_primary));
                GradientDrawable ok = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
                        new int[]{ctx.getColor(R.color.blue_soft), ctx.getColor(R.color.purple_soft)});
                ok.setCornerRadius(dp(ctx, 9));
                status.setBackground(ok);
            } else {
                status.setTextColor(ctx.getColor(R.color.text2));
                GradientDrawable no = new GradientDrawable();
                no.setColor(ctx.getColor(R.color.track));
                no.setCornerRadius(dp(ctx, 9));
                status.setBackground(no);
            }
            row.addView(status, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            // 三点菜单：编辑 / 删除
            TextView more = new TextView(ctx);
            more.setText("⋯");
            more.setTextColor(ctx.getColor(R.color.text2));
            more.setTextSize(20);
            more.setGravity(Gravity.CENTER);
            more.setPadding(dp(ctx, 8), 0, dp(ctx, 4), 0);
            // A new PopupMenu is built on every tap and anchored to this row's "⋯" view.
            more.setOnClickListener(v -> {
                PopupMenu pm = new PopupMenu(ctx, more);
                pm.getMenu().add("编辑");
                pm.getMenu().add("删除");
                pm.setOnMenuItemClickListener(item -> {
                    // Matches on the item title. Any item other than "编辑" goes to delete, so
                    // adding a third menu item would also route to onDeleteMethod.
                    if ("编辑".contentEquals(item.getTitle())) {
                        // m is the per-iteration JSONObject from MethodStore.load, so each row's
                        // menu acts on its own method.
                        host.onEditMethod(m);
                    } else {
                        host.onDeleteMethod(m);
                    }
                    return true;
                });
                pm.show();
            });
            row.addView(more, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dp(ctx, 40)));
            card.addView(row, lp());

            // Dividers go only between rows: with 3 methods, i = 0 and 1 get one and the last row
            // gets none.
            if (i < customs.size() - 1) {
                View divider = new View(ctx);
                divider.setBackgroundColor(ctx.getColor(R.color.card_stroke));
                LinearLayout.LayoutParams dlp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(ctx, 1));
                // 68dp = 16dp row padding + 40dp icon + 12dp text padding, so the divider starts
                // under the text column rather than under the icon.
                dlp.leftMargin = dp(ctx, 68);
                card.addView(divider, dlp);
            }
        }
    }

    /**
     * Returns two colours for a gradient. It uses the first two "stripe" entries when there are at
     * least two and both parse; otherwise it returns primary and purple_soft.
     */
    private static int[] stripeColors(Context ctx, JSONObject m) {
        // 取 stripe 的前两色；缺失或解析失败则回退
        JSONArray sa = m.optJSONArray("stripe");
        if (sa != null && sa.length() >= 2) {
            try {
                // Color.parseColor throws IllegalArgumentException for a string it cannot parse.
                // The catch below turns that into the fallback pair.
                return new int[]{Color.parseColor(sa.optString(0)), Color.parseColor(sa.optString(1))};
            } catch (Throwable ignore) {}
        }
        return new int[]{ctx.getColor(R.color.primary), ctx.getColor(R.color.purple_soft)};
    }

    /* ---------- 虚线“新建自定义方法”占位卡 ---------- */

    private static void addDashedNewCard(Context ctx, LinearLayout container, Host host) {
        TextView tv = new TextView(ctx);
        tv.setText("＋ 新建自定义方法");
        tv.setTextColor(ctx.getColor(R.color.primary));
        tv.setTextSize(15);
        tv.getPaint().setFakeBoldText(true);
        tv.setGravity(Gravity.CENTER);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(ctx.getColor(R.color.card));
        bg.setCornerRadius(dp(ctx, 16));
        // The last two arguments make a dashed outline: 6dp dashes with 4dp gaps, 1dp wide.
        bg.setStroke(dp(ctx, 1), ctx.getColor(R.color.card_stroke), dp(ctx, 6), dp(ctx, 4));
        tv.setBackground(bg);
        // Passing null tells the host to open the editor for a new method.
        tv.setOnClickListener(v -> host.onEditMethod(null));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(ctx, 64));
        lp.topMargin = dp(ctx, 10);
        lp.bottomMargin = dp(ctx, 16);
        container.addView(tv, lp);
    }

    /* ---------- helpers ---------- */

    private static void addSection(Context ctx, LinearLayout container, String title) {
        TextView tv = new TextView(ctx);
        tv.setText(title);
        tv.setTextColor(ctx.getColor(R.color.text2));
        tv.setTextSize(14);
        tv.getPaint().setFakeBoldText(true);
        // The 18dp top padding is what separates one section from the card above it.
        tv.setPadding(dp(ctx, 4), dp(ctx, 18), dp(ctx, 4), dp(ctx, 8));
        container.addView(tv, lp());
    }

    /**
     * Adds the card to the container before returning it, so callers only fill in its content. The
     * 8dp bottom margin spaces consecutive cards.
     */
    private static LinearLayout addCard(Context ctx, LinearLayout container) {
        LinearLayout card = new LinearLayout(ctx);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setBackgroundResource(R.drawable.bg_card);
        card.setPadding(dp(ctx, 16), dp(ctx, 14), dp(ctx, 16), dp(ctx, 14));
        LinearLayout.LayoutParams lp = lp();
        lp.bottomMargin = dp(ctx, 8);
        container.addView(card, lp);
        return card;
    }

    private static void addText(Context ctx, LinearLayout container, String text, int color, int sp) {
        TextView tv = new TextView(ctx);
        tv.setText(text);
        tv.setTextColor(color);
        tv.setTextSize(sp);
        tv.setPadding(0, dp(ctx, 6), 0, dp(ctx, 2));
        container.addView(tv, lp());
    }

    private static MaterialButton makeButton(Context ctx, String text, boolean primary) {
        MaterialButton b = new MaterialButton(ctx);
        b.setText(text);
        b.setTextSize(14);
        // Clearing both minimum heights and the top and bottom insets removes MaterialButton's
        // default extra height, so the button is only as tall as its text and padding.
        b.setMinHeight(0);
        b.setMinimumHeight(0);
        b.setInsetTop(0);
        b.setInsetBottom(0);
        b.setCornerRadius(dp(ctx, 10));
        // A tint replaces the theme colour, switching between primary and track according to the
        // primary flag.
        b.setBackgroundTintList(ColorStateList.valueOf(ctx.getColor(primary ? R.color.primary : R.color.track)));
        b.setTextColor(ctx.getColor(primary ? R.color.on_primary : R.color.text));
        return b;
    }

    // 自动换行标签行（flex-wrap）：累计宽度超过行宽就换行
    private static void addParamChips(Context ctx, LinearLayout card, String timerType,
                                      int focus, int rest, int cycles, int longRest,
                                      boolean randomCue, boolean strict) {
        List<String> labels = new ArrayList<>();
        // Count-up timers get one label in place of the focus and rest chips. The cycle and
        // long-rest chips appear only for count-down with cycles > 1.
        if ("countup".equals(timerType)) {
            labels.add("正计时 · 无固定时长");
        } else {
            labels.add("专注 " + focus + " 分钟");
            labels.add("休息 " + rest + " 分钟");
            if (cycles > 1) {
                labels.add("×" + cycles + " 循环");
                labels.add("长休 " + longRest + " 分钟");
            }
        }
        if (randomCue) labels.add("随机提示");
        if (strict) labels.add("严格模式");

        if (labels.isEmpty()) return;
        LinearLayout row = new LinearLayout(ctx);
        row.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams rlp = lp();
        rlp.topMargin = dp(ctx, 8);
        row.setLayoutParams(rlp);

        int rowW = 0;
        // Estimated row width in pixels: screen width minus two 14dp margins, the card's 16dp
        // padding on each side, and 8dp more. For example, 1080px at density 2 gives 1080 − 56 −
        // 64 − 16 = 944px.
        int maxW = ctx.getResources().getDisplayMetrics().widthPixels - dp(ctx, 14) * 2 - dp(ctx, 16) * 2 - dp(ctx, 8);
        Paint p = new Paint();
        // Measures at 12sp, the same size as the chip text, so the measured widths track the
        // rendered chips.
        p.setTextSize(ctx.getResources().getDisplayMetrics().scaledDensity * 12);
        for (String s : labels) {
            // Each chip's width is its text plus 20dp of horizontal padding (10 + 10) plus its 8dp
            // right margin. For example, 60px of text at density 2 gives 60 + 40 + 16 = 116px.
            int w = (int) p.measureText(s) + dp(ctx, 20) + dp(ctx, 8);
            // Wraps only if the current row already holds a chip. A single chip wider than maxW
            // therefore still lands on a row of its own instead of leaving an empty row behind.
            if (rowW + w > maxW && row.getChildCount() > 0) {
                // The first row keeps the params with the 8dp top margin set above. Later rows get
                // plain MATCH_PARENT params and rely on each chip's 4dp top margin.
                card.addView(row);
                row = new LinearLayout(ctx);
                row.setOrientation(LinearLayout.HORIZONTAL);
                row.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                rowW = 0;
            }
            TextView chip = new TextView(ctx);
            chip.setText(s);
            chip.setTextSize(12);
            chip.setSingleLine(true);
            chip.setTextColor(ctx.getColor(R.color.primary));
            GradientDrawable cb = new GradientDrawable();
            cb.setColor(ctx.getColor(R.color.chip_bg));
            cb.setCornerRadius(dp(ctx, 8));
            chip.setBackground(cb);
            chip.setPadding(dp(ctx, 10), dp(ctx, 4), dp(ctx, 10), dp(ctx, 4));
            LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            cp.rightMargin = dp(ctx, 8);
            cp.topMargin = dp(ctx, 4);
            row.addView(chip, cp);
            rowW += w;
        }
        // Flushes the last row, which the loop only adds to the card when a wrap happens.
        if (row.getChildCount() > 0) card.addView(row);
    }

    private static void animateChildren(LinearLayout container) {
        for (int i = 0; i < container.getChildCount(); i++) {
            View c = container.getChildAt(i);
            c.setAlpha(0f);
            c.setTranslationY(dp(c.getContext(), 14));
            // Each child starts 14dp lower and fully transparent, and starts 45ms after the one
            // before it. For example, child i = 4 starts at 180ms and settles at 500ms.
            c.animate().alpha(1f).translationY(0f).setDuration(320).setStartDelay(i * 45L)
                    .setInterpolator(new DecelerateInterpolator()).start();
        }
    }

    private static LinearLayout.LayoutParams lp() {
        return new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Casting truncates toward zero. For example, 14dp at density 2.625 is 36.75, which becomes
     * 36px.
     */
    private static int dp(Context ctx, int v) {
        return (int) (v * ctx.getResources().getDisplayMetrics().density);
    }
}
