/*
 * Converts a design width into a screen height and a model label, guesses the width from a node
 * name, and caches each node's width in SharedPreferences under "designWidth_" plus the node id.
 * Unrecognised widths give height 480 and the unknown-model label, which BackupStore compares
 * against.
 */
package com.daltelor.phone;

import android.content.Context;

import java.util.Locale;

/**
 * 手环型号与设计宽度：Band10=212（屏高 520）/ 9Pro=336（屏高 480）/ 红米手表=432（屏高 514）。
 */
public final class BandDevice {
    public static final int WIDTH_BAND10 = 212;
    public static final int WIDTH_BAND9PRO = 336;
    public static final int WIDTH_REDMIWATCH = 432;
    public static final int DEFAULT_WIDTH = WIDTH_BAND9PRO;

    /** 该宽度的屏高（像素）。未知型号兜 480。 */
    public static int screenHeight(int designWidth) {
        // Any width other than the two listed, including DEFAULT_WIDTH, falls through to 480.
        if (designWidth == WIDTH_BAND10) return 520;
        if (designWidth == WIDTH_REDMIWATCH) return 514;
        return 480;
    }

    /** 是否红米手表。 */
    public static boolean isRedmiWatch(int designWidth) { return designWidth == WIDTH_REDMIWATCH; }

    /** 按设计宽归纳型号名。 */
    public static String modelName(int designWidth) {
        if (designWidth == WIDTH_BAND10) return "手环 10";
        if (designWidth == WIDTH_BAND9PRO) return "手环 9 Pro";
        if (designWidth == WIDTH_REDMIWATCH) return "红米手表";
        return "未知型号";
    }

    private BandDevice() {}

    /** 从 SharedPreferences 取缓存的设计宽（未缓存 0）。 */
    public static int cachedWidth(Context ctx, String nodeId) {
        // A missing id, or a width never saved, both return 0, which sourceFor treats as unknown.
        if (nodeId == null || nodeId.isEmpty()) return 0;
        return ctx.getSharedPreferences("daltelor", Context.MODE_PRIVATE)
                .getInt("designWidth_" + nodeId, 0);
    }

    /** 写入缓存的设计宽。 */
    public static void saveWidth(Context ctx, String nodeId, int width) {
        // Non-positive widths are never stored, so a cached value is always positive or absent.
        if (nodeId == null || nodeId.isEmpty() || width <= 0) return;
        ctx.getSharedPreferences("daltelor", Context.MODE_PRIVATE).edit()
                .putInt("designWidth_" + nodeId, width).apply();
    }

    /**
     * 由节点名猜型号（去掉空白、横线、下划线后匹配）。认不出 → null。
     */
    public static Integer guessWidthFromName(String name) {
        if (name == null) return null;
        // Lowercasing and removing spaces, hyphens and underscores makes "x 9-Pro" and "x9pro"
        // match the same way.
        String n = name.toLowerCase(Locale.US).replaceAll("[\\s\\-_]+", "");
        // This test runs first, so a name containing both "9pro" and a qualifying 10 maps to
        // WIDTH_BAND9PRO.
        if (n.contains("9pro")) return WIDTH_BAND9PRO;
        // Band10：只认 band/手环 后紧跟、且其后不再是数字的 10。
        if (n.matches(".*(band|手环)10(\\D|$).*")) return WIDTH_BAND10;
        // 红米手表：redmiwatch / 红米手表 / rw5 / rw6。
        if (n.matches(".*(redmiwatch|红米手表|redmi_watch|rw[56]).*")) return WIDTH_REDMIWATCH;
        // A null result lets sourceFor fall back to width 0.
        return null;
    }
}
