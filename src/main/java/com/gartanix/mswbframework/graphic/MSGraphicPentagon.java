/*
 * Models a five-point polygon shape that can be drawn, hit-tested, recoloured and rescaled when
 * the canvas size changes. Three point sets are kept: the current local points plus a closed Path
 * built from them, the origin points used to rebuild the local points after a resize, and the
 * transformed points, which are the local points mapped through transformMatrix and used by the
 * hit tests. setPentagonPoints resets the transformed points to plain copies, so transformEnd must
 * run after it and after any matrix change for the hit tests to match the drawing. modify and
 * getProps move colour, fill, alpha and transparency type in and out as a map, and onDraw picks
 * paint style and alpha from the transparency type.
 */
package com.gartanix.mswbframework.graphic;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Region;

import com.gartanix.mswbframework.GlobalDataManager;
import com.gartanix.mswbframework.log.MSWBLogType;
import com.gartanix.mswbframework.log.MSWBLogger;
import com.gartanix.mswbframework.utils.Utils;

import java.util.Map;

public class MSGraphicPentagon extends MSGraphic4Shape implements MSAutoUpdateColorInterface, MSErasureIntersectsInterface, MSAutoChangeGraphicFrameInterface {

    /**
     * Current vertices in local coordinates; toDrawPath is built from these.
     */
    private PointF[] point = new PointF[5];

    /**
     * Vertices kept for resizing; the resize methods multiply them by a ratio and the drawer size
     * to produce new current vertices.
     */
    private PointF[] originPoints = new PointF[5];

    private Path toDrawPath = new Path();

    /**
     * Current vertices after transformMatrix; they equal plain copies of point until transformEnd
     * maps them.
     */
    private PointF[] transformedPoints = new PointF[5];

    /**
     * Opacity from 0 to 255, applied to the paints only at draw time, not when set.
     */
    private int alpha = 0xff;

    @Override
    public MSGraphicPentagon clone() {
        MSGraphicPentagon pentagon = new MSGraphicPentagon();
        // The clone's id is this id plus a clone suffix and the current milliseconds modulo 100.
        pentagon.setId(getId() + "_c_" + generateCloneGraphicId() + System.currentTimeMillis() % 100);
        pentagon.setPentagonPoints(getPoints()[0], getPoints()[1], getPoints()[2], getPoints()[3], getPoints()[4]);
        pentagon.setStrokeColor(getStrokeColor());
        pentagon.setStrokeSize(getStrokeSize());
        pentagon.setTransformMatrix(getTransformMatrix());
        // Copies colour, fill, alpha and transparency type through the same map that modify reads.
        pentagon.modify(getProps());
        pentagon.setOriginLayerSize(getOriginLayerSize());
        pentagon.setOriginDrawerSize(getOriginDrawerSize());
        pentagon.setStrokeSizeOrigin(getStrokeSizeOrigin());
        pentagon.setPentagonOriginPoints(getOriginPoints()[0], getOriginPoints()[1], getOriginPoints()[2], getOriginPoints()[3], getOriginPoints()[4]);
        pentagon.setRelativeMatrix(getRelativeMatrix());
        // Must come after setPentagonPoints, which overwrites the transformed points with
        // untransformed copies; this maps them through the copied matrix.
        pentagon.transformEnd();
        return pentagon;
    }

    @Override
    public RectF getBound() {
        RectF bound = new RectF();
        // Bounds are taken in local coordinates and then mapped, so a rotated pentagon gets the
        // axis-aligned box of its mapped box.
        toDrawPath.computeBounds(bound, true);
        float strokeWidth = toDrawPaint.getStrokeWidth();
        float scale = strokeWidth;
        if (getTransformMatrix() != null) {
            transformMatrix.mapRect(bound);

            // The stroke width is scaled by the matrix too, and the box is padded by 2.5 times
            // that width on every side; e.g. width 4 under a 2x scale pads by 20.
            scale = transformMatrix.mapRadius(strokeWidth);
        }
        bound.left -= scale * 2.5f;
        bound.right += scale * 2.5f;
        bound.top -= scale * 2.5f;
        bound.bottom += scale * 2.5f;
        return bound;
    }

    public PointF[] getPoints() {
        return point;
    }

    public PointF[] getOriginPoints() {
        return originPoints;
    }

    @Override
    public Map<String, Object> getProps() {
        Map<String, Object> map = super.getProps();
        String color = Utils.toHexWithAlpha(toDrawPaint.getColor());
        map.put("color", color);
        // Reports the paint's current style, which onDraw overwrites according to the transparency
        // type.
        map.put("fill", toDrawPaint.getStyle() == Paint.Style.FILL);
        map.put("alpha", alpha);
        map.put("type", getMsShapeTransparentType().getValue());
        return map;
    }

    public int getStrokeColor() {
        return toDrawPaint.getColor();
    }

