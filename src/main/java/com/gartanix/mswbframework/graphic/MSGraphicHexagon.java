/*
 * Draws a hexagon on a canvas and lets it be hit-tested, serialized to a props map and rescaled
 * when the canvas size changes. Six vertices are kept three ways: drawing points that build the
 * closed path, origin points used only as the source for rescaling, and transformed points that
 * are the drawing points mapped through the transform matrix. Hit tests read the transformed
 * points, while drawing and bounds use the path. setHexagonPoint resets the transformed points to
 * unmapped copies, so transformEnd must run after it whenever a matrix is set, as clone does.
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

/**
 * 六边形图形实现
 */
public class MSGraphicHexagon extends MSGraphic4Shape implements MSAutoUpdateColorInterface, MSErasureIntersectsInterface, MSAutoChangeGraphicFrameInterface {

    /**
     * Vertices in drawing coordinates, each a private copy made by setHexagonPoint; toDrawPath is
     * rebuilt only from that method, so editing these entries in place does not change what is
     * drawn.
     */
    private PointF[] point;

    /**
     * Source vertices for the two canvas-resize methods, which read them but never change them;
     * only setHexagonOriginPoint writes them.
     */
    private PointF[] originPoint;

    /**
     * Vertices after the transform matrix, read by every hit test; all entries are null until
     * setHexagonPoint runs, so hit tests need it to have been called first.
     */
    private PointF[] transformedPoints;

    private Path toDrawPath;
    /**
     * Opacity from 0 to 255, applied to the paints on every draw rather than stored with the
     * color, and written out as the alpha prop.
     */
    private int alpha = 255;
    public MSGraphicHexagon() {
        point = new PointF[6];
        originPoint = new PointF[6];
        transformedPoints = new PointF[6];
        toDrawPath = new Path();
    }

    @Override
    public MSGraphicHexagon clone() {
        // The id joins the source id, a clone counter and the current millis modulo 100 (0 to 99).
        // transformEnd is called last, so the transformed points are remapped with the copied
        // matrix after setHexagonPoint has reset them.
        MSGraphicHexagon MSGraphicHexagon = new MSGraphicHexagon();
        MSGraphicHexagon.setId(getId() + "_c_" + generateCloneGraphicId() + (System.currentTimeMillis() % 100));
        MSGraphicHexagon.setHexagonPoint(getPoints()[0], getPoints()[1], getPoints()[2], getPoints()[3], getPoints()[4], getPoints()[5]);
        MSGraphicHexagon.setStrokeColor(getStrokeColor());
        MSGraphicHexagon.setStrokeSize(getStrokeSize());
        MSGraphicHexagon.setTransformMatrix(getTransformMatrix());
        MSGraphicHexagon.modify(getProps());
        MSGraphicHexagon.setOriginLayerSize(getOriginLayerSize());
        MSGraphicHexagon.setOriginDrawerSize(getOriginDrawerSize());
        MSGraphicHexagon.setStrokeSizeOrigin(getStrokeSizeOrigin());
        MSGraphicHexagon.setHexagonOriginPoint(getOriginPoint()[0], getOriginPoint()[1], getOriginPoint()[2], getOriginPoint()[3], getOriginPoint()[4], getOriginPoint()[5]);
        MSGraphicHexagon.setRelativeMatrix(getRelativeMatrix());
        MSGraphicHexagon.transformEnd();
        return MSGraphicHexagon;
    }

    @Override
    public RectF getBound() {
        // Exact path bounds are mapped through the matrix, then every side is pushed out by 2.5
        // times the mapped stroke width; with stroke 4 and no matrix, each side grows by 10.
        RectF bound = new RectF();
        toDrawPath.computeBounds(bound, true);
        float scaleSize = toDrawPaint.getStrokeWidth();
        if (getTransformMatrix() != null) {
            transformMatrix.mapRect(bound);
            scaleSize = transformMatrix.mapRadius(scaleSize);
        }
        bound.left -= (2.5f * scaleSize);
        bound.right += (2.5f * scaleSize);
        bound.top -= (2.5f * scaleSize);
        bound.bottom += (2.5f * scaleSize);
        return bound;
    }

    /**
     * Returns the live array, not a copy.
     */
    public PointF[] getPoints() {
        return point;
    }

    public PointF[] getOriginPoint() {
        return originPoint;
    }

