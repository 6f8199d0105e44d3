/*
 * Turns a sequence of pen points into a smoothed stroke. Each new point adds a cubic Bézier from
 * the previous midpoint to the new midpoint, bending toward the raw point between them. moveTo
 * must run first to set lastPenPoint, lineTo extends the stroke, and end or endWithPoint adds a
 * straight closing line. Each piece goes onto the cumulative toDrawPath and also, as its own Path,
 * into the current-to-draw list, and its bounds are returned.
 */
package com.gartanix.mswbframework.graphic.pen;

import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;

import com.gartanix.mswbframework.graphic.PenPoint;

public class NormalBezierPen extends Pen {

    private static final String TAG = "NormalBezierPen";
    /**
     * Midpoint where the last segment ended; it stays null until the first lineTo after clear,
     * which then takes the straight lead-in branch.
     */
    private PenPoint lastCenterPenPoint;
    private float penSize;
    private PenPoint lastPenPoint;

    private PointF getCenterPoint(PointF first, PointF second) {
        //The midpoint between the previous cursor and the current cursor
        return new PointF((float) (0.5) * (first.x + second.x), (float) (0.5) * (first.y + second.y));
    }

    /**
     * Reads an Android system property by reflection; any exception, such as the class being
     * unavailable, leaves def as the result.
     */
    public static String getProperty(String key, String def) {
        String value = def;
        try {
            Class properties = Class.forName("android.os.SystemProperties");
            value = (String) properties.getMethod("get", String.class, String.class).invoke(properties, key, def);
        } catch (Exception e) {
            // SystemProperties is not reachable; fall back to the default value
        }
        return value;
    }

    public void end() {
        if (lastPenPoint != null) {
            appendTailPreviewSegment(lastPenPoint.point);
        }
    }

    public void endWithPoint(PenPoint penPoint) {
        if (penPoint != null) {
            lastPenPoint = penPoint.clone();
            appendTailPreviewSegment(penPoint.point);
        }
    }

    @Override
    public RectF getBound() {
        RectF bound = new RectF();
        toDrawPath.computeBounds(bound, true);

        // Expand the bounding box to account for pen thickness
        bound.left -= penSize;
        bound.right += penSize;
        bound.top -= penSize;
        bound.bottom += penSize;
        return bound;
    }

    @Override
    public float getPenSize() {
        return penSize;
    }

    @Override
    public float getPressureSize() {
        return 0;
    }

    @Override
    public int getType() {
        return PenType.NORMALPEN;
    }

    @Override
    public boolean isEmpty() {
        return this.lastPenPoint == null;
    }

    public RectF lineTo(PenPoint penPoint) {
        // A point is dropped when its eventTime is positive and less than deltaTime past the last
        // kept point: with the default 15, times 100 then 110 return null and keep lastPenPoint,
        // so the next point is still measured from 100.
        int deltaTime = Integer.parseInt(getProperty("persist.touch.deltatime", "15"));
        if (penPoint.eventTime > 0 && penPoint.eventTime - lastPenPoint.eventTime < deltaTime) {
            return null;
        }
        // With no midpoint yet, the first segment is a straight line from the start point to the
        // midpoint toward the new point, so (0,0) followed by (10,0) draws to (5,0).
        if (lastCenterPenPoint == null) {

            Path path2 = new Path();
            path2.moveTo(lastPenPoint.point.x, lastPenPoint.point.y);

            toDrawPath.moveTo(lastPenPoint.point.x, lastPenPoint.point.y);

            PenPoint centerPoint = new PenPoint();
            lastCenterPenPoint = centerPoint;
            lastCenterPenPoint.point = getCenterPoint(lastPenPoint.point, penPoint.point);
            lastPenPoint = penPoint.clone();

            path2.lineTo(lastCenterPenPoint.point.x, lastCenterPenPoint.point.y);
            toDrawPath.lineTo(lastCenterPenPoint.point.x, lastCenterPenPoint.point.y);


            RectF rectF2 = new RectF();
            path2.computeBounds(rectF2, true);

            getCurrentToDrawPath().add(path2);
            return rectF2;
        }


        Path path = new Path();
        path.moveTo(lastCenterPenPoint.point.x, lastCenterPenPoint.point.y);


        PointF currentCenter = getCenterPoint(lastPenPoint.point, penPoint.point);

        // Each control point sits halfway from an end midpoint to the raw corner point; continuing
        // the example with corner (10,0) and new point (10,10), the curve runs from (5,0) to
        // (10,5) with controls (7.5,0) and (10,2.5).
        PointF cp1 = new PointF((lastCenterPenPoint.point.x + lastPenPoint.point.x) * 0.5f, (lastCenterPenPoint.point.y + lastPenPoint.point.y) * 0.5f);
        PointF cp2 = new PointF((currentCenter.x + lastPenPoint.point.x) * 0.5f, (currentCenter.y + lastPenPoint.point.y) * 0.5f);

        path.cubicTo(cp1.x, cp1.y, cp2.x, cp2.y, currentCenter.x, currentCenter.y);
        toDrawPath.cubicTo(cp1.x, cp1.y, cp2.x, cp2.y, currentCenter.x, currentCenter.y);

        lastCenterPenPoint.point = currentCenter;
        lastPenPoint = penPoint.clone();

        RectF rectF = new RectF();
        path.computeBounds(rectF, true);

        getCurrentToDrawPath().add(path);
        return rectF;

    }

    /**
     * A zero-length segment gives the stroke a path and zero-size bounds before any lineTo;
     * lastCenterPenPoint is not reset here, only by clear.
     */
    public RectF moveTo(PenPoint penPoint) {
        lastPenPoint = penPoint.clone();
        Path path = new Path();
        path.moveTo(lastPenPoint.point.x, lastPenPoint.point.y);
        path.lineTo(lastPenPoint.point.x, lastPenPoint.point.y);

        toDrawPath.moveTo(lastPenPoint.point.x, lastPenPoint.point.y);
        toDrawPath.lineTo(lastPenPoint.point.x, lastPenPoint.point.y);

        RectF rectF = new RectF();
        path.computeBounds(rectF, true);

        getCurrentToDrawPath().add(path);
        return rectF;
    }

    /**
     * Draws a straight line to endPoint from the last midpoint, or from the last raw point when no
     * curve exists yet; toDrawPath gets only the lineTo, so it continues from its own last point.
     */
    private void appendTailPreviewSegment(PointF endPoint) {
        if (endPoint == null) {
            return;
        }
        if (lastCenterPenPoint != null && lastCenterPenPoint.point != null) {
            Path previewPath = new Path();
            previewPath.moveTo(lastCenterPenPoint.point.x, lastCenterPenPoint.point.y);
            previewPath.lineTo(endPoint.x, endPoint.y);
            toDrawPath.lineTo(endPoint.x, endPoint.y);
            getCurrentToDrawPath().add(previewPath);
            return;
        }
        if (lastPenPoint != null && lastPenPoint.point != null) {
            Path previewPath = new Path();
            previewPath.moveTo(lastPenPoint.point.x, lastPenPoint.point.y);
            previewPath.lineTo(endPoint.x, endPoint.y);
            toDrawPath.lineTo(endPoint.x, endPoint.y);
            getCurrentToDrawPath().add(previewPath);
        }
    }

    @Override
    public void clear() {
        super.clear();
        lastPenPoint = null;
        lastCenterPenPoint = null;

    }

    @Override
    public void setPenSize(float penSize) {
        this.penSize = penSize;
    }

    @Override
    public void setPressureSize(float pressureSize) {
    }
}
