/*
 * Models a straight two-point stroke that can be drawn, hit-tested, erased, recoloured, rescaled
 * on canvas resize and rebuilt from a recognised shape. It keeps three sets of endpoints. `points`
 * holds the raw endpoints and defines `toDrawPath`. `transformedPoint` holds those endpoints
 * mapped through `transformMatrix` and is used for length, intersection and collision tests.
 * `originPoints` is the source for rescaling after a canvas size change. `setPathPoint` rebuilds
 * the path but resets `transformedPoint` to the raw coordinates, so `transformEnd` must run
 * afterwards to re-apply the matrix. Child graphics are drawn on top of the line and are merged
 * into its bounds.
 */
package com.gartanix.mswbframework.graphic;

import android.graphics.Canvas;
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
import com.gartanix.mswbframework.utils.MathUtils;
import com.gartanix.mswbframework.utils.Utils;

import java.util.Map;

public class MSGraphicLine extends MSGraphic implements MSShapeRecognizerInterface, MSAutoUpdateColorInterface, MSErasureIntersectsInterface, MSAutoChangeGraphicFrameInterface {
    /**
     * Written into `paintLine` on every draw, so it replaces the alpha channel of whatever stroke
     * colour was set.
     */
    private int alpha = 0xff;


    /**
     * Hands out the live path instance, so changes made by a caller alter what `onDraw` paints.
     */
    public Path getToDrawPath() {
        return toDrawPath;
    }

    private Paint paintLine = new Paint();
    /**
     * Raw endpoints. Both entries are filled in the constructor, so path rebuilding never reads a
     * null slot.
     */
    private PointF[] points = new PointF[2];
    /**
     * Entries stay null until `setPathOriginPoint` fills them. Both resize methods dereference
     * them.
     */
    private PointF[] originPoints = new PointF[2];
    private Path toDrawPath = new Path();
    /**
     * Endpoints after the transform matrix is applied. These are what the hit-testing, erasure and
     * length code read.
     */
    private PointF[] transformedPoint = new PointF[2];
    /**
     * Stored and copied by `clone` only. Drawing uses the paint's stroke width instead.
     */
    private float strokeSizeOrigin = 0F;


    @Override
    public MSGraphic clone() {
        MSGraphicLine line = new MSGraphicLine();
        // Suffix is a generated id followed by the current milliseconds modulo 100 (0–99). For
        // example, id "g1", generated "5" and time …1234 give "g1_c_534".
        line.setId(getId() + "_c_" + generateCloneGraphicId() + System.currentTimeMillis() % 100);
        // `setPathPoint` stores the argument itself, so the clone holds the same `PointF`
        // instances as this line.
        line.setPathPoint(0, getPoint(0));
        line.setPathPoint(1, getPoint(1));
        line.setStrokeColor(getStrokeColor());
        line.alpha = alpha;
        line.setStrokeSize(getStrokeSize());
        line.setStrokeSizeOrigin(getStrokeSizeOrigin());
        line.setTransformMatrix(getTransformMatrix());
        line.setOriginLayerSize(getOriginLayerSize());
        line.setOriginDrawerSize(getOriginDrawerSize());
        line.setPathOriginPoint(0, getOriginPoints(0));
        line.setPathOriginPoint(1, getOriginPoints(1));
        line.setRelativeMatrix(this.getRelativeMatrix());
        // Runs last because the `setPathPoint` calls above reset `transformedPoint` to raw
        // coordinates.
        line.transformEnd();
        return line;
    }

    public float getStrokeSizeOrigin() {
        return strokeSizeOrigin;
    }

    public void setStrokeSizeOrigin(float strokeSizeOrigin) {
        this.strokeSizeOrigin = strokeSizeOrigin;
    }

    public MSGraphicLine() {
        points[0] = new PointF();
        points[1] = new PointF();

        transformedPoint[0] = new PointF();
        transformedPoint[1] = new PointF();

        paintLine.setStyle(Paint.Style.STROKE);
        paintLine.setAntiAlias(true);
        paintLine.setStrokeJoin(Paint.Join.ROUND);
        paintLine.setStrokeCap(Paint.Cap.ROUND);

        // The origin layer size comes from the local drawer, while the origin drawer size comes
        // from the remote origin drawer at construction time.
        setOriginLayerSize(new Size(GlobalDataManager.getInstance().getDrawerWidth(), GlobalDataManager.getInstance().getDrawerHeight()));
        int remoteW = GlobalDataManager.getInstance().getRemoteOriginDrawerWidth();
        int remoteH = GlobalDataManager.getInstance().getRemoteOriginDrawerHeight();

        setOriginDrawerSize(new Size(remoteW, remoteH));

    }

