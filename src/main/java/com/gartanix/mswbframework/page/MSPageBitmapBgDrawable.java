/*
 * Holds one background bitmap and draws it scaled to fit the canvas and centered, keeping its
 * aspect ratio. draw, setBitmap and unload all synchronize on bitmapLock, so the bitmap cannot be
 * swapped or recycled while it is being drawn. After unload the bitmap is recycled and cleared,
 * and draw only logs a skip until a subclass calls setBitmap again.
 */
package com.gartanix.mswbframework.page;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;

import com.gartanix.mswbframework.constants.MSConstants;
import com.gartanix.mswbframework.log.MSWBLogType;
import com.gartanix.mswbframework.log.MSWBLogger;
import com.gartanix.mswbframework.wbdrawer.MSWhiteboardDrawer;

/**
 * 持有一张背景bitmap，在draw(Canvas canvas)中居中缩放绘制
 */
public abstract class MSPageBitmapBgDrawable extends MSPageBgDrawable {
    private static final String TAG = "MSPageBitmapBgDrawable";

    protected MSWhiteboardDrawer drawer;
    protected Bitmap bitmap = null;
    /**
     * Guards bitmap; every read or write of it in this class happens inside a synchronized block
     * on this object.
     */
    protected Object bitmapLock = new Object();
    protected Paint paint;
    /**
     * 背景色值
     */
    protected int bgColor;

    public MSPageBitmapBgDrawable(MSWhiteboardDrawer drawer) {
        this.drawer = drawer;
        paint = new Paint(MSConstants.paintFlag);
        // SRC mode makes the bitmap's pixels, alpha included, replace what is under them instead
        // of blending over it.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
    }

    /**
     * Leaves drawer and paint unset; setWhiteboardDrawable fills both in the same way as the other
     * constructor.
     */
    public MSPageBitmapBgDrawable() {
    }

    @Override
    public void draw(Canvas canvas) {
        MSWBLogger.i(MSWBLogType.WB_PAGE, TAG, "page_bg_draw_start","进入了draw方法");
        synchronized (bitmapLock) {
            // Canvas cannot draw a recycled Bitmap, so null and recycled bitmaps both fall through
            // to the skip branch.
            if (bitmap != null && !bitmap.isRecycled()) {
                MSWBLogger.i(MSWBLogType.WB_PAGE, TAG, "page_bg_draw_do","进入了draw方法,开始绘制");
                // Example: a 1920x1080 bitmap on a 1280x1024 canvas gives scale = min(0.667,
                // 0.948) = 0.667, a 1280x720 image, dx = 0 and dy = 152, so it fills the width and
                // leaves equal bands above and below.
                int bitmapW = bitmap.getWidth();
                int bitmapH = bitmap.getHeight();
                int canvasW = canvas.getWidth();
                int canvasH = canvas.getHeight();

                // 计算缩放比例，保证图片完整显示在canvas上
                float scale = Math.min(1.0f * canvasW / bitmapW, 1.0f * canvasH / bitmapH);

                // 计算缩放后图片的尺寸
                float scaledW = bitmapW * scale;
                float scaledH = bitmapH * scale;

                // 计算平移的偏移量以保证居中
                float dx = (canvasW - scaledW) / 2;
                float dy = (canvasH - scaledH) / 2;

                // 生成变换矩阵
                Matrix matrix = new Matrix();
                // Scaling goes first so the translation is applied in canvas pixels; reversing the
                // order would scale the offsets as well.
                matrix.postScale(scale, scale);
                matrix.postTranslate(dx, dy);
                // 绘制图片（使用变换矩阵）
                canvas.drawBitmap(bitmap, matrix, paint);
            } else {
                MSWBLogger.i(MSWBLogType.WB_MEDIA, TAG, "page_bg_draw_skip_bitmap_invalid","进入了draw方法,但是Bitmap" +
                        " 要么为空 要么被回收了");
            }
        }
    }

    /**
     * Swaps the reference under the lock without recycling the previous bitmap.
     */
    protected void setBitmap(Bitmap bitmap) {
        synchronized (bitmapLock) {
            this.bitmap = bitmap;
        }
    }

    public void setWhiteboardDrawable(MSWhiteboardDrawer drawer) {
        this.drawer = drawer;
        paint = new Paint(MSConstants.paintFlag);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
    }

    /**
     * 回收背景bitmap并释放drawer引用
     */
    @Override
    public void unload() {
        MSWBLogger.i(MSWBLogType.WB_PAGE, TAG, "page_bg_unload_start","unload 开始");
        synchronized (bitmapLock) {
            if (bitmap != null) {
                MSWBLogger.i(MSWBLogType.WB_PAGE, TAG, "page_bg_unload_bitmap_try","unload 开始 bitmap " +
                        "不为空尝试释放");
                // The exception is caught so the field is still cleared and drawer still released
                // even if recycling throws.
                try {
                    if (!bitmap.isRecycled()) {
                        bitmap.recycle();
                    }
                } catch (Exception e) {
                    MSWBLogger.e(MSWBLogType.WB_ERROR, TAG, "page_bg_unload_bitmap_fail",
                            "bitmap recycle failed", e, null);
                }
                bitmap = null;
            }
        }
        drawer = null;
        MSWBLogger.i(MSWBLogType.WB_PAGE, TAG, "page_bg_unload_done","unload 结束");
    }

    public int getBgColor() {
        return bgColor;
    }

    /**
     * Only stored here; draw does not read bgColor.
     */
    public void setBgColor(int bgColor) {
        this.bgColor = bgColor;
    }
}
