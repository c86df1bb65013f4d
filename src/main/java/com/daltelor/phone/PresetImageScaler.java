/*
 * Loads a preset image from the app assets and returns it as PNG bytes at a requested screen size.
 * The image is scaled to cover the target and centred, so any overflow is cropped equally on both
 * sides. Any failure, from a missing asset to an image that cannot be decoded, yields null.
 */
package com.daltelor.phone;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/** 预设图按目标手环屏尺寸缩放+居中裁剪（centerCrop 等效），输出 PNG 字节。 */
public class PresetImageScaler {

    /** 将 assets 中的预设图缩放到目标尺寸；失败返回 null（调方自行降级/提示） */
    public static byte[] scaleToScreen(Context ctx, String presetAsset, int targetW, int targetH) {
        try {
            Bitmap src;
            try (InputStream in = ctx.getAssets().open(presetAsset)) {
                src = BitmapFactory.decodeStream(in);
            }
            if (src == null) return null;
            // An image already at the target size is only re-encoded, with no canvas step.
            if (src.getWidth() == targetW && src.getHeight() == targetH) {
                ByteArrayOutputStream bos0 = new ByteArrayOutputStream();
                src.compress(Bitmap.CompressFormat.PNG, 100, bos0);
                src.recycle();
                return bos0.toByteArray();
            }
            Bitmap scaled = Bitmap.createBitmap(targetW, targetH, Bitmap.Config.ARGB_8888);
            Canvas cv = new Canvas(scaled);
            // The larger ratio makes the image cover both sides: 400x400 into 200x300 gives
            // s=0.75, a 300x300 draw at dx=-50, dy=0, cropping 50 pixels from left and right.
            float s = Math.max(targetW / (float) src.getWidth(), targetH / (float) src.getHeight());
            int sw = Math.round(src.getWidth() * s), sh = Math.round(src.getHeight() * s);
            int dx = (targetW - sw) / 2, dy = (targetH - sh) / 2;
            cv.drawBitmap(src, null, new Rect(dx, dy, dx + sw, dy + sh), null);
            src.recycle();
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            scaled.compress(Bitmap.CompressFormat.PNG, 100, bos);
            scaled.recycle();
            return bos.toByteArray();
        } catch (Throwable t) {
            // Also covers a target size that createBitmap rejects, such as zero width or height.
            return null;
        }
    }

    /** REDMI WATCH 默认底图：gradient 预设按 432 宽屏缩放。 */
    public static byte[] redmiWatchDefaultPng(Context ctx) {
        // Uses the gradient image from the redmiwatch folder, the same key that leads both preset
        // lists.
        return scaleToScreen(ctx, PresetCatalog.DIR_REDMIWATCH + "/gradient.png",
                BandDevice.WIDTH_REDMIWATCH, BandDevice.screenHeight(BandDevice.WIDTH_REDMIWATCH));
    }
}
