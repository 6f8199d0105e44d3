/*
 * Draws and hit-tests a triangle with three sets of vertices: point holds the raw vertices,
 * transformedPoints holds them mapped through the transform matrix, and originPoint holds base
 * coordinates that the canvas-resize handlers rescale. setTrianglePoint is the only writer of
 * toDrawPath, and it resets transformedPoints to the raw vertices, so transformEnd must run after
 * any matrix change before the erasure tests, which use transformedPoints. onDraw picks stroke
 * only, half-alpha fill under a full-alpha stroke, or solid fill from the shape's transparency
 * type, and uses the alpha field in each case. Style moves into and out of a property map through
 * modify and getProps, and clone chains the two to copy a shape.
 */
package com.gartanix.mswbframework.graphic;

import android.graphics.Canvas;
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

public class MSGraphicTriangle extends MSGraphic4Shape implements MSAutoUpdateColorInterface, MSErasureIntersectsInterface, MSAutoChangeGraphicFrameInterface {
    /**
     * Untransformed vertices that toDrawPath is built from; getPoints hands out this array itself,
     * so editing its elements does not rebuild the path.
     */
    private PointF[] point;
    /**
     * Base vertices that both resize handlers scale into new point values; only
     * setTriangleOriginPoint writes them, and clone copies them across.
     */
    private PointF[] originPoint;
    /**
     * Read by both intersect overloads and isCollidingWith; setTrianglePoint overwrites it with
     * the raw vertices, and only transformEnd applies the matrix.
     */
    private PointF[] transformedPoints;//这个是point根据transformMatrix变换过的点
    private Path toDrawPath;
    /**
     * Alpha in the 0–255 Paint range, applied again on every onDraw; modify stores the given value
     * as is.
     */
    private int alpha = 255;

    /**
     * The array slots stay null until setTrianglePoint and setTriangleOriginPoint run, so both
     * must come before transformEnd, the intersect tests or the resize handlers.
     */
    public MSGraphicTriangle() {
        PointF[] points = new PointF[3];
        this.point = points;
        this.originPoint = new PointF[3];
        this.transformedPoints = new PointF[3];
        this.toDrawPath = new Path();
    }

    public PointF[] getOriginPoint() {
        return this.originPoint;
    }

    /**
     * Each coordinate is copied, so the caller's PointF objects can change later without moving
     * the triangle.
     */
    public void setTriangleOriginPoint(PointF p1, PointF p2, PointF p3) {
        this.originPoint[0] = new PointF(p1.x, p1.y);
        this.originPoint[1] = new PointF(p2.x, p2.y);
        this.originPoint[2] = new PointF(p3.x, p3.y);
    }

    /**
     * transformedPoints is reset to the same untransformed values even when a transform matrix is
     * set, so callers must run transformEnd afterwards before any erasure test; the path is reset
     * and closed so drawing and bounds follow the new vertices.
     */
    public void setTrianglePoint(PointF p1, PointF p2, PointF p3) {
        this.point[0] = new PointF(p1.x, p1.y);
        this.point[1] = new PointF(p2.x, p2.y);
        this.point[2] = new PointF(p3.x, p3.y);
        this.transformedPoints[0] = new PointF(p1.x, p1.y);
        this.transformedPoints[1] = new PointF(p2.x, p2.y);
        this.transformedPoints[2] = new PointF(p3.x, p3.y);
        this.toDrawPath.reset();
        this.toDrawPath.moveTo(this.point[0].x, this.point[0].y);
        this.toDrawPath.lineTo(this.point[1].x, this.point[1].y);
        this.toDrawPath.lineTo(this.point[2].x, this.point[2].y);
        this.toDrawPath.close();
    }

    public PointF[] getPoints() {
        return this.point;
    }

