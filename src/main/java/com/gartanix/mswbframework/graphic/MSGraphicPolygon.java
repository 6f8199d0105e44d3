/*
 * Represents a closed, stroked polygon on the whiteboard and keeps its vertices in three parallel
 * lists: pixel points that build the drawn path, normalized origin points used to rescale after
 * canvas size changes, and copies of the points mapped through the transform matrix. Shapes arrive
 * through toGraphic from a recognized ShapeInfo, or through setPoints and setOriginPoints when
 * cloning. Every change to the pixel points ends in rebuildPath, and transformEnd must run after
 * the matrix changes to refresh the transformed copies. Bounds from getBound drive the collision
 * and erasure checks.
 */
package com.gartanix.mswbframework.graphic;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Region;
import android.util.Size;

import com.gartanix.mswbframework.GlobalDataManager;
import com.gartanix.mswbframework.log.MSWBLogType;
import com.gartanix.mswbframework.log.MSWBLogger;
import com.gartanix.mswbframework.shape.ShapeInfo;
import com.gartanix.mswbframework.utils.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class MSGraphicPolygon extends MSGraphic implements
        MSShapeRecognizerInterface,
        MSAutoUpdateColorInterface,
        MSErasureIntersectsInterface,
        MSAutoChangeGraphicFrameInterface {
    protected static final String TAG = "MSGraphicPolygon";
    /**
     * Drawing opacity is kept apart from the paint color and reapplied on each draw, because
     * Paint.setColor also overwrites the paint's alpha.
     */
    private int alpha = 255;

    private final Paint paint = new Paint();
    /**
     * Vertices in drawer pixel coordinates; toDrawPath is built from this list.
     */
    private final List<PointF> points = new ArrayList<>();
    /**
     * Vertices as fractions of the drawer size, clamped to 0..1 when filled by toGraphic, so they
     * can be rescaled to any canvas.
     */
    private final List<PointF> originPoints = new ArrayList<>();
    /**
     * Same vertices as points after mapping through transformMatrix; it equals a plain copy of
     * points until transformEnd runs.
     */
    private final List<PointF> transformedPoints = new ArrayList<>();

    private final Path toDrawPath = new Path();

    private float strokeSizeOrigin = 0f;

    public MSGraphicPolygon() {
        paint.setStyle(Paint.Style.STROKE);
        paint.setAntiAlias(true);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);

        // The origin layer size comes from the current drawer size, and the origin drawer size
        // comes from the remote origin drawer size.
        setOriginLayerSize(new Size(GlobalDataManager.getInstance().getDrawerWidth(), GlobalDataManager.getInstance().getDrawerHeight()));
        int maxDrawerWidth = GlobalDataManager.getInstance().getRemoteOriginDrawerWidth();
        int maxDrawerHeight = GlobalDataManager.getInstance().getRemoteOriginDrawerHeight();
        setOriginDrawerSize(new Size(maxDrawerWidth, maxDrawerHeight));
    }

    public int getType() {
        return MSGraphicType.TYPE_POLYGON;
    }

    public MSGraphic clone() {
        MSGraphicPolygon clone = new MSGraphicPolygon();
        // The id suffix joins a generated clone id with the last two digits of the current
        // millisecond time.
        clone.setId(getId() + "_c_" + generateCloneGraphicId() + System.currentTimeMillis() % 100);
        clone.setStrokeColor(getStrokeColor());
        clone.alpha = alpha;
        clone.setStrokeSize(getStrokeSize());
        clone.setStrokeSizeOrigin(getStrokeSizeOrigin());
        clone.setTransformMatrix(getTransformMatrix());
        clone.setRelativeMatrix(getRelativeMatrix());
        clone.setOriginLayerSize(getOriginLayerSize());
        clone.setOriginDrawerSize(getOriginDrawerSize());
        // Only the lists are new; the PointF objects inside them are shared with this polygon.
        clone.setPoints(new ArrayList<>(points));
        clone.setOriginPoints(new ArrayList<>(originPoints));
        // Recomputes the clone's transformed points from the copied matrix, since setPoints leaves
        // them as untransformed copies.
        clone.transformEnd();
        return clone;
    }

    public int getStrokeColor() {
        return paint.getColor();
    }

    public void setStrokeColor(int strokeColor) {
        paint.setColor(strokeColor);
    }

    public float getStrokeSize() {
        return paint.getStrokeWidth();
    }

    public void setStrokeSize(float strokeSize) {
        paint.setStrokeWidth(strokeSize);
    }

    public float getStrokeSizeOrigin() {
        return strokeSizeOrigin;
    }

    public void setStrokeSizeOrigin(float strokeSizeOrigin) {
        this.strokeSizeOrigin = strokeSizeOrigin;
    }

    @Override
    public Map<String, Object> getProps() {
        Map<String, Object> props = super.getProps();
        props.put("color", Utils.toHexWithAlpha(paint.getColor()));
        props.put("alpha", alpha);
        return props;
    }

    @Override
    public void modify(Map<String, Object> props) {
        super.modify(props);
        if (props.containsKey("color")) {
            // A color that cannot be parsed falls back to white.
            int color = Utils.parseColor(props.get("color"), Color.WHITE);
            paint.setColor(color);
        }
        if (props.containsKey("alpha")) {
            // A key present with a null value throws NullPointerException, and a non-Integer value
            // throws ClassCastException.
            alpha = (Integer) Objects.requireNonNull(props.get("alpha"));
        }
    }

    @Override
    public int getGraphicColor() {
        return paint.getColor();
    }

    @Override
    public void setGraphicColor(int color) {
        paint.setColor(color);
    }

    /**
     * Replaces the pixel points and resets transformedPoints to untransformed copies; a null list
     * empties both and leaves an empty path.
     */
    public void setPoints(List<PointF> points) {
        this.points.clear();
        this.transformedPoints.clear();
        if (points != null) {
            this.points.addAll(points);
            for (PointF p : points) {
                this.transformedPoints.add(new PointF(p.x, p.y));
            }
        }
        rebuildPath();
    }

    public List<PointF> getPoints() {
        return points;
    }

    public List<PointF> getOriginPoints() {
        return originPoints;
    }

    public void setOriginPoints(List<PointF> originPoints) {
        this.originPoints.clear();
        if (originPoints != null) {
            this.originPoints.addAll(originPoints);
        }
    }

    /**
     * Needs at least three points; with fewer the path stays empty, so nothing is stroked.
     * Otherwise the path joins the points in order and closes back to the first.
     */
    private void rebuildPath() {
        toDrawPath.reset();
        if (points.size() < 3) {
            return;
        }
        PointF p0 = points.get(0);
        toDrawPath.moveTo(p0.x, p0.y);
        for (int i = 1; i < points.size(); i++) {
            PointF p = points.get(i);
            toDrawPath.lineTo(p.x, p.y);
        }
        toDrawPath.close();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (!isAvailable()) {
            return;
        }
        // Applied after any color change, so the alpha field wins over the color's own alpha
        // channel.
        paint.setAlpha(alpha);
        canvas.drawPath(toDrawPath, paint);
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

    /**
     * Bounds of the path, mapped through the transform when there is one and grown on each side by
     * the full stroke width. For example, a stroke of 4 under a matrix that scales by 2 gives an
     * outset of 8 on every side.
     */
    @Override
    public RectF getBound() {
        RectF rect = new RectF();
        toDrawPath.computeBounds(rect, true);

        float outset = paint.getStrokeWidth();
        if (getTransformMatrix() != null) {
            transformMatrix.mapRect(rect);
            outset = transformMatrix.mapRadius(outset);
        }

        rect.left -= outset;
        rect.right += outset;
        rect.top -= outset;
        rect.bottom += outset;
        return rect;
    }

    @Override
    public void transformEnd() {
        if (transformMatrix == null) {
            return;
        }
        if (points.isEmpty()) {
            return;
        }
        // Points are flattened as x0, y0, x1, y1 and so on, the layout Matrix.mapPoints expects; a
        // translation by (10, 0) maps (5, 5) to (15, 5).
        float[] verts = new float[points.size() * 2];
        for (int i = 0; i < points.size(); i++) {
            PointF p = points.get(i);
            verts[i * 2] = p.x;
            verts[i * 2 + 1] = p.y;
        }
        transformMatrix.mapPoints(verts);
        // Only transformedPoints is replaced; points and toDrawPath keep their untransformed
        // values.
        transformedPoints.clear();
        for (int i = 0; i < points.size(); i++) {
            transformedPoints.add(new PointF(verts[i * 2], verts[i * 2 + 1]));
        }
    }

    @Override
    public void unload() {

    }

    @Override
    public void updateSizeAfterCanvasSizeChanged(int width, int height) {
        MSWBLogger.e(MSWBLogType.WB_ERROR, TAG, "legacy_log_e", "updateSizeAfterCanvasSizeChanged");
        int w2 = GlobalDataManager.getInstance().getDrawerWidth();
        int h2 = GlobalDataManager.getInstance().getDrawerHeight();
        // Scale is the stored origin drawer width over the current remote origin drawer width, so
        // it is 1 when both match.
        float xScale = (float) getOriginDrawerSize().getWidth() / GlobalDataManager.getInstance().getRemoteOriginDrawerWidth();
        float yScale = (float) getOriginDrawerSize().getHeight() / GlobalDataManager.getInstance().getRemoteOriginDrawerHeight();

        // Skips the rescale when either scale is zero, NaN or infinite, or the drawer has no size,
        // leaving the current points unchanged.
        if (xScale == 0 || yScale == 0 || Float.isNaN(xScale) || Float.isNaN(yScale)
                || Float.isInfinite(xScale) || Float.isInfinite(yScale) || w2 == 0 || h2 == 0) {
            return;
        }

        if (originPoints.size() < 3) {
            return;
        }

        points.clear();
        transformedPoints.clear();
        for (PointF op : originPoints) {
            // Each pixel point is origin fraction times scale times drawer size; origin x 0.5,
            // scale 1 and a 1000-pixel-wide drawer give x 500.
            PointF p = new PointF(op.x * xScale * w2, op.y * yScale * h2);
            points.add(p);
            transformedPoints.add(new PointF(p.x, p.y));
        }
        rebuildPath();
    }

    @Override
    public void updateFrame4CanvasSizeChanged(int width, int height) {

        MSWBLogger.e(MSWBLogType.WB_ERROR, TAG, "legacy_log_e", "updateFrame4CanvasSizeChanged");
        int w2 = GlobalDataManager.getInstance().getDrawerWidth();
        int h2 = GlobalDataManager.getInstance().getDrawerHeight();
        // Unlike the method above, the scale here divides by the passed canvas width and height
        // rather than the remote origin size.
        float xScale = (float) getOriginDrawerSize().getWidth() / width;
        float yScale = (float) getOriginDrawerSize().getHeight() / height;

        // Only zero results and zero drawer sizes are rejected here.
        if (xScale == 0 || yScale == 0 || w2 == 0 || h2 == 0) {
            return;
        }

        if (originPoints.size() < 3) {
            return;
        }

        points.clear();
        transformedPoints.clear();
        for (PointF op : originPoints) {
            PointF p = new PointF(op.x * xScale * w2, op.y * yScale * h2);
            points.add(p);
            transformedPoints.add(new PointF(p.x, p.y));
        }
        rebuildPath();
    }

    @Override
    public void toGraphic(ShapeInfo shapeInfo) {
        if (shapeInfo == null) {
            return;
        }
        if (shapeInfo.vertices == null || shapeInfo.vertices.size() < 3) {
            return;
        }

        // these recognized shape types are not turned into a polygon
        int t = shapeInfo.type;
        if (t == 0 || t == 1 || t == 15 || t == 16 || t == 23) {
            return;
        }

        // The drawer size is needed to turn pixel vertices into origin fractions, so a
        // non-positive size stops the conversion before any list is cleared.
        int width2 = GlobalDataManager.getInstance().getDrawerWidth();
        int height2 = GlobalDataManager.getInstance().getDrawerHeight();
        if (width2 <= 0 || height2 <= 0) {
            return;
        }

        setStrokeSize(shapeInfo.stroke);

        points.clear();
        originPoints.clear();
        transformedPoints.clear();

        // Null vertices are skipped, so the final count can be smaller than shapeInfo.vertices.
        for (Point p0 : shapeInfo.vertices) {
            if (p0 == null) {
                continue;
            }
            PointF p = new PointF(p0.x, p0.y);
            points.add(p);
            transformedPoints.add(new PointF(p.x, p.y));
            // A vertex at (250, 900) in a 1000 by 800 drawer gives (0.25, 1.125), which is clamped
            // to (0.25, 1.0).
            float xOrigin = clamp01((p0.x * 1f) / width2);
            float yOrigin = clamp01((p0.y * 1f) / height2);
            originPoints.add(new PointF(xOrigin, yOrigin));
        }

        // A recognizer may close the outline by repeating the first vertex; when the last point is
        // within half a pixel of the first in both axes it is dropped from all three lists,
        // keeping them the same length.
        if (points.size() >= 2) {
            PointF first = points.get(0);
            PointF last = points.get(points.size() - 1);
            if (almostSame(first, last)) {
                points.remove(points.size() - 1);
                originPoints.remove(originPoints.size() - 1);
                transformedPoints.remove(transformedPoints.size() - 1);
            }
        }

        // By this point the lists are already cleared, so returning here leaves them with fewer
        // than three points and does not rebuild the path.
        if (points.size() < 3) {
            return;
        }

        rebuildPath();
        transformEnd();
    }

    private static boolean almostSame(PointF a, PointF b) {
        return Math.abs(a.x - b.x) < 0.5f && Math.abs(a.y - b.y) < 0.5f;
    }

    private static float clamp01(float v) {
        if (v < 0f) return 0f;
        if (v > 1f) return 1f;
        return v;
    }

    @Override
    public boolean isCollidingWith(RectF rectF) {
        RectF bounds = getBound();
        return RectF.intersects(bounds, rectF);
    }

    @Override
    public boolean intersect(PointF tp1, PointF tp2) {
        RectF bounds = getBound();
        // True when either endpoint lies inside the bounding box; a segment that crosses the box
        // with both endpoints outside gives false.
        return bounds.contains(tp1.x, tp1.y) || bounds.contains(tp2.x, tp2.y);
    }

    @Override
    public boolean intersect(Region region) {
        RectF rect = getBound();
        Region rectRegion = new Region(
                (int) rect.left, (int) rect.top, (int) rect.right, (int) rect.bottom
        );
        // Region.op stores the intersection in the passed region itself and returns whether the
        // result is non-empty.
        return region.op(rectRegion, Region.Op.INTERSECT);
    }

    @Override
    public void addChild(MSGraphic childGraphic) {
        // A graphic already in the list is ignored, so it is never attached twice.
        if (childList.contains(childGraphic)) {
            return;
        }
        childList.add(childGraphic);
        childGraphic.attachParent(this);
    }


    @Override
    public void resetTransformState() {
        if (transformMatrix != null) {
            transformMatrix.reset();
        }
        if (relativeMatrix != null) {
            relativeMatrix.reset();
        }
    }
}