    public float getStrokeSize() {
        return toDrawPaint.getStrokeWidth();
    }

    @Override
    public int getType() {
        return MSGraphicType.TYPE_PENTAGON;
    }

    @Override
    public boolean intersect(PointF p0, PointF p1) {
        // The path is left open, but Region.setPath fills it as a closed shape, so a point inside
        // the pentagon counts as a hit.
        Path drawPath = new Path();
        drawPath.moveTo(transformedPoints[0].x, transformedPoints[0].y);
        drawPath.lineTo(transformedPoints[1].x, transformedPoints[1].y);
        drawPath.lineTo(transformedPoints[2].x, transformedPoints[2].y);
        drawPath.lineTo(transformedPoints[3].x, transformedPoints[3].y);
        drawPath.lineTo(transformedPoints[4].x, transformedPoints[4].y);
        RectF bound = getBound();
        // Clip region from the padded bound, truncated to whole pixels; both it and
        // transformedPoints are in transformed coordinates.
        Region mask = new Region((int) bound.left, (int) bound.top, (int) bound.right, (int) bound.bottom);

        final Region region = new Region();
        region.setPath(drawPath, mask);

        // Only the two endpoints are tested, so a segment crossing the pentagon with both ends
        // outside returns false.
        if (region.contains((int) p0.x, (int) p0.y) || region.contains((int) p1.x, (int) p1.y)) {
            return true;
        }
        return false;
    }