    /**
     * Bounds of the untransformed path are mapped through the matrix and unioned with every
     * child's bounds, then padded on each side by 2.5 stroke widths, with the width also scaled by
     * the matrix. Example with no matrix and no children: path bounds (10,10,50,40) and stroke 4
     * give a pad of 10 and a result of (0,0,60,50).
     */
    public RectF getBound() {
        RectF f = new RectF();
        this.toDrawPath.computeBounds(f, true);
        float strokeSize = this.toDrawPaint.getStrokeWidth();
        if (getTransformMatrix() != null) {
            this.transformMatrix.mapRect(f);
            strokeSize = this.transformMatrix.mapRadius(strokeSize);
        }
        // RectF.union ignores an empty argument, so with no children this stays empty and leaves f
        // unchanged.
        RectF rectf4SubGraphic = new RectF();
        if (!this.childList.isEmpty()) {
            for (MSGraphic subGraphic : this.childList) {
                MSGraphic g = subGraphic;
                rectf4SubGraphic.union(g.getBound());
            }
        }
        f.union(rectf4SubGraphic);
        f.left -= strokeSize * 2.5f;
        f.right += strokeSize * 2.5f;
        f.top -= strokeSize * 2.5f;
        f.bottom += 2.5f * strokeSize;
        return f;
    }

    public int getStrokeColor() {
        return this.toDrawPaint.getColor();
    }

    /**
     * Only toDrawPaint changes here; the fill and stroke paints take the color at the next
     * SEMI_TRANSPARENT draw, or at once through setGraphicColor.
     */
    public void setStrokeColor(int color) {
        this.toDrawPaint.setColor(color);
    }

    public float getStrokeSize() {
        return this.toDrawPaint.getStrokeWidth();
    }

    public void setStrokeSize(float size) {
        this.toDrawPaint.setStrokeWidth(size);
    }

    /**
     * Applies only the keys that are present. "fill" is cast to Boolean and "type" and "alpha" to
     * Integer, so any other value type throws ClassCastException, and a null value throws on
     * unboxing. A color goes to all three paints. The fill style set here lasts only until the
     * next FULLY_TRANSPARENT or SOLID draw, which overwrites it.
     */
    @Override
    public void modify(Map<String, Object> data) {
        super.modify(data);
        if (data.containsKey("color")) {
            int color = Utils.parseColor(data.get("color"), -1);
            this.toDrawPaint.setColor(color);
            this.strokePaint.setColor(color);
            this.fillPaint.setColor(color);
        }
        if (data.containsKey("fill")) {
            if (((Boolean) data.get("fill")).booleanValue()) {
                this.toDrawPaint.setStyle(Paint.Style.FILL);
            } else {
                this.toDrawPaint.setStyle(Paint.Style.STROKE);
            }
        }
        if (data.containsKey("type")) {
            setMsShapeTransparentType(MSShapeTransparentType.fromInt(((Integer) data.get("type")).intValue()));
        }
        if (data.containsKey("alpha")) {
            this.alpha = ((Integer) data.get("alpha")).intValue();
        }
    }

    /**
     * Emits the four keys with the value types that modify casts to, so clone can feed this map
     * straight back into modify. After a FULLY_TRANSPARENT or SOLID draw, the color carries the
     * drawn alpha, because setAlpha writes into toDrawPaint's color, and "fill" reflects the style
     * that draw forced.
     */
    @Override
    public Map<String, Object> getProps() {
        Map<String, Object> props = super.getProps();
        props.put("color", Utils.toHexWithAlpha(this.toDrawPaint.getColor()));
        props.put("fill", Boolean.valueOf(this.toDrawPaint.getStyle() == Paint.Style.FILL));
        props.put("alpha", Integer.valueOf(this.alpha));
        props.put("type", Integer.valueOf(getMsShapeTransparentType().getValue()));
        return props;
    }

