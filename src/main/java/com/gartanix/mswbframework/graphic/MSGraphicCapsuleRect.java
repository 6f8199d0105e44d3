/*
 * Holds a whiteboard shape defined by four corner points, builds a rounded-rectangle or capsule
 * outline from them, draws it in one of three transparency modes and answers collision and erase
 * queries. Geometry setters fill point and transformedPoints and rebuild toDrawPath in
 * untransformed coordinates. transformEnd then maps point through transformMatrix into
 * transformedPoints, which the hit tests read as a straight-edged polygon. Canvas resizes rebuild
 * the geometry from originPoint, and modify and getProps exchange color, fill, alpha and type
 * under matching keys.
 */
package com.gartanix.mswbframework.graphic;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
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

public class MSGraphicCapsuleRect extends MSGraphic4Shape implements MSAutoUpdateColorInterface, MSErasureIntersectsInterface, MSAutoChangeGraphicFrameInterface {

    /**
     * Opacity from 0 to 255, applied to the paints only when drawing; modify replaces it and
     * getProps reports it.
     */
    private int alpha = 0xFF;

    // 四点坐标
    private PointF[] point = new PointF[4];
    /**
     * Base coordinates for canvas-resize rescaling, set only by setCapsuleRectByFourOriginPoints;
     * until then its entries are null.
     */
    private PointF[] originPoint = new PointF[4];
    /**
     * Corners after transformMatrix, used by every hit test; geometry setters reset them to the
     * untransformed corners and transformEnd refreshes them.
     */
    private PointF[] transformedPoints = new PointF[4];
    /**
     * Chooses the drawing branch in onDraw and whether isCollidingWith tests the fill or only the
     * outline.
     */
    private MSShapeTransparentType msShapeTransparentType = MSShapeTransparentType.SOLID;
    /**
     * Outline in untransformed coordinates, rebuilt by each geometry setter and used for drawing
     * and bounds.
     */
    private Path toDrawPath = new Path();


    @Override
    public MSGraphic clone() {
        MSGraphicCapsuleRect capsuleRect = new MSGraphicCapsuleRect();
        // The id is the source id, "_c_", a generated clone id and the clock's last two
        // millisecond digits; for example, a clock ending in 1234567 appends 67.
        capsuleRect.setId(getId() + "_c_" + generateCloneGraphicId() + System.currentTimeMillis() % 100);
        // The path is rebuilt through the four-point setter, so the clone's outline uses that
        // setter's corner radius.
        capsuleRect.setCapsuleRectByFourPoints(getPoints()[0],getPoints()[1],getPoints()[2],getPoints()[3]);


        //draw paint style
        capsuleRect.setStrokeColor(getStrokeColor());
        // Props applied next also carry color, fill, alpha and type, and overwrite the paint color
        // just set.
        capsuleRect.setStrokeSize(getStrokeSize());


        //matrix
        capsuleRect.setTransformMatrix(getTransformMatrix());
        //properties
        capsuleRect.modify(getProps());

        //set origin layer size
        capsuleRect.setOriginLayerSize(getOriginLayerSize());
        capsuleRect.setOriginDrawerSize(getOriginDrawerSize());
        capsuleRect.setStrokeSizeOrigin(getStrokeSizeOrigin());

        // Every originPoint entry must be non-null here, because the setter reads x and y from
        // each.
        capsuleRect.setCapsuleRectByFourOriginPoints(getOriginPoint()[0],getOriginPoint()[1],getOriginPoint()[2],getOriginPoint()[3]);

        //相对矩阵
        capsuleRect.setRelativeMatrix(getRelativeMatrix());


        // Runs last so that transformedPoints reflect the copied matrix.
        capsuleRect.transformEnd();

        return capsuleRect;
    }

