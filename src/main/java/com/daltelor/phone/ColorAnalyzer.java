/*
 * Turns an image into three text colors tuned to its dominant hue, returned as a JSON string with
 * primary, secondary and muted keys. analyze shrinks the bitmap so its longer side is about 64 px,
 * then builds saturation- and brightness-weighted hue histograms in 5° bins, one over all colored
 * pixels and one over only vivid, bright pixels. The hue comes from a weighted circular mean, or
 * from the peak bin when hues are too spread out. Average luma decides light-on-dark or
 * dark-on-light output, and each color that fails contrastOk is replaced by a fixed-HSV fallback.
 * The helpers are static and keep no state.
 */
package com.daltelor.phone;

import android.graphics.Bitmap;
import android.graphics.Color;

/**
 * 图片主色调分析器
 *
 * 算法：在 HSV 空间做饱和度+明度加权的色相直方图，使用循环均值估计主导色相；
 * 按背景明暗自动适配文字色并经对比度校验。返回 JSON：
 * {"primary":"#..","secondary":"#..","muted":"#.."}，无主导色时返回按明暗适配的默认色。
 */
public class ColorAnalyzer {

    public static String analyze(Bitmap src) {
        final int W = src.getWidth(), H = src.getHeight();
        // For a 1280×720 source the scale is 20, giving 64×36 samples. The max(1, …) guards below
        // keep a very thin image at least 1 px wide.
        float scale = Math.max(W, H) / 64f;          // 缩放到约 64px，提速
        int sw = Math.max(1, (int) (W / scale));
        int sh = Math.max(1, (int) (H / scale));
        Bitmap small = Bitmap.createScaledBitmap(src, sw, sh, true);
        int[] px = new int[sw * sh];
        small.getPixels(px, 0, sw, 0, 0, sw, sh);
        // createScaledBitmap may return the source itself when no resize is needed, so only a
        // separate copy is recycled.
        if (small != src) small.recycle();

        final double[] hw = new double[72];          // 每 5° 分箱
        final double[] focusHW = new double[72];     // 高饱和/较亮区域单独统计
        double axSum = 0, aySum = 0, wSum = 0, lumaSum = 0;
        double focusW = 0, focusXSum = 0, focusYSum = 0;
        int n = 0;
        float[] hsv = new float[3];
        for (int c : px) {
            int r = Color.red(c), g = Color.green(c), b = Color.blue(c);
            lumaSum += 0.299 * r + 0.587 * g + 0.114 * b;
            n++;
            Color.RGBToHSV(r, g, b, hsv);
            float h = hsv[0], s = hsv[1], v = hsv[2];
            // n is counted before this skip, so gray pixels still count toward average luma and
            // the focus threshold but add no hue weight.
            if (s < 0.10f) continue;                 // 中性灰：无判别力
            // 降低近黑像素的权重
            double vw = (v < 0.12) ? 0.3 : (v < 0.25 ? 0.6 : 1.0);
            // For example, s=0.5 and v=0.2 give 0.5^1.6 ≈ 0.330 × 0.6 ≈ 0.198.
            double w = Math.pow(s, 1.6) * vw;        // 饱和度偏好 + 明度修正
            // min(71, …) keeps the bin in range, for example h=359.9 maps to 71 and h=183 maps to
            // 36.
            int bin = Math.min(71, (int) (h / 5f));
            hw[bin] += w;
            double rad = Math.toRadians(h);
            axSum += Math.cos(rad) * w;
            aySum += Math.sin(rad) * w;
            wSum += w;
            if (s > 0.50 && v > 0.35) {
                focusHW[bin] += w * s * v;
                focusW += w;
                focusXSum += Math.cos(rad) * w;
                focusYSum += Math.sin(rad) * w;
            }
        }

        double avgLuma = lumaSum / Math.max(1, n);
        boolean dark = avgLuma < 140;

        // 取峰值箱：高饱和区域足够多时用其直方图，否则回退整体直方图。
        int bin = -1;
        double best = 0;
        // The focus histogram is used only when focus weight exceeds 1.5% of the pixel count, for
        // example more than 34.56 for 2304 samples.
        boolean useFocus = focusW > n * 0.015;
        double[] source = useFocus ? focusHW : hw;
        for (int i = 0; i < 72; i++) if (source[i] > best) { best = source[i]; bin = i; }

        String primary, secondary, muted;
        // bin stays -1 when every bin is zero, which happens for an all-gray image. In that case
        // the achromatic fallbacks are used.
        boolean valid = bin >= 0 && ((useFocus ? focusW : wSum) > 0);
        if (valid) {
            double meanX = useFocus ? focusXSum : axSum;
            double meanY = useFocus ? focusYSum : aySum;
            double resultant = Math.sqrt(meanX * meanX + meanY * meanY);
            float mainHue;
            // The resultant length is at most the total weight. Below a quarter of it, opposing
            // hues cancel out, so the center of the peak bin is used instead, for example bin 36
            // gives 182.5°.
            if (resultant < 0.25 * (useFocus ? focusW : wSum)) {
                // 色相分散较大时用峰值箱中心，避免圆均值被多个方向抵消
                mainHue = (float) (bin * 5 + 2.5);
            } else {
                mainHue = (float) Math.toDegrees(Math.atan2(meanY, meanX));
                if (mainHue < 0) mainHue += 360;
            }

            // 深色背景输出浅色字，浅色背景输出深色字，饱和度限定在固定区间内。
            float sat;
            if (useFocus) {
                sat = 0.72f;
            } else {
                // Total weight against three times the peak bin: wSum 90 and best 60 give 0.5.
                sat = (float) Math.min(1.0, wSum / Math.max(1.0, best * 3));
            }
            sat = Math.max(0.35f, Math.min(0.85f, sat));

            if (dark) {
                // On a dark background the saturation is scaled by 0.8 and kept within 0.30–0.62,
                // for example 0.72 gives 0.576.
                float finalSat = Math.min(0.62f, Math.max(0.30f, sat * 0.80f));
                primary = hsvHex(mainHue, finalSat, 0.96f);
                secondary = hsvHex(mainHue, finalSat * 0.82f, 0.78f);
                muted = hsvHex(mainHue, Math.max(0.16f, finalSat * 0.55f), 0.62f);
            } else {
                float finalSat = Math.min(0.85f, Math.max(0.40f, sat));
                primary = hsvHex(mainHue, finalSat, 0.18f);
                secondary = hsvHex(mainHue, Math.min(0.75f, finalSat * 0.88f), 0.36f);
                muted = hsvHex(mainHue, Math.min(0.62f, finalSat * 0.72f), 0.50f);
            }

            // Each color is checked on its own, and a failing one is replaced by a fixed-value
            // variant of the same hue.
            if (!contrastOk(primary, avgLuma)) primary = shiftV(mainHue, sat, dark ? 0.98f : 0.14f);
            if (!contrastOk(secondary, avgLuma))
                secondary = dark ? hsvHex(mainHue, 0.22f, 0.84f) : hsvHex(mainHue, 0.55f, 0.30f);
            if (!contrastOk(muted, avgLuma))
                muted = dark ? hsvHex(mainHue, 0.15f, 0.70f) : hsvHex(mainHue, 0.45f, 0.46f);
        } else {
            // 无明显彩色：使用无彩色但保持高可读性的兜底色
            primary = dark ? "#E8EEF5" : "#181C22";
            secondary = dark ? "#A8B4C2" : "#4E565F";
            muted = dark ? "#7A8592" : "#6E757D";
        }

        return "{\"primary\":\"" + primary + "\",\"secondary\":\"" + secondary
                + "\",\"muted\":\"" + muted + "\"}";
    }