    /**
     * Paint.setColor also replaces the alpha, so each setAlpha call comes after its setColor.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        if (this.toDrawPaint == null) {
            return;
        }
        int alpha = this.alpha;
        int color = this.toDrawPaint.getColor();
        switch (getMsShapeTransparentType()) {
            case FULLY_TRANSPARENT:
                this.toDrawPaint.setStyle(Paint.Style.STROKE);
                this.toDrawPaint.setAlpha(alpha);
                canvas.drawPath(this.toDrawPath, this.toDrawPaint);
                break;
            case SEMI_TRANSPARENT:
                this.fillPaint.setColor(color);
                // The fill gets half the alpha, truncated and clamped to 0–255: alpha 255 gives
                // 127 and alpha 200 gives 100.
                this.fillPaint.setAlpha(Math.min(255, Math.max(0, (int) (((float) alpha) * 0.5f))));
                this.strokePaint.setColor(color);
                this.strokePaint.setStrokeWidth(this.toDrawPaint.getStrokeWidth());
                this.strokePaint.setStyle(Paint.Style.STROKE);
                this.strokePaint.setAlpha(alpha);
                // The fill is drawn first so that the full-alpha outline lands on top of it.
                canvas.drawPath(this.toDrawPath, this.fillPaint);
                canvas.drawPath(this.toDrawPath, this.strokePaint);
                break;
            case SOLID:
                this.toDrawPaint.setStyle(Paint.Style.FILL);
                this.toDrawPaint.setAlpha(alpha);
                canvas.drawPath(this.toDrawPath, this.toDrawPaint);
                break;
        }
    }

    @Override
    public void snapShot(Canvas canvas) {
        draw(canvas);
    }

    /**
     * The six packed coordinates are mapped in place and rebuilt into transformedPoints; with no
     * matrix, transformedPoints keeps whatever setTrianglePoint last copied. Neither point nor
     * toDrawPath changes.
     */
    @Override
    public void transformEnd() {
        float[] v = new float[]{this.point[0].x, this.point[0].y, this.point[1].x, this.point[1].y, this.point[2].x, this.point[2].y};
        if (this.transformMatrix != null) {
            this.transformMatrix.mapPoints(v);
            this.transformedPoints[0] = new PointF(v[0], v[1]);
            this.transformedPoints[1] = new PointF(v[2], v[3]);
            this.transformedPoints[2] = new PointF(v[4], v[5]);
        }
    }

    /**
     * The transformed triangle is filled into a Region clipped to getBound(). The method returns
     * true when either endpoint, truncated to int, falls inside it, so a segment crossing the
     * triangle with both ends outside returns false.
     */
    @Override
    public boolean intersect(PointF p1, PointF p2) {
        Path border = new Path();
        border.moveTo(this.transformedPoints[0].x, this.transformedPoints[0].y);
        border.lineTo(this.transformedPoints[1].x, this.transformedPoints[1].y);
        border.lineTo(this.transformedPoints[2].x, this.transformedPoints[2].y);
        // Going back to the first vertex closes the outline; Region.setPath fills the enclosed
        // area, so interior points count as well as edges.
        border.lineTo(this.transformedPoints[0].x, this.transformedPoints[0].y);
        RectF bound = getBound();
        Region rigion = new Region();
        rigion.setPath(border, new Region((int) bound.left, (int) bound.top, (int) bound.right, (int) bound.bottom));
        return rigion.contains((int) p1.x, (int) p1.y) || rigion.contains((int) p2.x, (int) p2.y);
    }

    /**
     * Only the three vertices are tested, each truncated to int; a region that covers part of an
     * edge or the interior but no vertex gives false.
     */
    @Override
    public boolean intersect(Region eraseRegion) {
        return eraseRegion.contains((int) this.transformedPoints[0].x, (int) this.transformedPoints[0].y) || eraseRegion.contains((int) this.transformedPoints[1].x, (int) this.transformedPoints[1].y) || eraseRegion.contains((int) this.transformedPoints[2].x, (int) this.transformedPoints[2].y);
    }