    @Override
    public RectF getBound() {
        // Takes the path's bounds, maps them and the stroke width through the matrix when one is
        // present, then pads each side by twice the stroke radius.
        RectF rectF = new RectF();
        toDrawPath.computeBounds(rectF,true);

        float strokeSize = toDrawPaint.getStrokeWidth();
        float radius = strokeSize;
        Matrix matrix = getTransformMatrix();
        if (matrix != null) {
            transformMatrix.mapRect(rectF);
            radius = transformMatrix.mapRadius(strokeSize);
        }
        // Example without a matrix: path bounds 10 to 110 and stroke 4 give 2 to 118.
        rectF.left = rectF.left - radius * 2;
        rectF.right = rectF.right + radius * 2;
        rectF.top = rectF.top - radius * 2;
        rectF.bottom = rectF.bottom + radius * 2;
        return rectF;
    }

    public PointF[] getPoints() {
        return point;
    }
    public PointF[] getOriginPoint() {
        return originPoint;
    }

    @Override
    public Map<String, Object> getProps() {
        Map<String, Object> val = super.getProps();
        // Color is written as hex with alpha, and fill is true only for FILL style.
        val.put("color", Utils.toHexWithAlpha(toDrawPaint.getColor()));
        val.put("fill",toDrawPaint.getStyle()== Paint.Style.FILL);
        val.put("alpha",alpha);
        val.put("type",getMsShapeTransparentType().getValue());
        return val;
    }

    public int getStrokeColor() {
        return toDrawPaint.getColor();
    }

    public float getStrokeSize() {
        return toDrawPaint.getStrokeWidth();
    }

    @Override
    public int getType() {
        return MSGraphicType.TYPE_CAPSULERECT;
    }

    @Override
    public boolean intersect(PointF start, PointF end) {
        // The test shape is the quadrilateral through the transformed corners, not the rounded
        // path, so areas just outside the rounded corners still count as a hit.
        if (transformedPoints == null || transformedPoints.length < 4) {
            return false; // 不具备形成胶囊矩形的条件
        }

        Path capsuleRectPath = new Path();
        capsuleRectPath.moveTo(transformedPoints[0].x, transformedPoints[0].y);
        for (int i = 1; i < transformedPoints.length; i++) {
            capsuleRectPath.lineTo(transformedPoints[i].x, transformedPoints[i].y);
        }
        capsuleRectPath.close();

        Path linePath = new Path();
        linePath.moveTo(start.x, start.y);
        linePath.lineTo(end.x, end.y);
        // The erase segment is widened into a 2-pixel, square-capped stroke, which turns a
        // zero-width line into an area that a Region can hold.
        Paint linePaint = new Paint();
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(2);
        linePaint.setStrokeCap(Paint.Cap.SQUARE);
        Path lineFillPath = new Path();
        linePaint.getFillPath(linePath, lineFillPath);

        RectF capsuleRectRegionBounds = new RectF();
        capsuleRectPath.computeBounds(capsuleRectRegionBounds, true);
        Region capsuleRectRegion = new Region();
        // setPath needs a clip region; casting the bounds to int truncates their fractional parts.
        capsuleRectRegion.setPath(capsuleRectPath, new Region(
                (int) capsuleRectRegionBounds.left,
                (int) capsuleRectRegionBounds.top,
                (int) capsuleRectRegionBounds.right,
                (int) capsuleRectRegionBounds.bottom));

        RectF lineRegionBounds = new RectF();
        lineFillPath.computeBounds(lineRegionBounds, true);
        Region lineRegion = new Region();
        lineRegion.setPath(lineFillPath,new Region(
                (int) lineRegionBounds.left,
                (int) lineRegionBounds.top,
                (int) lineRegionBounds.right,
                (int) lineRegionBounds.bottom));

        // op returns true when the intersection is non-empty; it alters only the local capsule
        // region.
        return capsuleRectRegion.op(lineRegion, Region.Op.INTERSECT);
    }

