/*
 * Models a four-vertex shape whose vertices are kept three ways: drawing coordinates that build a
 * closed path, a copy mapped through the transform matrix that hit tests and erasure read, and
 * origin coordinates that the two resize handlers rescale into new drawing coordinates.
 * setQuadrilateralPoint rebuilds the path and resets the mapped copy, so transformEnd must run
 * after it, or after any matrix change, before hit tests see the transform. Color, fill style,
 * alpha and display type travel through a property map in getProps and modify. onDraw picks one of
 * three paint setups by display type.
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
 * 四边形类，用于在画布上绘制四边形，支持透明、实心和半透明等显示风格，提供触物/变换响应与克隆能力。
 */
public class MSGraphicQuadrilateral extends MSGraphic4Shape implements 
        MSAutoUpdateColorInterface, MSErasureIntersectsInterface, MSAutoChangeGraphicFrameInterface {
    /**
     * 颜色的透明度
     */
    private int alpha = 255;

    /**
     * 四边形的四个顶点坐标
     */
    private PointF[] point = new PointF[4];

    /**
     * Coordinates that both resize handlers scale by drawer size to produce new drawing vertices.
     * setQuadrilateralPoint never touches them, so they must be set separately, as clone does.
     */
    private PointF[] originPoint = new PointF[4];

    /**
     * 变换后的四边形顶点坐标
     */
    private PointF[] transformedPoints = new PointF[4];

    /**
     * 四边形显示的方式
     */
    private MSShapeTransparentType msShapeTransparentType = MSShapeTransparentType.SOLID;

    /**
     * 要显示四边形的区域
     */
    private Path toDrawPath = new Path();

    @Override
    public MSGraphic clone() {
        // Builds the copy in this order: vertices first so the path exists, then paint and matrix
        // state, then props to restore color, fill, alpha and type, then origin data. transformEnd
        // comes last because it maps the copied vertices through the copied matrix into the
        // hit-test vertices.
        MSGraphicQuadrilateral msGraphicQuadrilateral = new MSGraphicQuadrilateral();
        // The id is the source id followed by "_c_", a generated clone id and the current
        // milliseconds modulo 100 (0 to 99).
        msGraphicQuadrilateral.setId(getId() + "_c_" + generateCloneGraphicId() + System.currentTimeMillis() % 100);
        msGraphicQuadrilateral.setQuadrilateralPoint(getPoints()[0], getPoints()[1], getPoints()[2], getPoints()[3]);
        msGraphicQuadrilateral.setStrokeColor(getStrokeColor());
        msGraphicQuadrilateral.setStrokeSize(getStrokeSize());
        msGraphicQuadrilateral.setTransformMatrix(getTransformMatrix());
        msGraphicQuadrilateral.modify(getProps());
        msGraphicQuadrilateral.setOriginLayerSize(getOriginLayerSize());
        msGraphicQuadrilateral.setOriginDrawerSize(getOriginDrawerSize());
        msGraphicQuadrilateral.setStrokeSizeOrigin(getStrokeSizeOrigin());
        msGraphicQuadrilateral.setQuadrilateralOriginPoint(getOriginPoint()[0], getOriginPoint()[1], getOriginPoint()[2], getOriginPoint()[3]);
        msGraphicQuadrilateral.setRelativeMatrix(getRelativeMatrix());
        msGraphicQuadrilateral.transformEnd();
        return msGraphicQuadrilateral;
    }

    @Override
    public RectF getBound() {

        // Bounds come from the untransformed path; mapRect then gives the axis-aligned box of the
        // transformed corners.
        RectF rectF = new RectF();
        toDrawPath.computeBounds(rectF, true);

        /**
         * 计算时，需要考虑stroke区域
         */
        float strokeSize = toDrawPaint.getStrokeWidth();

        float r = strokeSize;
        if (getTransformMatrix() != null) {
            transformMatrix.mapRect(rectF);
            // The stroke width is scaled by the same matrix so the padding matches the drawn
            // thickness.
            r = transformMatrix.mapRadius(strokeSize);
        }

        // Each side is padded by twice the stroke width; with stroke 4, no matrix and path bounds
        // 10..50, the result is 2..58.
        rectF.left -= (r * 2);
        rectF.right += (r * 2);
        rectF.top -= (r * 2);
        rectF.bottom += (r * 2);

        return rectF;
    }

    /**
     * 获取四边形的顶点坐标
     *
     * @return 四边形的顶点坐标
     */
    public PointF[] getPoints() {
        // Returns the live array, not a copy; writing into it changes the stored vertices but
        // rebuilds neither the path nor the hit-test vertices.
        return this.point;
    }

    public PointF[] getOriginPoint() {
        return originPoint;
    }

    /**
     * 获取属性
     *
     * @return 图形属性
     */
    @Override
    public Map<String, Object> getProps() {
        // Adds this shape's color as hex, the current fill flag, the stored alpha and the display
        // type value to the base map. onDraw overwrites the paint style, so "fill" reflects the
        // mode of the last draw.
        Map<String, Object> props = super.getProps();
        props.put("color", Utils.toHexWithAlpha(toDrawPaint.getColor()));
        props.put("fill", toDrawPaint.getStyle() == Paint.Style.FILL);
        props.put("alpha", alpha);
        props.put("type", getMsShapeTransparentType().getValue());
        return props;
    }

    /**
     * 获取线条颜色
     *
     * @return 颜色
     */
    public int getStrokeColor() {
        // onDraw calls setAlpha on this paint, which rewrites the color's alpha channel, so after
        // a draw the returned color carries the stored alpha.
        return toDrawPaint.getColor();
    }

    /**
     * 获取线条大小
     *
     * @return 线条大小
     */
    public float getStrokeSize() {
        return strokeSize;
    }

    @Override
    public int getType() {
        return MSGraphicType.TYPE_QUADRILATERAL;
    }

    @Override
    public boolean intersect(PointF first, PointF second) {
        // The path runs through the mapped vertices, and the region built from it is clipped to
        // getBound truncated to int.
        Path path = new Path();
        path.moveTo(transformedPoints[0].x, transformedPoints[0].y);
        path.lineTo(transformedPoints[1].x, transformedPoints[1].y);
        path.lineTo(transformedPoints[2].x, transformedPoints[2].y);
        path.lineTo(transformedPoints[3].x, transformedPoints[3].y);

        RectF bounds = getBound();
        Region region = new Region();
        // Only the two given endpoints are tested against the filled area, so a segment whose ends
        // both lie outside returns false even if it crosses the shape.
        region.setPath(path, new Region((int) bounds.left, (int) bounds.top, (int) bounds.right, (int) bounds.bottom));

        // 判断画布上的点是否在四边形区域内
        return region.contains((int) first.x, (int) first.y) || region.contains((int) second.x, (int) second.y);
    }

    @Override
    public boolean intersect(Region region) {
        // True when any mapped vertex, truncated to int, lies in the region; a region that covers
        // only part of an edge or the interior returns false.
        return region.contains((int) transformedPoints[0].x, (int) transformedPoints[0].y)
                || region.contains((int) transformedPoints[1].x, (int) transformedPoints[1].y)
                || region.contains((int) transformedPoints[2].x, (int) transformedPoints[2].y)
                || region.contains((int) transformedPoints[3].x, (int) transformedPoints[3].y);
    }

    @Override
    public void modify(Map<String, Object> props) {
        super.modify(props);
        if (props.containsKey("color")) {
            // Color.WHITE is the fallback handed to the parser. The color goes to all three paints
            // so every display type draws it.
            int color = Utils.parseColor(props.get("color"), Color.WHITE);
            toDrawPaint.setColor(color);
            strokePaint.setColor(color);
            fillPaint.setColor(color);
        }

        if (props.containsKey("type")) {
            // The value is cast to int, so the map must hold an Integer here, as getProps writes
            // it. The same holds for "alpha", and "fill" must hold a Boolean.
            setMsShapeTransparentType(MSShapeTransparentType.fromInt((int) props.get("type")));
        }

        if (props.containsKey("fill")) {
            if ((boolean) props.get("fill")) {
                toDrawPaint.setStyle(Paint.Style.FILL);
            } else {
                toDrawPaint.setStyle(Paint.Style.STROKE);
            }
        }
        if (props.containsKey("alpha")) {
            // Alpha is only stored here; onDraw applies it.
            alpha = (int) props.get("alpha");
        }
    }

    @Override
    public void updateSizeAfterCanvasSizeChanged(int layerWidth, int layerHeight) {
        MSWBLogger.e(MSWBLogType.WB_ERROR, "MSGraphic", "legacy_log_e", "updateSizeAfterCanvasSizeChanged");
        // Each new vertex is the origin coordinate × (origin drawer size ÷ remote origin drawer
        // size) × current drawer size. For example, origin x 0.25 with origin drawer width 1000,
        // remote width 2000 and drawer width 800 gives 0.25 × 0.5 × 800 = 100.
        int drawerWidth = GlobalDataManager.getInstance().getDrawerWidth();
        int drawerHeight = GlobalDataManager.getInstance().getDrawerHeight();
        float widthScale = ((float) getOriginDrawerSize().getWidth()) / GlobalDataManager.getInstance().getRemoteOriginDrawerWidth();
        float heightScale = ((float) getOriginDrawerSize().getHeight()) / GlobalDataManager.getInstance().getRemoteOriginDrawerHeight();

        // A zero remote size gives an infinite or NaN scale, and a zero drawer size would collapse
        // every vertex; both cases leave the vertices unchanged.
        if (widthScale == 0 || heightScale == 0 || Float.isNaN(widthScale) || Float.isNaN(heightScale)
                || Float.isInfinite(widthScale) || Float.isInfinite(heightScale) || drawerWidth == 0 || drawerHeight == 0) {
            return;
        }

        PointF[] originPoint = getOriginPoint();
        if (originPoint == null || originPoint.length != 4) {
            return;
        }

        PointF originPoint0 = originPoint[0];
        PointF originPoint1 = originPoint[1];
        PointF originPoint2 = originPoint[2];
        PointF originPoint3 = originPoint[3];

        PointF point0 = new PointF(originPoint0.x * widthScale * drawerWidth, originPoint0.y * heightScale * drawerHeight);
        PointF point1 = new PointF(originPoint1.x * widthScale * drawerWidth, originPoint1.y * heightScale * drawerHeight);
        PointF point2 = new PointF(originPoint2.x * widthScale * drawerWidth, originPoint2.y * heightScale * drawerHeight);
        PointF point3 = new PointF(originPoint3.x * widthScale * drawerWidth, originPoint3.y * heightScale * drawerHeight);

        // This also resets the hit-test vertices to these unmapped values until transformEnd runs
        // again.
        setQuadrilateralPoint(point0, point1, point2, point3);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (toDrawPaint == null || toDrawPath == null) {
            return;
        }
        // Local copies, so every branch uses the stored alpha and the paint's current color.
        int alpha = this.alpha;
        int color = toDrawPaint.getColor();
        switch (getMsShapeTransparentType()) {
            case FULLY_TRANSPARENT: {
                // 淡去内部，只描边。
                toDrawPaint.setStyle(Paint.Style.STROKE);
                toDrawPaint.setAlpha(alpha);

                canvas.drawPath(toDrawPath, toDrawPaint);
                break;
            }

            case SEMI_TRANSPARENT: {
                // The color is copied from toDrawPaint on each draw, so setStrokeColor, which
                // changes only toDrawPaint, still reaches this mode.
                fillPaint.setColor(color);
                // Fill alpha is half the stored alpha, truncated and clamped to 0..255. Alpha 255
                // gives 127 for the fill, while the outline keeps the full 255.
                fillPaint.setAlpha(Math.max(Math.min((int) (alpha * 0.5f), 255), 0));
                strokePaint.setColor(color);
                strokePaint.setAlpha(alpha);

                canvas.drawPath(toDrawPath, fillPaint);
                canvas.drawPath(toDrawPath, strokePaint);
                break;
            }
            case SOLID: {
                toDrawPaint.setStyle(Paint.Style.FILL);
                toDrawPaint.setAlpha(alpha);
                canvas.drawPath(toDrawPath, toDrawPaint);
                break;
            }
        }
    }

    /**
     * reload, unload and addChild do nothing for this shape.
     */
    @Override
    public void reload() {

    }

    /**
     * 设置四边形的顶点坐标
     *
     * @param p0 第一个点
     * @param p1 第二个点
     * @param p2 第三个点
     * @param p3 第四个点
     */
    public void setQuadrilateralPoint(PointF p0, PointF p1, PointF p2, PointF p3) {
        // Each vertex is copied into a new PointF, so later changes to the caller's points do not
        // reach this shape.
        point[0] = new PointF(p0.x, p0.y);
        point[1] = new PointF(p1.x, p1.y);
        point[2] = new PointF(p2.x, p2.y);
        point[3] = new PointF(p3.x, p3.y);

        // Hit-test vertices start equal to the drawing vertices; transformEnd must follow to apply
        // any matrix.
        transformedPoints[0] = new PointF(p0.x, p0.y);
        transformedPoints[1] = new PointF(p1.x, p1.y);
        transformedPoints[2] = new PointF(p2.x, p2.y);
        transformedPoints[3] = new PointF(p3.x, p3.y);

        toDrawPath.reset();
        toDrawPath.moveTo(point[0].x, point[0].y);
        toDrawPath.lineTo(point[1].x, point[1].y);
        toDrawPath.lineTo(point[2].x, point[2].y);
        toDrawPath.lineTo(point[3].x, point[3].y);
        // Closing the path adds the fourth edge back to the first vertex.
        toDrawPath.close();
    }

    public void setQuadrilateralOriginPoint(PointF p0, PointF p1, PointF p2, PointF p3) {
        // Copies only; drawing and hit tests are unaffected until a resize handler reads these.
        originPoint[0] = new PointF(p0.x, p0.y);
        originPoint[1] = new PointF(p1.x, p1.y);
        originPoint[2] = new PointF(p2.x, p2.y);
        originPoint[3] = new PointF(p3.x, p3.y);
    }

    /**
     * 设置线条颜色
     *
     * @param strokeColor 颜色
     */
    public void setStrokeColor(int strokeColor) {
        // Only toDrawPaint changes here, unlike in modify and setGraphicColor.
        toDrawPaint.setColor(strokeColor);
    }

    /**
     * 设置线条大小
     *
     * @param strokeSize 线条大小
     */
    public void setStrokeSize(float strokeSize) {
        // The size goes to the two paints used for outlines; fillPaint's width is not changed.
        this.strokeSize = strokeSize;
        toDrawPaint.setStrokeWidth(strokeSize);
        strokePaint.setStrokeWidth(strokeSize);
    }

    @Override
    public void snapShot(Canvas canvas) {
        draw(canvas);
    }

    @Override
    public void transformEnd() {
        // Maps point rather than transformedPoints, so repeated calls do not compound the matrix.
        // With no matrix, the hit-test vertices keep whatever setQuadrilateralPoint last wrote.
        float[] pointsTransformed = {point[0].x, point[0].y,point[1].x, point[1].y,point[2].x, point[2].y,point[3].x, point[3].y};
        if (getTransformMatrix() != null) {
            transformMatrix.mapPoints(pointsTransformed);
            this.transformedPoints[0] = new PointF(pointsTransformed[0], pointsTransformed[1]);
            this.transformedPoints[1] = new PointF(pointsTransformed[2], pointsTransformed[3]);
            this.transformedPoints[2] = new PointF(pointsTransformed[4], pointsTransformed[5]);
            this.transformedPoints[3] = new PointF(pointsTransformed[6], pointsTransformed[7]);
        }

    }

    @Override
    public void unload() {

    }

    @Override
    public void addChild(MSGraphic item) {

    }

    @Override
    public int getGraphicColor() {
        // Falls back to white when no paint exists, the same default modify uses for an unparsable
        // color.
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
    public boolean isCollidingWith(RectF eraserRect) {
        if (transformedPoints == null || transformedPoints.length < 4) {
            return false;
        }
        Path targetPath = new Path();
        targetPath.moveTo(transformedPoints[0].x, transformedPoints[0].y);
        for (int pointIndex = 1; pointIndex < transformedPoints.length; pointIndex++) {
            targetPath.lineTo(transformedPoints[pointIndex].x, transformedPoints[pointIndex].y);
        }
        targetPath.close();
        RectF pathRect = new RectF();
        targetPath.computeBounds(pathRect, true);
        // A cheap box test rejects far erasers before any regions are built; the box is of the
        // bare path, without stroke width.
        if (!RectF.intersects(pathRect, eraserRect)) {
            return false;
        }

        // The clip is the path box grown by 2 pixels on each side; setPath keeps only the part of
        // the path inside it.
        Region collisionRegion = new Region((int) pathRect.left - 2, (int) pathRect.top - 2,
                (int) pathRect.right + 2, (int) pathRect.bottom + 2);
        Region eraseRegion = new Region((int) eraserRect.left, (int) eraserRect.top,
                (int) eraserRect.right, (int) eraserRect.bottom);

        // An outline-only shape collides only where the eraser touches its stroke band, which
        // getFillPath builds from the paint's stroke width, so erasing inside the hollow area
        // misses it. Other types collide anywhere in the filled area.
        if (getMsShapeTransparentType() == MSShapeTransparentType.FULLY_TRANSPARENT) {
            Paint strokeTest = new Paint(toDrawPaint);
            strokeTest.setStyle(Paint.Style.STROKE);
            strokeTest.setStrokeWidth(toDrawPaint.getStrokeWidth());
            Path strokePath = new Path();
            strokeTest.getFillPath(targetPath, strokePath);
            Region strokeRegion = new Region();
            strokeRegion.setPath(strokePath, collisionRegion);
            // op returns whether the intersection is non-empty.
            return strokeRegion.op(eraseRegion, Region.Op.INTERSECT);
        } else {
            Region targetRegion = new Region();
            targetRegion.setPath(targetPath, collisionRegion);
            return targetRegion.op(eraseRegion, Region.Op.INTERSECT);
        }
    }

    @Override
    public void updateFrame4CanvasSizeChanged(int surfaceWidth, int surfaceHeight) {
        MSWBLogger.e(MSWBLogType.WB_ERROR, "MSGraphic", "legacy_log_e", "updateFrame4CanvasSizeChanged");
        int drawerWidth = GlobalDataManager.getInstance().getDrawerWidth();
        int drawerHeight = GlobalDataManager.getInstance().getDrawerHeight();
        // Unlike the other resize handler, the scale divides by the given surface size. For
        // example, origin drawer width 1000, surface width 500, drawer width 800 and origin x 0.1
        // give 0.1 × 2 × 800 = 160.
        float widthScale = ((float) getOriginDrawerSize().getWidth()) / surfaceWidth;
        float heightScale = ((float) getOriginDrawerSize().getHeight()) / surfaceHeight;

        // Only zero scales and zero drawer sizes are rejected here.
        if (widthScale == 0 || heightScale == 0 || drawerWidth == 0 || drawerHeight == 0) {
            return;
        }

        PointF[] originPoint = getOriginPoint();
        if (originPoint == null || originPoint.length != 4) {
            return;
        }

        PointF originPoint0 = originPoint[0];
        PointF originPoint1 = originPoint[1];
        PointF originPoint2 = originPoint[2];
        PointF originPoint3 = originPoint[3];

        PointF point0 = new PointF(originPoint0.x * widthScale * drawerWidth, originPoint0.y * heightScale * drawerHeight);
        PointF point1 = new PointF(originPoint1.x * widthScale * drawerWidth, originPoint1.y * heightScale * drawerHeight);
        PointF point2 = new PointF(originPoint2.x * widthScale * drawerWidth, originPoint2.y * heightScale * drawerHeight);
        PointF point3 = new PointF(originPoint3.x * widthScale * drawerWidth, originPoint3.y * heightScale * drawerHeight);

        setQuadrilateralPoint(point0, point1, point2, point3);
    }

    @Override
    public void resetTransformState() {
        // Resets both matrices to identity; the hit-test vertices keep their old mapped values
        // until transformEnd runs.
        if (transformMatrix != null) {
            transformMatrix.reset();
        }
        if (relativeMatrix != null) {
            relativeMatrix.reset();
        }
    }
}
