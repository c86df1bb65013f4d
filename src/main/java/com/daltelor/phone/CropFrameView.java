/*
 * Shows a bitmap fitted inside the view with a movable, pinch-resizable crop frame locked to an
 * output aspect ratio, and extracts the framed region at a requested size. viewRect holds where
 * the image is drawn and cropRect holds the frame in view coordinates. Every gesture changes
 * cropRect and then clampCropRect pulls it back inside viewRect. setBitmap and setAspect post
 * their work so it runs once the view has a size. computeViewRect must run before initCropRect,
 * because the frame is sized from the display area. cropTo maps cropRect back to bitmap pixels
 * through the ratio between viewRect and the bitmap size.
 */
package com.daltelor.phone;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

/**
 * 裁切取景控件：
 * 1. 图片按比例完整显示在控件中央；
 * 2. 裁切框锁定导出比例，默认高度为显示区高度的 80%（过宽时改按宽度 80% 计算）；
 * 3. 裁切框外铺半透明黑遮罩；
 * 4. 单指拖动裁切框，双指等比例缩放裁切框，始终限制在图片显示区内；
 * 5. 按裁切框从原图截取并缩放到指定输出尺寸。
 */
public class CropFrameView extends View {

    private Bitmap bitmap;
    /**
     * Width divided by height of the output. The default 0.7 matches 336×480.
     */
    private float aspect = 0.7f;
    private RectF viewRect = new RectF();   // 实际图片显示区
    private RectF cropRect = new RectF();   // 固定比例裁切框

