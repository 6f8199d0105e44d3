/*
 * Shows a rectangle through an MSSimpleRectDrawer until an erasure bitmap is supplied, then draws
 * that bitmap scaled and placed into the same rectangle instead. setRect and setBitmap may be
 * called in either order, because whichever runs when both values are present builds the bitmap
 * matrix. Neither hit test ever reports a match.
 */
package com.gartanix.mswbframework.graphic;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Region;

import com.gartanix.mswbframework.graphic.drawer.MSSimpleRectDrawer;

public class MSGraphicRoundRect extends MSGraphic {
    private Matrix bitmapMatrix = null;
    private RectF rectF;
    private Bitmap erasureBitmap;
    private Paint bitmapPaint;
    private MSSimpleRectDrawer simpleRectDrawer = new MSSimpleRectDrawer();

    /**
     * A plain paint for the bitmap: no transfer mode, fill style, with anti-aliasing and
     * dithering.
     */
    public MSGraphicRoundRect() {
        bitmapPaint = new Paint();
        bitmapPaint.setXfermode(null);
        bitmapPaint.setStyle(Paint.Style.FILL);
        bitmapPaint.setAntiAlias(true);
        bitmapPaint.setDither(true);
    }

    @Override
    public void addChild(MSGraphic item) {

    }

    @Override
    public RectF getBound() {
        // Returns a copy, so callers can change the result without moving the shape; getRect
        // instead returns the stored instance.
        return new RectF(rectF);
    }

    public MSSimpleRectDrawer getDrawer() {
        return simpleRectDrawer;
    }

    public RectF getRect() {
        return rectF;
    }

    @Override
    public int getType() {
        return MSGraphicType.TYPE_ROUNDRECT;
    }

    @Override
    public boolean intersect(PointF first, PointF second) {
        // Always false, so point and region hit tests never select this shape.
        return false;
    }

    @Override
    public boolean intersect(Region area) {
        return false;
    }

    @Override
    public void updateSizeAfterCanvasSizeChanged(int layerWidth, int layerHeight) {

    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Once a bitmap is set, the rect drawer is no longer used; if no rectangle was ever set,
        // the matrix stays null and nothing is drawn.
        if (erasureBitmap == null) {
            simpleRectDrawer.draw(canvas);
        } else if (bitmapMatrix != null) {
            canvas.drawBitmap(erasureBitmap, bitmapMatrix, bitmapPaint);
        }
    }

    @Override
    public void reload() {

    }

    public void setBitmap(Bitmap bitmap) {
        erasureBitmap = bitmap;
        if (rectF != null) {
            bitmapMatrix = new Matrix();
            int w = erasureBitmap.getWidth();
            int h = erasureBitmap.getHeight();
            // The scale divides by the bitmap size plus 10. A 210-wide rect and a 200-wide bitmap
            // give 1.0, so the bitmap covers 200 of the 210 units.
            float sx = rectF.width() / (w + 10);
            float sy = rectF.height() / (h + 10);
            bitmapMatrix.setScale(sx, sy);
            // Translating after scaling puts the bitmap's top-left corner at the rect's top-left
            // corner.
            bitmapMatrix.postTranslate(rectF.left, rectF.top);
        }
    }

    public void setRect(RectF rectF) {
        // Stores the given instance, not a copy, and hands that same instance to the drawer.
        this.rectF = rectF;
        simpleRectDrawer.setRect(rectF);
        if (erasureBitmap != null) {
            bitmapMatrix = new Matrix();
            int w = erasureBitmap.getWidth();
            int h = erasureBitmap.getHeight();
            float sx = rectF.width() / (w + 10);
            float sy = rectF.height() / (h + 10);
            bitmapMatrix.setScale(sx, sy);
            bitmapMatrix.postTranslate(rectF.left, rectF.top);
        }
    }

    @Override
    public void snapShot(Canvas canvas) {

    }

    @Override
    public void transformEnd() {

    }

    @Override
    public void unload() {

    }
}
