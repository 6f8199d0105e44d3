/*
 * Draws a stroked polyline and hit-tests it for erasing and touch selection. It keeps three point
 * lists. points are drawer pixels and feed the Path built by rebuildPath. originPoints are 0..1
 * values that the canvas-size handlers rescale back into points. transformedPoints are points
 * mapped through transformMatrix by transformEnd, and they are what intersect and isCollidingWith
 * test. Each method that replaces points also resets transformedPoints to untransformed copies and
 * rebuilds the path, so hit tests follow a new matrix only after transformEnd runs again.
 */
package com.gartanix.mswbframework.graphic;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.util.Size;

import com.gartanix.mswbframework.GlobalDataManager;
import com.gartanix.mswbframework.log.MSWBLogType;
import com.gartanix.mswbframework.log.MSWBLogger;
import com.gartanix.mswbframework.shape.ShapeInfo;
import com.gartanix.mswbframework.utils.MathUtils;
import com.gartanix.mswbframework.utils.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MSGraphicPolyline extends MSGraphic implements MSShapeRecognizerInterface, MSAutoUpdateColorInterface, MSErasureIntersectsInterface, MSAutoChangeGraphicFrameInterface {
    protected static final String TAG = "MSGraphicPolyline";
    /**
     * Reapplied to the paint on every draw, independently of the alpha carried by the stroke
     * colour.
     */
    private int alpha = 255;
    private final Paint paintLine = new Paint();

    /**
     * Drawer-pixel vertices before transformMatrix; the drawn path is built from these, in order.
     */
    private final List<PointF> points = new ArrayList<>();
    /**
     * 保持绘制画面对应的原始 0~1 归一化算法坐标
     */
    private final List<PointF> originPoints = new ArrayList<>();
    /**
     * 变换后的绘制算法坐标
     */
    private final List<PointF> transformedPoints = new ArrayList<>();

    private final Path toDrawPath = new Path();

    /**
     * Only stored and copied by clone; nothing in this class reads it for drawing.
     */
    private float strokeSizeOrigin = 0f;

    /**
     * Round joins and caps keep sharp turns and line ends smooth. The sizes recorded here come
     * from the global drawer state at construction time.
     */
    public MSGraphicPolyline() {
        paintLine.setStyle(Paint.Style.STROKE);
        paintLine.setAntiAlias(true);
        paintLine.setStrokeJoin(Paint.Join.ROUND);
        paintLine.setStrokeCap(Paint.Cap.ROUND);
        setOriginLayerSize(new Size(GlobalDataManager.getInstance().getDrawerWidth(), GlobalDataManager.getInstance().getDrawerHeight()));
        int rw = GlobalDataManager.getInstance().getRemoteOriginDrawerWidth();
        int rh = GlobalDataManager.getInstance().getRemoteOriginDrawerHeight();
        setOriginDrawerSize(new Size(rw, rh));
    }

    @Override
    public MSGraphic clone() {
        MSGraphicPolyline g = new MSGraphicPolyline();
        // The new id is the source id, "_c_", a generated clone id, then the current milliseconds
        // modulo 100 (two digits at most).
        g.setId(this.getId() + "_c_" + generateCloneGraphicId() + System.currentTimeMillis() % 100L);
        g.setStrokeColor(this.getStrokeColor());
        g.setStrokeSize(this.getStrokeSize());
        g.setStrokeSizeOrigin(this.getStrokeSizeOrigin());
        g.alpha = this.alpha;
        g.setTransformMatrix(this.getTransformMatrix());
        g.setRelativeMatrix(this.getRelativeMatrix());

        // The lists are fresh, but the PointF objects inside them are shared with the source
        // graphic.
        g.setPoints(new ArrayList<>(this.points));
        g.setOriginPoints(new ArrayList<>(this.originPoints));
        g.setOriginLayerSize(this.getOriginLayerSize());
        g.setOriginDrawerSize(this.getOriginDrawerSize());

        // Recomputes transformedPoints from the copied points and matrix, because setPoints reset
        // them to the untransformed values.
        g.transformEnd();
        return g;
    }

    public float getStrokeSizeOrigin() {
        return strokeSizeOrigin;
    }

    public void setStrokeSizeOrigin(float strokeSizeOrigin) {
        this.strokeSizeOrigin = strokeSizeOrigin;
    }

    public int getStrokeColor() {
        return paintLine.getColor();
    }

    public float getStrokeSize() {
        return paintLine.getStrokeWidth();
    }

    public void setStrokeColor(int strokeColor) {
        paintLine.setColor(strokeColor);
    }

    public void setStrokeSize(float strokeSize) {
        paintLine.setStrokeWidth(strokeSize);
    }

    @Override
    public int getType() {
        return MSGraphicType.TYPE_POLYLINE;
    }

    @Override
    public Map<String, Object> getProps() {
        Map<String, Object> map = super.getProps();
        map.put("color", Utils.toHexWithAlpha(paintLine.getColor()));
        map.put("alpha", alpha);
        return map;
    }

    @Override
    public void modify(Map<String, Object> map) {
        super.modify(map);
        if (map.containsKey("color")) {
            // Opaque white is passed to the parser as the fallback value.
            int c = Utils.parseColor(map.get("color"), 0xFFFFFFFF);
            paintLine.setColor(c);
        }
        if (map.containsKey("alpha")) {
            alpha = (int) map.get("alpha");
        }
    }

    public List<PointF> getPoints() {
        return points;
    }

    /**
     * A null argument leaves the polyline empty. The caller's PointF objects are stored as they
     * are, while transformedPoints gets independent copies.
     */
    public void setPoints(List<PointF> newPoints) {
        points.clear();
        transformedPoints.clear();
        if (newPoints != null) {
            points.addAll(newPoints);
            for (PointF p : newPoints) {
                transformedPoints.add(new PointF(p.x, p.y));
            }
        }
        rebuildPath();
    }

    public void setOriginPoints(List<PointF> newOriginPoints) {
        originPoints.clear();
        if (newOriginPoints != null) {
            originPoints.addAll(newOriginPoints);
        }
    }

    /**
     * Fewer than two points leaves the path empty, so a single vertex draws nothing.
     */
    private void rebuildPath() {
        toDrawPath.reset();
        if (points.size() < 2) {
            return;
        }
        PointF firstPoint = points.get(0);
        toDrawPath.moveTo(firstPoint.x, firstPoint.y);
        for (int i = 1; i < points.size(); i++) {
            PointF point = points.get(i);
            toDrawPath.lineTo(point.x, point.y);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (!isAvailable()) {
            return;
        }
        // Paint.setColor also replaces the paint's alpha, so the stored alpha is applied again
        // just before drawing in case the colour changed.
        paintLine.setAlpha(alpha);
        canvas.drawPath(toDrawPath, paintLine);
        // Children are drawn after the line, so they appear on top of it.
        for (MSGraphic child : childList) {
            child.draw(canvas);
        }
    }

    @Override
    public void reload() {
    }

    @Override
    public void snapShot(Canvas snapShotCanvas) {
        draw(snapShotCanvas);
    }

    @Override
    public void unload() {
    }

    @Override
    public void addChild(MSGraphic graphic) {
        // A child that is already attached is ignored, so it is never drawn twice.
        if (childList.contains(graphic)) {
            return;
        }
        childList.add(graphic);
        graphic.attachParent(this);
    }

    /**
     * The result starts from the untransformed path bounds, maps them through transformMatrix when
     * one exists, and unions in the children. It then grows each side by the full stroke width,
     * scaled by the matrix.
     */
    @Override
    public RectF getBound() {
        RectF rectF = new RectF();
        // Passing true asks for exact bounds of the path rather than bounds that include control
        // points.
        toDrawPath.computeBounds(rectF, true);
        final float sw = paintLine.getStrokeWidth();
        float expand = sw;
        if (getTransformMatrix() != null) {
            transformMatrix.mapRect(rectF);
            expand = transformMatrix.mapRadius(sw);
        }
        RectF childBounds = new RectF();
        if (!childList.isEmpty()) {
            for (MSGraphic msGraphic : childList) {
                final RectF childBound = msGraphic.getBound();
                childBounds.union(childBound);
            }
        }
        // When there are no children, childBounds stays empty and RectF.union ignores empty
        // rectangles, so rectF is unchanged.
        rectF.union(childBounds);
        rectF.left -= expand;
        rectF.right += expand;
        rectF.top -= expand;
        rectF.bottom += expand;
        return rectF;
    }

    @Override
    public void transformEnd() {
        if (transformMatrix == null) {
            return;
        }
        // Returns early with no points, so transformedPoints keeps whatever it held before.
        if (points.isEmpty()) {
            return;
        }
        // Coordinates are packed as x0,y0,x1,y1… because Matrix.mapPoints transforms a flat array
        // in place.
        float[] arr = new float[points.size() * 2];
        for (int i = 0; i < points.size(); i++) {
            PointF p = points.get(i);
            arr[i * 2] = p.x;
            arr[i * 2 + 1] = p.y;
        }
        transformMatrix.mapPoints(arr);
        transformedPoints.clear();
        for (int i = 0; i < points.size(); i++) {
            transformedPoints.add(new PointF(arr[i * 2], arr[i * 2 + 1]));
        }
    }

    @Override
    public void updateSizeAfterCanvasSizeChanged(int canvasWidth, int canvasHeight) {
        MSWBLogger.e(MSWBLogType.WB_ERROR, TAG, "legacy_log_e", "updateSizeAfterCanvasSizeChanged");
        final int drawerW = GlobalDataManager.getInstance().getDrawerWidth();
        final int drawerH = GlobalDataManager.getInstance().getDrawerHeight();
        // The scale is the ratio of this graphic's origin drawer size to the global remote origin
        // drawer size. For example, a width of 1000 against a remote width of 2000 gives 0.5.
        final float scaleX = getOriginDrawerSize().getWidth() * 1f / GlobalDataManager.getInstance().getRemoteOriginDrawerWidth();
        final float scaleY = getOriginDrawerSize().getHeight() * 1f / GlobalDataManager.getInstance().getRemoteOriginDrawerHeight();
        // A zero remote size produces NaN or infinity, and a zero drawer size would collapse every
        // point. Either case leaves the current points untouched.
        if (scaleX == 0 || scaleY == 0 || Float.isNaN(scaleX) || Float.isNaN(scaleY)
                || Float.isInfinite(scaleX) || Float.isInfinite(scaleY) || drawerW == 0 || drawerH == 0) {
            return;
        }
        if (originPoints.size() < 2) {
            return;
        }
        points.clear();
        transformedPoints.clear();
        for (PointF op : originPoints) {
            // Scaling a normalised value by the ratio and then by the drawer size: with x = 0.5,
            // scaleX = 0.5 and drawerW = 800, the point lands at x = 200.
            PointF np = new PointF(op.x * scaleX * drawerW, op.y * scaleY * drawerH);
            points.add(np);
            transformedPoints.add(new PointF(np.x, np.y));
        }
        rebuildPath();
    }

    @Override
    public void updateFrame4CanvasSizeChanged(int w, int h) {
        MSWBLogger.e(MSWBLogType.WB_ERROR, TAG, "legacy_log_e", "updateFrame4CanvasSizeChanged");
        final int drawerW = GlobalDataManager.getInstance().getDrawerWidth();
        final int drawerH = GlobalDataManager.getInstance().getDrawerHeight();
        // Unlike the method above, the divisor here is the new canvas size passed in, not the
        // remote origin width.
        final float scaleX = getOriginDrawerSize().getWidth() * 1f / w;
        final float scaleY = getOriginDrawerSize().getHeight() * 1f / h;
        if (scaleX == 0 || scaleY == 0 || drawerW == 0 || drawerH == 0) {
            return;
        }
        if (originPoints.size() < 2) {
            return;
        }
        points.clear();
        transformedPoints.clear();
        for (PointF op : originPoints) {
            PointF np = new PointF(op.x * scaleX * drawerW, op.y * scaleY * drawerH);
            points.add(np);
            transformedPoints.add(new PointF(np.x, np.y));
        }
        rebuildPath();
    }

    @Override
    public void toGraphic(ShapeInfo shapeInfo) {
        if (shapeInfo == null) {
            return;
        }
        // 仅处理 type 为 1 的形状
        if (shapeInfo.type != 1) {
            return;
        }
        if (shapeInfo.vertices == null || shapeInfo.vertices.size() < 2) {
            return;
        }
        final int drawerW = GlobalDataManager.getInstance().getDrawerWidth();
        final int drawerH = GlobalDataManager.getInstance().getDrawerHeight();
        // A non-positive drawer size is rejected before any list is cleared, so the old shape
        // survives.
        if (drawerW <= 0 || drawerH <= 0) {
            return;
        }
        setStrokeSize(shapeInfo.stroke);
        points.clear();
        originPoints.clear();
        transformedPoints.clear();
        for (Point p : shapeInfo.vertices) {
            // Null vertices are skipped, so the lists can end up with fewer entries than
            // shapeInfo.vertices.
            if (p == null) continue;
            PointF cur = new PointF(p.x, p.y);
            points.add(cur);
            transformedPoints.add(new PointF(cur.x, cur.y));
            // Normalised by drawer size and clamped. For example, vertex (1200, 300) on a 1000x600
            // drawer is stored as (1.0, 0.5).
            originPoints.add(new PointF(clamp01(p.x * 1f / drawerW), clamp01(p.y * 1f / drawerH)));
        }
        rebuildPath();
        // transformEnd does nothing when transformMatrix is null; otherwise it maps the new
        // vertices through the current matrix.
        transformEnd();
    }

    private static float clamp01(float v) {
        if (v < 0f) return 0f;
        if (v > 1f) return 1f;
        return v;
    }

    @Override
    public boolean intersect(PointF startPoint, PointF endPoint) {
        // Uses transformed coordinates when available, so the eraser stroke is compared against
        // where the line is shown after transformation.
        final List<PointF> renderPoints = transformedPoints.isEmpty() ? points : transformedPoints;
        if (renderPoints == null || renderPoints.size() < 2) {
            return false;
        }
        // Tests each consecutive pair as one segment against the eraser segment and stops at the
        // first crossing.
        for (int i = 0; i < renderPoints.size() - 1; i++) {
            PointF s1 = renderPoints.get(i);
            PointF s2 = renderPoints.get(i + 1);
            if (s1 != null && s2 != null) {
                if (MathUtils.isLineCross(startPoint, endPoint, s1, s2)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public boolean intersect(Region region) {
        final List<PointF> renderPoints = transformedPoints.isEmpty() ? points : transformedPoints;
        if (renderPoints == null || renderPoints.isEmpty()) {
            return false;
        }
        final Rect regionBounds = region.getBounds();
        if (regionBounds == null || regionBounds.isEmpty()) {
            return false;
        }
        final RectF regionRect = new RectF(regionBounds);
        if (!RectF.intersects(getBound(), regionRect)) {
            return false;
        }

        for (PointF point : renderPoints) {
            // Region.contains takes integers, so coordinates are truncated toward zero before the
            // test.
            if (point != null && region.contains((int) point.x, (int) point.y)) {
                return true;
            }
        }

        if (renderPoints.size() < 2) {
            return false;
        }

        // Segments are sampled no more finely than every 4 pixels; a wider stroke gives a coarser
        // step.
        final float sampleStep = Math.max(4f, paintLine.getStrokeWidth());
        for (int i = 0; i < renderPoints.size() - 1; i++) {
            PointF a = renderPoints.get(i);
            PointF b = renderPoints.get(i + 1);
            if (a == null || b == null) {
                continue;
            }
            // A segment whose vertex lies inside regionRect but not inside the region itself still
            // goes to sampling, because the region may be non-rectangular.
            if (lineIntersectsRect(a, b, regionRect)
                    || regionRect.contains(a.x, a.y)
                    || regionRect.contains(b.x, b.y)) {
                if (segmentIntersectsRegion(a, b, region, sampleStep)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public boolean isCollidingWith(RectF touchRect) {
        final List<PointF> renderPoints = transformedPoints.isEmpty() ? points : transformedPoints;
        if (renderPoints == null || renderPoints.size() < 2) {
            return false;
        }
        if (!RectF.intersects(getBound(), touchRect)) {
            return false;
        }

        // Half the stroke width, with a floor of 1 pixel, is how close a touch corner must be to
        // the centre line to count as a hit.
        final float halfStroke = Math.max(1f, paintLine.getStrokeWidth() * 0.5f);
        final PointF[] rectCorners = new PointF[]{
                new PointF(touchRect.left, touchRect.top),
                new PointF(touchRect.right, touchRect.top),
                new PointF(touchRect.left, touchRect.bottom),
                new PointF(touchRect.right, touchRect.bottom)
        };

        for (int i = 0; i < renderPoints.size() - 1; i++) {
            PointF a = renderPoints.get(i);
            PointF b = renderPoints.get(i + 1);
            if (a == null || b == null) {
                continue;
            }
            // A segment is a hit if an endpoint is inside the rectangle, if it crosses a rectangle
            // edge, or if a rectangle corner is within halfStroke of it.
            if (touchRect.contains(a.x, a.y) || touchRect.contains(b.x, b.y)) {
                return true;
            }
            if (lineIntersectsRect(a, b, touchRect)) {
                return true;
            }
            for (PointF corner : rectCorners) {
                if (pointToSegmentDistance(corner, a, b) <= halfStroke) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public int getGraphicColor() {
        return paintLine.getColor();
    }

    @Override
    public void setGraphicColor(int color) {
        paintLine.setColor(color);
    }

    @Override
    public void resetTransformState() {
        // Both matrices are reset in place rather than replaced, and null matrices are skipped.
        // The point lists are not touched.
        if (transformMatrix != null) {
            transformMatrix.reset();
        }
        if (relativeMatrix != null) {
            relativeMatrix.reset();
        }
    }

    /**
     * Checks the segment against the rectangle's four edges, taken clockwise from top-left. A
     * segment lying fully inside the rectangle crosses no edge and gives false.
     */
    private static boolean lineIntersectsRect(PointF p1, PointF p2, RectF rect) {
        final PointF r1 = new PointF(rect.left, rect.top);
        final PointF r2 = new PointF(rect.right, rect.top);
        final PointF r3 = new PointF(rect.right, rect.bottom);
        final PointF r4 = new PointF(rect.left, rect.bottom);
        return linesIntersect(p1, p2, r1, r2)
                || linesIntersect(p1, p2, r2, r3)
                || linesIntersect(p1, p2, r3, r4)
                || linesIntersect(p1, p2, r4, r1);
    }

    /**
     * Two segments cross when each one's endpoints fall on opposite sides of the other. Touching
     * or collinear cases give false, because ccw returns false for a zero cross product.
     */
    private static boolean linesIntersect(PointF a1, PointF a2, PointF b1, PointF b2) {
        return ccw(a1, b1, b2) != ccw(a2, b1, b2)
                && ccw(a1, a2, b1) != ccw(a1, a2, b2);
    }

    private static boolean ccw(PointF p1, PointF p2, PointF p3) {
        // Compares the two products of the cross product of (p2 - p1) and (p3 - p1), which tells
        // on which side of the line p1→p2 the point p3 lies.
        return (p3.y - p1.y) * (p2.x - p1.x) > (p2.y - p1.y) * (p3.x - p1.x);
    }

    private static float pointToSegmentDistance(PointF p, PointF a, PointF b) {
        final float dx = b.x - a.x;
        final float dy = b.y - a.y;
        // A segment of zero length reduces to the distance from p to that single point; this also
        // avoids dividing by zero below.
        if (dx == 0f && dy == 0f) {
            return (float) Math.hypot(p.x - a.x, p.y - a.y);
        }
        // t is the projection of p onto the line, clamped to the segment. For example, with a =
        // (0,0), b = (10,0) and p = (15,3), t = 1.5 clamps to 1, giving projection (10,0) and
        // distance about 5.83.
        final float t = ((p.x - a.x) * dx + (p.y - a.y) * dy) / (dx * dx + dy * dy);
        final float t1 = Math.max(0f, Math.min(1f, t));
        final float projX = a.x + t1 * dx;
        final float projY = a.y + t1 * dy;
        return (float) Math.hypot(p.x - projX, p.y - projY);
    }

    private static boolean segmentIntersectsRegion(PointF a, PointF b, Region region, float sampleStep) {
        final float dx = b.x - a.x;
        final float dy = b.y - a.y;
        final float length = (float) Math.hypot(dx, dy);
        if (length == 0f) {
            return region.contains((int) a.x, (int) a.y);
        }
        // Samples only interior points; the endpoints are tested by the caller. A length of 20
        // with step 4 gives 5 parts, sampled at t = 0.2, 0.4, 0.6 and 0.8. A segment shorter than
        // the step gives 1 part and no samples.
        final int sampleCount = Math.max(1, (int) Math.ceil(length / Math.max(1f, sampleStep)));
        for (int i = 1; i < sampleCount; i++) {
            float t = i * 1f / sampleCount;
            float x = a.x + dx * t;
            float y = a.y + dy * t;
            if (region.contains((int) x, (int) y)) {
                return true;
            }
        }
        return false;
    }
}
