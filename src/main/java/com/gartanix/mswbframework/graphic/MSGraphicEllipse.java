/*
 * Stores an ellipse as a center, radii and rotation in pixels, and keeps a copy normalized to the
 * drawer size so it can be rebuilt after a resize. Each geometry change goes through rebuildPath,
 * which regenerates the rotated oval path that onDraw strokes before it draws any children. Bounds
 * and hit tests use that path's box, mapped through the transform matrix when one is set.
 * Recognized shapes enter through toGraphic, which sets pixel geometry, derives the normalized
 * copy and builds the path; the resize methods later scale that copy back to pixels.
 */
package com.gartanix.mswbframework.graphic;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Region;
import android.util.Size;

import com.gartanix.mswbframework.GlobalDataManager;
import com.gartanix.mswbframework.log.MSWBLogType;
import com.gartanix.mswbframework.log.MSWBLogger;
import com.gartanix.mswbframework.shape.ShapeInfo;
import com.gartanix.mswbframework.utils.Utils;

import java.util.Map;

public class MSGraphicEllipse extends MSGraphic implements
        MSShapeRecognizerInterface,
        MSAutoUpdateColorInterface,
        MSErasureIntersectsInterface,
        MSAutoChangeGraphicFrameInterface {

    protected static final String TAG = "MSGraphicEllipse";

    private final Paint paint=new Paint();
    private float centerX, centerY;
    private float radiusX, radiusY;
    /** 椭圆绕其中心的旋转角度，单位为度 */
    private float angleDeg;
    /**
     * Opacity from 0 to 255, applied to the paint on every draw. It is kept apart from the color
     * because setting a color on the paint also replaces the paint's alpha.
     */
    private int alpha=255;

    /**
     * Rebuilt from the geometry fields by rebuildPath and held in untransformed drawer
     * coordinates.
     */
    private final Path toDrawPath=new Path();

    /** Bounds of the drawn path, updated after rebuilding or transforming. */
    private final RectF transformedBound=new RectF();
    /**
     * Only stored and copied by this class; drawing uses the paint's stroke width instead.
     */
    private float strokeSizeOrigin=0f;

    /** Geometry normalized to the drawer size, used to rebuild after size changes. */
    private float originCenterX, originCenterY;
    private float originRadiusX, originRadiusY;

    public MSGraphicEllipse() {
        super();
        paint.setStyle(Paint.Style.STROKE);
        paint.setAntiAlias(true);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        // Stores the drawer size and the remote drawer size at creation. The resize methods divide
        // the stored size by the remote size, so while both stay unchanged the scale is 1.
        Size originLayerSize = new Size(GlobalDataManager.getInstance().getDrawerWidth(), GlobalDataManager.getInstance().getDrawerHeight());
        setOriginLayerSize(originLayerSize);
        int remoteOriginDrawerWidth=GlobalDataManager.getInstance().getRemoteOriginDrawerWidth();
        int remoteOriginDrawerHeight=GlobalDataManager.getInstance().getRemoteOriginDrawerHeight();
        setOriginDrawerSize(new Size(remoteOriginDrawerWidth, remoteOriginDrawerHeight));
    }

    @Override
    public int getType() {
        return MSGraphicType.TYPE_ELLIPSE;
    }

    @Override
    public MSGraphic clone() {
        MSGraphicEllipse cloneGraphicEllipse = new MSGraphicEllipse();
        // The clone gets a distinct id, built from the original's id, a generated part and the
        // current milliseconds modulo 100.
        cloneGraphicEllipse.setId(getId() + "_c_" + generateCloneGraphicId() + System.currentTimeMillis() % 100);
        cloneGraphicEllipse.setStrokeColor(getStrokeColor());
        cloneGraphicEllipse.alpha = alpha;
        cloneGraphicEllipse.setStrokeSize(getStrokeSize());
        cloneGraphicEllipse.setStrokeSizeOrigin(getStrokeSizeOrigin());
        cloneGraphicEllipse.setTransformMatrix(getTransformMatrix());
        cloneGraphicEllipse.setRelativeMatrix(getRelativeMatrix());
        cloneGraphicEllipse.setOriginLayerSize(getOriginLayerSize());
        cloneGraphicEllipse.setOriginDrawerSize(getOriginDrawerSize());
        // setEllipse rebuilds the path right away but does not touch the normalized copy, so that
        // copy is set separately. transformEnd then refreshes the bounds under the copied matrix.
        cloneGraphicEllipse.setEllipse(radiusX, radiusY, centerX, centerY, angleDeg);
        cloneGraphicEllipse.setOriginEllipse(originRadiusX, originRadiusY, originCenterX, originCenterY);
        cloneGraphicEllipse.transformEnd();
        return cloneGraphicEllipse;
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

    public float getCenterX() {
        return centerX;
    }

    public float getCenterY() {
        return centerY;
    }

    public float getRadiusX() {
        return radiusX;
    }

    public float getRadiusY() {
        return radiusY;
    }

    public float getAngleDeg() {
        return angleDeg;
    }

    @Override
    public Map<String, Object> getProps() {
        // Geometry is exported in current pixel units rather than the normalized values, and the
        // color is exported as a hex string with alpha.
        Map<String, Object> props = super.getProps();
        props.put("color", Utils.toHexWithAlpha(paint.getColor()));
        props.put("alpha", alpha);
        props.put("cx", centerX);
        props.put("cy", centerY);
        props.put("rx", radiusX);
        props.put("ry", radiusY);
        props.put("angle", angleDeg);

        return props;
    }

    @Override
    public void modify(Map<String, Object> props) {
        super.modify(props);
        // Only color and alpha are applied here; the geometry keys that getProps writes are not
        // read back.
        if (props.containsKey("color")) {
            int parsedColor = Utils.parseColor(props.get("color"), -1);
            paint.setColor(parsedColor);
        }
        if (props.containsKey("alpha")) {
            alpha = (Integer) props.get("alpha");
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

    private void rebuildPath() {
        // Resetting first makes the new oval replace the old one instead of adding a second
        // contour.
        toDrawPath.reset();
        // 在未旋转的坐标系里画椭圆
        RectF oval = new RectF(centerX - radiusX, centerY - radiusY,
                centerX + radiusX, centerY + radiusY);
        toDrawPath.addOval(oval, Path.Direction.CCW);

        // 如果需要旋转角度，就用 Matrix，绕椭圆中心旋转
        if (angleDeg != 0f) {
            Matrix rotateMat = new Matrix();
            rotateMat.setRotate(angleDeg, centerX, centerY);
            toDrawPath.transform(rotateMat);
        }
        // 更新 bounds
        toDrawPath.computeBounds(transformedBound, true);
    }

    /**
     * Sets pixel geometry only. Resizing depends on the normalized copy, so callers must also call
     * setOriginEllipse.
     */
    public void setEllipse(float radiusX, float radiusY, float cx, float cy, float angleDeg) {
        this.radiusX = radiusX;
        this.radiusY = radiusY;
        this.centerX = cx;
        this.centerY = cy;
        this.angleDeg = angleDeg;
        rebuildPath();
    }

    public void setOriginEllipse(float originRadiusX, float originRadiusY, float originCenterX, float originCenterY) {
        this.originRadiusX = originRadiusX;
        this.originRadiusY = originRadiusY;
        this.originCenterX = originCenterX;
        this.originCenterY = originCenterY;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (!isAvailable()) {
            return;
        }
        // 设置透明度
        paint.setAlpha(alpha);
        // 1)绘制自身
        canvas.drawPath(toDrawPath,paint);

        // 2)绘制子图形
        for (MSGraphic child : childList) {
            child.draw(canvas);
        }
    }

    @Override
    public void reload() {

    }

    @Override
    public void snapShot(Canvas canvas) {
        // Snapshots use the full draw, children included.
        draw(canvas);
    }

    @Override
    public RectF getBound() {
        RectF bound = new RectF();
        // Bounds come from the path, not from the center and radii, so rotation is already
        // included. For example, a circle of radius 50 at (100,100) with stroke 4 gives 46..154 on
        // each axis.
        toDrawPath.computeBounds(bound,true);
        float strokeSize=paint.getStrokeWidth();
        if(getTransformMatrix()!=null){
            transformMatrix.mapRect(bound);
            // mapRadius scales the padding with the matrix; a uniform 2x scale turns stroke 4 into
            // 8 of padding.
            strokeSize=transformMatrix.mapRadius(strokeSize);
        }
        bound.left-=strokeSize;
        bound.right+=strokeSize;
        bound.top-=strokeSize;
        bound.bottom+=strokeSize;
        return bound;
    }

    @Override
    public void transformEnd() {
        // 1) 若无矩阵，保留当前 bounds
        if (transformMatrix == null) {
            return;
        }

        // 2) 有矩阵则做映射
        RectF localBounds = new RectF();
        toDrawPath.computeBounds(localBounds, true);
        transformMatrix.mapRect(localBounds);

        // 3) 更新到 transformedBound
        transformedBound.set(localBounds);
    }

    @Override
    public void unload() {

    }

    @Override
    public void updateSizeAfterCanvasSizeChanged(int originWidth,int originHeight) {
        MSWBLogger.e(MSWBLogType.WB_ERROR, TAG, "legacy_log_e", "updateSizeAfterCanvasSizeChanged");
        int currentDrawerWidth = GlobalDataManager.getInstance().getDrawerWidth();
        int currentDrawerHeight = GlobalDataManager.getInstance().getDrawerHeight();

        // This is the ratio of the stored drawer size to the global remote drawer size. For
        // example, 1000 over 1000 gives 1, and originCenterX 0.5 on an 800-pixel drawer then
        // yields centerX 400.
        float scaleX = (float) getOriginDrawerSize().getWidth() / GlobalDataManager.getInstance().getRemoteOriginDrawerWidth();
        float scaleY = (float) getOriginDrawerSize().getHeight() / GlobalDataManager.getInstance().getRemoteOriginDrawerHeight();

        // 缩放比例或画板尺寸为0时不更新
        if (scaleX == 0 || scaleY == 0 || currentDrawerWidth == 0 || currentDrawerHeight == 0) {
            return;
        }

        // Only the center and radii are rescaled from the normalized copy; the angle and stroke
        // width stay unchanged.
        centerX = scaleX * originCenterX * currentDrawerWidth;
        centerY = scaleY * originCenterY * currentDrawerHeight;
        radiusX = scaleX * originRadiusX * currentDrawerWidth;
        radiusY = scaleY * originRadiusY * currentDrawerHeight;
        rebuildPath();
    }

    @Override
    public void updateFrame4CanvasSizeChanged(int drawerForRemoteWidth, int drawerForRemoteHeight) {
        MSWBLogger.e(MSWBLogType.WB_ERROR, TAG, "legacy_log_e", "updateFrame4CanvasSizeChanged", null, null);
        int currentDrawerWidth = GlobalDataManager.getInstance().getDrawerWidth();
        int currentDrawerHeight = GlobalDataManager.getInstance().getDrawerHeight();

        // Works like updateSizeAfterCanvasSizeChanged, except the divisor is the size passed in
        // rather than the global remote size.
        float scaleX = (float) getOriginDrawerSize().getWidth() / drawerForRemoteWidth;
        float scaleY = (float) getOriginDrawerSize().getHeight() / drawerForRemoteHeight;

        // 缩放比例或画板尺寸为0时不更新
        if (scaleX == 0 || scaleY == 0 || currentDrawerWidth == 0 || currentDrawerHeight == 0) {
            return;
        }

        centerX = scaleX * originCenterX * currentDrawerWidth;
        centerY = scaleY * originCenterY * currentDrawerHeight;
        radiusX = scaleX * originRadiusX * currentDrawerWidth;
        radiusY = scaleY * originRadiusY * currentDrawerHeight;
        rebuildPath();
    }

    @Override
    public void resetTransformState() {
        // The null checks cover matrices that were never created; existing matrices are reset in
        // place, not replaced.
        if (transformMatrix != null) {
            transformMatrix.reset();
        }
        if (relativeMatrix != null) {
            relativeMatrix.reset();
        }
    }

    @Override
    public void toGraphic(ShapeInfo shapeInfo) {
        if (shapeInfo == null) return;
        // 16 为椭圆类型
        if (shapeInfo.type != 16) return;
        int currentDrawerWidth = GlobalDataManager.getInstance().getDrawerWidth();
        int currentDrawerHeight = GlobalDataManager.getInstance().getDrawerHeight();
        if (currentDrawerWidth <= 0 || currentDrawerHeight <= 0) {
            return;
        }

        // 设置基础属性
        setStrokeSize(shapeInfo.stroke);

        // 设置几何参数（像素单位）
        if (shapeInfo.center == null) return;
        centerX = shapeInfo.center.x;
        centerY = shapeInfo.center.y;
        float axisA = shapeInfo.axisA;
        float axisB = shapeInfo.axisB;
        // axisA and axisB are full axis lengths, which are halved into radii; for example, axisA
        // 200 gives radiusX 100.
        if (axisA <= 0f || axisB <= 0f) return;
        radiusX = axisA / 2f;
        radiusY = axisB / 2f;
        angleDeg = shapeInfo.angle+90;

        // 归一化保存，便于后续尺寸变化时更新
        originCenterX = clamp01(centerX / (float) currentDrawerWidth);
        originCenterY = clamp01(centerY / (float) currentDrawerHeight);
        originRadiusX = clamp01(radiusX / (float) currentDrawerWidth);
        originRadiusY = clamp01(radiusY / (float) currentDrawerHeight);

        // 构建路径并更新变换
        rebuildPath();
        // With no transform matrix, this keeps the untransformed bounds that rebuildPath has just
        // computed.
        transformEnd();
    }

    private static float clamp01(float v) {
        if (v < 0f) return 0f;
        if (v > 1f) return 1f;
        return v;
    }

    @Override
    public boolean isCollidingWith(RectF touchingRect) {
        // This is a box test only. The padded bound covers the whole interior, so a touch inside
        // the box but away from the curve still counts.
        return RectF.intersects(getBound(),touchingRect);
    }

    @Override
    public boolean intersect(Region region) {
        RectF bound = getBound();
        // The bounds are truncated to ints for the Region; op stores the intersection in region
        // and returns whether it is non-empty.
        Region tmpRegion=new Region((int)bound.left, (int)bound.top, (int)bound.right, (int)bound.bottom);
        return region.op(tmpRegion, Region.Op.INTERSECT);
    }

    @Override
    public boolean intersect(PointF point1, PointF point2) {
        RectF bound = getBound();
        // Returns true only when an endpoint lies inside the padded box; a segment that crosses
        // the box with both ends outside returns false.
        return bound.contains(point1.x, point1.y) || bound.contains(point2.x, point2.y);
    }

    @Override
    public void addChild(MSGraphic child) {
        // A child that is already present is ignored, so it is neither added twice nor attached
        // again.
        if(childList.contains(child)) return;
        childList.add(child);
        child.attachParent(this);
    }
}