    @Override
    public RectF getBound() {
        RectF pathBound = new RectF();
        toDrawPath.computeBounds(pathBound, true);
        float strokeRadius = paintLine.getStrokeWidth();

        if (getTransformMatrix() != null) {
            transformMatrix.mapRect(pathBound);
            strokeRadius = transformMatrix.mapRadius(paintLine.getStrokeWidth());
        }
        RectF unionRect = new RectF();
        if (!childList.isEmpty()) {
            for (MSGraphic child : childList) {
                unionRect.union(child.getBound());
            }
        }
        pathBound.union(unionRect);

        pathBound.left -= strokeRadius;
        pathBound.right += strokeRadius;
        pathBound.top -= strokeRadius;
        pathBound.bottom += strokeRadius;
        return pathBound;
    }

    public float getLineLength() {
        // Returns the distance between the transformed endpoints. For example, (0,0) and (3,4)
        // give 5.
        if (transformedPoint[0] == null || transformedPoint[1] == null) {
            return 0;
        }
        PointF pointF = new PointF(transformedPoint[0].x - transformedPoint[1].x, transformedPoint[0].y - transformedPoint[1].y);
        return pointF.length();
    }

    public PointF getPoint(int index) {
        return points[index];
    }

    public PointF getOriginPoints(int index) {
        return originPoints[index];
    }


    @Override
    public Map<String, Object> getProps() {
        Map<String, Object> props = super.getProps();
        props.put("color", Utils.toHexWithAlpha(paintLine.getColor()));
        props.put("alpha", alpha);
        return props;
    }


    public int getStrokeColor() {
        return paintLine.getColor();
    }

    public float getStrokeSize() {
        return paintLine.getStrokeWidth();
    }

    @Override
    public int getType() {
        return MSGraphicType.TYPE_LINE;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (!this.isAvailable()) {
            return;
        }

        paintLine.setAlpha(alpha);
        canvas.drawPath(toDrawPath, paintLine);
        // Children are drawn after the line, so they paint over it.
        for (MSGraphic child : childList) {
            child.draw(canvas);
        }
    }

    @Override
    public boolean intersect(PointF startPoint, PointF endPoint) {
        // Uses `transformedPoint`, so the result reflects the matrix only after `transformEnd` has
        // run.
        return MathUtils.isLineCross(startPoint, endPoint, transformedPoint[0], transformedPoint[1]);
    }


    @Override
    public boolean intersect(Region region) {
        // Only the two endpoints are tested, each cast to int (truncating toward zero).
        if (region.contains((int) transformedPoint[0].x, (int) transformedPoint[0].y)) {
            return true;
        }
        return region.contains((int) transformedPoint[1].x, (int) transformedPoint[1].y);
    }

    @Override
    public void modify(Map<String, Object> map) {
        super.modify(map);
        if (map.containsKey("color")) {
            // A missing or unparseable colour falls back to opaque white. The alpha value must be
            // a boxed `Integer`, since the cast from `Object` to `int` unboxes through `Integer`.
            int color = Utils.parseColor(map.get("color"), 0xffffffff);
            paintLine.setColor(color);
        }

        if (map.containsKey("alpha")) {
            this.alpha = (int) map.get("alpha");
        }
    }