    /**
     * The id appends System.currentTimeMillis() % 100, a value from 0 to 99, after the clone
     * counter. transformEnd runs last so that transformedPoints are mapped through the matrix set
     * here rather than left as setTrianglePoint's raw copy.
     */
    @Override
    public MSGraphic clone() {
        MSGraphicTriangle g = new MSGraphicTriangle();
        g.setId(getId() + "_c_" + generateCloneGraphicId() + (System.currentTimeMillis() % 100));
        g.setStrokeColor(getStrokeColor());
        g.setStrokeSize(getStrokeSize());
        g.setTrianglePoint(this.point[0], this.point[1], this.point[2]);
        g.setTransformMatrix(getTransformMatrix());
        g.modify(getProps());
        g.setOriginLayerSize(getOriginLayerSize());
        g.setOriginDrawerSize(getOriginDrawerSize());
        g.setStrokeSizeOrigin(getStrokeSizeOrigin());
        g.setTriangleOriginPoint(getOriginPoint()[0], getOriginPoint()[1], getOriginPoint()[2]);
        g.setRelativeMatrix(getRelativeMatrix());
        g.transformEnd();
        return g;
    }

    @Override
    public int getType() {
        return MSGraphicType.TYPE_TRIANGLE;
    }

    /**
     * Membership is checked with List.contains, so adding the same child twice neither duplicates
     * it nor attaches the parent again.
     */
    @Override
    public void addChild(MSGraphic subGraphic) {
        if (!this.childList.contains(subGraphic)) {
            this.childList.add(subGraphic);
            subGraphic.attachParent(this);
        }
    }

    @Override
    public int getGraphicColor() {
        if (this.toDrawPaint == null) {
            return -1;
        }
        return this.toDrawPaint.getColor();
    }

    @Override
    public void setGraphicColor(int color) {
        if (this.toDrawPaint != null) {
            this.toDrawPaint.setColor(color);
            this.fillPaint.setColor(color);
            this.strokePaint.setColor(color);
        }
    }

    /**
     * A bounds check rejects quickly. Otherwise the triangle is filled into a Region clipped to
     * its bounds grown by 2 px and intersected with the erasure rect, and op returns true when the
     * intersection is non-empty. FULLY_TRANSPARENT shapes test only the stroke outline from
     * getFillPath, so an eraser inside a hollow triangle misses. Example for a filled type:
     * vertices (0,0),(100,0),(0,100) and rect (60,60,70,70) pass the bounds check, but every point
     * in the rect has x+y above 100, so the result is false.
     */
    @Override
    public boolean isCollidingWith(RectF erasureRect) {
        if (this.transformedPoints == null || this.transformedPoints.length < 3) {
            return false;
        }
        Path path = new Path();
        path.moveTo(this.transformedPoints[0].x, this.transformedPoints[0].y);
        path.lineTo(this.transformedPoints[1].x, this.transformedPoints[1].y);
        path.lineTo(this.transformedPoints[2].x, this.transformedPoints[2].y);
        path.close();
        RectF shapeBounds = new RectF();
        path.computeBounds(shapeBounds, true);
        if (!RectF.intersects(shapeBounds, erasureRect)) {
            return false;
        }
        Region clip = new Region((int) shapeBounds.left - 2, (int) shapeBounds.top - 2, (int) shapeBounds.right + 2, (int) shapeBounds.bottom + 2);
        Region erasureRegion = new Region((int) erasureRect.left, (int) erasureRect.top, (int) erasureRect.right, (int) erasureRect.bottom);
        if (getMsShapeTransparentType() == MSShapeTransparentType.FULLY_TRANSPARENT) {
            Paint strokePaint = new Paint(this.toDrawPaint);
            strokePaint.setStyle(Paint.Style.STROKE);
            strokePaint.setStrokeWidth(this.toDrawPaint.getStrokeWidth());
            Path strokePath = new Path();
            strokePaint.getFillPath(path, strokePath);
            Region strokeRegion = new Region();
            strokeRegion.setPath(strokePath, clip);
            return strokeRegion.op(erasureRegion, Region.Op.INTERSECT);
        }
        Region region = new Region();
        region.setPath(path, clip);
        return region.op(erasureRegion, Region.Op.INTERSECT);
    }

    public void unload() {
    }

    public void reload() {
    }