    @Override
    public boolean intersect(Region region) {
        if (region == null || transformedPoints == null || transformedPoints.length < 4) {
            return false; // 不具备形成胶囊矩形的条件
        }

        Path capsuleRectPath = new Path();
        capsuleRectPath.moveTo(transformedPoints[0].x, transformedPoints[0].y);
        for (int i = 1; i < transformedPoints.length; i++) {
            capsuleRectPath.lineTo(transformedPoints[i].x, transformedPoints[i].y);
        }
        capsuleRectPath.close();

        RectF capsuleRectRegionBounds = new RectF();
        capsuleRectPath.computeBounds(capsuleRectRegionBounds, true);
        Region capsuleRectRegion = new Region();
        capsuleRectRegion.setPath(capsuleRectPath, new Region(
                (int) capsuleRectRegionBounds.left,
                (int) capsuleRectRegionBounds.top,
                (int) capsuleRectRegionBounds.right,
                (int) capsuleRectRegionBounds.bottom));
        // op runs on the local capsule region, so the region passed in is left unchanged.
        return capsuleRectRegion.op(region, Region.Op.INTERSECT);
    }

    /**
     * Uses the untransformed corners, so the result ignores transformMatrix.
     */
    public RectF getOuterBorderRect() {
        // 计算四个坐标点的外接矩形
        float left = Math.min(Math.min(point[0].x, point[1].x), Math.min(point[2].x, point[3].x));
        float top = Math.min(Math.min(point[0].y, point[1].y), Math.min(point[2].y, point[3].y));
        float right = Math.max(Math.max(point[0].x, point[1].x), Math.max(point[2].x, point[3].x));
        float bottom = Math.max(Math.max(point[0].y, point[1].y), Math.max(point[2].y, point[3].y));

        return new RectF(left, top, right, bottom);
    }