    @Override
    public Map<String, Object> getProps() {
        // The fill flag reads the paint style, which onDraw overwrites for the fully transparent
        // and solid types, so it reports the style from the last draw. The color includes any
        // alpha that onDraw set on the paint.
        Map<String, Object> propsMap = super.getProps();
        propsMap.put("color", Utils.toHexWithAlpha(toDrawPaint.getColor()));
        propsMap.put("fill", toDrawPaint.getStyle() == Paint.Style.FILL);
        propsMap.put("alpha", alpha);
        propsMap.put("type", getMsShapeTransparentType().getValue());
        return propsMap;
    }

    public int getStrokeColor() {
        return toDrawPaint.getColor();
    }

    public float getStrokeSize() {
        return toDrawPaint.getStrokeWidth();
    }

    @Override
    public int getType() {
        return MSGraphicType.TYPE_HEXAGON;
    }

    @Override
    public boolean intersect(PointF lastPoint, PointF newPoint) {
        // The path is left open, but the region fill treats it as a closed area.
        Path path = new Path();
        path.moveTo(transformedPoints[0].x, transformedPoints[0].y);
        path.lineTo(transformedPoints[1].x, transformedPoints[1].y);
        path.lineTo(transformedPoints[2].x, transformedPoints[2].y);
        path.lineTo(transformedPoints[3].x, transformedPoints[3].y);
        path.lineTo(transformedPoints[4].x, transformedPoints[4].y);
        path.lineTo(transformedPoints[5].x, transformedPoints[5].y);
        // getBound is already in transformed coordinates, so it is a matching clip for the
        // transformed vertices.
        RectF rectF = getBound();
        Region region = new Region();
        region.setPath(path, new Region((int) (rectF.left), (int) rectF.top, (int) rectF.right, (int) rectF.bottom));
        // Only the two endpoints are tested, truncated to int. A segment that crosses the hexagon
        // with both ends outside it gives false.
        return region.contains((int) (lastPoint.x), (int) lastPoint.y) || region.contains((int) (newPoint.x), (int) newPoint.y);
    }