    private static String shiftV(float h, float s, float v) {
        // The saturation is softened to 80% and kept within 0.10–0.55.
        float ss = Math.max(0.10f, Math.min(0.55f, s * 0.8f));
        return hsvHex(h, ss, v);
    }

    private static String hsvHex(float h, float s, float v) {
        // The hue is wrapped into [0, 360), so -10 becomes 350. The mask drops alpha so exactly
        // six hex digits are printed.
        h = ((h % 360) + 360) % 360;
        int c = Color.HSVToColor(new float[]{h, s, v});
        return String.format("#%06X", 0xFFFFFF & c);
    }

    /** 字色与背景亮度的对比度是否≥3.0 */
    private static boolean contrastOk(String hex, double bgLuma) {
        int c = Color.parseColor(hex);
        // The same luma weights as the background average, so both sides are compared on one
        // scale.
        double cl = 0.299 * Color.red(c) + 0.587 * Color.green(c) + 0.114 * Color.blue(c);
        double l1 = (Math.max(cl, bgLuma) + 12.92) / 255.0;
        double l2 = (Math.min(cl, bgLuma) + 12.92) / 255.0;
        // Both values are linearized and the lighter goes over the darker with the 0.05 offsets,
        // so the ratio is never below 1.
        double ratio = (toLinear(l1) + 0.05) / (toLinear(l2) + 0.05);
        return ratio >= 3.0;
    }

    private static double toLinear(double v) {
        // Piecewise sRGB transfer: a linear segment near black and a 2.4 power curve above it.
        return v <= 0.03928 ? v / 12.92 : Math.pow((v + 0.055) / 1.055, 2.4);
    }
}
