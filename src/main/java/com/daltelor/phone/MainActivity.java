package com.daltelor.phone;

import android.content.Context;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class MainActivity extends AppCompatActivity {

    private static final String PREFS = "daltelor";
    private static final String KEY_BUILTIN_PUSHED = "builtin_pushed_";

    /** 内置学习法是否已被手环确认导入。 */
    public static boolean isBuiltinPushed(Context ctx, String builtinId) {
        return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(KEY_BUILTIN_PUSHED + builtinId, false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ThemeStore.applySaved(this);
        setContentView(R.layout.activity_main);
    }
}