    @Override
    public boolean intersect(Region region) {
        // True as soon as one vertex lies in the region. A region that covers only part of an edge
        // or the interior, and no vertex, gives false.
        for (int i = 0; i < transformedPoints.length; i++) {
            if (region.contains((int) (transformedPoints[i].x), (int) transformedPoints[i].y)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void modify(Map<String, Object> props) {
        // Parent props are applied first. Absent keys leave the matching state unchanged.
        super.modify(props);
        if (props.containsKey("color")) {
            // Falls back to white when the value cannot be parsed, and sets the color on all three
            // paints so each draw type uses it.
            int color = Utils.parseColor(props.get("color"), Color.WHITE);
            toDrawPaint.setColor(color);
            strokePaint.setColor(color);
            fillPaint.setColor(color);
        }

        if (props.containsKey("fill")) {
            // The cast unboxes, so a null value throws NullPointerException and a value of another
            // type throws ClassCastException; the type and alpha casts below act the same way.
            boolean fill = (boolean) props.get("fill");
            if (fill) {
                toDrawPaint.setStyle(Paint.Style.FILL);
            } else {
                toDrawPaint.setStyle(Paint.Style.STROKE);
            }
        }
        if (props.containsKey("type")) {
            int value = (int) props.get("type");
            setMsShapeTransparentType(MSShapeTransparentType.fromInt(value));
        }
        if (props.containsKey("alpha")) {
            alpha = (int) props.get("alpha");
        }
    }

    @Override
    public void updateSizeAfterCanvasSizeChanged(int width, int height) {
        // Logs the method name at error level on every call.
        MSWBLogger.e(MSWBLogType.WB_ERROR, "MSGraphic", "legacy_log_e", "updateSizeAfterCanvasSizeChanged");

        int targetDrawerWidth = GlobalDataManager.getInstance().getDrawerWidth();
        int targetDrawerHeight = GlobalDataManager.getInstance().getDrawerHeight();
        // Example: an origin drawer width of 1000 over a remote width of 2000 gives xScale 0.5, so
        // an origin x of 0.2 on a target width of 800 becomes 0.2 × 0.5 × 800 = 80.
        float xScale = ((float) getOriginDrawerSize().getWidth()) / GlobalDataManager.getInstance().getRemoteOriginDrawerWidth();
        float yScale = ((float) getOriginDrawerSize().getHeight()) / GlobalDataManager.getInstance().getRemoteOriginDrawerHeight();

        // A zero remote size gives an infinite or NaN ratio. This guard then returns and leaves
        // the current points untouched, as it does for a zero target size.
        if (xScale == 0 || yScale == 0 || Float.isNaN(xScale) || Float.isNaN(yScale)
                || Float.isInfinite(xScale) || Float.isInfinite(yScale) || targetDrawerWidth == 0 || targetDrawerHeight == 0) {
            return;
        }

        PointF[] originPoints = getOriginPoint();
        if (originPoints == null || originPoints.length != 6) {
            return;
        }

        PointF p0 = originPoints[0];
        PointF p1 = originPoints[1];
        PointF p2 = originPoints[2];
        PointF p3 = originPoints[3];
        PointF p4 = originPoints[4];
        PointF p5 = originPoints[5];

        PointF scaledP0 = new PointF((p0.x * xScale) * targetDrawerWidth, (p0.y * yScale) * targetDrawerHeight);
        PointF scaledP1 = new PointF((p1.x * xScale) * targetDrawerWidth, (p1.y * yScale) * targetDrawerHeight);
        PointF scaledP2 = new PointF((p2.x * xScale) * targetDrawerWidth, (p2.y * yScale) * targetDrawerHeight);
        PointF scaledP3 = new PointF((p3.x * xScale) * targetDrawerWidth, (p3.y * yScale) * targetDrawerHeight);
        PointF scaledP4 = new PointF((p4.x * xScale) * targetDrawerWidth, (p4.y * yScale) * targetDrawerHeight);
        PointF scaledP5 = new PointF((p5.x * xScale) * targetDrawerWidth, (p5.y * yScale) * targetDrawerHeight);
        // This also resets the transformed points to the unmapped values; they match the matrix
        // again only after transformEnd.
        setHexagonPoint(scaledP0, scaledP1, scaledP2, scaledP3, scaledP4, scaledP5);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The paints come from the parent class; if either the paint or the path is null, nothing
        // is drawn.
        if (toDrawPaint == null || toDrawPath == null) {
            return;
        }
        int alphaValue = alpha;
        // The color is captured before any change so the semi-transparent case can copy it to the
        // fill and stroke paints. That keeps them in step with a color set through setStrokeColor,
        // which touches only toDrawPaint.
        int temColor = toDrawPaint.getColor();
        switch (getMsShapeTransparentType()) {
            case FULLY_TRANSPARENT -> {
                toDrawPaint.setStyle(Paint.Style.STROKE);
                // setAlpha rewrites the alpha byte of the paint color, so later color reads return
                // it.
                toDrawPaint.setAlpha(alphaValue);
                canvas.drawPath(toDrawPath, toDrawPaint);
            }
            case SOLID -> {
                toDrawPaint.setStyle(Paint.Style.FILL);
                toDrawPaint.setAlpha(alphaValue);
                canvas.drawPath(toDrawPath, toDrawPaint);
            }
            case SEMI_TRANSPARENT -> {
                fillPaint.setColor(temColor);
                // Fill uses half the alpha, clamped to 0 to 255, and the stroke uses the full
                // alpha; with alpha 200, the fill is 100 and the stroke is 200. Fill is drawn
                // first so the outline sits on top.
                fillPaint.setAlpha(Math.min(255, Math.max(0, (int) (alphaValue * 0.5f))));
                strokePaint.setColor(temColor);
                strokePaint.setAlpha(alphaValue);
                canvas.drawPath(toDrawPath, fillPaint);
                canvas.drawPath(toDrawPath, strokePaint);
            }
        }
    }

    @Override
    public void reload() {

    }

    public void setHexagonPoint(PointF point0, PointF point1, PointF point2, PointF point3, PointF point4, PointF point5) {
        // Each vertex is copied into a new PointF, so later changes to the caller's objects do not
        // move the shape; a null argument throws NullPointerException.
        point[0] = new PointF(point0.x, point0.y);
        point[1] = new PointF(point1.x, point1.y);
        point[2] = new PointF(point2.x, point2.y);
        point[3] = new PointF(point3.x, point3.y);
        point[4] = new PointF(point4.x, point4.y);
        point[5] = new PointF(point5.x, point5.y);

        transformedPoints[0] = new PointF(point0.x, point0.y);
        transformedPoints[1] = new PointF(point1.x, point1.y);
        transformedPoints[2] = new PointF(point2.x, point2.y);
        transformedPoints[3] = new PointF(point3.x, point3.y);
        transformedPoints[4] = new PointF(point4.x, point4.y);
        transformedPoints[5] = new PointF(point5.x, point5.y);

        // The path is reset before it is rebuilt so no old vertices remain, and it is closed so
        // the sixth vertex joins the first.
        toDrawPath.reset();
        toDrawPath.moveTo(point[0].x, point[0].y);
        toDrawPath.lineTo(point[1].x, point[1].y);
        toDrawPath.lineTo(point[2].x, point[2].y);
        toDrawPath.lineTo(point[3].x, point[3].y);
        toDrawPath.lineTo(point[4].x, point[4].y);
        toDrawPath.lineTo(point[5].x, point[5].y);
        toDrawPath.close();
    }

    public void setHexagonOriginPoint(PointF originPoint0, PointF originPoint1, PointF originPoint2, PointF originPoint3, PointF originPoint4, PointF originPoint5) {
        // Only the origin array is written; the drawing points and the path stay as they were.
        originPoint[0] = new PointF(originPoint0.x, originPoint0.y);
        originPoint[1] = new PointF(originPoint1.x, originPoint1.y);
        originPoint[2] = new PointF(originPoint2.x, originPoint2.y);
        originPoint[3] = new PointF(originPoint3.x, originPoint3.y);
        originPoint[4] = new PointF(originPoint4.x, originPoint4.y);
        originPoint[5] = new PointF(originPoint5.x, originPoint5.y);
    }

    public void setStrokeColor(int color) {
        toDrawPaint.setColor(color);
    }

    public void setStrokeSize(float size) {
        // fillPaint keeps its own width.
        toDrawPaint.setStrokeWidth(size);
        strokePaint.setStrokeWidth(size);
    }

    @Override
    public void snapShot(Canvas canvas) {
        // Uses the same draw call as normal display, so a snapshot matches the screen.
        draw(canvas);
    }

    @Override
    public void transformEnd() {
        // Vertices are flattened into x,y pairs for mapPoints, which maps them in place. With a
        // translate of (10, 0), a vertex at (5, 5) becomes (15, 5). With no matrix, the
        // transformed points keep the values from the last setHexagonPoint.
        float[] points = new float[]{point[0].x, point[0].y, point[1].x, point[1].y, point[2].x, point[2].y, point[3].x, point[3].y, point[4].x, point[4].y, point[5].x, point[5].y};
        if (transformMatrix != null) {
            transformMatrix.mapPoints(points);
            transformedPoints[0] = new PointF(points[0], points[1]);
            transformedPoints[1] = new PointF(points[2], points[3]);
            transformedPoints[2] = new PointF(points[4], points[5]);
            transformedPoints[3] = new PointF(points[6], points[7]);
            transformedPoints[4] = new PointF(points[8], points[9]);
            transformedPoints[5] = new PointF(points[10], points[11]);
        }
    }

    @Override
    public void unload() {

    }

    @Override
    public void addChild(MSGraphic graphic) {

    }

    @Override
    public int getGraphicColor() {
        // Reports white when there is no paint.
        if (toDrawPaint == null) {
            return Color.WHITE;
        }
        return toDrawPaint.getColor();
    }

    @Override
    public void setGraphicColor(int color) {

        if (toDrawPaint != null) {
            // Unlike setStrokeColor, this sets all three paints.
            toDrawPaint.setColor(color);
            fillPaint.setColor(color);
            strokePaint.setColor(color);

        }
    }

    @Override
    public boolean isCollidingWith(RectF touchRectF) {
        // Collision is tested against the transformed vertices.
        if (transformedPoints == null || transformedPoints.length != 6) {
            return false;
        }

        Path shapePath = new Path();
        shapePath.moveTo(transformedPoints[0].x, transformedPoints[0].y);

        for (int i = 1; i < 6; i++) {
            shapePath.lineTo(transformedPoints[i].x, transformedPoints[i].y);
        }
        shapePath.close();

        RectF shapeBounds = new RectF();
        shapePath.computeBounds(shapeBounds, true);
        // A quick bounding-box check rejects far touches before any region is built.
        if (!RectF.intersects(shapeBounds, touchRectF)) {
            return false;
        }

        // For the outline-only type, only the stroke band counts, so a touch inside the hollow
        // interior does not collide.
        if (getMsShapeTransparentType() == MSShapeTransparentType.FULLY_TRANSPARENT) {
            Paint tempPaint = new Paint(toDrawPaint);
            tempPaint.setStyle(Paint.Style.STROKE);
            // The band is at least 10 wide so thin outlines stay easy to hit; a stroke of 4 is
            // tested as 10, and a stroke of 16 stays 16.
            tempPaint.setStrokeWidth(Math.max(10, toDrawPaint.getStrokeWidth()));

            Path strokePath = new Path();
            tempPaint.getFillPath(shapePath, strokePath);

            // The clip is the path bounds widened by 1 on each side, so the float-to-int cut does
            // not drop edge pixels.
            Region boundsRegion = new Region((int) shapeBounds.left - 1, (int) shapeBounds.top - 1,
                    (int) shapeBounds.right + 1, (int) shapeBounds.bottom + 1);
            Region shapeRegion = new Region();
            shapeRegion.setPath(strokePath, boundsRegion);

            Region touchRegion = new Region((int) touchRectF.left, (int) touchRectF.top,
                    (int) touchRectF.right, (int) touchRectF.bottom);

            // op leaves the intersection in the local shapeRegion and returns true only when it is
            // not empty.
            return shapeRegion.op(touchRegion, Region.Op.INTERSECT);
        } else {
            Region boundsRegion = new Region((int) shapeBounds.left - 1, (int) shapeBounds.top - 1,
                    (int) shapeBounds.right + 1, (int) shapeBounds.bottom + 1);
            Region shapeRegion = new Region();
            // For the solid and semi-transparent types, the whole filled interior counts as a hit.
            shapeRegion.setPath(shapePath, boundsRegion);

            Region touchRegion = new Region((int) touchRectF.left, (int) touchRectF.top,
                    (int) touchRectF.right, (int) touchRectF.bottom);

            return shapeRegion.op(touchRegion, Region.Op.INTERSECT);
        }
    }

    @Override
    public void updateFrame4CanvasSizeChanged(int width, int height) {
        MSWBLogger.e(MSWBLogType.WB_ERROR, "MSGraphic", "legacy_log_e", "updateSizeAfterCanvasSizeChanged");

        int targetDrawerWidth = GlobalDataManager.getInstance().getDrawerWidth();
        int targetDrawerHeight = GlobalDataManager.getInstance().getDrawerHeight();

        float xScale = ((float) getOriginDrawerSize().getWidth()) / width;
        float yScale = ((float) getOriginDrawerSize().getHeight()) / height;

        // This guard checks only for zero, not for NaN or infinity.
        if (xScale == 0 || yScale == 0 || targetDrawerWidth == 0 || targetDrawerHeight == 0) {
            return;
        }

        PointF[] originPoints = getOriginPoint();
        if (originPoints == null || originPoints.length != 6) {
            return;
        }

        PointF p0 = originPoints[0];
        PointF p1 = originPoints[1];
        PointF p2 = originPoints[2];
        PointF p3 = originPoints[3];
        PointF p4 = originPoints[4];
        PointF p5 = originPoints[5];

        PointF scaledP0 = new PointF((p0.x * xScale) * targetDrawerWidth, (p0.y * yScale) * targetDrawerHeight);
        PointF scaledP1 = new PointF((p1.x * xScale) * targetDrawerWidth, (p1.y * yScale) * targetDrawerHeight);
        PointF scaledP2 = new PointF((p2.x * xScale) * targetDrawerWidth, (p2.y * yScale) * targetDrawerHeight);
        PointF scaledP3 = new PointF((p3.x * xScale) * targetDrawerWidth, (p3.y * yScale) * targetDrawerHeight);
        PointF scaledP4 = new PointF((p4.x * xScale) * targetDrawerWidth, (p4.y * yScale) * targetDrawerHeight);
        PointF scaledP5 = new PointF((p5.x * xScale) * targetDrawerWidth, (p5.y * yScale) * targetDrawerHeight);
        // As with the other resize, the transformed points are left unmapped until transformEnd.
        setHexagonPoint(scaledP0, scaledP1, scaledP2, scaledP3, scaledP4, scaledP5);
    }

    @Override
    public void resetTransformState() {
        // Both matrices return to identity, but the transformed points and the path are not
        // recomputed here; transformEnd has to run to refresh the hit-test vertices.
        if (transformMatrix != null) {
            transformMatrix.reset();
        }
        if (relativeMatrix != null) {
            relativeMatrix.reset();
        }
    }

}
