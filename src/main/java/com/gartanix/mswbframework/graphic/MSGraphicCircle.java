/*
 * Models a circle on a drawing surface: a pixel center and radius, the same values kept as
 * fractions of the drawer size, and copies mapped through the graphic's transform matrix.
 * setCircle rebuilds the drawn path from the pixel values and resets the mapped copies, so
 * transformEnd has to follow whenever a matrix applies. getBound and onDraw read the path, while
 * intersect and the collision test read the mapped copies. On a canvas size change, the two update
 * methods rebuild the pixel geometry from the stored fractions and a scale between the original
 * and current drawer. Color, fill, alpha and transparency type travel through getProps and modify,
 * which clone also uses to copy a circle.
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
import com.gartanix.mswbframework.shape.ShapeInfo;
import com.gartanix.mswbframework.utils.MathUtils;
import com.gartanix.mswbframework.utils.Utils;

import java.util.Map;

public class MSGraphicCircle extends MSGraphic4Shape implements MSShapeRecognizerInterface, MSAutoUpdateColorInterface, MSErasureIntersectsInterface, MSAutoChangeGraphicFrameInterface {
    protected static final String TAG = "MSGraphicCircle";

    /**
     * The default 0xFF is fully opaque. onDraw applies it to the paints on each draw, and
     * SEMI_TRANSPARENT halves it for the fill.
     */
    private int alpha = 0xFF;
    /**
     * Untransformed pixel geometry. toDrawPath is built from these, and getCenter and getRadius
     * return them.
     */
    private float centerX;
    private float centerY;
    private float radius;

    // 相对于Drawer尺寸的比例值
    private float originCenterX;
    private float originCenterY;
    /**
     * Fraction of the shorter drawer side, not of the width. A radius of 300 on a 1920x1080 drawer
     * is stored as 300/1080, about 0.278.
     */
    private float originRadius;
    /**
     * Holds the circle in untransformed coordinates. Only setCircle rebuilds it, and getBound maps
     * its bounds through the matrix afterwards.
     */
    private Path toDrawPath = new Path();
    /**
     * Read by both intersect methods and the collision test. setCircle sets these equal to the raw
     * values, and transformEnd replaces them with matrix-mapped ones.
     */
    private float transformedCenterX;
    private float transformedCenterY;
    private float transformedRadius;


    /**
     * Builds a new circle with a derived id: this id, "_c_", the next clone id, and the last two
     * digits of the current millisecond count. setCircle runs first so the path exists before
     * paints and props are copied. modify(getProps()) then carries over color, fill, alpha and
     * type.
     */
    @Override
    public MSGraphic clone() {
        MSGraphicCircle msGraphicCircle = new MSGraphicCircle();
        msGraphicCircle.setId(getId() + "_c_" + generateCloneGraphicId() + System.currentTimeMillis() % 100);
        msGraphicCircle.setCircle(radius, centerX, centerY);
        msGraphicCircle.setStrokeColor(toDrawPaint.getColor());
        msGraphicCircle.setStrokeSize(toDrawPaint.getStrokeWidth());
        msGraphicCircle.modify(getProps());
        msGraphicCircle.setOriginLayerSize(getOriginLayerSize());
        msGraphicCircle.setOriginDrawerSize(getOriginDrawerSize());
        msGraphicCircle.setStrokeSizeOrigin(getStrokeSizeOrigin());
        // The origin getters return fractions, so they are multiplied back to pixels by the current
        // drawer size before the setters divide by it again. With ratio 0.25 and a drawer width of
        // 1000 this passes 250, and 0.25 is stored again.
        msGraphicCircle.setOriginRadius(getOriginRadius() * Math.min(GlobalDataManager.getInstance().getDrawerWidth(), GlobalDataManager.getInstance().getDrawerHeight()));
        msGraphicCircle.setOriginCenterX(getOriginCenterX() * GlobalDataManager.getInstance().getDrawerWidth());
        msGraphicCircle.setOriginCenterY(getOriginCenterY() * GlobalDataManager.getInstance().getDrawerHeight());
        msGraphicCircle.setTransformMatrix(getTransformMatrix());
        msGraphicCircle.setRelativeMatrix(getRelativeMatrix());
        // setCircle left the copy's mapped values equal to the raw ones, so this maps them through
        // the copied matrix for hit testing.
        msGraphicCircle.transformEnd();
        return msGraphicCircle;
    }

    /**
     * Starts from the path's box, maps it when a matrix exists, then pads each side by the whole
     * stroke width. For example, a circle of radius 50 at (100,100) with stroke 4 and no matrix
     * spans 50..150, and the result spans 46..154.
     */
    @Override
    public RectF getBound() {
        RectF rect = new RectF();
        float strokeSize = toDrawPaint.getStrokeWidth();
        //  填充路径的边界矩形
        toDrawPath.computeBounds(rect, true);
        float boundWidthOut;
        if (getTransformMatrix() != null) {
            transformMatrix.mapRect(rect);
            // mapRadius converts the stroke width into the same mapped scale as the rectangle.
            boundWidthOut = transformMatrix.mapRadius(strokeSize);
        } else {
            boundWidthOut = strokeSize;
        }
        rect.left = rect.left - boundWidthOut;
        rect.right = rect.right + boundWidthOut;

        rect.top = rect.top - boundWidthOut;
        rect.bottom = rect.bottom + boundWidthOut;
        return rect;
    }

    /**
     * Returns the untransformed center, not the mapped one used for hit tests.
     */
    public PointF getCenter() {
        return new PointF(centerX, centerY);
    }

    @Override
    public Map<String, Object> getProps() {
        // Extends the superclass props. "fill" reflects the paint's current style, which onDraw
        // overwrites for FULLY_TRANSPARENT and SOLID.
        Map<String, Object> props = super.getProps();
        props.put("color", Utils.toHexWithAlpha(toDrawPaint.getColor()));
        props.put("fill", toDrawPaint.getStyle() == Paint.Style.FILL);
        props.put("alpha", alpha);
        props.put("type", getMsShapeTransparentType().getValue());
        return props;
    }

    public float getRadius() {
        return radius;
    }

    public int getStrokeColor() {
        return toDrawPaint.getColor();
    }

    public float getStrokeSize() {
        return toDrawPaint.getStrokeWidth();
    }

    @Override
    public int getType() {
        return MSGraphicType.TYPE_CIRCLE;
    }

    /**
     * Tests only the two points against the mapped circle. A move whose both ends lie outside
     * returns false even if the path between them crosses the circle.
     */
    @Override
    public boolean intersect(PointF downPointF, PointF movePointF) {
        if (MathUtils.isPointInCircle(downPointF, transformedCenterX, transformedCenterY, transformedRadius)) {
            return true;
        }

        if (MathUtils.isPointInCircle(movePointF, transformedCenterX, transformedCenterY, transformedRadius)) {
            return true;
        }
        return false;
    }

    @Override
    public boolean intersect(Region pathRegion) {
        // Only the mapped center is checked, truncated toward zero. A center at (10.9, 20.2) tests
        // pixel (10, 20).
        if (pathRegion.contains((int) transformedCenterX, (int) transformedCenterY)) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void updateSizeAfterCanvasSizeChanged(int viewWidth, int viewHeight) {
        MSWBLogger.e(MSWBLogType.WB_ERROR, TAG, "legacy_log_e", "updateSizeAfterCanvasSizeChanged -> " + getOriginDrawerSize());
        int drawerWidth = GlobalDataManager.getInstance().getDrawerWidth();
        int drawerHeight = GlobalDataManager.getInstance().getDrawerHeight();

        // 服务端的Drawer相对于远端原始Drawer的缩放值
        float remoteDrawerScalingValueForWidth = (float) getOriginDrawerSize().getWidth() / GlobalDataManager.getInstance().getRemoteOriginDrawerWidth();
        float remoteDrawerScalingValueForHeight = (float) getOriginDrawerSize().getHeight() / GlobalDataManager.getInstance().getRemoteOriginDrawerHeight();


        // When any scale is unusable or the drawer has a zero side, the method returns and leaves
        // the current geometry untouched.
        if (remoteDrawerScalingValueForWidth == 0 || remoteDrawerScalingValueForHeight == 0
                || Float.isNaN(remoteDrawerScalingValueForWidth) || Float.isNaN(remoteDrawerScalingValueForHeight)
                || Float.isInfinite(remoteDrawerScalingValueForWidth) || Float.isInfinite(remoteDrawerScalingValueForHeight)
                || drawerWidth == 0 || drawerHeight == 0)
            return;

        float xReal = getOriginCenterX();
        float yReal = getOriginCenterY();

        // The center fraction is multiplied by the view size, not the drawer size. A fraction of
        // 0.5, view width 1000 and scale 0.8 give 400.
        float realX = (xReal * viewWidth) * remoteDrawerScalingValueForWidth;
        float realY = (yReal * viewHeight) * remoteDrawerScalingValueForHeight;

        /// 这个圆形的半径，相对于Drawer短边的比例
        float ratio = getOriginRadius();
        /// 这个圆形，最终需要绘制圆形的半径的大小
        float radius = ratio * Math.min(drawerWidth * remoteDrawerScalingValueForWidth, drawerHeight * remoteDrawerScalingValueForHeight);
        // setCircle resets the mapped center and radius to these raw values. Hit tests see
        // unmapped geometry until transformEnd runs.
        setCircle(radius, realX, realY);
    }


    @Override
    public void modify(Map<String, Object> props) {
        // The superclass handles its own keys first. The keys below are optional, and each is
        // applied only when present.
        super.modify(props);

        /// Color
        if (props.containsKey("color")) {
            // Color.WHITE is passed as the fallback color. The result goes into all three paints,
            // so every draw mode uses the same color.
            int color = Utils.parseColor(props.get("color"), Color.WHITE);
            toDrawPaint.setColor(color);
            strokePaint.setColor(color);
            fillPaint.setColor(color);
        }

        /// Fill --> Style
        if (props.containsKey("fill")) {
            // The value must be a Boolean. Any other type throws ClassCastException, and null
            // throws NullPointerException on unboxing.
            boolean isFill = (boolean) props.get("fill");
            if (isFill) {
                toDrawPaint.setStyle(Paint.Style.FILL);
            } else {
                toDrawPaint.setStyle(Paint.Style.STROKE);
            }
        }

        /// Type
        if (props.containsKey("type")) {
            setMsShapeTransparentType(MSShapeTransparentType.fromInt((Integer) props.get("type")));
        }

        /// Alpha
        if (props.containsKey("alpha")) {
            // The value is cast through Integer, so a Long or Double in the map throws
            // ClassCastException.
            alpha = (int) props.get("alpha");
        }
    }

    @Override
    public void reload() {

    }


    @Override
    protected void onDraw(Canvas canvas) {
        // Nothing is drawn when the paint is missing.
        if (toDrawPaint == null) return;
        int transformAlphaIndex = alpha;


        // 保存当前画笔颜色
        int paintColor = toDrawPaint.getColor();


        switch (getMsShapeTransparentType()) {
            case FULLY_TRANSPARENT:
                // 完全透明 边线，透明度为alpha
                toDrawPaint.setStyle(Paint.Style.STROKE);
                toDrawPaint.setAlpha(transformAlphaIndex);
                canvas.drawPath(toDrawPath, toDrawPaint);
                break;
            case SEMI_TRANSPARENT:
                // 半透明 填充半透明 + 边线
                // 先设置填充部分
                fillPaint.setColor(paintColor);
                // The fill uses half the alpha, clamped to 0..255 and truncated. An alpha of 255
                // gives 127.
                fillPaint.setAlpha(Math.min(255, Math.max(0, (int) (transformAlphaIndex * 0.5f))));
                // 后设置边线
                strokePaint.setColor(paintColor);
                strokePaint.setAlpha(transformAlphaIndex);

                // 绘制填充部分
                canvas.drawPath(toDrawPath, fillPaint);
                // 绘制边线部分
                canvas.drawPath(toDrawPath, strokePaint);
                break;
            case SOLID:
                // 不透明 填充
                toDrawPaint.setStyle(Paint.Style.FILL);
                toDrawPaint.setAlpha(transformAlphaIndex);
                canvas.drawPath(toDrawPath, toDrawPaint);
                break;
        }
    }

    /**
     * Callers needing the matrix applied must call transformEnd afterwards, because this
     * overwrites the mapped values with the raw ones. The path uses untransformed coordinates.
     */
    public void setCircle(float radius, float centerX, float centerY) {
        this.radius = radius;
        this.centerX = centerX;
        this.centerY = centerY;
        this.transformedRadius = radius;
        this.transformedCenterX = centerX;
        this.transformedCenterY = centerY;
        toDrawPath.reset();
        toDrawPath.addCircle(this.centerX, this.centerY, this.radius, Path.Direction.CCW);
    }

    /**
     * Only toDrawPaint changes. onDraw's SEMI_TRANSPARENT branch copies that color into fillPaint
     * and strokePaint when it draws.
     */
    public void setStrokeColor(int color) {
        toDrawPaint.setColor(color);
    }


    /**
     * toDrawPaint and strokePaint get the width, because those two paints draw outlines.
     */
    public void setStrokeSize(float strokeSize) {
        toDrawPaint.setStrokeWidth(strokeSize);
        strokePaint.setStrokeWidth(strokeSize);
    }


    @Override
    public void snapShot(Canvas canvas) {
        draw(canvas);
    }

    @Override
    public void transformEnd() {

        // mapPoints writes the result back into this array. mapRadius gives the mean radius of the
        // mapped circle, so a uniform scale of 2 turns radius 50 into 100 and center (10,20) into
        // (20,40). With no matrix, the values from setCircle stay.
        float[] values = new float[]{centerX, centerY};
        if (getTransformMatrix() != null) {
            transformedRadius = transformMatrix.mapRadius(radius);
            transformMatrix.mapPoints(values);
            transformedCenterX = values[0];
            transformedCenterY = values[1];
        }
    }

    @Override
    public void unload() {

    }

    @Override
    public void addChild(MSGraphic msGraphic) {
        // A graphic already in the list, by equals, is ignored, so it is never attached twice.
        if (childList.contains(msGraphic)) return;
        childList.add(msGraphic);
        msGraphic.attachParent(this);
    }

    @Override
    public int getGraphicColor() {
        // Falls back to white when there is no paint.
        if (toDrawPaint == null) {
            return Color.WHITE;
        }
        return toDrawPaint.getColor();
    }

    /**
     * Updates all three paints, unlike setStrokeColor, so every draw mode changes at once.
     */
    @Override
    public void setGraphicColor(int color) {
        if (toDrawPaint == null) return;
        toDrawPaint.setColor(color);
        fillPaint.setColor(color);
        strokePaint.setColor(color);
    }


    @Override
    public boolean isCollidingWith(RectF collidingRect) {
        return isTouchRectIntersectWithCircle(collidingRect);
    }

    /**
     * The parameter is the touch rectangle. Geometry comes from the mapped center and radius,
     * while the stroke width is read from the paint unmapped.
     */
    public boolean isTouchRectIntersectWithCircle(RectF circleRect) {
        final float circleCenterX = transformedCenterX;
        final float circleCenterY = transformedCenterY;
        float circleRadius = transformedRadius;   // 当前图形的半径
        float lineWidth = toDrawPaint.getStrokeWidth(); // 当前画笔的线宽
        // 外路径的圆（原圆半径+线宽一半）
        float circleOutRadius = circleRadius + (lineWidth / 2);

        // SOLID and SEMI_TRANSPARENT both paint a filled disc, so any overlap with the outer
        // circle counts.
        if (getMsShapeTransparentType() != MSShapeTransparentType.FULLY_TRANSPARENT) {    //不透明图形
            // 实心类型，内路径圆不存在，只需判断矩形是否与外圆相交
            RectF circleOutRect = new RectF(circleCenterX - circleOutRadius, circleCenterY - circleOutRadius, circleCenterX + circleOutRadius, circleCenterY + circleOutRadius);

            // A cheap reject: the square around the outer circle must overlap the rectangle first.
            if (!RectF.intersects(circleOutRect, circleRect)) {
                // 矩形与外圆的外接矩形不相交，则不可能相交
                return false;
            }
            // 否则判断矩形的四个顶点是否在外圆内
            PointF circleRectPoint0 = new PointF(circleRect.left, circleRect.top); /* 左上顶点 */
            PointF circleRectPoint1 = new PointF(circleRect.right, circleRect.top); /* 右上顶点 */
            PointF circleRectPoint2 = new PointF(circleRect.right, circleRect.bottom); /* 右下顶点 */
            PointF circleRectPoint3 = new PointF(circleRect.left, circleRect.bottom); /* 左下顶点 */
            PointF[] circleRectPoints = new PointF[]{circleRectPoint0, circleRectPoint1, circleRectPoint2, circleRectPoint3};
            for (PointF point : circleRectPoints) {
                // 如果顶点在外圆内说明矩形与圆有相交区域
                float dx = point.x - circleCenterX;
                float dy = point.y - circleCenterY;
                if (dx * dx + dy * dy <= circleOutRadius * circleOutRadius) {
                    return true;
                }
            }
            // 四个顶点均不在外圆内时，求矩形上离圆心最近的点，
            // 判断其到圆心的距离是否小于或等于外圆半径
            float nearestX = Math.max(circleRect.left, Math.min(circleCenterX, circleRect.right));
            float nearestY = Math.max(circleRect.top, Math.min(circleCenterY, circleRect.bottom));
            float deltaX = circleCenterX - nearestX;
            float deltaY = circleCenterY - nearestY;

            return (deltaX * deltaX + deltaY * deltaY) <= (circleOutRadius * circleOutRadius);
        } else {    //透明图形
            // 内路径圆
            float circleInnerRadius = Math.max(0, (circleRadius - lineWidth / 2));
            PointF circleRectPoint0 = new PointF(circleRect.left, circleRect.top); /* 左上顶点 */
            PointF circleRectPoint1 = new PointF(circleRect.right, circleRect.top); /* 右上顶点 */
            PointF circleRectPoint2 = new PointF(circleRect.right, circleRect.bottom); /* 右下顶点 */
            PointF circleRectPoint3 = new PointF(circleRect.left, circleRect.bottom); /* 左下顶点 */
            PointF[] circleRectPoints = new PointF[]{circleRectPoint0, circleRectPoint1, circleRectPoint2, circleRectPoint3,};
            // Stays true only while every corner lies strictly inside the inner circle. The disc
            // is convex, so the whole rectangle then sits in the unpainted hole.
            boolean allCornersInHole = true;

            for (PointF point : circleRectPoints) {
                // 计算顶点到圆心的距离的平方
                float dx = point.x - circleCenterX;
                float dy = point.y - circleCenterY;
                float distanceSq = dx * dx + dy * dy;
                // 顶点落在内圆与外圆之间的环上才算相交
                if (distanceSq <= circleOutRadius * circleOutRadius && distanceSq >= circleInnerRadius * circleInnerRadius)
                    return true;
                allCornersInHole &= distanceSq < circleInnerRadius * circleInnerRadius;
            }

            float nearestX = Math.max(circleRect.left, Math.min(circleCenterX, circleRect.right));
            float nearestY = Math.max(circleRect.top, Math.min(circleCenterY, circleRect.bottom));
            float deltaX = circleCenterX - nearestX;
            float deltaY = circleCenterY - nearestY;
            float distance = deltaX * deltaX + deltaY * deltaY;
            // Example with center (0,0), radius 50 and width 10 (ring 45..55). Rect
            // (-10,-10,10,10) has every corner in the hole, so it returns false. Rect
            // (-100,-5,100,5) has no corner on the ring, but its nearest point is the center, so
            // it returns true.
            return distance <= circleOutRadius * circleOutRadius && !allCornersInHole;
        }
    }

    @Override
    public void updateFrame4CanvasSizeChanged(int surfaceWidth, int surfaceHeight) {

        // Logged at error level although this is a normal resize path.
        MSWBLogger.e(MSWBLogType.WB_ERROR, TAG, "legacy_log_e", "updateFrame4CanvasSizeChanged");
        int drawerWidth = GlobalDataManager.getInstance().getDrawerWidth();
        int drawerHeight = GlobalDataManager.getInstance().getDrawerHeight();

        // The scale maps the current surface back to the original drawer. surfaceWidth and
        // surfaceHeight must be non-zero, or Infinity or NaN flows into setCircle.
        float scaleX = (float) getOriginDrawerSize().getWidth() / surfaceWidth;
        float scaleY = (float) getOriginDrawerSize().getHeight() / surfaceHeight;

        float xReal = getOriginCenterX();
        float yReal = getOriginCenterY();

        // Example: origin drawer width 1000 on a 2000 surface gives scaleX 0.5. With fraction 0.5
        // and drawer width 1600 the center x becomes 400.
        float realX = (xReal * drawerWidth) * scaleX;
        float realY = (yReal * drawerHeight) * scaleY;

        // 最终需要绘制圆形的半径的大小
        float ratio = getOriginRadius();
        // As in the other resize path, the radius follows the shorter of the two scaled drawer
        // sides.
        float radius = ratio * Math.min(drawerWidth * scaleX, drawerHeight * scaleY);

        MSWBLogger.i(MSWBLogType.WB_CORE, TAG, "legacy_log_i", "w -> " + surfaceWidth + " h -> " + surfaceHeight + " drawerWidth -> " + drawerWidth + " drawerHeight -> " + drawerHeight
                + " scaleX -> " + scaleX + " scaleY -> " + scaleY
                + " newRadius -> " + radius + " newCenterX -> " + realX + " newCenterY -> " + realY + " getOriginCenterX - > " + getOriginCenterX() + " getOriginCenterY -> " + getOriginCenterY() + " getOriginDrawerSize -> " + getOriginDrawerSize().toString());
        setCircle(radius, realX, realY);
        MSWBLogger.i(MSWBLogType.WB_CORE, TAG, "legacy_log_i", "transformMatrix -> " + transformMatrix);
    }

    /**
     * Returns the stored fraction, while setOriginCenterX expects pixels, so reading and writing
     * back is not an identity unless scaled as clone does.
     */
    public float getOriginCenterX() {
        return originCenterX;
    }

    public void setOriginCenterX(float originCenterX) {
        int drawerWidth = GlobalDataManager.getInstance().getDrawerWidth();
        // Stored as a fraction of the current drawer width. 250 on a 1000-wide drawer stores 0.25.
        // A zero width yields Infinity or NaN.
        this.originCenterX = originCenterX / drawerWidth;
    }

    public float getOriginCenterY() {
        return originCenterY;
    }

    public void setOriginCenterY(float originCenterY) {
        int drawerHeight = GlobalDataManager.getInstance().getDrawerHeight();
        // Same conversion as the x value, against the drawer height.
        this.originCenterY = originCenterY / drawerHeight;
    }

    public float getOriginRadius() {
        return originRadius;
    }

    public void setOriginRadius(float originRadius) {
        int drawerWidth = GlobalDataManager.getInstance().getDrawerWidth();
        int drawerHeight = GlobalDataManager.getInstance().getDrawerHeight();
        // Divides by the shorter drawer side, the same side the resize methods multiply by.
        this.originRadius = originRadius / Math.min(drawerWidth, drawerHeight);
    }

    @Override
    public void resetTransformState() {
        // Both matrices go back to identity in place. The mapped center and radius are not
        // recomputed here.
        if (transformMatrix != null) {
            transformMatrix.reset();
        }
        if (relativeMatrix != null) {
            relativeMatrix.reset();
        }
    }

    @Override
    public void toGraphic(ShapeInfo shapeInfo) {
        // Without a center the shape info is ignored and nothing changes.
        if (shapeInfo.center == null) {
            return;
        }
        float x = shapeInfo.center.x;
        float y = shapeInfo.center.y;
        float radius = shapeInfo.radius;

        // Stroke size and outline-only type are applied before the radius check. A non-positive
        // radius still changes them but keeps the old geometry.
        setStrokeSize(shapeInfo.stroke);
        setMsShapeTransparentType(MSShapeTransparentType.FULLY_TRANSPARENT);
        if (radius <= 0) {
            return;
        }
        setCircle(radius, x, y);
        // Maps the new geometry so hit tests match any existing matrix.
        transformEnd();
    }

    @Override
    public String toString() {
        // Only the parent's id is printed, which keeps the output from recursing back through the
        // parent's childList.
        return "MSGraphicCircle{" +
                "graphicId='" + graphicId + '\'' +
                ", parentGraphicId='" + parentGraphicId + '\'' +
                ", index=" + index +
                ", isAvailable=" + isAvailable +
                ", isReleased=" + isReleased +
                ", isSelected=" + isSelected +
                ", isOperationRunning=" + isOperationRunning +
                ", layer=" + layer +
                ", childList=" + childList +
                ", mParent=" + (mParent != null ? mParent.getId() : null) +
                ", offsetMatrix=" + offsetMatrix +
                ", originParentOffSetX=" + originParentOffSetX +
                ", originParentOffSetY=" + originParentOffSetY +
                ", originLayerSize=" + originLayerSize +
                ", originDrawerSize=" + originDrawerSize +
                ", totalMatrix=" + totalMatrix +
                ", transformMatrix=" + transformMatrix +
                ", relativeMatrix=" + relativeMatrix +
                ", toDrawPaint=" + toDrawPaint +
                ", strokeSize=" + strokeSize +
                ", fillPaint=" + fillPaint +
                ", strokePaint=" + strokePaint +
                ", alpha=" + alpha +
                ", centerX=" + centerX +
                ", centerY=" + centerY +
                ", radius=" + radius +
                ", originCenterX=" + originCenterX +
                ", originCenterY=" + originCenterY +
                ", originRadius=" + originRadius +
                ", toDrawPath=" + toDrawPath +
                ", transformedCenterX=" + transformedCenterX +
                ", transformedCenterY=" + transformedCenterY +
                ", transformedRadius=" + transformedRadius +
                '}';
    }
}
