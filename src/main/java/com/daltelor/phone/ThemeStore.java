/*
 * Stores the user's theme choice (follow system, light or dark) as an int in the "daltelor"
 * preferences and maps it to an AppCompat default night mode. setMode saves the value and applies
 * it immediately. applySaved re-applies the stored value when a screen starts.
 */
package com.daltelor.phone;

import android.content.Context;

import androidx.appcompat.app.AppCompatDelegate;

/**
 * 深色模式三档：跟随系统 / 浅色 / 深色。
 */
public class ThemeStore {
    public static final int MODE_SYSTEM = 0;
    public static final int MODE_LIGHT = 1;
    public static final int MODE_DARK = 2;

    private static final String PREFS = "daltelor";
    private static final String KEY_THEME_MODE = "theme_mode";

    /**
     * Returns MODE_SYSTEM when nothing has been saved yet.
     */
    public static int getMode(Context ctx) {
        return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getInt(KEY_THEME_MODE, MODE_SYSTEM);
    }

    public static void setMode(Context ctx, int mode) {
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putInt(KEY_THEME_MODE, mode).apply();
        apply(mode); // setDefaultNightMode 会触发重建，选中态随之刷新
    }

    /** 在 setContentView 之前调用，应用已保存的主题 */
    public static void applySaved(Context ctx) {
        apply(getMode(ctx));
    }

    private static void apply(int mode) {
        int nightMode;
        switch (mode) {
            case MODE_LIGHT: nightMode = AppCompatDelegate.MODE_NIGHT_NO; break;
            case MODE_DARK: nightMode = AppCompatDelegate.MODE_NIGHT_YES; break;
            // Any value other than light or dark, including unknown ints, follows the system
            // setting.
            default: nightMode = AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM; break;
        }
        AppCompatDelegate.setDefaultNightMode(nightMode);
    }
}
