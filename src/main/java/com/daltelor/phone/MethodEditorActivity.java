/*
 * Screen for creating or editing one timer method, with steppers, sliders, switches, vibration
 * chips and a color palette; every change redraws a live gradient card preview. When the launching
 * intent carries method JSON, its fields are clamped into the controls and its id is kept;
 * otherwise saving gets a new id. The stepper values and the chip and palette indexes go into the
 * saved-state bundle and are restored after the intent, so on recreation they win over it. Saving
 * needs a non-empty name, builds the method JSON, stores it through MethodStore, and returns a
 * push payload plus an import flag as the activity result.
 */
package com.daltelor.phone;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.slider.Slider;

import org.json.JSONArray;
import org.json.JSONObject;

public class MethodEditorActivity extends AppCompatActivity {

    /**
     * Intent extra with the method JSON string to edit; when it is absent, a new method is
     * created.
     */
    public static final String EXTRA_EDIT_METHOD = "edit_method";
    /**
     * Result extra that is true when the save-and-import button was used.
     */
    public static final String EXTRA_IMPORT = "import";
    /**
     * Result extra with MethodStore's push payload for the saved method, as a JSON string.
     */
    public static final String EXTRA_RESULT_METHOD = "result_method";

    /**
     * Stored vibPattern keys; index i matches VIB_LABELS[i] and VIB_PREVIEW[i], and vibIndex
     * points into all three.
     */
    private static final String[] VIB_PATTERNS = {"double", "short", "long", "triple"};
    private static final String[] VIB_LABELS = {"两连短震", "单短震", "长震", "三连震"};
    /**
     * Preview waveforms in milliseconds, alternating off and on durations and starting with a zero
     * delay; {0, 1500} is one 1.5 second buzz.
     */
    private static final long[][] VIB_PREVIEW = {
            {0, 120, 100, 120}, {0, 50}, {0, 1500}, {0, 100, 80, 100, 80, 100}
    };
    /**
     * Gradient color pairs for the card stripe; the first color of each pair also fills the
     * palette dot, and colorIndex selects the pair.
     */
    private static final String[][] STRIPES = {
            {"#58A6FF", "#1F6FEB"}, {"#9C27B0", "#6A1B9A"}, {"#14B8A6", "#0D9488"},
            {"#3FB950", "#2EA043"}, {"#D29922", "#B8860B"}, {"#FF9800", "#F57C00"},
            {"#F43F5E", "#E11D48"}, {"#64748B", "#475569"}
    };

    private EditText etName;
    private TextView tvNameCount, tvNameError, tvCycles, tvCueInterval;
    private GradientDrawable previewBg;
    private TextView previewName, previewTime, previewSummary;

    private Slider focusSlider, cyclesSlider;
    private Switch cueSwitch, strictSwitch;
    private View cueBody, longrestBlock;
    private LinearLayout vibChips, paletteRow;
    private FrameLayout previewContainer;

    /**
     * Main-thread handler that drives the stepper long-press repeat.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Set while onFocusChanged moves the focus slider, so the slider listener returns early
     * instead of pushing the value back into the stepper.
     */
    private boolean syncingSlider = false;
    /**
     * Id of the method being edited, or null for a new method, in which case collect asks
     * MethodStore for a fresh id.
     */
    private String editingId = null;
    private int vibIndex = 0;
    private int colorIndex = 0;

    private Stepper focusStepper, restStepper, longrestStepper, cueMinStepper, cueMaxStepper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Applies the saved theme before the layout is inflated, so the views pick it up.
        ThemeStore.applySaved(this);
        setContentView(R.layout.activity_method_editor);

        etName = findViewById(R.id.et_name);
        tvNameCount = findViewById(R.id.tv_name_count);
        tvNameError = findViewById(R.id.tv_name_error);
        tvCycles = findViewById(R.id.tv_cycles);
        tvCueInterval = findViewById(R.id.tv_cue_interval);
        focusSlider = findViewById(R.id.focus_slider);
        cyclesSlider = findViewById(R.id.cycles_slider);
        cueSwitch = findViewById(R.id.cue_switch);
        strictSwitch = findViewById(R.id.strict_switch);
        cueBody = findViewById(R.id.cue_body);
        longrestBlock = findViewById(R.id.longrest_block);
        vibChips = findViewById(R.id.vib_chips);
        paletteRow = findViewById(R.id.palette_row);
        previewContainer = findViewById(R.id.preview_container);

