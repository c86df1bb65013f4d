/*
 * Stores the user's background choice (none, a custom image copied into app storage, or one of the
 * bundled preset assets) in private shared preferences and draws it, heavily blurred, into an
 * ImageView with an optional scrim. setCustom, setPreset and clear write the choice and empty the
 * static one-entry bitmap cache. apply reads the choice back, decodes and blurs only when the
 * cache does not already hold that choice, then shows or hides both views. Decoding downsamples by
 * powers of two so the long edge ends up at most 1080 pixels before blurring.
 */
package com.daltelor.phone;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

/**
 * 背景图管理：自定义图片 / 预设图片。
 * 背景图始终经过 12× 下采样 + 平滑放大，得到重度模糊效果。
 */
public class BackgroundManager {

    private static final String PREFS = "daltelor_bg";
    private static final String KEY_TYPE = "type";
    private static final String KEY_PRESET = "preset";
    private static final String TYPE_NONE = "none";
    private static final String TYPE_CUSTOM = "custom";
    private static final String TYPE_PRESET = "preset";
    private static final String CUSTOM_FILE = "app_bg.png";

    /**
     * Entries line up by position with PRESET_NAMES, so the one stored preset index selects from
     * both arrays.
     */
    public static final String[] PRESET_ASSETS = {
        "bg_presets/bg_deepspace.jpg",
        "bg_presets/bg_dusk.jpg",
        "bg_presets/bg_mist.jpg",
        "bg_presets/bg_morning.jpg",
    };
    public static final String[] PRESET_NAMES = { "深空", "暮色", "薄雾", "清晨" };

    /**
     * One-entry cache holding the blurred result; the key is "custom" or "preset" plus the index,
     * so reapplying the same choice skips decoding and blurring.
     */
    private static String sCacheKey = null;
    private static Bitmap sCacheBmp = null;