    private Paint dimPaint = new Paint();
    private Paint borderPaint = new Paint();
    private Paint gridPaint = new Paint();
    private Paint handlePaint = new Paint();
    private Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);

    /**
     * Last pointer position seen while dragging, so each MOVE applies only the change since the
     * previous event.
     */
    private float lastX = 0, lastY = 0;
    private boolean dragging = false;
    /**
     * Tracks one pointer by id, because its index can change when other fingers go down or up.
     */
    private int activePointerId = MotionEvent.INVALID_POINTER_ID;
    private ScaleGestureDetector scaleDetector;

    public CropFrameView(Context ctx, AttributeSet attrs) {
        super(ctx, attrs);
        init(ctx);
    }

    public CropFrameView(Context ctx) {
        super(ctx);
        init(ctx);
    }

    public CropFrameView(Context ctx, AttributeSet attrs, int defStyle) {
        super(ctx, attrs, defStyle);
        init(ctx);
    }

    private void init(Context ctx) {
        dimPaint.setColor(Color.argb(150, 0, 0, 0));         // 半透明黑
        borderPaint.setColor(ctx.getColor(R.color.primary));
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(3);
        borderPaint.setAntiAlias(true);

        gridPaint.setColor(Color.argb(90, 230, 237, 243));
        gridPaint.setStyle(Paint.Style.STROKE);
        gridPaint.setStrokeWidth(1);
        gridPaint.setAntiAlias(true);

        handlePaint.setColor(ctx.getColor(R.color.primary));
        handlePaint.setStyle(Paint.Style.STROKE);
        handlePaint.setStrokeWidth(8);
        handlePaint.setStrokeCap(Paint.Cap.ROUND);
        handlePaint.setAntiAlias(true);

        scaleDetector = new ScaleGestureDetector(ctx, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // The per-event scale factor is applied to the current frame, so successive pinch
                // events compound.
                scaleCropRect(detector.getScaleFactor());
                return true;
            }
        });
    }

    /** 设置导出比例（如 336×480） */
    public void setAspect(float w, float h) {
        // A non-positive side would give a zero, infinite or negative ratio, so such calls leave
        // the ratio unchanged.
        if (w <= 0 || h <= 0) return;
        aspect = w / h;
        // Resetting the frame discards any drag or pinch. With no bitmap yet, viewRect is empty
        // and initCropRect returns without change.
        post(() -> {
            initCropRect();
            invalidate();
        });
    }

    public void setBitmap(Bitmap bmp) {
        this.bitmap = bmp;
        // With null, computeViewRect returns early and keeps the old viewRect, while onDraw and
        // cropTo stop on the null bitmap.
        post(() -> {
            computeViewRect();
            initCropRect();
            invalidate();
        });
    }

    private void computeViewRect() {
        if (bitmap == null || getWidth() == 0 || getHeight() == 0) return;
        float vw = getWidth();
        float vh = getHeight();
        float bw = bitmap.getWidth();
        float bh = bitmap.getHeight();
        // Fit-inside scaling. A 1600×1200 bitmap in a 1080×1920 view uses 0.675, giving 1080×810
        // with top at 555.
        float scale = Math.min(vw / bw, vh / bh);
        float w = bw * scale;
        float h = bh * scale;
        float left = (vw - w) / 2f;
        float top = (vh - h) / 2f;
        viewRect.set(left, top, left + w, top + h);
    }

    private void initCropRect() {
        if (viewRect.width() <= 0 || viewRect.height() <= 0) return;
        // 默认裁切框：锁定输出比例并完全落在显示区内；用户只能等比例缩放。
        float h = viewRect.height() * 0.80f;
        float w = h * aspect;
        // A wide ratio overflows: aspect 2 in a 400×810 area gives w=1296, so the frame falls back
        // to 320×160.
        if (w > viewRect.width()) {
            w = viewRect.width() * 0.80f;
            h = w / aspect;
        }
        float left = viewRect.centerX() - w / 2f;
        float top = viewRect.centerY() - h / 2f;
        cropRect.set(left, top, left + w, top + h);
        clampCropRect();
    }

    /** 只允许裁切框在图片显示区内。 */
    private void clampCropRect() {
        // The frame is only shifted and never resized. The right and bottom checks run last, so a
        // frame larger than the display area ends up aligned to those edges.
        if (cropRect.width() <= 0 || cropRect.height() <= 0) return;
        if (cropRect.left < viewRect.left) cropRect.offset(viewRect.left - cropRect.left, 0);
        if (cropRect.top < viewRect.top) cropRect.offset(0, viewRect.top - cropRect.top);
        if (cropRect.right > viewRect.right) cropRect.offset(viewRect.right - cropRect.right, 0);
        if (cropRect.bottom > viewRect.bottom) cropRect.offset(0, viewRect.bottom - cropRect.bottom);
    }

    /** 双指放大/缩小裁切框；宽高同比例变化，最小宽度 60dp，最大为显示区宽/高。 */
    private void scaleCropRect(float scaleFactor) {
        if (viewRect.width() <= 0 || cropRect.width() <= 0) return;
        // With density 3 the minimum is 180 px wide and about 257 px high at aspect 0.7.
        float minW = dp(60), minH = minW / aspect;
        float newW = cropRect.width() * scaleFactor;
        float newH = cropRect.height() * scaleFactor;
        // Either minimum resets both sides to the minimum pair, which keeps the ratio exact.
        if (newW < minW) { newW = minW; newH = minH; }
        if (newH < minH) { newH = minH; newW = minW; }
        if (newW > viewRect.width()) { newW = viewRect.width(); newH = newW / aspect; }
        if (newH > viewRect.height()) { newH = viewRect.height(); newW = newH * aspect; }
        float cx = cropRect.centerX();
        float cy = cropRect.centerY();
        // Scaling is about the current center, and then the result is clamped back inside the
        // image.
        cropRect.set(cx - newW / 2f, cy - newH / 2f, cx + newW / 2f, cy + newH / 2f);
        clampCropRect();
        invalidate();
    }

    /**
     * The result is truncated to whole pixels.
     */
    private int dp(int value) { return (int) (value * getResources().getDisplayMetrics().density); }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (bitmap == null || bitmap.isRecycled() || viewRect.width() <= 0) return;

        canvas.drawBitmap(bitmap, null, viewRect, bitmapPaint);

        float l = viewRect.left, t = viewRect.top, r = viewRect.right, b = viewRect.bottom;
        // The four strips cover viewRect minus the frame: full-width above and below, frame-height
        // at the sides.
        canvas.drawRect(l, t, r, cropRect.top, dimPaint);              // 上遮罩
        canvas.drawRect(l, cropRect.bottom, r, b, dimPaint);           // 下遮罩
        canvas.drawRect(l, cropRect.top, cropRect.left, cropRect.bottom, dimPaint); // 左遮罩
        canvas.drawRect(cropRect.right, cropRect.top, r, cropRect.bottom, dimPaint); // 右遮罩

        // Rule-of-thirds guides: two vertical and two horizontal lines inside the frame.
        float w3 = cropRect.width() / 3f;
        float h3 = cropRect.height() / 3f;
        canvas.drawLine(cropRect.left + w3, cropRect.top, cropRect.left + w3, cropRect.bottom, gridPaint);
        canvas.drawLine(cropRect.left + w3 * 2, cropRect.top, cropRect.left + w3 * 2, cropRect.bottom, gridPaint);
        canvas.drawLine(cropRect.left, cropRect.top + h3, cropRect.right, cropRect.top + h3, gridPaint);
        canvas.drawLine(cropRect.left, cropRect.top + h3 * 2, cropRect.right, cropRect.top + h3 * 2, gridPaint);

        // The border is thicker while a drag or pinch is active. ACTION_UP and ACTION_CANCEL
        // redraw, which restores it.
        borderPaint.setStrokeWidth((dragging || scaleDetector.isInProgress()) ? 5 : 3);
        canvas.drawRect(cropRect, borderPaint);

        float hl = dp(16);
        // Each row holds a corner point and the directions along its two edges, so every handle
        // points into the frame.
        float[][] corners = {
                {cropRect.left, cropRect.top, 1, 1},
                {cropRect.right, cropRect.top, -1, 1},
                {cropRect.left, cropRect.bottom, 1, -1},
                {cropRect.right, cropRect.bottom, -1, -1}
        };
        for (float[] c : corners) {
            canvas.drawLine(c[0], c[1], c[0] + c[2] * hl, c[1], handlePaint);
            canvas.drawLine(c[0], c[1], c[0], c[1] + c[3] * hl, handlePaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Every event goes to the scale detector first so pinches are tracked before the drag
        // logic runs.
        scaleDetector.onTouchEvent(ev);
        float x = ev.getX();
        float y = ev.getY();
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (scaleDetector.isInProgress()) return true;
                if (cropRect.contains(x, y)) {
                    dragging = true;
                    activePointerId = ev.getPointerId(0);
                    lastX = x;
                    lastY = y;
                    invalidate();
                    return true;
                }
                // Returning false on DOWN means the rest of this gesture is not delivered, so a
                // touch that starts outside the frame neither drags nor pinches.
                return false;
            case MotionEvent.ACTION_MOVE:
                if (scaleDetector.isInProgress()) return true;
                if (dragging) {
                    int idx = ev.findPointerIndex(activePointerId);
                    // If the tracked pointer is missing from this event, it falls through to the
                    // superclass handling.
                    if (idx < 0) break;
                    float mx = ev.getX(idx);
                    float my = ev.getY(idx);
                    float dx = mx - lastX;
                    float dy = my - lastY;
                    lastX = mx;
                    lastY = my;
                    // 移动裁切框
                    cropRect.offset(dx, dy);
                    clampCropRect();
                    invalidate();
                    return true;
                }
                break;
            // When the tracked finger lifts, tracking passes to another pointer and lastX/lastY
            // are reset so the frame does not jump.
            case MotionEvent.ACTION_POINTER_UP:
                int up = ev.getPointerId(ev.getActionIndex());
                if (dragging && up == activePointerId) {
                    int newIdx = (ev.getActionIndex() == 0) ? 1 : 0;
                    activePointerId = ev.getPointerId(newIdx);
                    lastX = ev.getX(newIdx);
                    lastY = ev.getY(newIdx);
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                activePointerId = MotionEvent.INVALID_POINTER_ID;
                invalidate();
                return true;
        }
        return super.onTouchEvent(ev);
    }

    public Bitmap cropTo(int outW, int outH) {
        if (bitmap == null || bitmap.isRecycled() || viewRect.width() <= 0) return null;
        // These factors map view pixels to bitmap pixels. For a 1600-wide bitmap shown 1080 wide,
        // a 100 px offset gives cx=148.
        float scaleX = bitmap.getWidth() / viewRect.width();
        float scaleY = bitmap.getHeight() / viewRect.height();
        int cx = Math.round((cropRect.left - viewRect.left) * scaleX);
        int cy = Math.round((cropRect.top - viewRect.top) * scaleY);
        int cw = Math.round(cropRect.width() * scaleX);
        int ch = Math.round(cropRect.height() * scaleY);
        // Rounding can push past the bitmap edge, so the origin is kept inside and the size is at
        // least 1 px and at most what remains.
        cx = Math.max(0, Math.min(cx, bitmap.getWidth() - 1));
        cy = Math.max(0, Math.min(cy, bitmap.getHeight() - 1));
        cw = Math.max(1, Math.min(cw, bitmap.getWidth() - cx));
        ch = Math.max(1, Math.min(ch, bitmap.getHeight() - cy));
        Bitmap cropped = Bitmap.createBitmap(bitmap, cx, cy, cw, ch);
        Bitmap scaled = Bitmap.createScaledBitmap(cropped, outW, outH, true);
        // The intermediate crop is recycled only when scaling produced a separate bitmap.
        if (scaled != cropped) cropped.recycle();
        return scaled;
    }
}