        findViewById(R.id.btn_back).setOnClickListener(v -> finish());

        // Runs before anything that can reach updatePreview, which uses the preview views and
        // previewBg without null checks.
        buildPreview();

        // Arguments are min, max, initial value, text size in sp, unit label and callback; focus
        // spans 1 to 480 minutes starting at 25, and its callback keeps the slider in step.
        focusStepper = new Stepper(findViewById(R.id.focus_stepper), 1, 480, 25, 40, "分钟", this::onFocusChanged);
        restStepper = new Stepper(findViewById(R.id.rest_stepper), 1, 60, 5, 24, "分钟", v -> updatePreview());
        longrestStepper = new Stepper(findViewById(R.id.longrest_stepper), 5, 60, 15, 24, "分钟", v -> updatePreview());
        // Both cue steppers call onCueIntervalChanged, which keeps the max at or above the min.
        cueMinStepper = new Stepper(findViewById(R.id.cue_min_stepper), 60, 600, 180, 24, "秒", v -> onCueIntervalChanged());
        cueMaxStepper = new Stepper(findViewById(R.id.cue_max_stepper), 60, 900, 300, 24, "秒", v -> onCueIntervalChanged());

        // wireInputs runs before loadFromIntent, so the loaded values fire the listeners that
        // update labels, cue body visibility and the focus slider.
        buildVibChips();
        buildPalette();
        wireInputs();
        loadFromIntent();
        // Restored edits are applied after the intent, so a recreated screen keeps the user's
        // changes; the array holds five stepper values, then vibIndex, then colorIndex.
        int[] saved = savedInstanceState == null ? null : savedInstanceState.getIntArray("edits");
        if (saved != null) {
            Stepper[] steppers = {focusStepper, restStepper, longrestStepper, cueMinStepper, cueMaxStepper};
            // setValue clamps and fires each callback, so the cue min is restored before the cue
            // max and the focus slider follows the focus value.
            for (int i = 0; i < steppers.length; i++) steppers[i].setValue(saved[i]);
            vibIndex = saved[5];
            colorIndex = saved[6];
            // The indexes are assigned directly, so the chip and palette highlights must be
            // redrawn by hand.
            refreshVibChips();
            refreshPalette();
        }

        findViewById(R.id.btn_save).setOnClickListener(v -> save(false));
        findViewById(R.id.btn_save_import).setOnClickListener(v -> save(true));

