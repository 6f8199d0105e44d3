/*
 * A freehand stroke graphic. Points go to a Pen through moveTo, line2 and end, or all at once
 * through setPointList, and the Pen builds the paths. The class keeps untransformed source points
 * and a parallel list mapped through the transform matrix, which the hit tests use. Painting goes
 * through one path drawer whose Paint holds the color, alpha and a style chosen by setPen; the
 * pen's pending and last paths allow incremental drawing. A separate list of normalized origin
 * points is scaled back to drawer pixels when the canvas size changes. The constructor must
 * install a pen before any other call, since most methods dereference it.
 */
package com.gartanix.mswbframework.graphic;

import android.graphics.Canvas;
import android.graphics.CornerPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.util.Size;

import com.gartanix.mswbframework.GlobalDataManager;
import com.gartanix.mswbframework.graphic.pen.FountainPenNibWithSpeed;
import com.gartanix.mswbframework.graphic.pen.FountainPenNibWithSpeedExperimental;
import com.gartanix.mswbframework.graphic.pen.FountainPenWithSpeed;
import com.gartanix.mswbframework.graphic.pen.GelInkPen;
import com.gartanix.mswbframework.graphic.pen.NormalBezierPen;
import com.gartanix.mswbframework.graphic.pen.Pen;
import com.gartanix.mswbframework.log.MSWBLogType;
import com.gartanix.mswbframework.log.MSWBLogger;
import com.gartanix.mswbframework.utils.MathUtils;
import com.gartanix.mswbframework.utils.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MSGraphicTrace extends MSGraphic implements MSAutoUpdateColorInterface, MSAutoChangeGraphicFrameInterface {
    private static final String TAG = "MSGraphicTrace";

    /**
     * 笔迹的画笔
     */
    private Pen pen;

    /**
     * 透明度
     */
    private int alpha = 255;

    /**
     * Holds the Paint for every drawing path here, so color, alpha and style live in it rather
     * than in fields. setPen points its path at the pen's own path object, so newly added points
     * show up without resetting it.
     */
    private com.gartanix.mswbframework.graphic.drawer.MSSinglePathDrawer singlePathDrawer =
            new com.gartanix.mswbframework.graphic.drawer.MSSinglePathDrawer();

    /**
     * 源坐标数组。这个数组是不会随图像变化的。
     */
    private List<PenPoint> sourcePenPointList = new ArrayList<PenPoint>();

    /**
     * 原始点数组，画布尺寸变化时用于重新换算坐标。
     */
    private List<PenPoint> originPenPointList = new ArrayList<PenPoint>();

    /**
     * 是否是被擦除的
     */
    private boolean isDeleteByErase = false;

    /**
     * Only stored here and copied by clone; nothing in this class reads it for drawing.
     */
    private float strokeSizeOrigin = 0;

    /**
     * 点数组。这个数组随画笔旋转、缩放、平移等坐标变换变化过的坐标
     */
    private List<PenPoint> transformedPointList = new ArrayList<PenPoint>();

    /**
     * Records the local drawer size and the remote origin drawer size as origin sizes; the resize
     * methods later read these back.
     */
    public MSGraphicTrace() {
        // 本地画布尺寸
        int w = GlobalDataManager.getInstance().getDrawerWidth();
        int h = GlobalDataManager.getInstance().getDrawerHeight();
        setOriginLayerSize(new Size(w, h));


        int rw = GlobalDataManager.getInstance().getRemoteOriginDrawerWidth();
        int rh = GlobalDataManager.getInstance().getRemoteOriginDrawerHeight();

        setOriginDrawerSize(new Size(rw, rh));
        // Installs a FountainPenNibWithSpeed; without this the pen would stay null and nearly
        // every method would throw.
        setPen(3);
    }

    /**
     * Clones twice so the two lists never share a PenPoint. transformPoints overwrites transformed
     * coordinates in place, which would otherwise also move the source point. The pen is not fed
     * here; its path grows only through moveTo and line2.
     */
    public void addPoint(PenPoint pt) {
        PenPoint pt1 = pt.clone();
        PenPoint pt2 = pt.clone();
        sourcePenPointList.add(pt1);
        transformedPointList.add(pt2);
    }

    /**
     * The origin list is the input that both resize methods scale back into drawer pixels.
     */
    public void addOriginPoint(PenPoint originPt) {
        PenPoint pt1 = originPt.clone();
        originPenPointList.add(pt1);
    }

    @Override
    public boolean canBeRecterasure() {
        return true;
    }

    /**
     * 克隆
     *
     * @return
     */
    @Override
    public com.gartanix.mswbframework.graphic.MSGraphic clone() {
        com.gartanix.mswbframework.graphic.MSGraphicTrace gTrace = new com.gartanix.mswbframework.graphic.MSGraphicTrace();
        // The id is this id, then "_c_", a generated clone id and the current milliseconds modulo
        // 100.
        gTrace.setId(this.getId() + "_c_" + generateCloneGraphicId() + System.currentTimeMillis() % 100);

        // The pen must be replaced first, because setPenSize and setPointList work on the new pen.
        // setPointList then replays a copy of every source point into it, and transformEnd maps
        // them with the copied matrix.
        gTrace.setPen(getPen().getType());
        gTrace.setPenSize(getPen().getPenSize());
        gTrace.setPenColor(getPenColor());
        gTrace.setPointList(this.getSourcePointList());
        gTrace.setTransformMatrix(this.getTransformMatrix());
        gTrace.setStrokeSizeOrigin(this.getStrokeSizeOrigin());
        gTrace.setLayer(1);
        // Runs after setPenColor, so a "color" entry in the props overrides the color copied on
        // the line above.
        gTrace.modify(this.getProps());
        gTrace.setOriginLayerSize(this.getOriginLayerSize());
        gTrace.setOriginDrawerSize(this.getOriginDrawerSize());
        // Only references are copied, so the clone shares PenPoint objects with this origin list;
        // the resize code builds new points and never writes into them.
        gTrace.setOriginPenPointList(this.getOriginPenPointList());
        gTrace.setRelativeMatrix(this.getRelativeMatrix());
        gTrace.transformEnd();
        return gTrace;
    }

    /**
     * 画待绘制路径。
     *
     * @param canvas
     */
    public void drawCurrentToDrawPath(Canvas canvas) {
        // Draws only the pen's pending paths rather than the whole stroke, for drawing while the
        // stroke is still being made.
        if (!isAvailable()) return;

        onPreDraw(canvas);

        int oldCount = 0;

        // Pen paths are in source coordinates, so the transform is applied on the canvas. save and
        // restoreToCount keep it from leaking into later draws.
        if (getTransformMatrix() != null) {
            oldCount = canvas.save();
            canvas.concat(getTransformMatrix());
        }

        List<Path> pathList = pen.getCurrentToDrawPath();
        if (pathList.size() > 0) {

            Paint.Style oldStyle = singlePathDrawer.getPaint().getStyle();

            // Fountain-type pens produce outline shapes that must be filled; the old style is
            // saved and restored afterwards.
            if (pen instanceof FountainPenWithSpeed || pen instanceof FountainPenNibWithSpeed|| pen instanceof FountainPenNibWithSpeedExperimental) {
                singlePathDrawer.getPaint().setStyle(Paint.Style.FILL_AND_STROKE);
            }

            singlePathDrawer.getPaint().setAlpha(alpha);

            // SRC replaces destination pixels instead of blending with them; onDraw sets the
            // xfermode back to null.
            singlePathDrawer.getPaint().setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));


            // Nib pens draw each path on its own. Other pens merge theirs into one WINDING path,
            // so areas where pieces overlap are painted once, not once per piece.
            if (pen instanceof FountainPenNibWithSpeed || pen instanceof FountainPenNibWithSpeedExperimental) {
                for (int i = 0; i < pathList.size(); i++) {
                    canvas.drawPath(pathList.get(i), singlePathDrawer.getPaint());
                }
            } else {
                Path path = new Path();
                path.setFillType(Path.FillType.WINDING);
                for (int i = 0; i < pathList.size(); i++) {
                    path.addPath(pathList.get(i));
                }

                canvas.drawPath(path, singlePathDrawer.getPaint());
            }

            if (pen instanceof FountainPenWithSpeed || pen instanceof FountainPenNibWithSpeed|| pen instanceof FountainPenNibWithSpeedExperimental) {
                singlePathDrawer.getPaint().setStyle(oldStyle);
            }
        }

        if (getTransformMatrix() != null) {
            canvas.restoreToCount(oldCount);
        }

        onEndDraw(canvas);
    }

    /**
     * 画上一个待绘制路径。这个函数主要配合 swapLastAndCurrentPaths 函数来使用
     *
     * @param canvas
     */
    public void drawLastToDrawPath(Canvas canvas) {
        // Pairs with swapLastAndCurrentPaths. Unlike the current-path draw, it sets no alpha or
        // xfermode, so it uses whatever the Paint holds at the time.
        if (!isAvailable()) return;

        onPreDraw(canvas);

        int oldCount = 0;
        if (getTransformMatrix() != null) {
            oldCount = canvas.save();
            canvas.concat(getTransformMatrix());
        }

        // Paints exactly as drawCurrentToDrawPath, but with the pen's previous batch of paths.
        List<Path> pathList = pen.getLastToDrawPaths();
        if (pathList.size() > 0) {

            Paint.Style oldStyle = singlePathDrawer.getPaint().getStyle();

            if (pen instanceof FountainPenWithSpeed || pen instanceof FountainPenNibWithSpeed|| pen instanceof FountainPenNibWithSpeedExperimental ) {
                singlePathDrawer.getPaint().setStyle(Paint.Style.FILL_AND_STROKE);
            }

            if (pen instanceof FountainPenNibWithSpeed|| pen instanceof FountainPenNibWithSpeedExperimental ) {
                for (int i = 0; i < pathList.size(); i++) {
                    canvas.drawPath(pathList.get(i), singlePathDrawer.getPaint());
                }
            } else {
                Path path = new Path();
                path.setFillType(Path.FillType.WINDING);
                for (int i = 0; i < pathList.size(); i++) {
                    path.addPath(pathList.get(i));
                }

                canvas.drawPath(path, singlePathDrawer.getPaint());
            }

            if (pen instanceof FountainPenWithSpeed || pen instanceof FountainPenNibWithSpeed|| pen instanceof FountainPenNibWithSpeedExperimental) {
                singlePathDrawer.getPaint().setStyle(oldStyle);
            }
        }

        if (getTransformMatrix() != null) {
            canvas.restoreToCount(oldCount);
        }

        onEndDraw(canvas);
    }

    /**
     * 笔迹结束
     */
    public void end(PenPoint penPoint) {
        // With a final point the pen records it as it finishes; with null it just closes the
        // stroke.
        if (penPoint != null) {
            pen.endWithPoint(penPoint);
        } else {
            pen.end();
        }
    }

    /**
     * 获取边界
     *
     * @return
     */
    @Override
    public RectF getBound() {
        // The pen reports bounds in source coordinates; mapRect turns them into the axis-aligned
        // box of the transformed rectangle.
        RectF bound = pen.getBound();
        if (getTransformMatrix() != null) {
            getTransformMatrix().mapRect(bound);
            return bound;
        } else {
            return bound;
        }
    }

    /**
     * 获取画笔
     *
     * @return
     */
    public Pen getPen() {
        return pen;
    }

    /**
     * 获取笔迹颜色
     *
     * @return
     */
    public int getPenColor() {
        return singlePathDrawer.getPaint().getColor();
    }

    /**
     * 获取笔迹粗细
     *
     * @return
     */
    public float getPenSize() {
        return pen.getPenSize();
    }

    /**
     * 获取压力度
     *
     * @return
     */
    public float getPressureSize() {
        return pen.getPressureSize();
    }

    /**
     * 获取对象属性
     *
     * @return
     */
    @Override
    public Map<String, Object> getProps() {

        // Adds the keys that modify reads back: the color as hex with alpha, and the alpha as an
        // int.
        Map<String, Object> props = super.getProps();
        props.put("color", Utils.toHexWithAlpha(singlePathDrawer.getPaint().getColor()));
        props.put("alpha", alpha);

        return props;
    }


    /**
     * Returns the live list, not a copy, so callers' changes reach this stroke.
     */
    public List<PenPoint> getSourcePointList() {
        return sourcePenPointList;
    }

    public List<PenPoint> getOriginPenPointList() {
        return originPenPointList;
    }

    /**
     * 获取变换矩阵
     * 这里，所有的矩阵都是原始对象的矩阵与偏移矩阵的合并。
     *
     * @return
     */
    @Override
    public Matrix getTransformMatrix() {

        // With no transform, the offset matrix itself is returned. Otherwise the shared
        // totalMatrix is rebuilt as transform followed by offset. Example: scale 2 then translate
        // (10,0) maps (5,5) to (10,10), then (20,10). Each call rewrites totalMatrix, so a caller
        // must not keep it.
        if (transformMatrix == null) return offsetMatrix;

        totalMatrix.reset();
        totalMatrix.set(transformMatrix);
        totalMatrix.postConcat(offsetMatrix);
        return totalMatrix;
    }

    /**
     * Live list in canvas coordinates; hit tests read it and transformPoints rewrites its points
     * in place.
     */
    public List<PenPoint> getTransformedPointList() {
        return transformedPointList;
    }

    /**
     * 获取类型
     *
     * @return
     */
    @Override
    public int getType() {
        return MSGraphicType.TYPE_TRACE;
    }

    /**
     * 判断以两点为对角的矩形是否与笔迹的某一线段包围盒相交。
     *
     * @param lineBegin 直线的起点
     * @param lineEnd   直线的终点
     * @return 是否相交
     */
    @Override
    public boolean intersect(PointF lineBegin, PointF lineEnd) {
        // Hit test for a drag rectangle. The two points are sorted into a rect and checked against
        // the bounding box of each consecutive segment. A box test, not an exact one: a diagonal
        // segment hits when the rect only touches its box.
        if (!isAvailable()) return false;

        // Fewer than two points form no segment, so nothing can intersect.
        if (transformedPointList.size() <= 1)
            return false;

        RectF rect1 = new RectF(lineBegin.x, lineBegin.y, lineEnd.x, lineEnd.y);
        rect1.sort();
        RectF segmentRect = new RectF();
        for (int i = 0; i < transformedPointList.size() - 1; i++) {
            PointF p1 = transformedPointList.get(i).point;
            PointF p2 = transformedPointList.get(i + 1).point;
            segmentRect.left = p1.x;
            segmentRect.right = p2.x;
            segmentRect.top = p1.y;
            segmentRect.bottom = p2.y;
            segmentRect.sort();
            if (rect1.intersect(segmentRect)) {
                return true;
            }
        }
        return false;
    }

    /** 曲线命中测试（带半径）：线段采样 + 膨胀圆点 */
    @Override
    public boolean intersect(Region region) {

        if (!isAvailable()) {
            return false;
        }
        // The points are in canvas coordinates, so the region must be in canvas space too.
        if (region == null || transformedPointList == null || transformedPointList.isEmpty()) return false;

        // 1) 快速：有任意采样点落在区域内
        for (int i = 0; i < transformedPointList.size(); i++) {
            // Region works on integer pixels, so each point is rounded to the nearest one.
            PointF p = transformedPointList.get(i).point;
            if (p != null && region.contains(Math.round(p.x), Math.round(p.y))) {
                return true;
            }
        }

        // 2) 线段-区域：线段采样 + 半径膨胀（半径=线宽一半）
        Rect ib = region.getBounds();
        // An empty region contains nothing, so the segment pass is skipped.
        if (ib == null || ib.isEmpty()) return false;

        // Example: pen size 10 gives radius 5, step 5 and r = 4 (a 9x9 pixel square). Pen size 1
        // gives radius 1, step 2 and r = 1 (3x3). The pen size is in source units and is not
        // scaled by the transform.
        final float radius = Math.max(1f, getPenSize() * 0.5f);
        final float step = Math.max(2f, radius);                // 采样步长(像素)，线越粗可稍大些
        final int r = Math.max(1, (int)Math.ceil(Math.min(4f, radius))); // 半径≥1，最大邻域9x9

        for (int i = 0; i < transformedPointList.size() - 1; i++) {
            PointF a = transformedPointList.get(i).point;
            PointF b = transformedPointList.get(i + 1).point;
            if (a == null || b == null) continue;

            // 简单包围盒粗剔除
            float minx = Math.min(a.x, b.x) - radius;
            // The segment's box is grown by the radius before the overlap test, so segments
            // passing just outside the region are still sampled.
            float maxx = Math.max(a.x, b.x) + radius;
            float miny = Math.min(a.y, b.y) - radius;
            float maxy = Math.max(a.y, b.y) + radius;
            if (maxx < ib.left || minx > ib.right || maxy < ib.top || miny > ib.bottom) continue;

            // Stops at the first segment with any sampled hit.
            if (sampleSegmentHit(region, a, b, step, r)) {
                return true;
            }
        }
        return false;
    }

    /** 沿线段采样，附近 (2r+1)^2 点判断是否在Region里 */
    private boolean sampleSegmentHit(Region region, PointF a, PointF b, float step, int r) {
        // Samples n+1 evenly spaced points, both ends included, with n = ceil(len/step) and at
        // least 1. Example: length 10, step 4 gives n = 3, so t = 0, 1/3, 2/3, 1, about 3.3 px
        // apart. A zero-length segment gives n = 1 and checks point a twice.
        float dx = b.x - a.x, dy = b.y - a.y;
        float len = (float)Math.hypot(dx, dy);
        int n = Math.max(1, (int)Math.ceil(len / step));
        for (int s = 0; s <= n; s++) {
            float t = (float)s / (float)n;
            float x = a.x + dx * t;
            float y = a.y + dy * t;
            if (containsWithRadius(region, x, y, r)) return true;
        }
        return false;
    }

    /** 点膨胀测试：以(x,y)为中心，(2r+1)x(2r+1)邻域有任一点在Region内即可 */
    private boolean containsWithRadius(Region region, float x, float y, int r) {
        // Tests a square of (2r+1)^2 integer pixels, not a circle, so corners reach a bit farther
        // than r. With r = 4 that is up to 81 contains calls per sample.
        int ix = Math.round(x), iy = Math.round(y);
        for (int oy = -r; oy <= r; oy++) {
            for (int ox = -r; ox <= r; ox++) {
                if (region.contains(ix + ox, iy + oy)) return true;
            }
        }
        return false;
    }

    /**
     * 是否为空
     *
     * @return
     */
    public boolean isEmpty() {
        // Emptiness is decided by the pen alone, not by the point lists.
        return pen.isEmpty();
    }

    /**
     * 画一段从最后一个点到指定的点的路线。
     *
     * @param pt ： 指定的点
     * @return
     */
    public RectF line2(PenPoint pt) {
        // Grows the pen's dirty rect by the full pen size on every side, not half, as a margin for
        // redrawing. Example: (10,10,20,20) with size 3 becomes (7,7,23,23). When the pen returns
        // null, an empty rect is returned.
        RectF rect = pen.lineTo(pt);
        if (rect == null) {
            return new RectF(0, 0, 0, 0);
        } else {
            rect.left -= getPenSize();
            rect.right += getPenSize();
            rect.top -= getPenSize();
            rect.bottom += getPenSize();
            return rect;
        }
    }

    /**
     * 修改对象属性
     *
     * @param props
     */
    @Override
    public void modify(Map<String, Object> props) {
        // The superclass handles its keys first. A missing or unparsable color falls back to -1,
        // opaque white as an ARGB int.
        super.modify(props);

        if (props.containsKey("color")) {
            int color = Utils.parseColor(props.get("color"), -1);
            singlePathDrawer.getPaint().setColor(color);
        }

        if (props.containsKey("alpha")) {
            // The cast unboxes, so the value must be an Integer; any other number type throws
            // ClassCastException.
            alpha = (int) props.get("alpha");
        }
    }

    /**
     * 画布尺寸变化后，由原始点数组重新换算笔迹坐标。
     *
     * @param width  : 画布宽度
     * @param height ：画布高度
     */
    @Override
    public void updateSizeAfterCanvasSizeChanged(int width, int height) {
        // The width and height arguments are only logged. Each point is scaled by the ratio of
        // origin drawer size to remote origin drawer size, times the current drawer size. Example:
        // origin and remote both 1000 wide give kw 1; a drawer 1920 wide maps normalized x 0.5 to
        // 960.
        MSWBLogger.d(MSWBLogType.WB_GRAPHIC,TAG,"trace_resize_start","updateSizeAfterCanvasSizeChanged -> " + getOriginDrawerSize());
        int dw = GlobalDataManager.getInstance().getDrawerWidth();
        int dh = GlobalDataManager.getInstance().getDrawerHeight();
        MSWBLogger.d(MSWBLogType.WB_GRAPHIC,TAG,"trace_resize_drawer_size","updateSizeAfterCanvasSizeChanged drawerWidth -> " + dw + " drawerHeight -> " + dh);
        MSWBLogger.d(MSWBLogType.WB_GRAPHIC,TAG,"trace_resize_canvas_size","updateSizeAfterCanvasSizeChanged canvasWidth -> " + width + " canvasHeight -> " + height);
        float kw = (float)getOriginDrawerSize().getWidth() / (GlobalDataManager.getInstance().getRemoteOriginDrawerWidth());
        float kh = (float)getOriginDrawerSize().getHeight() / (GlobalDataManager.getInstance().getRemoteOriginDrawerHeight());
        // A zero ratio leaves every point at zero. A zero remote size makes the float division NaN
        // or infinite. A zero drawer size collapses the stroke. In each case the points are left
        // as they are.
        if (kw == 0 || kh == 0) return;
        if (Float.isNaN(kw) || Float.isNaN(kh) || Float.isInfinite(kw) || Float.isInfinite(kh)) return;
        if (dw == 0 || dh == 0) return;
        MSWBLogger.d(MSWBLogType.WB_GRAPHIC,TAG,"trace_resize_origin_size","updateSizeAfterCanvasSizeChanged getOriginDrawerSize -> " +  getOriginDrawerSize().getWidth() + "  -> " + getOriginDrawerSize().getHeight());
        MSWBLogger.d(MSWBLogType.WB_GRAPHIC,TAG,"trace_resize_remote_origin_size","updateSizeAfterCanvasSizeChanged getOriginDrawerSize -> " +  GlobalDataManager.getInstance().getRemoteOriginDrawerWidth() + "  -> " + GlobalDataManager.getInstance().getRemoteOriginDrawerHeight());
        List<PenPoint> sourcePointList = getOriginPenPointList();
        // With no origin points there is nothing to rebuild; the current stroke is kept.
        if (sourcePointList.size() <= 0) return;
        MSWBLogger.d(MSWBLogType.WB_GRAPHIC,TAG,"trace_resize_convert_start","开始转换");
        ArrayList<PenPoint> originPointList = new ArrayList<>();
        // 原始点数组等比例转换。

        for (Object item : sourcePointList) {
            // Skips null entries as well as any non-PenPoint items.
            if (item instanceof PenPoint) {
                PenPoint penPoint = (PenPoint)item;
                PenPoint newPoint = penPoint.clone();
                // Gives the new point its own PointF instead of writing into the one the clone
                // holds, so the normalized origin values stay intact.
                newPoint.point = new PointF();
                newPoint.point.x = penPoint.point.x * kw * dw;
                newPoint.point.y = penPoint.point.y * kh * dh;
                newPoint.pressure = penPoint.pressure;
                originPointList.add(newPoint);
            }
        }
        // Rebuilds the pen path and both point lists; the transformed list equals the source until
        // transformPoints runs again.
        setPointList(originPointList);
    }

    /**
     * Starts the stroke in the pen and returns the pen's dirty rect; the point lists are filled
     * separately through addPoint.
     */
    public RectF moveTo(PenPoint penPoint) {
        return pen.moveTo(penPoint);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (!isAvailable()) return;

        // Resets the SRC mode set by drawCurrentToDrawPath, so the finished stroke blends
        // normally.
        singlePathDrawer.getPaint().setXfermode(null);

        singlePathDrawer.getPaint().setAlpha(alpha);

        // Nib pens keep separate outline shapes, drawn filled one by one. When there are none yet,
        // this falls back to the drawer's single path.
        if (pen instanceof FountainPenNibWithSpeed || pen instanceof FountainPenNibWithSpeedExperimental) {
            Paint.Style oldStyle = singlePathDrawer.getPaint().getStyle();
            singlePathDrawer.getPaint().setStyle(Paint.Style.FILL_AND_STROKE);
            List<Path> renderPaths = pen.getRenderPaths();
            if (renderPaths.size() > 0) {
                for (int i = 0; i < renderPaths.size(); i++) {
                    canvas.drawPath(renderPaths.get(i), singlePathDrawer.getPaint());
                }
            } else {
                singlePathDrawer.draw(canvas);
            }
            singlePathDrawer.getPaint().setStyle(oldStyle);
        } else {
            singlePathDrawer.draw(canvas);
        }
    }

    @Override
    public void release() {
        // Clears the source and transformed lists but leaves the origin list, so a later resize
        // can still rebuild the points.
        super.release();
        sourcePenPointList.clear();
        transformedPointList.clear();
    }

    @Override
    public void reload() {

    }

    /**
     * 设置笔迹画笔
     *
     * @param type
     */
    public void setPen(int type) {
        // Types 1, 3, 4 and 16 all give FountainPenNibWithSpeed, 15 gives GelInkPen, and anything
        // else gives NormalBezierPen. Paint settings are then chosen by pen class first, then by
        // pen.getType().
        if (type == 1) {
            pen = new FountainPenNibWithSpeed();
        } else if (type == 3) {
            pen = new FountainPenNibWithSpeed();
        } else if (type == 16) {
            pen = new FountainPenNibWithSpeed();
        }

        else if (type == 15) {
            pen = new GelInkPen();
        }

        else if (type == 4) {
            pen = new FountainPenNibWithSpeed();
        } else {
            pen = new NormalBezierPen();
        }

        // Outline pens are filled with a 1 px stroke; the type-based branches apply only to pens
        // outside these classes that report type 1, 3 or 4.
        if (pen instanceof FountainPenWithSpeed || pen instanceof FountainPenNibWithSpeed|| pen instanceof FountainPenNibWithSpeedExperimental) {
            singlePathDrawer.getPaint().setXfermode(null);
            singlePathDrawer.getPaint().setStyle(Paint.Style.FILL);
            singlePathDrawer.getPaint().setStrokeJoin(Paint.Join.ROUND);
            singlePathDrawer.getPaint().setAntiAlias(true);

            singlePathDrawer.getPaint().setStrokeWidth(1.0f);
            singlePathDrawer.getPaint().setDither(true);
        } else if (pen.getType() == 1 || pen.getType() == 3) {
            singlePathDrawer.getPaint().setXfermode(null);
            singlePathDrawer.getPaint().setStyle(Paint.Style.FILL_AND_STROKE);
            singlePathDrawer.getPaint().setStrokeJoin(Paint.Join.ROUND);
            singlePathDrawer.getPaint().setAntiAlias(true);
            singlePathDrawer.getPaint().setStrokeWidth(1.0f);
            singlePathDrawer.getPaint().setDither(true);
        } else if (pen.getType() == 4) {
            singlePathDrawer.getPaint().setXfermode(null);
            singlePathDrawer.getPaint().setStyle(Paint.Style.FILL_AND_STROKE);
            singlePathDrawer.getPaint().setAntiAlias(true);
            singlePathDrawer.getPaint().setStrokeWidth(1.0f);
            singlePathDrawer.getPaint().setDither(true);
        }
        else {
            // Plain stroked pens use round joins and caps, and CornerPathEffect(100) rounds sharp
            // corners with a large radius to smooth the polyline.
            singlePathDrawer.getPaint().setXfermode(null);
            singlePathDrawer.getPaint().setStyle(Paint.Style.STROKE);
            singlePathDrawer.getPaint().setStrokeJoin(Paint.Join.ROUND);
            singlePathDrawer.getPaint().setStrokeCap(Paint.Cap.ROUND);
            singlePathDrawer.getPaint().setPathEffect(new CornerPathEffect(100));
            singlePathDrawer.getPaint().setAntiAlias(true);
            singlePathDrawer.getPaint().setDither(true);
        }
        if (pen != null) {
            // Feeds the new pen's default size back through setPenSize, so the stroke width of a
            // stroked paint matches it.
            setPenSize(pen.getPenSize());
        }

        // The drawer and this trace share the pen and its path, so setPen must run before any
        // point is added.
        singlePathDrawer.setPath(pen.getPath());
        singlePathDrawer.setPen(pen);
    }

    /**
     * 设置笔迹颜色
     *
     * @param color
     */
    public void setPenColor(int color) {
        singlePathDrawer.getPaint().setColor(color);
    }

    /**
     * 设置笔迹粗细
     *
     * @param size
     */
    public void setPenSize(float size) {
        // For types 1, 3 and 4 the stroke width stays at the 1 px set in setPen, because the
        // outline shapes carry the width themselves; other pens stroke at the pen size.
        pen.setPenSize(size);
        if (pen.getType() != 1 && pen.getType() != 3
                && pen.getType() != 4) {
            singlePathDrawer.getPaint().setStrokeWidth(size);
        }
    }

    public float getStrokeSizeOrigin() {
        return strokeSizeOrigin;
    }

    public void setStrokeSizeOrigin(float origin) {
        this.strokeSizeOrigin = origin;
    }

    /**
     * 设置点数组
     *
     * @param penPointList
     */
    public void setPointList(List<PenPoint> penPointList) {
        // Replays the points: the first with moveTo, the rest with lineTo, then end. The clone fed
        // to the pen becomes the source point, and a second clone goes to the transformed list,
        // which keeps the two lists the same length. An empty list only ends the pen.
        sourcePenPointList.clear();
        transformedPointList.clear();
        singlePathDrawer.clear();
        for (int i = 0; i < penPointList.size(); i++) {
            PenPoint pt = penPointList.get(i);
            PenPoint newPtMove = pt.clone();
            PenPoint newPtLine = pt.clone();
            if (i == 0) {
                pen.moveTo(newPtMove);
            } else {
                pen.lineTo(newPtMove);
            }

            sourcePenPointList.add(newPtMove);
            transformedPointList.add(newPtLine);
        }
        pen.end();
    }

    public void setOriginPenPointList(List<PenPoint> normalizedList) {
        // Copies references, so the PenPoint objects stay shared with the caller's list.
        originPenPointList.clear();
        originPenPointList.addAll(normalizedList);
    }

    /**
     * 设置压力度。
     *
     * @param pressureSize
     */
    public void setPressureSize(float pressureSize) {
        pen.setPressureSize(pressureSize);
    }

    /**
     * 快照：直接调用 draw 绘制到给定画布。
     *
     * @param canvas
     */
    @Override
    public void snapShot(Canvas canvas) {

        // Draws through the superclass draw path into the given canvas.
        draw(canvas);
    }


    /**
     * 交换最后一个待绘制画布对象和当前待绘制画布对象
     */
    public void swapLastAndCurrentPaths() {
        // After the swap, drawLastToDrawPath paints what had been the current batch.
        pen.swapPaths();
    }

    /**
     * 变换结束
     */
    @Override
    public void transformEnd() {
        //变换点
        transformPoints();
    }

    /**
     * 应用变换矩阵
     */
    public void transformPoints() {

        // Packs the source points into an interleaved x,y array, maps them in one call, and writes
        // the results into the transformed points in place. Example: (1,2),(3,4) with translate
        // (10,0) gives [11,2,13,4]. Both lists must have the same length; addPoint and
        // setPointList keep them equal.
        if (!isAvailable()) return;

        // getTransformMatrix falls back to the offset matrix, so this returns only when both are
        // missing.
        if (getTransformMatrix() == null) return;

        int len = sourcePenPointList.size();
        float[] coords = new float[len * 2];
        for (int i = 0; i < len; i++) {
            coords[i * 2] = sourcePenPointList.get(i).point.x;
            coords[i * 2 + 1] = sourcePenPointList.get(i).point.y;
        }

        getTransformMatrix().mapPoints(coords);

        for (int i = 0; i < transformedPointList.size(); i++) {
            PointF point = transformedPointList.get(i).point;
            point.x = coords[i * 2];
            point.y = coords[i * 2 + 1];
        }
    }

    /**
     * 卸载
     */
    @Override
    public void unload() {

    }

    @Override
    public void addChild(MSGraphic child) {

    }

    public boolean isDeleteByErase() {
        return isDeleteByErase;
    }

    public void setDeleteByErase(boolean deleteByErase) {
        isDeleteByErase = deleteByErase;
    }

    @Override
    public int getGraphicColor() {
        // Returns -1 when there is no drawer or paint to read.
        if (singlePathDrawer != null && singlePathDrawer.getPaint() != null) {
            return  singlePathDrawer.getPaint().getColor();
        }
        return  -1;
    }

    @Override
    public void setGraphicColor(int color) {
        if (singlePathDrawer != null && singlePathDrawer.getPaint() != null) {
            singlePathDrawer.getPaint().setColor(color);
        }
    }

    @Override
    public void updateFrame4CanvasSizeChanged(int canvasWidth, int canvasHeight) {
        // Same conversion as updateSizeAfterCanvasSizeChanged, but the ratio divides the origin
        // drawer size by the given canvas size. Example: origin 1000, canvas 2000 and drawer 1920
        // map x 0.5 to 0.5 × 0.5 × 1920 = 480.
        MSWBLogger.d(MSWBLogType.WB_GRAPHIC,TAG,"trace_frame_resize_start","updateSizeAfterCanvasSizeChanged");
        int dw = GlobalDataManager.getInstance().getDrawerWidth();
        int dh = GlobalDataManager.getInstance().getDrawerHeight();
        float kw = (float)getOriginDrawerSize().getWidth() / (canvasWidth);
        float kh = (float)getOriginDrawerSize().getHeight() / (canvasHeight);
        if (kw == 0 || kh == 0) return;
        if (dw == 0 || dh == 0) return;
        List<PenPoint> sourcePointList = getOriginPenPointList();
        if (sourcePointList.size() <= 0) return;
        ArrayList<PenPoint> originPointList = new ArrayList<>();
        // 原始点数组等比例转换。

        for (Object item : sourcePointList) {
            if (item instanceof PenPoint) {
                PenPoint penPoint = (PenPoint)item;
                PenPoint newPoint = penPoint.clone();
                newPoint.point = new PointF();
                newPoint.point.x = penPoint.point.x * kw * dw;
                newPoint.point.y = penPoint.point.y * kh * dh;
                newPoint.pressure = penPoint.pressure;
                originPointList.add(newPoint);
            }

        }

        setPointList(originPointList);
    }

    /**
     * Normalizes each point by the drawer size, kept to 4 decimals, and adds pressure as a third
     * element only when it is non-null and positive. Example: (960,540) on 1920x1080 gives [0.5,
     * 0.5], or [0.5, 0.5, 0.7] with pressure 0.7.
     */
    public List<float[]> penPoint2FloatArray(List<PenPoint> penPoints, int dw, int dh) {
        List<float[]> pointList = new ArrayList<>();
        for (PenPoint penPoint : penPoints) {
            float[] point;
            if (penPoint.pressure !=null && penPoint.pressure > 0) {
                point = new float[3];
                point[2] = penPoint.pressure;
            } else {
                point = new float[2];
            }
            point[0] = MathUtils.keepDecimal(penPoint.point.x / (float)dw , 4);
            point[1] = MathUtils.keepDecimal(penPoint.point.y / (float)dh, 4);
            pointList.add(point);
        }
        return pointList;
    }

    /**
     * 用指定画笔的样式临时绘制该条笔迹。
     */
    public void snapShotWithCustomPaint(Canvas canvas, Paint paint) {
        // Draws once with another paint's look. The pen and path are shared with the main drawer,
        // but the paint is a copy, so the stroke's own paint stays unchanged.
        if (!isAvailable() || canvas == null || paint == null) return;

        try {

            com.gartanix.mswbframework.graphic.drawer.MSSinglePathDrawer overrideDrawer = new com.gartanix.mswbframework.graphic.drawer.MSSinglePathDrawer();
            overrideDrawer.setPath(singlePathDrawer.getPath());
            overrideDrawer.setPen(singlePathDrawer.getPen());

            Paint localPaint = new Paint(singlePathDrawer.getPaint());
            localPaint.setColor(paint.getColor());
            localPaint.setStyle(paint.getStyle());
            // The stroke width is fixed at 10 rather than taken from the given paint; every other
            // style setting comes from that paint.
            localPaint.setStrokeWidth(10);
            localPaint.setStrokeCap(paint.getStrokeCap());
            localPaint.setStrokeJoin(paint.getStrokeJoin());
            localPaint.setPathEffect(paint.getPathEffect());
            localPaint.setXfermode(paint.getXfermode());
            localPaint.setAntiAlias(paint.isAntiAlias());
            localPaint.setDither(paint.isDither());
            localPaint.setAlpha(paint.getAlpha());
            overrideDrawer.setPaint(localPaint);

            overrideDrawer.draw(canvas);

        } catch (Exception e) {
            // Failures are logged and swallowed, so a bad draw here never reaches the caller.
            MSWBLogger.e(MSWBLogType.WB_ERROR,TAG,"trace_snapshot_custom_paint_fail","snapShotWithOverridePaint clone draw error", e, null);
        }
    }

    @Override
    public void resetTransformState() {

        // Resets the transform and relative matrices to identity but leaves the offset matrix and
        // the transformed points, which keep their old coordinates until transformPoints runs
        // again.
        if (transformMatrix !=null ){
            transformMatrix.reset();
        }
        if (relativeMatrix != null) {
            relativeMatrix.reset();
        }

    }


}