    @Override
    public void updateSizeAfterCanvasSizeChanged(int newWidth, int newHeight) {
        MSWBLogger.e(MSWBLogType.WB_ERROR, "MSGraphic", "legacy_log_e", "updateSizeAfterCanvasSizeChanged");
        int localW = GlobalDataManager.getInstance().getDrawerWidth();
        int localH = GlobalDataManager.getInstance().getDrawerHeight();
        // The ratio compares this line's stored origin drawer size with the current remote origin
        // drawer size, and each origin coordinate is multiplied by that ratio and by the local
        // drawer size. Example: origin width 1000, remote width 2000, local width 800 and origin x
        // 0.25 give 0.25 × 0.5 × 800 = 100.
        float ratioX = getOriginDrawerSize().getWidth() / (float) GlobalDataManager.getInstance().getRemoteOriginDrawerWidth();
        float ratioY = getOriginDrawerSize().getHeight() / (float) GlobalDataManager.getInstance().getRemoteOriginDrawerHeight();

        // A zero, NaN or infinite ratio, or a zero local size, leaves the endpoints untouched.
        if (ratioX == 0 || ratioY == 0 || Float.isNaN(ratioX) || Float.isNaN(ratioY)
                || Float.isInfinite(ratioX) || Float.isInfinite(ratioY) || localW == 0 || localH == 0) {
            return;
        }
        PointF originPoint0 = getOriginPoints(0);
        PointF originPoint1 = getOriginPoints(1);
        PointF newPoint0 = new PointF(originPoint0.x * ratioX * localW, originPoint0.y * ratioY * localH);
        PointF newPoint1 = new PointF(originPoint1.x * ratioX * localW, originPoint1.y * ratioY * localH);
        // setPathPoint resets transformedPoint to these raw points; the caller,
        // MSPage.updateGraphicSizeAfterCanvasSizeChanged, runs transformEnd right after.
        this.setPathPoint(0, newPoint0);
        this.setPathPoint(1, newPoint1);
    }

    @Override
    public void reload() {

    }

    public void setPathPoint(int index, PointF point) {
        // Each call rebuilds the whole path from both slots, so setting index 0 and then index 1
        // yields the final segment.
        points[index] = point;
        // Replaces any matrix-mapped value with an unmapped copy.
        transformedPoint[index] = new PointF(point.x, point.y);
        toDrawPath.reset();
        toDrawPath.moveTo(points[0].x, points[0].y);
        toDrawPath.lineTo(points[1].x, points[1].y);
    }

    public void setPathOriginPoint(int index, PointF point) {
        // Keeps the caller's instance without copying it.
        originPoints[index] = point;
    }

    public void setStrokeColor(int color) {
        paintLine.setColor(color);
    }

    public void setStrokeSize(float size) {
        paintLine.setStrokeWidth(size);
    }

    @Override
    public void snapShot(Canvas canvas) {
        // Snapshots render through the same `draw` entry point as on-screen display, children
        // included.
        draw(canvas);
    }

    @Override
    public void transformEnd() {
        // With a null matrix, `transformedPoint` keeps whatever `setPathPoint` last wrote. The
        // path itself is never mapped here, because `getBound` maps its own copy.
        if (transformMatrix != null) {
            // 获取线段的原始点
            float[] originalPoints = {points[0].x, points[0].y, points[1].x, points[1].y};
            transformMatrix.mapPoints(originalPoints);

            // 更新线段的点位置
            transformedPoint[0] = new PointF(originalPoints[0], originalPoints[1]);
            transformedPoint[1] = new PointF(originalPoints[2], originalPoints[3]);
        }
    }

    @Override
    public void unload() {

    }

    @Override
    public void addChild(MSGraphic child) {
        // Duplicates are detected with `equals` through `contains` and are ignored, so a child is
        // attached only once.
        if (childList.contains(child)) {
            return;
        }
        childList.add(child);
        child.attachParent(this);
    }