        // The final refresh covers labels whose inputs did not change during setup and so never
        // fired a listener.
        updateNameCount();
        updateCyclesLabel();
        updateCueIntervalLabel();
        updatePreview();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The order must match the indexes read back in onCreate.
        outState.putIntArray("edits", new int[]{focusStepper.value, restStepper.value, longrestStepper.value,
                cueMinStepper.value, cueMaxStepper.value, vibIndex, colorIndex});
    }

    private void wireInputs() {
        etName.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            public void onTextChanged(CharSequence s, int a, int b, int c) {}
            public void afterTextChanged(Editable s) { updateNameCount(); updatePreview(); }
        });
        // The empty-name error appears only when focus leaves the field; updateNameCount hides it
        // again once text is typed.
        etName.setOnFocusChangeListener((v, has) -> { if (!has) validateName(false); });

        // Initial slider positions are set before the listeners are attached, so they trigger no
        // callbacks.
        focusSlider.setValue(25);
        focusSlider.addOnChangeListener((slider, value, fromUser) -> {
            if (syncingSlider) return;
            // The float slider value is truncated to int; the stepper clamps it and calls
            // onFocusChanged, which refreshes the preview.
            focusStepper.setValue((int) value);
        });

        cyclesSlider.setValue(1);
        cyclesSlider.addOnChangeListener((slider, value, fromUser) -> {
            updateCyclesLabel();
            updatePreview();
        });

        cueSwitch.setOnCheckedChangeListener((btn, checked) -> {
            // Hiding the cue body does not reset its steppers; collect still stores minSec and
            // maxSec along with enabled false.
            cueBody.setVisibility(checked ? View.VISIBLE : View.GONE);
            updatePreview();
        });
        strictSwitch.setOnCheckedChangeListener((btn, checked) -> updatePreview());
    }

    private void onFocusChanged(int v) {
        // The flag wraps only the slider update, so the listener returns early if it fires during
        // setValue.
        syncingSlider = true;
        focusSlider.setValue(v);
        syncingSlider = false;
        updatePreview();
    }

    private void onCueIntervalChanged() {
        // maxSec must be >= minSec; raise max to min if violated
        if (cueMaxStepper.value < cueMinStepper.value) {
            // Example: with min 300, stepping max down to 299 puts it back at 300, so that step
            // reports false; raising min to 600 while max is 300 lifts max to 600. The short tick
            // signals the correction.
            cueMaxStepper.setValue(cueMinStepper.value);
            vibrate(new long[]{0, 30});
        }
        updateCueIntervalLabel();
        updatePreview();
    }

    private void updateNameCount() {
        // Counts the trimmed name; above 12 characters the counter turns rose, but only an empty
        // name blocks saving.
        int len = etName.getText().toString().trim().length();
        tvNameCount.setText(len + "/12");
        tvNameCount.setTextColor(getColor(len > 12 ? R.color.chart_rose : R.color.text2));
        if (len > 0) tvNameError.setVisibility(View.GONE);
    }

    private boolean validateName(boolean toast) {
        // A name of only whitespace counts as empty.
        boolean ok = !etName.getText().toString().trim().isEmpty();
        tvNameError.setVisibility(ok ? View.GONE : View.VISIBLE);
        if (!ok && toast) Toast.makeText(this, "请填写方法名称", Toast.LENGTH_SHORT).show();
        return ok;
    }

    private void updateCyclesLabel() {
        int c = (int) cyclesSlider.getValue();
        tvCycles.setText("×" + c + " 循环");
        // Long rest only applies with more than one cycle, so its stepper is shown only then.
        longrestBlock.setVisibility(c > 1 ? View.VISIBLE : View.GONE);
    }

    private void updateCueIntervalLabel() {
        tvCueInterval.setText(cueMinStepper.value + " 秒 – " + cueMaxStepper.value + " 秒");
    }

    /** Live card preview. */
    private void buildPreview() {
        // Top-left to bottom-right gradient that starts with the first stripe pair; updatePreview
        // replaces its colors on every refresh.
        previewBg = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                new int[]{Color.parseColor(STRIPES[0][0]), Color.parseColor(STRIPES[0][1])});
        previewBg.setCornerRadius(dp(20));
        previewContainer.setBackground(previewBg);

        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setGravity(Gravity.CENTER_VERTICAL);
        box.setPadding(dp(20), dp(14), dp(20), dp(14));
        previewContainer.addView(box, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        previewName = new TextView(this);
        previewName.setTextColor(Color.WHITE);
        previewName.setTextSize(15);
        previewName.setSingleLine(true);
        box.addView(previewName);

        previewTime = new TextView(this);
        previewTime.setTextColor(Color.WHITE);
        previewTime.setTextSize(34);
        previewTime.getPaint().setFakeBoldText(true);
        previewTime.setPadding(0, dp(2), 0, dp(2));
        box.addView(previewTime);

        previewSummary = new TextView(this);
        // White with alpha 0xCC, so the summary is slightly dimmer than the name and time.
        previewSummary.setTextColor(0xCCFFFFFF);
        previewSummary.setTextSize(12);
        previewSummary.setSingleLine(true);
        box.addView(previewSummary);
    }

    private void updatePreview() {
        String name = etName.getText().toString().trim();
        // Shows a placeholder while the name is empty; the trimmed name is what collect saves.
        previewName.setText(name.isEmpty() ? "方法名" : name);
        previewTime.setText(focusStepper.value + " 分钟");
        StringBuilder sb = new StringBuilder();
        sb.append("休息 ").append(restStepper.value).append(" 分钟");
        int cycles = (int) cyclesSlider.getValue();
        // Example: rest 5, 4 cycles and long rest 15 give 休息 5 分钟 · ×4 循环 · 长休 15 分钟; with one
        // cycle the long-rest part is left out.
        if (cycles > 1) sb.append(" · ×").append(cycles).append(" 循环 · 长休 ").append(longrestStepper.value).append(" 分钟");
        if (cueSwitch.isChecked()) sb.append(" · 随机提示");
        if (strictSwitch.isChecked()) sb.append(" · 严格");
        previewSummary.setText(sb.toString());
        previewBg.setColors(new int[]{Color.parseColor(STRIPES[colorIndex][0]), Color.parseColor(STRIPES[colorIndex][1])});
    }

    /** Vibration pattern chips (tapping one previews it). */
    private void buildVibChips() {
        // Clearing first keeps child indexes equal to VIB_LABELS indexes, which refreshVibChips
        // relies on.
        vibChips.removeAllViews();
        for (int i = 0; i < VIB_LABELS.length; i++) {
            final int idx = i;
            TextView chip = new TextView(this);
            chip.setText(VIB_LABELS[i]);
            chip.setTextSize(12);
            chip.setSingleLine(true);
            chip.setGravity(Gravity.CENTER);
            chip.setPadding(dp(6), dp(8), dp(6), dp(8));
            // Zero width with weight 1 splits the row equally among the chips.
            LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
            if (i > 0) cp.leftMargin = dp(8);
            chip.setLayoutParams(cp);
            // A tap selects the pattern and plays it once as a preview.
            chip.setOnClickListener(v -> {
                vibIndex = idx;
                refreshVibChips();
                vibrate(VIB_PREVIEW[idx]);
            });
            vibChips.addView(chip);
        }
        refreshVibChips();
    }

    private void refreshVibChips() {
        for (int i = 0; i < vibChips.getChildCount(); i++) {
            TextView chip = (TextView) vibChips.getChildAt(i);
            boolean sel = i == vibIndex;
            // Each chip gets its own drawable, so selected and unselected chips never share a
            // background.
            GradientDrawable bg = new GradientDrawable();
            bg.setColor(getColor(sel ? R.color.chip_bg : R.color.card));
            bg.setCornerRadius(dp(10));
            bg.setStroke(dp(1), getColor(sel ? R.color.primary : R.color.card_stroke));
            chip.setBackground(bg);
            chip.setTextColor(getColor(sel ? R.color.primary : R.color.text));
        }
    }

    private void vibrate(long[] pattern) {
        try {
            Vibrator vib = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            // Does nothing on devices without a vibrator.
            if (vib == null || !vib.hasVibrator()) return;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Repeat index -1 plays the waveform once; API 26 and above use VibrationEffect,
                // and older devices use the long[] overload.
                vib.vibrate(VibrationEffect.createWaveform(pattern, -1));
            } else {
                vib.vibrate(pattern, -1);
            }
        } catch (Throwable ignored) {}
    }

    /** Stripe-color palette. */
    private void buildPalette() {
        // Child index i corresponds to STRIPES[i].
        paletteRow.removeAllViews();
        for (int i = 0; i < STRIPES.length; i++) {
            final int idx = i;
            FrameLayout cell = new FrameLayout(this);
            GradientDrawable circle = new GradientDrawable();
            circle.setShape(GradientDrawable.OVAL);
            circle.setColor(Color.parseColor(STRIPES[i][0]));
            View dot = new View(this);
            dot.setBackground(circle);
            cell.addView(dot, new FrameLayout.LayoutParams(dp(36), dp(36), Gravity.CENTER));

            // The check mark is the cell's second child, and refreshPalette finds it with
            // getChildAt(1), so this add order must stay.
            TextView check = new TextView(this);
            check.setText("✓");
            check.setTextColor(Color.WHITE);
            check.setTextSize(14);
            check.getPaint().setFakeBoldText(true);
            check.setGravity(Gravity.CENTER);
            FrameLayout.LayoutParams ck = new FrameLayout.LayoutParams(dp(36), dp(36), Gravity.CENTER);
            cell.addView(check, ck);

            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(dp(44), dp(44));
            if (i > 0) lp.leftMargin = dp(6);
            cell.setLayoutParams(lp);
            cell.setOnClickListener(v -> {
                colorIndex = idx;
                refreshPalette();
                updatePreview();
            });
            paletteRow.addView(cell);
        }
        refreshPalette();
    }

    private void refreshPalette() {
        for (int i = 0; i < paletteRow.getChildCount(); i++) {
            FrameLayout cell = (FrameLayout) paletteRow.getChildAt(i);
            boolean sel = i == colorIndex;
            GradientDrawable ring = new GradientDrawable();
            ring.setShape(GradientDrawable.OVAL);
            ring.setColor(Color.TRANSPARENT);
            // Only the selected cell gets a 2 dp primary ring; the others keep a transparent
            // background.
            if (sel) ring.setStroke(dp(2), getColor(R.color.primary));
            cell.setBackground(ring);
            View check = cell.getChildAt(1);
            check.setVisibility(sel ? View.VISIBLE : View.GONE);
        }
    }

    private void loadFromIntent() {
        // With no extra the screen edits a new method and the defaults stay.
        String raw = getIntent().getStringExtra(EXTRA_EDIT_METHOD);
        if (raw == null) return;
        try {
            JSONObject m = new JSONObject(raw);
            // The null fallback leaves editingId null when the JSON has no id, so saving then gets
            // a new one.
            editingId = m.optString("id", null);
            ((TextView) findViewById(R.id.tv_title)).setText("编辑方法");
            etName.setText(m.optString("name", ""));
            // Each value is clamped to its control's range, so out-of-range JSON such as focusMin
            // 600 becomes 480.
            focusStepper.setValue(clamp(m.optInt("focusMin", 25), 1, 480));
            restStepper.setValue(clamp(m.optInt("restMin", 5), 1, 60));
            // Cycles are clamped to 1 to 12 before the slider is moved.
            int cycles = clamp(m.optInt("cycles", 1), 1, 12);
            cyclesSlider.setValue(cycles);
            longrestStepper.setValue(clamp(m.optInt("longRestMin", 15), 5, 60));
            strictSwitch.setChecked(m.optBoolean("strictDefault", false));
            // Without a randomCue object, the cue controls and vibIndex keep their defaults.
            JSONObject cue = m.optJSONObject("randomCue");
            if (cue != null) {
                cueSwitch.setChecked(cue.optBoolean("enabled", false));
                cueMinStepper.setValue(clamp(cue.optInt("minSec", 180), 60, 600));
                cueMaxStepper.setValue(clamp(cue.optInt("maxSec", 300), 60, 900));
                String pat = cue.optString("vibPattern", "double");
                // An unknown pattern name leaves vibIndex unchanged, which is 0 unless restored
                // state set it.
                for (int i = 0; i < VIB_PATTERNS.length; i++) if (VIB_PATTERNS[i].equals(pat)) vibIndex = i;
                refreshVibChips();
            }
            JSONArray stripe = m.optJSONArray("stripe");
            // Both colors must match one palette pair, ignoring case; otherwise colorIndex is left
            // unchanged.
            if (stripe != null && stripe.length() >= 2) {
                String first = stripe.optString(0);
                String second = stripe.optString(1);
                for (int i = 0; i < STRIPES.length; i++)
                    if (STRIPES[i][0].equalsIgnoreCase(first) && STRIPES[i][1].equalsIgnoreCase(second)) colorIndex = i;
                refreshPalette();
            }
        } catch (Throwable ignored) {}
    }

    /** Assemble the editor state into method JSON. */
    private JSONObject collect() {
        JSONObject m = new JSONObject();
        try {
            // Editing reuses the incoming id; a new method gets one from MethodStore.newId.
            m.put("id", editingId == null ? MethodStore.newId() : editingId);
            m.put("name", etName.getText().toString().trim());
            // Methods built here are countdown timers, marked not built-in, with version 1.
            m.put("timerType", "countdown");
            m.put("focusMin", focusStepper.value);
            m.put("restMin", restStepper.value);
            m.put("cycles", (int) cyclesSlider.getValue());
            m.put("longRestMin", longrestStepper.value);
            m.put("strictDefault", strictSwitch.isChecked());
            JSONObject cue = new JSONObject();
            cue.put("enabled", cueSwitch.isChecked());
            cue.put("minSec", cueMinStepper.value);
            cue.put("maxSec", cueMaxStepper.value);
            cue.put("vibPattern", VIB_PATTERNS[vibIndex]);
            m.put("randomCue", cue);
            m.put("builtIn", false);
            m.put("version", 1);
            // desc is computed from the object built so far, which at this point holds every field
            // except stripe.
            m.put("desc", MethodCatalog.summaryOf(m));
            m.put("stripe", new JSONArray(new String[]{STRIPES[colorIndex][0], STRIPES[colorIndex][1]}));
        } catch (Throwable ignored) {}
        return m;
    }

    private void save(boolean importAfter) {
        // An empty name shows the inline error and a toast, then stops the save.
        if (!validateName(true)) return;
        JSONObject m = collect();
        // upsert returns an error message to show, or null on success; on error the screen stays
        // open.
        String err = MethodStore.upsert(this, m);
        if (err != null) { Toast.makeText(this, err, Toast.LENGTH_LONG).show(); return; }
        Intent data = new Intent();
        // The caller receives the push payload rather than the raw method JSON, plus whether
        // import was requested.
        data.putExtra(EXTRA_RESULT_METHOD, MethodStore.toPushPayload(m).toString());
        data.putExtra(EXTRA_IMPORT, importAfter);
        setResult(RESULT_OK, data);
        finish();
    }

    /**
     * Example: clamp(600, 1, 480) gives 480 and clamp(0, 60, 600) gives 60.
     */
    private static int clamp(int v, int lo, int hi) { return Math.max(lo, Math.min(hi, v)); }

    private int dp(int dp) {
        // Converts dp to pixels by screen density and truncates; at density 2.75, dp(36) is 99 px.
        return (int) (getResources().getDisplayMetrics().density * dp);
    }

    private interface OnValueChanged { void onChanged(int value); }

    /** − value + stepper with long-press repeat. */
    private class Stepper {
        /**
         * Inclusive bounds; step and setValue keep value inside them.
         */
        final int min, max;
        int value;
        private final TextView tvValue;
        private final String unit;
        private final int textSp;
        private final OnValueChanged listener;
        /**
         * Pending long-press runnable, shared by both buttons of this stepper; it is null when no
         * repeat is running.
         */
        private Runnable repeater;
        /**
         * Steps taken in the current long press; each one shortens the delay before the next.
         */
        private int repeatCount = 0;

        Stepper(LinearLayout container, int min, int max, int initial, int textSp, String unit, OnValueChanged l) {
            this.min = min;
            this.max = max;
            this.value = initial;
            this.unit = unit;
            this.textSp = textSp;
            this.listener = l;

            container.setGravity(Gravity.CENTER_VERTICAL);
            // The row is the minus button, then the value text taking the remaining width, then
            // the plus button.
            container.addView(makeButton("−", -1), new LinearLayout.LayoutParams(dp(56), dp(56)));

            tvValue = new TextView(MethodEditorActivity.this);
            tvValue.setGravity(Gravity.CENTER);
            tvValue.setTextColor(getColor(R.color.text));
            tvValue.setTextSize(textSp);
            tvValue.getPaint().setFakeBoldText(true);
            container.addView(tvValue, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

            container.addView(makeButton("＋", 1), new LinearLayout.LayoutParams(dp(56), dp(56)));
            // Shows the initial value without calling the listener, so building a stepper has no
            // side effects.
            render();
        }

        private View makeButton(String label, int dir) {
            TextView b = new TextView(MethodEditorActivity.this);
            b.setText(label);
            b.setTextSize(22);
            b.setGravity(Gravity.CENTER);
            b.setTextColor(getColor(R.color.primary));
            GradientDrawable bg = new GradientDrawable();
            bg.setColor(getColor(R.color.chip_bg));
            bg.setCornerRadius(dp(14));
            b.setBackground(bg);
            // A tap moves one step in dir, which is -1 or +1.
            b.setOnClickListener(v -> step(dir));
            b.setOnLongClickListener(v -> {
                repeatCount = 0;
                repeater = new Runnable() {
                    @Override public void run() {
                        if (!step(dir)) return;
                        repeatCount++;
                        // The delay shrinks by 30 ms per step from 320 ms down to a 60 ms floor:
                        // 290 ms after the first step, 80 ms after the eighth, and 60 ms from the
                        // ninth on.
                        long delay = Math.max(60, 320 - repeatCount * 30L);
                        handler.postDelayed(this, delay);
                    }
                };
                // The first repeated step runs right away; returning true consumes the long press,
                // so no click fires on release.
                handler.post(repeater);
                return true;
            });
            b.setOnTouchListener((v, event) -> {
                if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    // Releasing or cancelling the touch stops the repeat; returning false lets
                    // click and long-click detection go on.
                    if (repeater != null) { handler.removeCallbacks(repeater); repeater = null; }
                }
                return false;
            });
            return b;
        }

        /**
         * Returns false when already at a bound or when the listener puts the value back, which
         * the long-press repeater uses as its stop signal.
         */
        private boolean step(int dir) {
            // Example: at max 480, a +1 step clamps back to 480 and returns false without calling
            // the listener.
            int nv = clamp(value + dir, min, max);
            if (nv == value) return false;
            value = nv;
            render();
            listener.onChanged(value);
            return value == nv;
        }

        /**
         * Clamps like step and notifies the listener only on a real change, so setting the current
         * value does nothing.
         */
        void setValue(int v) {
            int nv = clamp(v, min, max);
            if (nv == value) return;
            value = nv;
            render();
            listener.onChanged(value);
        }

        private void render() { tvValue.setText(value + " " + unit); }
    }
}