    private static SharedPreferences prefs(Context ctx) {
        return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private static void invalidateCache() {
        sCacheKey = null;
        sCacheBmp = null;
    }

    public static void apply(Context ctx, ImageView bgView, View scrim) {
        if (bgView == null) return;
        if (scrim != null) scrim.setBackgroundColor(ctx.getColor(R.color.scrim));

        String type = prefs(ctx).getString(KEY_TYPE, TYPE_NONE);
        boolean hasBg = false;

        if (TYPE_CUSTOM.equals(type)) {
            File f = new File(ctx.getFilesDir(), CUSTOM_FILE);
            if (f.exists()) {
                // A rebuild happens when the key differs or the bitmap is null; a failed decode
                // leaves the old cache untouched and hasBg false.
                if (!TYPE_CUSTOM.equals(sCacheKey) || sCacheBmp == null) {
                    Bitmap src = decodeSampled(f.getAbsolutePath(), 1080);
                    if (src != null) {
                        sCacheBmp = blurFast(src);
                        sCacheKey = TYPE_CUSTOM;
                    }
                }
                if (sCacheBmp != null) {
                    bgView.setImageBitmap(sCacheBmp);
                    bgView.setVisibility(View.VISIBLE);
                    if (scrim != null) scrim.setVisibility(View.VISIBLE);
                    hasBg = true;
                }
            }
            // Resetting the stored type to none stops later calls from retrying a missing or
            // undecodable file.
            if (!hasBg) clear(ctx);

        } else if (TYPE_PRESET.equals(type)) {
            int idx = prefs(ctx).getInt(KEY_PRESET, 0);
            // An out-of-range stored index, such as 4 with four presets, hides the views without
            // changing the preferences.
            if (idx >= 0 && idx < PRESET_ASSETS.length) {
                String key = "preset" + idx;
                if (!key.equals(sCacheKey) || sCacheBmp == null) {
                    Bitmap src = decodeAssetSampled(ctx, PRESET_ASSETS[idx], 1080);
                    if (src != null) {
                        sCacheBmp = blurFast(src);
                        sCacheKey = key;
                    }
                }
                if (sCacheBmp != null) {
                    bgView.setImageBitmap(sCacheBmp);
                    bgView.setVisibility(View.VISIBLE);
                    if (scrim != null) scrim.setVisibility(View.VISIBLE);
                    hasBg = true;
                }
            }
        }

        // Releasing the drawable and using GONE keeps a stale image from lingering after the
        // choice becomes none or fails.
        if (!hasBg) {
            bgView.setImageDrawable(null);
            bgView.setVisibility(View.GONE);
            if (scrim != null) scrim.setVisibility(View.GONE);
        }
    }

    public static boolean setCustom(Context ctx, Uri uri) {
        try {
            // Any decode or write failure is caught and reported as false, and the preferences are
            // left as they were.
            Bitmap src = decodeSampled(ctx, uri, 1080);
            if (src == null) return false;
            File f = new File(ctx.getFilesDir(), CUSTOM_FILE);
            try (FileOutputStream os = new FileOutputStream(f)) {
                // PNG is lossless, so Android ignores the quality value of 90 for this format.
                src.compress(Bitmap.CompressFormat.PNG, 90, os);
            }
            prefs(ctx).edit().putString(KEY_TYPE, TYPE_CUSTOM).apply();
            // Needed even if the cache key is already "custom", because the file on disk has just
            // been replaced.
            invalidateCache();
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * The index is not checked here; apply and currentName bounds-check it when they read it.
     */
    public static void setPreset(Context ctx, int idx) {
        prefs(ctx).edit()
            .putString(KEY_TYPE, TYPE_PRESET)
            .putInt(KEY_PRESET, idx)
            .apply();
        invalidateCache();
    }

    public static String currentName(Context ctx) {
        String type = prefs(ctx).getString(KEY_TYPE, TYPE_NONE);
        if (TYPE_CUSTOM.equals(type)) return "自定义图片";
        if (TYPE_PRESET.equals(type)) {
            int idx = prefs(ctx).getInt(KEY_PRESET, 0);
            if (idx >= 0 && idx < PRESET_NAMES.length) return "预设：" + PRESET_NAMES[idx];
        }
        return "默认";
    }

    public static void clear(Context ctx) {
        prefs(ctx).edit().putString(KEY_TYPE, TYPE_NONE).apply();
        invalidateCache();
    }

    /** 从 Uri 解码并下采样：长边不超过 maxEdge */
    private static Bitmap decodeSampled(Context ctx, Uri uri, int maxEdge) throws Exception {
        // The stream is opened twice because the bounds-only probe consumes the first one.
        int inSample = 1;
        try (InputStream is0 = ctx.getContentResolver().openInputStream(uri)) {
            BitmapFactory.Options probe = new BitmapFactory.Options();
            probe.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(is0, null, probe);
            int maxDim = Math.max(probe.outWidth, probe.outHeight);
            while (maxDim / inSample > maxEdge) inSample *= 2;
        }
        try (InputStream is = ctx.getContentResolver().openInputStream(uri)) {
            BitmapFactory.Options opt = new BitmapFactory.Options();
            opt.inSampleSize = inSample;
            return BitmapFactory.decodeStream(is, null, opt);
        }
    }

    private static Bitmap decodeSampled(String path, int maxEdge) {
        BitmapFactory.Options probe = new BitmapFactory.Options();
        probe.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, probe);
        int maxDim = Math.max(probe.outWidth, probe.outHeight);
        int inSample = 1;
        while (maxDim / inSample > maxEdge) inSample *= 2;
        BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inSampleSize = inSample;
        return BitmapFactory.decodeFile(path, opt);
    }

    private static Bitmap decodeAssetSampled(Context ctx, String assetPath, int maxEdge) {
        try {
            BitmapFactory.Options probe = new BitmapFactory.Options();
            probe.inJustDecodeBounds = true;
            try (InputStream is0 = ctx.getAssets().open(assetPath)) {
                BitmapFactory.decodeStream(is0, null, probe);
            }
            int maxDim = Math.max(probe.outWidth, probe.outHeight);
            int inSample = 1;
            while (maxDim > 0 && maxDim / inSample > maxEdge) inSample *= 2;
            BitmapFactory.Options opt = new BitmapFactory.Options();
            opt.inSampleSize = inSample;
            try (InputStream is = ctx.getAssets().open(assetPath)) {
                return BitmapFactory.decodeStream(is, null, opt);
            }
        } catch (Throwable t) {
            // Returning null on any failure makes apply fall through to hiding the background.
            return null;
        }
    }

    // ===== 模糊算法 =====
    // 12× 下采样后平滑放大回原尺寸，细节丢失，得到重度模糊。

    private static Bitmap blurFast(Bitmap src) {
        if (src == null) return null;
        // A 1000×750 bitmap shrinks to 83×62 and is scaled back to 1000×750 with filtering, which
        // smears away fine detail.
        final int factor = 12;
        int w = src.getWidth(), h = src.getHeight();
        int sw = Math.max(1, w / factor);
        int sh = Math.max(1, h / factor);
        Bitmap small = Bitmap.createScaledBitmap(src, sw, sh, true);
        Bitmap blurred = Bitmap.createScaledBitmap(small, w, h, true);
        // createScaledBitmap can return its input when the sizes already match, so these checks
        // keep the returned bitmap from being recycled; callers must not use src afterwards.
        if (small != src && small != blurred) small.recycle();
        if (blurred != src) src.recycle();
        return blurred;
    }
}