    @Override
    public void modify(Map<String, Object> props) {
        super.modify(props);
        if (props.containsKey("color")) {
            // Unparsable colors fall back to white, and the color goes to all three paints so that
            // every draw mode matches.
            int color = Utils.parseColor(props.get("color"), Color.WHITE);
            toDrawPaint.setColor(color);
            strokePaint.setColor(color);
            fillPaint.setColor(color);
        }
        if (props.containsKey("type")) {
            // The value must be an Integer, or the cast throws.
            setMsShapeTransparentType(MSShapeTransparentType.fromInt((Integer) props.get("type")));
        }
        if (props.containsKey("fill")) {
            // The value must be a Boolean; true selects FILL and false selects STROKE.
            boolean isFill = (Boolean) props.get("fill");
            if (isFill) {
                toDrawPaint.setStyle(Paint.Style.FILL);
            } else {
                toDrawPaint.setStyle(Paint.Style.STROKE);
            }
        }
        if (props.containsKey("alpha")) {
            alpha = (Integer) props.get("alpha");
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Nothing is drawn when either the paint or the path is missing.
        if (toDrawPaint == null || toDrawPath == null) {
            return;
        }
        final int tempAlpha = alpha;
        // Captures the current color so that the semi-transparent branch can copy it into the
        // other two paints.
        final int colorBackup = toDrawPaint.getColor();
        switch (getMsShapeTransparentType()) {
            // Outline only; the style and alpha set here stay on toDrawPaint afterward, so
            // getProps reports fill as false after this branch.
            case FULLY_TRANSPARENT:
                toDrawPaint.setStyle(Paint.Style.STROKE);
                toDrawPaint.setAlpha(tempAlpha);
                canvas.drawPath(toDrawPath, toDrawPaint);
                break;
            case SEMI_TRANSPARENT:
                fillPaint.setColor(colorBackup);
                // The fill takes half the alpha, clamped to 0 to 255; alpha 200 gives 100 and
                // alpha 600 gives 255. The stroke then keeps full alpha.
                fillPaint.setAlpha(Math.min(255, Math.max(0, (int) (tempAlpha * 0.5f))));

                strokePaint.setColor(colorBackup);
                strokePaint.setAlpha(tempAlpha);
                canvas.drawPath(toDrawPath, fillPaint);
                canvas.drawPath(toDrawPath, strokePaint);
                break;
            case SOLID:
                // Solid mode forces FILL, which getProps will then report as fill true.
                toDrawPaint.setStyle(Paint.Style.FILL);
                toDrawPaint.setAlpha(tempAlpha);
                canvas.drawPath(toDrawPath, toDrawPaint);
                break;
            default:
                break;
        }
    }

    @Override
    public void reload() {

    }

    /**
     * 用四个点创建胶囊形
     */
    public void setCapsuleRectByFourPoints(PointF pointA, PointF pointB, PointF pointC, PointF pointD) {
        // Copies the coordinates, so later changes to the caller's points do not move the shape.
        point[0] = new PointF(pointA.x,pointA.y);
        point[1] = new PointF(pointB.x,pointB.y);
        point[2] = new PointF(pointC.x,pointC.y);
        point[3] = new PointF(pointD.x,pointD.y);

        // Resets to the untransformed corners; transformEnd must follow for the matrix to apply.
        transformedPoints[0] = new PointF(pointA.x,pointA.y);
        transformedPoints[1] = new PointF(pointB.x,pointB.y);
        transformedPoints[2] = new PointF(pointC.x,pointC.y);
        transformedPoints[3] = new PointF(pointD.x,pointD.y);
        // 计算四个坐标点的左上角坐标和大小
        float left = Math.min(Math.min(pointA.x, pointB.x), Math.min(pointC.x, pointD.x));
        float right = Math.max(Math.max(pointA.x, pointB.x), Math.max(pointC.x, pointD.x));
        float top = Math.min(Math.min(pointA.y, pointB.y), Math.min(pointC.y, pointD.y));
        float bottom = Math.max(Math.max(pointA.y, pointB.y), Math.max(pointC.y, pointD.y));

        float width = right - left;
        float height = bottom - top;

        toDrawPath.reset();
        // The radius is 20% of the shorter side; a 100 by 40 box gives 8. The path is the points'
        // axis-aligned bounding box, so a tilted quadrilateral is drawn as that box.
        float radius = Math.min(width, height) * 0.2f;
        RectF rectF = new RectF(left, top, right, bottom);
        toDrawPath.addRoundRect(rectF, radius, radius, Path.Direction.CW);

    }

    public void setCapsuleRectByFourOriginPoints(PointF pointA, PointF pointB, PointF pointC, PointF pointD) {
        // Stores the coordinates only; the path and the hit-test points are not touched.
        originPoint[0] = new PointF(pointA.x,pointA.y);
        originPoint[1] = new PointF(pointB.x,pointB.y);
        originPoint[2] = new PointF(pointC.x,pointC.y);
        originPoint[3] = new PointF(pointD.x,pointD.y);
    }

    /**
     * 用左上角和右下角两点设置胶囊形
     */
    public void setCapsuleRect(PointF leftTopPoint, PointF rightBottomPoint) {
        float left = leftTopPoint.x;
        float top = leftTopPoint.y;
        float right = rightBottomPoint.x;
        float bottom = rightBottomPoint.y;
        float width = right - left;
        float height = bottom - top;

        // Half the shorter side makes the ends full semicircles; a 200 by 60 box gives radius 30.
        // This assumes the first point really is the top-left.
        float radius = Math.min(height / 2, width / 2);

        // The corners run clockwise from top-left, which is the order the hit-test polygon is
        // built in.
        point[0] = new PointF(left,top);
        point[1] = new PointF(right,top);
        point[2] = new PointF(right,bottom);
        point[3] = new PointF(left,bottom);

        transformedPoints[0] = new PointF(left,top);
        transformedPoints[1] = new PointF(right,top);
        transformedPoints[2] = new PointF(right,bottom);
        transformedPoints[3] = new PointF(left,bottom);
        toDrawPath.reset();
        RectF leftSemicircle = new RectF(left, top, left + 2 * radius, bottom);
        RectF rightSemicircle = new RectF(right - 2 * radius, top, right, bottom);
        // Traces the top edge, then the right arc from -90 degrees through 180 degrees to the
        // bottom, then the bottom edge and the left arc back to the top.
        toDrawPath.moveTo(left + radius, top);
        toDrawPath.lineTo(right - radius, top);
        toDrawPath.arcTo(rightSemicircle, -90, 180);
        toDrawPath.lineTo(left + radius, bottom);
        toDrawPath.arcTo(leftSemicircle, 90, 180);
        toDrawPath.close();
    }

    public void setStrokeColor(int color) {
        // Only toDrawPaint changes; the semi-transparent branch copies this color into the other
        // paints at draw time.
        toDrawPaint.setColor(color);
    }


    public void setStrokeSize(float strokeSize) {
        // fillPaint's width is not set because a filled path ignores stroke width.
        toDrawPaint.setStrokeWidth(strokeSize);
        strokePaint.setStrokeWidth(strokeSize);
    }

    @Override
    public void snapShot(Canvas cacheCanvas) {
        draw(cacheCanvas);
    }

    @Override
    public void transformEnd() {
        // Flattens the corners into x,y pairs so that mapPoints can transform them in place.
        float[] points = new float[8];
        points[0] = point[0].x;
        points[1] = point[0].y;
        points[2] = point[1].x;
        points[3] = point[1].y;
        points[4] = point[2].x;
        points[5] = point[2].y;
        points[6] = point[3].x;
        points[7] = point[3].y;
        // Without a matrix, transformedPoints keep whatever the last geometry setter stored.
        if (getTransformMatrix() != null) {
            transformMatrix.mapPoints(points);
            transformedPoints[0] = new PointF(points[0],points[1]);
            transformedPoints[1] = new PointF(points[2],points[3]);
            transformedPoints[2] = new PointF(points[4],points[5]);
            transformedPoints[3] = new PointF(points[6],points[7]);
        }
    }

    private float distance(PointF point1, PointF point2) {
        return (float) Math.hypot(point1.x - point2.x, point1.y - point2.y);
    }
    @Override
    public void updateSizeAfterCanvasSizeChanged(int w, int h) {
        MSWBLogger.e(MSWBLogType.WB_ERROR, "MSGraphic", "legacy_log_e", "updateSizeAfterCanvasSizeChanged");
        int drawerWidth = GlobalDataManager.getInstance().getDrawerWidth();
        int drawerHeight = GlobalDataManager.getInstance().getDrawerHeight();

        // The ratio is the original drawer size over the remote original size; for example, 1000
        // over 2000 gives 0.5.
        float ratioX = (float) getOriginDrawerSize().getWidth() / GlobalDataManager.getInstance().getRemoteOriginDrawerWidth();
        float ratioY = (float) getOriginDrawerSize().getHeight() / GlobalDataManager.getInstance().getRemoteOriginDrawerHeight();

        // A zero ratio or a zero drawer size leaves the geometry unchanged.
        if (ratioX == 0 || ratioY == 0 || drawerWidth == 0 || drawerHeight == 0) {
            return;
        }
        PointF[] originPoint = getOriginPoint();
        if (originPoint != null && originPoint.length == 4) {
            PointF pa = originPoint[0];
            PointF pb = originPoint[1];
            PointF pc = originPoint[2];
            PointF pd = originPoint[3];

            // Each coordinate becomes origin times ratio times the current drawer size; x 0.25
            // with ratio 0.5 and width 1200 gives 150.
            PointF newPa  = new PointF(pa.x * ratioX * drawerWidth,pa.y * ratioY * drawerHeight);
            PointF newPb  = new PointF(pb.x * ratioX * drawerWidth,pb.y * ratioY * drawerHeight);
            PointF newPc  = new PointF(pc.x * ratioX * drawerWidth,pc.y * ratioY * drawerHeight);
            PointF newPd  = new PointF(pd.x * ratioX * drawerWidth,pd.y * ratioY * drawerHeight);
            // Rebuilds the rounded-rectangle path and resets transformedPoints without applying
            // the matrix.
            setCapsuleRectByFourPoints(newPa,  newPb,  newPc,  newPd);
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
        // Returns white when the paint is missing.
        return toDrawPaint == null ? Color.WHITE : toDrawPaint.getColor();
    }

    @Override
    public void setGraphicColor(int color) {
        // All three paints get the color, so every draw mode shows it.
        if(toDrawPaint != null) {
            toDrawPaint.setColor(color);
            fillPaint.setColor(color);
            strokePaint.setColor(color);
        }
    }

    @Override
    public boolean isCollidingWith(RectF touchRect) {
        // Builds the same corner polygon as the erase tests, then rejects quickly when the
        // bounding boxes do not overlap.
        if (transformedPoints == null || transformedPoints.length < 4) {
            return false; // 四边形至少需要4个点形成
        }
        Path capsuleRectPath = new Path();
        capsuleRectPath.moveTo(transformedPoints[0].x, transformedPoints[0].y);
        for (int i = 1; i < transformedPoints.length; i++) {
            capsuleRectPath.lineTo(transformedPoints[i].x, transformedPoints[i].y);
        }
        capsuleRectPath.close();
        RectF capsuleRectRegionBounds = new RectF();
        capsuleRectPath.computeBounds(capsuleRectRegionBounds, true);
        if (!RectF.intersects(capsuleRectRegionBounds, touchRect)) {
            return false;
        }
        // The clip is padded by 1 pixel per side so that truncating to int does not cut off the
        // path's edge.
        Region clip = new Region(
                (int) capsuleRectRegionBounds.left - 1,
                (int) capsuleRectRegionBounds.top - 1,
                (int) capsuleRectRegionBounds.right + 1,
                (int) capsuleRectRegionBounds.bottom + 1);

        // The touch rectangle is truncated to whole pixels before testing.
        Region newRegion = new Region((int) touchRect.left,
                (int) touchRect.top,
                (int) touchRect.right,
                (int) touchRect.bottom);

        // In solid and semi-transparent modes the filled interior counts, so a touch inside the
        // shape hits.
        if (getMsShapeTransparentType() != MSShapeTransparentType.FULLY_TRANSPARENT) {
            Region fillRegion = new Region();
            fillRegion.setPath(capsuleRectPath,clip);
            return fillRegion.op(newRegion, Region.Op.INTERSECT);
        } else {
            // 全透明时只有描边参与碰撞
            Paint draw = new Paint(toDrawPaint);
            draw.setStyle(Paint.Style.STROKE);
            draw.setStrokeWidth(toDrawPaint.getStrokeWidth());
            Path drawPath = new Path();
            draw.getFillPath(capsuleRectPath, drawPath);
            Region fillRegion = new Region();
            fillRegion.setPath(drawPath,clip);
            return fillRegion.op(newRegion, Region.Op.INTERSECT);
        }
    }

    @Override
    public void updateFrame4CanvasSizeChanged(int w, int h) {
        MSWBLogger.e(MSWBLogType.WB_ERROR, "MSGraphic", "legacy_log_e", "updateFrame4CanvasSizeChanged");
        int drawerWidth = GlobalDataManager.getInstance().getDrawerWidth();
        int drawerHeight = GlobalDataManager.getInstance().getDrawerHeight();
        // Here the ratio divides by the new width and height; an original width of 800 and w of
        // 1600 give 0.5.
        float ratioX = (float) getOriginDrawerSize().getWidth() / w;
        float ratioY = (float) getOriginDrawerSize().getHeight() / h;

        if (ratioX == 0 || ratioY == 0 || drawerWidth == 0 || drawerHeight == 0) {
            return;
        }
        PointF[] originPoint = getOriginPoint();
        if (originPoint != null && originPoint.length == 4) {
            PointF pa = originPoint[0];
            PointF pb = originPoint[1];
            PointF pc = originPoint[2];
            PointF pd = originPoint[3];

            PointF newPa  = new PointF(pa.x * ratioX * drawerWidth,pa.y * ratioY * drawerHeight);
            PointF newPb  = new PointF(pb.x * ratioX * drawerWidth,pb.y * ratioY * drawerHeight);
            PointF newPc  = new PointF(pc.x * ratioX * drawerWidth,pc.y * ratioY * drawerHeight);
            PointF newPd  = new PointF(pd.x * ratioX * drawerWidth,pd.y * ratioY * drawerHeight);
            // Rebuilds the path and resets transformedPoints to the scaled, untransformed corners.
            setCapsuleRectByFourPoints(newPa,  newPb,  newPc,  newPd);
        }
    }

    @Override
    public void resetTransformState() {
        // 清理放大和移动状态
        if (transformMatrix != null) {
            // Both matrices return to identity; transformedPoints are not recomputed here.
            transformMatrix.reset();
        }
        // 清理相对矩阵
        if (relativeMatrix != null) {
            relativeMatrix.reset();
        }
    }
}