    /**
     * Three tests. First, a rect corner within half the stroke width of the line and inside the
     * segment's x/y range. Second, the segment crossing a rect side. Third, the segment's start
     * point lying inside the rect, which covers a rect that fully contains the segment.
     */
    public boolean isTouchRectIntersectWithLine(RectF rect) {
        // Every test below uses the transformed endpoints and the unscaled stroke width.
        float lineWidth = paintLine.getStrokeWidth();
        PointF lineStart = transformedPoint[0];
        PointF lineEnd = transformedPoint[1];

        PointF[] rectPoints = {
                new PointF(rect.left, rect.top),
                new PointF(rect.right, rect.top),
                new PointF(rect.left, rect.bottom),
                new PointF(rect.right, rect.bottom)
        };

        // 首先检查矩形的角点是否落在线上
        for (PointF pt : rectPoints) {
            // 计算点到线的距离
            float A = lineEnd.y - lineStart.y;
            float B = lineStart.x - lineEnd.x;
            float C = lineEnd.x * lineStart.y - lineStart.x * lineEnd.y;

            float distance = Math.abs(A * pt.x + B * pt.y + C) / (float) Math.sqrt(A * A + B * B);

            // 如果距离不超过线宽的一半并且点在线段的范围内，则认为有交集
            if (distance <= lineWidth / 2 && pt.x >= Math.min(lineStart.x, lineEnd.x) && pt.x <= Math.max(lineStart.x, lineEnd.x) && pt.y >= Math.min(lineStart.y, lineEnd.y) && pt.y <= Math.max(lineStart.y, lineEnd.y)) {
                return true;
            }
        }

        // 检查线段是否与矩形边界相交
        PointF[] rectEdges = {
                new PointF(rect.left, rect.top),
                new PointF(rect.right, rect.top),
                new PointF(rect.right, rect.bottom),
                new PointF(rect.left, rect.bottom)
        };

        for (int i = 0; i < rectEdges.length; i++) {
            PointF edgeStart = rectEdges[i];
            PointF edgeEnd = rectEdges[(i + 1) % rectEdges.length]; // 使用取模来连接矩形的第一个和最后一个点

            // 检查两条线段是否相交
            if (isCCW(lineStart, edgeStart, edgeEnd) != isCCW(lineEnd, edgeStart, edgeEnd) && isCCW(lineStart, lineEnd, edgeStart) != isCCW(lineStart, lineEnd, edgeEnd)) {
                return true;
            }
        }

        if (rect.contains(lineStart.x, lineStart.y)) {
            return true;
        }

        return false;
    }

    /**
     * True when the cross product (B − A) × (C − A) is positive. Collinear points give false.
     */
    private boolean isCCW(PointF A, PointF B, PointF C) {
        return (C.y - A.y) * (B.x - A.x) > (B.y - A.y) * (C.x - A.x);
    }

    @Override
    public int getGraphicColor() {
        // Returns -1 when there is no paint to read a colour from.
        if (paintLine == null) {
            return -1;
        }
        return paintLine.getColor();
    }

    @Override
    public void setGraphicColor(int color) {
        if (paintLine != null) {
            paintLine.setColor(color);
        }
    }

    @Override
    public boolean isCollidingWith(RectF rect) {
        return isTouchRectIntersectWithLine(rect);
    }

    @Override
    public void updateFrame4CanvasSizeChanged(int newWidth, int newHeight) {
        MSWBLogger.e(MSWBLogType.WB_ERROR, "MSGraphic", "legacy_log_e", "updateFrame4CanvasSizeChanged");
        int localW = GlobalDataManager.getInstance().getDrawerWidth();
        int localH = GlobalDataManager.getInstance().getDrawerHeight();
        float ratioX = getOriginDrawerSize().getWidth() / (float) newWidth;
        float ratioY = getOriginDrawerSize().getHeight() / (float) newHeight;

        if (ratioX == 0 || ratioY == 0 || localW == 0 || localH == 0) {
            return;
        }
        PointF originPoint0 = getOriginPoints(0);
        PointF originPoint1 = getOriginPoints(1);
        PointF newPoint0 = new PointF(originPoint0.x * ratioX * localW, originPoint0.y * ratioY * localH);
        PointF newPoint1 = new PointF(originPoint1.x * ratioX * localW, originPoint1.y * ratioY * localH);
        this.setPathPoint(0, newPoint0);
        this.setPathPoint(1, newPoint1);
    }

    @Override
    public void toGraphic(ShapeInfo shapeInfo) {
        if (shapeInfo == null) {
            return;
        }
        // 0 表示直线
        if (shapeInfo.type != 0) {
            return;
        }
        if (shapeInfo.vertices == null || shapeInfo.vertices.size() < 2) {
            return;
        }
        int localW = GlobalDataManager.getInstance().getDrawerWidth();
        int localH = GlobalDataManager.getInstance().getDrawerHeight();

        if (localW <= 0 || localH <= 0) {
            return;
        }
        setStrokeSize(shapeInfo.stroke);

        Point start = shapeInfo.vertices.get(0);
        Point end = shapeInfo.vertices.get(1);

        this.setPathPoint(0, new PointF(start.x, start.y));
        this.setPathPoint(1, new PointF(end.x, end.y));
        this.transformEnd();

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