    @Override
    public boolean intersect(Region region) {
        // Only the five vertices are tested; a region overlapping an edge but holding no vertex
        // returns false.
        for (byte i = 0; i < transformedPoints.length; i++) {
            if (region.contains((int) transformedPoints[i].x, (int) transformedPoints[i].y)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void modify(Map<String, Object> data) {
        super.modify(data);
        if (data.containsKey("color")) {
            int color = Utils.parseColor(data.get("color"), Color.WHITE);
            toDrawPaint.setColor(color);
            this.strokePaint.setColor(color);
            this.fillPaint.setColor(color);
        }
        if (data.containsKey("fill")) {
            // The value must be a Boolean; another type throws ClassCastException and a null value
            // throws NullPointerException.
            final boolean fill = (boolean) data.get("fill");
            if (fill) {
                toDrawPaint.setStyle(Paint.Style.FILL);
            } else {
                toDrawPaint.setStyle(Paint.Style.STROKE);
            }
        }
        if (data.containsKey("type")){
            setMsShapeTransparentType(MSShapeTransparentType.fromInt((int)data.get("type")));
        }
        if (data.containsKey("alpha")) {
            // Only stored here; onDraw applies it to the paints on each draw.
            alpha = (int) data.get("alpha");
        }
    }

    @Override
    public void updateSizeAfterCanvasSizeChanged(int width, int height) {
        MSWBLogger.e(MSWBLogType.WB_ERROR, "MSGraphic", "legacy_log_e", "updateSizeAfterCanvasSizeChanged");

        int drawerWidth = GlobalDataManager.getInstance().getDrawerWidth();
        int drawerHeight = GlobalDataManager.getInstance().getDrawerHeight();
        // Ratio of this shape's origin drawer size to the remote origin drawer size; e.g. 1000
        // over 2000 gives 0.5, and an origin x of 0.25 on an 800-wide drawer becomes 0.25 * 0.5 *
        // 800 = 100.
        float ratioX = getOriginDrawerSize().getWidth() / (float) GlobalDataManager.getInstance().getRemoteOriginDrawerWidth();
        float ratioY = getOriginDrawerSize().getHeight() / (float) GlobalDataManager.getInstance().getRemoteOriginDrawerHeight();
        // A zero remote size yields an infinite or NaN ratio, and a zero local drawer size would
        // collapse the shape; in either case the points are left as they were.
        if (ratioX == 0 || ratioY == 0 || Float.isNaN(ratioX) || Float.isNaN(ratioY)
                || Float.isInfinite(ratioX) || Float.isInfinite(ratioY) || drawerWidth == 0 || drawerHeight == 0) {
            return;
        }

        PointF[] originPoints = getOriginPoints();
        if (originPoints == null || originPoints.length != 5) {
            return;
        }
        PointF p0 = originPoints[0];
        PointF p1 = originPoints[1];
        PointF p2 = originPoints[2];
        PointF p3 = originPoints[3];
        PointF p4 = originPoints[4];
        PointF newP0 = new PointF(p0.x * ratioX * drawerWidth, p0.y * ratioY * drawerHeight);
        PointF newP1 = new PointF(p1.x * ratioX * drawerWidth, p1.y * ratioY * drawerHeight);
        PointF newP2 = new PointF(p2.x * ratioX * drawerWidth, p2.y * ratioY * drawerHeight);
        PointF newP3 = new PointF(p3.x * ratioX * drawerWidth, p3.y * ratioY * drawerHeight);
        PointF newP4 = new PointF(p4.x * ratioX * drawerWidth, p4.y * ratioY * drawerHeight);

        // The transformed points are reset to untransformed copies here and stay so until
        // transformEnd runs.
        setPentagonPoints(newP0, newP1, newP2, newP3, newP4);
    }

    @Override
    public void addChild(MSGraphic childGraphic) {

    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (toDrawPaint == null || toDrawPath == null) {
            return;
        }
        final int alpha = this.alpha;
        int color = toDrawPaint.getColor();
        // The transparency type decides the style, overriding any style set through modify:
        // outline only, filled, or a fill at half alpha under a full-alpha outline.
        switch (getMsShapeTransparentType()) {
            case FULLY_TRANSPARENT:
                toDrawPaint.setStyle(Paint.Style.STROKE);
                // setAlpha rewrites the alpha byte of the paint's colour, so later reads of the
                // colour, such as in getProps, carry this alpha.
                toDrawPaint.setAlpha(alpha);
                canvas.drawPath(toDrawPath, toDrawPaint);
                break;
            case SOLID:
                toDrawPaint.setStyle(Paint.Style.FILL);
                toDrawPaint.setAlpha(alpha);
                canvas.drawPath(toDrawPath, toDrawPaint);
                break;
            case SEMI_TRANSPARENT:
                fillPaint.setColor(color);
                // Half of the shape alpha, clamped to 0..255; e.g. alpha 200 gives a fill of 100
                // under a stroke of 200.
                fillPaint.setAlpha(Math.min(255, Math.max(0, (int) (alpha * 0.5f))));
                strokePaint.setColor(color);
                strokePaint.setAlpha(alpha);
                canvas.drawPath(toDrawPath, fillPaint);
                canvas.drawPath(toDrawPath, strokePaint);
                break;
            default:
                break;
        }
    }

    @Override
    public void reload() {

    }

    public void setPentagonPoints(PointF p0, PointF p1, PointF p2, PointF p3, PointF p4) {
        point[0] = new PointF(p0.x, p0.y);
        point[1] = new PointF(p1.x, p1.y);
        point[2] = new PointF(p2.x, p2.y);
        point[3] = new PointF(p3.x, p3.y);
        point[4] = new PointF(p4.x, p4.y);

        transformedPoints[0] = new PointF(p0.x, p0.y);
        transformedPoints[1] = new PointF(p1.x, p1.y);
        transformedPoints[2] = new PointF(p2.x, p2.y);
        transformedPoints[3] = new PointF(p3.x, p3.y);
        transformedPoints[4] = new PointF(p4.x, p4.y);

        // The path is rebuilt from scratch and closed so the stroke joins the last vertex back to
        // the first.
        toDrawPath.reset();
        toDrawPath.moveTo(point[0].x, point[0].y);
        toDrawPath.lineTo(point[1].x, point[1].y);
        toDrawPath.lineTo(point[2].x, point[2].y);
        toDrawPath.lineTo(point[3].x, point[3].y);
        toDrawPath.lineTo(point[4].x, point[4].y);
        toDrawPath.close();
    }

    public void setPentagonOriginPoints(PointF oP0, PointF oP1, PointF oP2, PointF oP3, PointF oP4) {
        originPoints[0] = new PointF(oP0.x, oP0.y);
        originPoints[1] = new PointF(oP1.x, oP1.y);
        originPoints[2] = new PointF(oP2.x, oP2.y);
        originPoints[3] = new PointF(oP3.x, oP3.y);
        originPoints[4] = new PointF(oP4.x, oP4.y);
    }

    public void setStrokeColor(int color) {
        this.toDrawPaint.setColor(color);
    }

    public void setStrokeSize(float strokeSize) {
        toDrawPaint.setStrokeWidth(strokeSize);
        strokePaint.setStrokeWidth(strokeSize);
    }

    @Override
    public void snapShot(Canvas canvas) {
        draw(canvas);
    }

    /**
     * Maps the five local vertices through transformMatrix as x,y pairs in one call; with no
     * matrix the transformed points keep their previous values.
     */
    @Override
    public void transformEnd() {
        float[] pts = new float[12];
        pts[0] = point[0].x;
        pts[1] = point[0].y;
        pts[2] = point[1].x;
        pts[3] = point[1].y;
        pts[4] = point[2].x;
        pts[5] = point[2].y;
        pts[6] = point[3].x;
        pts[7] = point[3].y;
        pts[8] = point[4].x;
        pts[9] = point[4].y;
        if (transformMatrix != null) {
            transformMatrix.mapPoints(pts);
            transformedPoints[0] = new PointF(pts[0], pts[1]);
            transformedPoints[1] = new PointF(pts[2], pts[3]);
            transformedPoints[2] = new PointF(pts[4], pts[5]);
            transformedPoints[3] = new PointF(pts[6], pts[7]);
            transformedPoints[4] = new PointF(pts[8], pts[9]);

        }
    }

    @Override
    public void unload() {

    }

    @Override
    public int getGraphicColor() {
        if (toDrawPaint == null) {
            return Color.WHITE;
        }
        return toDrawPaint.getColor();
    }

    @Override
    public void setGraphicColor(int color) {
        if (toDrawPaint != null) {
            toDrawPaint.setColor(color);
            fillPaint.setColor(color);
            strokePaint.setColor(color);
        }
    }

    @Override
    public boolean isCollidingWith(RectF rect) {
        if (transformedPoints == null || transformedPoints.length < 5) return false;
        Path drawPath = new Path();
        drawPath.moveTo(transformedPoints[0].x, transformedPoints[0].y);
        for (int i = 1; i < transformedPoints.length; i++) {
            drawPath.lineTo(transformedPoints[i].x, transformedPoints[i].y);
        }
        drawPath.close();

        RectF bounds = new RectF();
        drawPath.computeBounds(bounds, true);
        // A cheap bounding-box test rejects distant rectangles before any Region work.
        if (!RectF.intersects(bounds, rect)) return false;

        // The clip is the unstroked bounds grown by 2 pixels on each side.
        Region clip = new Region((int) bounds.left - 2, (int) bounds.top - 2, (int) bounds.right + 2, (int) bounds.bottom + 2);
        Region touchRegion = new Region((int) rect.left, (int) rect.top, (int) rect.right, (int) rect.bottom);

        // For the fully transparent type only the outline counts, so getFillPath turns the stroke
        // into an area before the region test; other types test the filled interior.
        if (getMsShapeTransparentType() == MSShapeTransparentType.FULLY_TRANSPARENT) {
            // 全透明图形只检测边框
            Paint strokePaint = new Paint(toDrawPaint); // 使用 toDrawPaint 的属性
            strokePaint.setStyle(Paint.Style.STROKE);
            strokePaint.setStrokeWidth(toDrawPaint.getStrokeWidth());
            Path strokePath = new Path();
            strokePaint.getFillPath(drawPath, strokePath);
            Region strokeRegion = new Region();
            strokeRegion.setPath(strokePath, clip);
            // op with INTERSECT returns true when the overlap of the two regions is not empty.
            return strokeRegion.op(touchRegion, Region.Op.INTERSECT);
        } else {
            Region region = new Region();
            region.setPath(drawPath, clip);
            return region.op(touchRegion, Region.Op.INTERSECT);
        }
    }

    @Override
    public void updateFrame4CanvasSizeChanged(int width, int height) {
        MSWBLogger.e(MSWBLogType.WB_ERROR, "MSGraphic", "legacy_log_e", "updateSizeAfterCanvasSizeChanged");
        int drawerWidth = GlobalDataManager.getInstance().getDrawerWidth();
        int drawerHeight = GlobalDataManager.getInstance().getDrawerHeight();
        // Unlike the other resize method, the ratio divides by the width and height passed in;
        // e.g. an origin drawer width of 1000 and width 500 give a ratio of 2.
        float ratioX = getOriginDrawerSize().getWidth() / (float) width;
        float ratioY = getOriginDrawerSize().getHeight() / (float) height;
        if (ratioX == 0 || ratioY == 0 || drawerWidth == 0 || drawerHeight == 0) {
            return;
        }
        PointF[] originPoints = getOriginPoints();
        if (originPoints == null || originPoints.length != 5) {
            return;
        }
        PointF p0 = originPoints[0];
        PointF p1 = originPoints[1];
        PointF p2 = originPoints[2];
        PointF p3 = originPoints[3];
        PointF p4 = originPoints[4];
        PointF newP0 = new PointF(p0.x * ratioX * drawerWidth, p0.y * ratioY * drawerHeight);
        PointF newP1 = new PointF(p1.x * ratioX * drawerWidth, p1.y * ratioY * drawerHeight);
        PointF newP2 = new PointF(p2.x * ratioX * drawerWidth, p2.y * ratioY * drawerHeight);
        PointF newP3 = new PointF(p3.x * ratioX * drawerWidth, p3.y * ratioY * drawerHeight);
        PointF newP4 = new PointF(p4.x * ratioX * drawerWidth, p4.y * ratioY * drawerHeight);
        setPentagonPoints(newP0, newP1, newP2, newP3, newP4);
    }

    @Override
    public void resetTransformState() {
        // Both matrices return to identity, while the transformed points keep their last mapped
        // values until setPentagonPoints or transformEnd runs.
        if (transformMatrix != null) {
            transformMatrix.reset();
        }
        if (relativeMatrix != null) {
            relativeMatrix.reset();
        }
    }
}
