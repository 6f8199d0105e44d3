/*
 * Plain drawing layer with no acceleration: init and resizeLayer each allocate a fresh transparent
 * ARGB_8888 bitmap and a canvas bound to it, and release recycles the bitmap and drops both
 * references. Callers must fetch the bitmap and canvas again after any resize, because the old
 * objects are replaced.
 */
package com.gartanix.mswbframework.graphic.drawer;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.util.DisplayMetrics;

import com.gartanix.mswbframework.log.MSWBLogType;
import com.gartanix.mswbframework.log.MSWBLogger;

public class MSSimpleDrawLayer implements MSDrawLayer {
    private static final String TAG = "MSSimpleDrawLayer";
    private Bitmap bitmap;
    private Canvas canvas;
    private DisplayMetrics displayMetrics;

    public MSSimpleDrawLayer(DisplayMetrics displayMetrics) {
        this.displayMetrics = displayMetrics;
    }

    @Override
    public Bitmap getBitmap() {
        return bitmap;
    }

    @Override
    public Canvas getCanvas() {
        return canvas;
    }

    @Override
    public void init(int width, int height) {
        // At 4 bytes per pixel, a 1920 by 1080 layer takes about 8.3 MB.
        bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.TRANSPARENT);
        canvas = new Canvas(bitmap);
    }

    @Override
    public void release() {
        MSWBLogger.i(MSWBLogType.WB_CORE, TAG, "legacy_log_i", "MSSimpleDrawLayer release 调用了" );
        if (bitmap != null) {
            bitmap.recycle();
            bitmap = null;
        }
        if (canvas != null) {
            canvas = null;
        }
    }

    @Override
    public void resizeLayer(int w, int h) {
        // The old bitmap is recycled before the new one is allocated, so all previous content is
        // lost and any held reference to it is no longer usable.
        if (bitmap != null) {
            bitmap.recycle();
            bitmap = null;
        }
        bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.TRANSPARENT);
        canvas = new Canvas(bitmap);
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
    }

}
