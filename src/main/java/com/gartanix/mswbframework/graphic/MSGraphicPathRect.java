/*
 * Clears rectangular areas of a canvas. Callers queue rectangles with addRect, and onDraw paints
 * each one with a fully transparent fill in PorterDuff SRC mode, which replaces the covered pixels
 * instead of blending over them. onDraw then empties the queue, so each rectangle is cleared by
 * one draw pass only. getBound reports the union of the rectangles still queued. A Path is shared
 * with an MSSinglePathDrawer returned by getDrawer; reset empties that path but leaves the queue
 * untouched.
 */
package com.gartanix.mswbframework.graphic;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.Region;

import com.gartanix.mswbframework.graphic.drawer.MSSinglePathDrawer;

import java.util.ArrayList;
import java.util.List;

public class MSGraphicPathRect extends MSGraphic {

    private static final String TAG = "MSGraphicPathRect";
    /**
     * Rectangles waiting to be cleared on the next draw; they are stored by reference, so a caller
     * that changes a RectF after addRect changes what gets cleared.
     */
    private List<RectF> clearRects = new ArrayList<>();
    private Paint paint;
    private Path path;
    private MSSinglePathDrawer singilePathDrawer;

    public MSGraphicPathRect() {
        super();
        paint = new Paint();
        path = new Path();
        singilePathDrawer = new MSSinglePathDrawer();
        // The drawer and this class hold the same Path object, so reset() also empties the
        // drawer's path.
        singilePathDrawer.setPath(path);
        path.setFillType(Path.FillType.WINDING);
        paint.setColor(Color.TRANSPARENT);
        paint.setStyle(Paint.Style.FILL);
        // SRC with a TRANSPARENT colour writes zero alpha over the covered pixels, erasing them
        // rather than drawing on top.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
    }

    public void addRect(RectF rectF) {
        if (rectF == null) {
            return;
        }
        clearRects.add(rectF);
    }

    @Override
    public RectF getBound() {
        // With nothing queued the bound is an empty zero rectangle, never null.
        if (clearRects.size() <= 0) {
            return new RectF(0, 0, 0, 0);
        }

        RectF boundRect = null;
        for (int i = 0; i < clearRects.size(); i++) {
            if (boundRect == null) {
                // The first rectangle is copied so that union() grows the copy and not the queued
                // rectangle; e.g. (0,0,10,10) and (5,5,20,8) give (0,0,20,10).
                boundRect = new RectF(clearRects.get(i));
            } else {
                boundRect.union(clearRects.get(i));
            }
        }
        return boundRect;

    }

    public MSSinglePathDrawer getDrawer() {
        return singilePathDrawer;
    }

    public void reset() {
        path.reset();
    }

    @Override
    public int getType() {
        return MSGraphicType.TYPE_PATHRECT;
    }

    @Override
    public boolean intersect(PointF p0, PointF p1) {
        return false;
    }

    @Override
    public boolean intersect(Region region) {
        return false;
    }

    @Override
    public void updateSizeAfterCanvasSizeChanged(int width, int height) {

    }

    @Override
    public void addChild(MSGraphic graphic) {

    }

    @Override
    protected void onDraw(Canvas canvas) {
        for (int i = 0; i < clearRects.size(); i++) {
            canvas.drawRect(clearRects.get(i), paint);

        }
        // Clearing after drawing makes each queued rectangle apply once; a later draw clears
        // nothing until addRect is called again.
        clearRects.clear();
    }

    @Override
    public void reload() {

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