    /**
     * Each new x is origin x × (original drawer width / layerWidth) × current drawer width, and y
     * works the same way. Example: origin x 0.5, original width 1000, layerWidth 2000 and drawer
     * width 1200 give 0.5 × 0.5 × 1200 = 300. A zero scale or a zero drawer size leaves the
     * vertices as they are, and the matrices are never touched.
     */
    @Override
    public void updateFrame4CanvasSizeChanged(int layerWidth, int layerHeight) {
        MSWBLogger.e(MSWBLogType.WB_ERROR, "MSGraphic", "legacy_log_e", "updateFrame4CanvasSizeChanged");
        int drawerWidth = GlobalDataManager.getInstance().getDrawerWidth();
        int drawerHeight = GlobalDataManager.getInstance().getDrawerHeight();
        float widthScale = ((float) getOriginDrawerSize().getWidth()) / ((float) layerWidth);
        float heightScale = ((float) getOriginDrawerSize().getHeight()) / ((float) layerHeight);
        if (widthScale == 0.0f || heightScale == 0.0f || drawerWidth == 0 || drawerHeight == 0) {
            return;
        }
        PointF[] points = getOriginPoint();
        if (points == null || points.length != 3) {
            return;
        }
        PointF tempP0 = points[0];
        PointF tempP1 = points[1];
        PointF tempP2 = points[2];
        PointF tempPoint0 = new PointF(tempP0.x * widthScale * ((float) drawerWidth), tempP0.y * heightScale * ((float) drawerHeight));
        PointF tempPoint1 = new PointF(tempP1.x * widthScale * ((float) drawerWidth), tempP1.y * heightScale * ((float) drawerHeight));
        PointF tempPoint2 = new PointF(tempP2.x * widthScale * ((float) drawerWidth), tempP2.y * heightScale * ((float) drawerHeight));
        setTrianglePoint(tempPoint0, tempPoint1, tempPoint2);
    }

    /**
     * Uses the same formula, but the scale divides the original drawer size by the remote original
     * drawer size from GlobalDataManager. A zero remote size makes the quotient infinite, or NaN
     * when both sizes are zero, and such scales are rejected along with zero scales and a zero
     * drawer size.
     */
    @Override
    public void updateSizeAfterCanvasSizeChanged(int layerWidth, int layerHeight) {
        MSWBLogger.e(MSWBLogType.WB_ERROR, "MSGraphic", "legacy_log_e", "updateSizeAfterCanvasSizeChanged");
        int drawerWidth = GlobalDataManager.getInstance().getDrawerWidth();
        int drawerHeight = GlobalDataManager.getInstance().getDrawerHeight();
        float widthScale = ((float) getOriginDrawerSize().getWidth()) / ((float) GlobalDataManager.getInstance().getRemoteOriginDrawerWidth());
        float heightScale = ((float) getOriginDrawerSize().getHeight()) / ((float) GlobalDataManager.getInstance().getRemoteOriginDrawerHeight());
        if (widthScale == 0.0f || heightScale == 0.0f || Float.isNaN(widthScale) || Float.isNaN(heightScale)
                || Float.isInfinite(widthScale) || Float.isInfinite(heightScale) || drawerWidth == 0 || drawerHeight == 0) {
            return;
        }
        PointF[] points = getOriginPoint();
        if (points == null || points.length != 3) {
            return;
        }
        PointF tempP0 = points[0];
        PointF tempP1 = points[1];
        PointF tempP2 = points[2];
        PointF tempPoint0 = new PointF(tempP0.x * widthScale * ((float) drawerWidth), tempP0.y * heightScale * ((float) drawerHeight));
        PointF tempPoint1 = new PointF(tempP1.x * widthScale * ((float) drawerWidth), tempP1.y * heightScale * ((float) drawerHeight));
        PointF tempPoint2 = new PointF(tempP2.x * widthScale * ((float) drawerWidth), tempP2.y * heightScale * ((float) drawerHeight));
        setTrianglePoint(tempPoint0, tempPoint1, tempPoint2);
    }

    /**
     * Both matrices are reset to identity in place rather than dropped, so getBound still maps
     * through them; transformedPoints keeps its old values until transformEnd runs again.
     */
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
