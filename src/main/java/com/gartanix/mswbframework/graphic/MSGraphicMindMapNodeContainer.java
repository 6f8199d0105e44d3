/*
 * A graphic whose every override is empty. It reports type 0, never intersects, draws and
 * snapshots nothing, and ignores added children and canvas size changes. Its bound is null rather
 * than an empty rect.
 */
package com.gartanix.mswbframework.graphic;

import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Region;

public class MSGraphicMindMapNodeContainer extends MSGraphic {

    @Override
    public RectF getBound() {
        // A null result cannot be unioned, mapped or measured, so callers must check it before
        // use.
        return null;
    }

    @Override
    public int getType() {
        return 0;
    }

    @Override
    public boolean intersect(PointF p1, PointF p2) {
        return false;
    }

    @Override
    public boolean intersect(Region region) {
        return false;
    }

    @Override
    protected void onDraw(Canvas canvas) {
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

    @Override
    public void addChild(MSGraphic child) {
    }

    @Override
    public void updateSizeAfterCanvasSizeChanged(int newCanvasWidth, int newCanvasHeight) {
    }
}
