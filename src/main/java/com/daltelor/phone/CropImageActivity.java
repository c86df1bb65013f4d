/*
 * Screen that crops a picked image to the output size passed in the design_width and design_height
 * extras. onCreate configures CropFrameView with that ratio, then decodes the image from the uri
 * extra on a background thread. The resulting bitmap is handed to the view back on the UI thread.
 * Confirming calls doCrop, which writes the result as a PNG file in the cache directory and
 * returns its path in the crop_path extra with RESULT_OK. Cancel returns RESULT_CANCELED.
 * onDestroy detaches the bitmap from the view and recycles it.
 */
package com.daltelor.phone;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

/**
 * 图片比例裁切页。
 * 图片完整显示在屏幕中；中央出现导出比例裁切框，框外半透明黑遮罩。
 * 用户拖动裁切框、双指等比例缩放裁切框；确认后输出固定尺寸图片并返回其路径。
 */
public class CropImageActivity extends Activity {

    private CropFrameView cropView;
    private Bitmap bitmap;
    /**
     * These defaults also serve as the fallback values when the intent carries no size extras.
     */
    private int outW = 336, outH = 480;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_crop);

        outW = getIntent().getIntExtra("design_width", 336);
        outH = getIntent().getIntExtra("design_height", 480);

        cropView = findViewById(R.id.crop_view);
        // Passed as floats, so the ratio is exact. setAspect posts its work, so it takes effect
        // after layout.
        cropView.setAspect(outW, outH);
        TextView hint = findViewById(R.id.crop_hint);
        hint.setText("拖动调整位置，双指缩放选区，将适配 " + outW + "×" + outH + " 屏幕");
        // 应用全局背景图层
        BackgroundManager.apply(this, findViewById(R.id.bg_image), findViewById(R.id.bg_scrim));

        findViewById(R.id.btn_crop_cancel).setOnClickListener(v -> {
            setResult(RESULT_CANCELED);
            finish();
        });
        findViewById(R.id.btn_crop_ok).setOnClickListener(v -> doCrop());

        String uriStr = getIntent().getStringExtra("uri");
        if (uriStr == null || uriStr.isEmpty()) {
            Toast.makeText(this, "缺少图片", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        // 后台线程加载并降采样图片
        new Thread(() -> {
            try {
                Uri uri = Uri.parse(uriStr);
                Bitmap bmp = loadBitmap(uri);
                runOnUiThread(() -> {
                    // The load may finish after the screen is gone, so nothing touches a destroyed
                    // activity.
                    if (isDestroyed()) return;
                    if (bmp == null) {
                        Toast.makeText(this, "无法加载图片", Toast.LENGTH_SHORT).show();
                        finish();
                        return;
                    }
                    // The activity keeps its own reference for doCrop and onDestroy, and the view
                    // draws the same bitmap.
                    bitmap = bmp;
                    cropView.setBitmap(bmp);
                });
            } catch (Throwable t) {
                runOnUiThread(() -> {
                    if (isDestroyed()) return;
                    Toast.makeText(this, "加载失败: " + t.getMessage(), Toast.LENGTH_SHORT).show();
                    finish();
                });
            }
        }).start();
    }

    private Bitmap loadBitmap(Uri uri) throws Exception {
        int sample = 1;
        try (InputStream is = getContentResolver().openInputStream(uri)) {
            BitmapFactory.Options opt = new BitmapFactory.Options();
            opt.inJustDecodeBounds = true;
            // This first pass reads only the dimensions. The stream is consumed, so a second
            // stream is opened for the real decode.
            BitmapFactory.decodeStream(is, null, opt);
            int max = Math.max(opt.outWidth, opt.outHeight);
            while (max / sample > 1600) sample *= 2;
        }
        try (InputStream is2 = getContentResolver().openInputStream(uri)) {
            BitmapFactory.Options opt = new BitmapFactory.Options();
            opt.inSampleSize = sample;
            return BitmapFactory.decodeStream(is2, null, opt);
        }
    }

    private void doCrop() {
        if (bitmap == null || bitmap.isRecycled()) {
            Toast.makeText(this, "图片未就绪", Toast.LENGTH_SHORT).show();
            return;
        }
        try {
            // 输出设计基准尺寸
            Bitmap cropped = cropView.cropTo(outW, outH);
            if (cropped == null) {
                Toast.makeText(this, "裁切失败", Toast.LENGTH_SHORT).show();
                return;
            }
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            // PNG is lossless, so the quality argument has no effect. The bitmap is recycled only
            // after compression finishes.
            cropped.compress(Bitmap.CompressFormat.PNG, 90, bos);
            cropped.recycle();
            // Each crop overwrites the same cache file.
            File out = new File(getCacheDir(), "crop_result.png");
            try (FileOutputStream fos = new FileOutputStream(out)) {
                fos.write(bos.toByteArray());
            }
            setResult(RESULT_OK, new Intent()
                    .putExtra("crop_path", out.getAbsolutePath()));
            finish();
        } catch (Throwable t) {
            Toast.makeText(this, "裁切异常: " + t.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The view's bitmap is cleared before recycling, so a later draw does not use a recycled
        // bitmap.
        if (cropView != null) cropView.setBitmap(null);
        if (bitmap != null && !bitmap.isRecycled()) bitmap.recycle();
        bitmap = null;
    }
}
