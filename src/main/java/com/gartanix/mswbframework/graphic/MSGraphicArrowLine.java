/*
 * Draws a straight line with an arrowhead at one or both ends, in solid (closed triangle) or
 * hollow (open V) style, and answers the hit tests a whiteboard uses for erasing and touch
 * selection. setPathPoint stores an endpoint and rebuilds two paths: one for the shaft and one for
 * the heads, with head size derived from the stroke width. Endpoints live in three parallel forms:
 * the drawing points, the origin points used to rescale after a canvas resize, and display points
 * that transformEnd maps through the transform matrix. Hit tests and length read only the display
 * points, so transformEnd must run after endpoints or the matrix change.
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
import com.gartanix.mswbframework.gesture.LineType;
import com.gartanix.mswbframework.log.MSWBLogType;
import com.gartanix.mswbframework.log.MSWBLogger;
import com.gartanix.mswbframework.utils.MathUtils;
import com.gartanix.mswbframework.utils.Utils;

import java.util.Map;

public class MSGraphicArrowLine extends MSGraphic implements MSAutoUpdateColorInterface, MSErasureIntersectsInterface, MSAutoChangeGraphicFrameInterface {
    /**
     * Opacity from 0 to 255, written into both paints on every draw, because modify only stores
     * the number.
     */
    private int alpha = 255;
    private Paint paintLine;
    /**
     * points starts with two zero points so each path rebuild can read both ends; originPoints
     * stays null until setPathOriginPoint fills it.
     */
    private PointF[] points = new PointF[2], originPoints = new PointF[2];
    private Paint toDrawArrowPaint;
    private Path toDrawArrowPath;
    private Path toDrawPath;
    //用于显示的，还要乘上缩放/平移矩阵
    private PointF[] transformedPoint = new PointF[2];
    private LineType lineType = LineType.LINE;
    private float strokeSizeOrigin = 0;

    public MSGraphicArrowLine() {
        paintLine = new Paint();
        toDrawArrowPaint = new Paint();
        toDrawArrowPath = new Path();
        toDrawPath = new Path();

        points[0] = new PointF();
        points[1] = new PointF();

        paintLine.setStyle(Paint.Style.STROKE);
        paintLine.setAntiAlias(true);
        paintLine.setStrokeJoin(Paint.Join.ROUND);
        paintLine.setStrokeCap(Paint.Cap.ROUND);

        toDrawArrowPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        toDrawArrowPaint.setAntiAlias(true);
        toDrawArrowPaint.setStrokeJoin(Paint.Join.MITER);
        toDrawArrowPaint.setStrokeCap(Paint.Cap.ROUND);

        // The layer size comes from the local drawer, while the origin drawer size comes from the
        // remote origin drawer; the resize methods scale between these.
        setOriginLayerSize(new Size(GlobalDataManager.getInstance().getDrawerWidth(), GlobalDataManager.getInstance().getDrawerHeight()));
        int sizeRemoteDrawerWidth = GlobalDataManager.getInstance().getRemoteOriginDrawerWidth();
        int sizeRemoteDrawerHeight = GlobalDataManager.getInstance().getRemoteOriginDrawerHeight();
        setOriginDrawerSize(new Size(sizeRemoteDrawerWidth, sizeRemoteDrawerHeight));
    }

    /**
     * Order matters: line type and stroke size are set before setPathPoint, so the dispatcher
     * picks the right head builder and sizes the head from the copied width. transformEnd runs
     * last, so the copy's display points come from the copied matrix.
     */
    @Override
    public MSGraphic clone() {
        MSGraphicArrowLine copy = new MSGraphicArrowLine();
        copy.setLineType(getLineType());
        // The id extends the source id with a clone counter and the current milliseconds mod 100.
        copy.setId(getId() + "_c_" + generateCloneGraphicId() + System.currentTimeMillis() % 100);
        copy.setStrokeColor(this.getStrokeColor());
        copy.setStrokeSize(this.getStrokeSize());
        copy.alpha = alpha;

        copy.setPathPoint(0, this.getPoint(0));
        copy.setPathPoint(1, this.getPoint(1));

        copy.setStrokeSizeOrigin(this.getStrokeSizeOrigin());
        copy.setOriginLayerSize(this.getOriginLayerSize());
        copy.setOriginDrawerSize(this.getOriginDrawerSize());
        copy.setPathOriginPoint(0, this.getOriginPoints(0));
        copy.setPathOriginPoint(1, this.getOriginPoints(1));

        copy.setTransformMatrix(this.getTransformMatrix());
        copy.setRelativeMatrix(this.getRelativeMatrix());
        copy.transformEnd();
        return copy;
    }

    public float getStrokeSizeOrigin() {
        return strokeSizeOrigin;
    }

    public void setStrokeSizeOrigin(float strokeSizeOrigin) {
        this.strokeSizeOrigin = strokeSizeOrigin;
    }

    @Override
    public RectF getBound() {
        RectF rf = new RectF();
        toDrawPath.computeBounds(rf, true);

        float strokeWidth = paintLine.getStrokeWidth();

        if (getTransformMatrix() != null) {
            transformMatrix.mapRect(rf);
            strokeWidth = transformMatrix.mapRadius(strokeWidth);//和缩放情况关联
        }

        RectF rfArrow = new RectF();
        toDrawArrowPath.computeBounds(rfArrow, true);

        if (getTransformMatrix() != null) {
            transformMatrix.mapRect(rfArrow);
        }

        rf.union(rfArrow);

        rf.left -= 2 * strokeWidth;
        rf.right += 2 * strokeWidth;
        rf.top -= 2 * strokeWidth;
        rf.bottom += 2 * strokeWidth;
        return rf;
    }

    public float getLineLength() {
        // Measures the distance between the display points after transformEnd, not between the raw
        // drawing points.
        if (null != transformedPoint[0] && null != transformedPoint[1]) {
            return (new PointF(transformedPoint[0].x - transformedPoint[1].x, transformedPoint[0].y - transformedPoint[1].y)).length();
        }

        return 0;
    }

    public PointF getPoint(int index) {
        return points[index];
    }

    public LineType getLineType() {
        return lineType;
    }

    public void setLineType(LineType sLineType) {
        lineType = sLineType;
    }

    @Override
    public Map<String, Object> getProps() {
        Map<String, Object> map = super.getProps();
        // Color is read from the arrow paint; every shown color setter writes both paints, so it
        // matches the line color.
        map.put("color", Utils.toHexWithAlpha(toDrawArrowPaint.getColor()));
        map.put("alpha", alpha);
        map.put("lineType", lineType);
        return map;
    }

    public int getStrokeColor() {
        return paintLine.getColor();
    }

    public float getStrokeSize() {
        return paintLine.getStrokeWidth();
    }

    @Override
    public int getType() {
        return MSGraphicType.TYPE_ARROWLINE;
    }

    public PointF[] getTransformedPoint() {
        return transformedPoint;
    }

    @Override
    public boolean intersect(PointF sFrom, PointF sTo) {
        // Segment crossing against the transformed ends, for example an eraser stroke from sFrom
        // to sTo.
        return MathUtils.isLineCross(sFrom, sTo, transformedPoint[0], transformedPoint[1]);
    }

    @Override
    public boolean intersect(Region region) {
        // Only the two endpoints are tested, truncated to int. A region crossing the middle of the
        // line without holding either end returns false.
        return region.contains((int) this.transformedPoint[0].x, (int) this.transformedPoint[0].y) || region.contains((int) this.transformedPoint[1].x, (int) this.transformedPoint[1].y);
    }

    @Override
    public void modify(Map<String, Object> sMapArgs) {
        super.modify(sMapArgs);
        if (sMapArgs.containsKey("color")) {
            // When the value cannot be parsed, Utils.parseColor is given -1 as its fallback.
            int color = Utils.parseColor(sMapArgs.get("color"), -1);

            toDrawArrowPaint.setColor(color);
            paintLine.setColor(color);
        }

        if (sMapArgs.containsKey("lineType")) {
            Object objLineType = sMapArgs.get("lineType");
            setLineType(LineType.fromObject(objLineType));
        }

        if (sMapArgs.containsKey("alpha")) {
            // The value must be an Integer object; a value of another type makes this cast throw.
            alpha = (Integer) sMapArgs.get("alpha");
        }
    }

    @Override
    public void updateSizeAfterCanvasSizeChanged(int width, int height) {
        MSWBLogger.e(MSWBLogType.WB_ERROR, "MSGraphic", "legacy_log_e", "updateSizeAfterCanvasSizeChanged");
        int sizeDrawerWidth = GlobalDataManager.getInstance().getDrawerWidth();
        int sizeDrawerHeight = GlobalDataManager.getInstance().getDrawerHeight();

        //保持相对比例关系
        float scaleWidth = (float) getOriginDrawerSize().getWidth() / GlobalDataManager.getInstance().getRemoteOriginDrawerWidth();
        float scaleHeight = (float) getOriginDrawerSize().getHeight() / GlobalDataManager.getInstance().getRemoteOriginDrawerHeight();

        // A zero scale or drawer size means the sizes are not known yet, so the points are left
        // unchanged.
        if (scaleWidth == 0 || scaleHeight == 0 || sizeDrawerWidth == 0 || sizeDrawerHeight == 0) {
            return;
        }

        PointF p1 = this.getOriginPoints(0);
        PointF p2 = this.getOriginPoints(1);
        PointF p11 = new PointF(p1.x * scaleWidth * sizeDrawerWidth, p1.y * scaleHeight * sizeDrawerHeight);
        PointF p22 = new PointF(p2.x * scaleWidth * sizeDrawerWidth, p2.y * scaleHeight * sizeDrawerHeight);

        this.setPathPoint(0, p11);
        this.setPathPoint(1, p22);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Alpha is applied to both paints right before drawing so a changed alpha takes effect on
        // the next frame.
        paintLine.setAlpha(alpha);
        toDrawArrowPaint.setAlpha(alpha);

        canvas.drawPath(toDrawPath, paintLine);
        canvas.drawPath(toDrawArrowPath, toDrawArrowPaint);
    }

    @Override
    public void reload() {

    }

    public void setPathPoint(int nIndex, PointF point) {
        // Only the four arrow types build paths. With any other type, including the default LINE,
        // nothing is stored and only an error is logged, so setLineType must come first.
        if (lineType == LineType.SOLID_SINGLE) {
            setSolidSingleArrow(nIndex, point);
        } else if (lineType == LineType.SOLID_DOUBLE) {
            setSolidDoubleArrow(nIndex, point);
        } else if (lineType == LineType.HOLLOW_SINGLE) {
            setHollowSingleArrow(nIndex, point);
        } else if (lineType == LineType.HOLLOW_DOUBLE) {
            setHollowDoubleArrow(nIndex, point);
        } else {
            MSWBLogger.e(MSWBLogType.WB_ERROR, "MSGraphic", "legacy_log_e", "错误的箭头类型!!");
        }
    }

    public void setPathOriginPoint(int nIndex, PointF point) {
        originPoints[nIndex] = point;
    }

    public PointF getOriginPoints(int nIndex) {
        return originPoints[nIndex];
    }

    private void setHollowSingleArrow(int nIndex, PointF fPoint) {
        //画点
        points[nIndex] = fPoint;
        //用于显示的，还要乘上缩放/平移矩阵
        transformedPoint[nIndex] = new PointF(fPoint.x, fPoint.y);

        //画直线
        toDrawPath.reset();
        toDrawPath.moveTo(points[0].x, points[0].y);
        toDrawPath.lineTo(points[1].x, points[1].y);

        //空心箭头
        //1.箭头基于直线长度计算
        toDrawArrowPath.reset();
        float fHollowHeadSize = MSArrowUtils.getArrowSize(paintLine.getStrokeWidth());
        PointF ptDiff = new PointF(points[0].x - points[1].x, points[0].y - points[1].y);
        float lineLength = ptDiff.length();
        // The point on the line at head length back from points[1] toward points[0]. For example,
        // with points[0]=(0,0), points[1]=(100,0) and a head size of 20, ptDiff is (-100,0), its
        // length is 100, and ptHollow is (80,0).
        PointF ptHollow = new PointF(points[1].x + fHollowHeadSize / lineLength * ptDiff.x,
                                     points[1].y + fHollowHeadSize / lineLength * ptDiff.y);
        //2.箭头旋转
        float fHollowHeadPtsOut[] = new float[2];
        Matrix mtxLine = new Matrix();
        // Rotating ptHollow by plus and minus 30 degrees about the tip gives the two wing ends,
        // about (82.68, 10) and (82.68, -10) in the example above.
        mtxLine.setRotate(30, points[1].x, points[1].y);
        mtxLine.mapPoints(fHollowHeadPtsOut, new float[] { ptHollow.x, ptHollow.y });
        PointF ptHollowHeadOut1 = new PointF(fHollowHeadPtsOut[0], fHollowHeadPtsOut[1]);
        mtxLine.setRotate(-30, points[1].x, points[1].y);
        mtxLine.mapPoints(fHollowHeadPtsOut, new float[] { ptHollow.x, ptHollow.y });
        PointF ptHollowHeadOut2 = new PointF(fHollowHeadPtsOut[0], fHollowHeadPtsOut[1]);
        //3.箭头近直线，端点箭头
        toDrawArrowPath.moveTo(points[1].x, points[1].y);
        toDrawArrowPath.lineTo(ptHollowHeadOut1.x, ptHollowHeadOut1.y);
        toDrawArrowPath.moveTo(points[1].x, points[1].y);
        toDrawArrowPath.lineTo(ptHollowHeadOut2.x, ptHollowHeadOut2.y);
    }

    private void setHollowDoubleArrow(int nIndex, PointF fPoint) {
        //画点
        this.points[nIndex] = fPoint;
        //用于显示的，还要乘上缩放/平移矩阵
        transformedPoint[nIndex] = new PointF(fPoint.x, fPoint.y);

        //画直线
        toDrawPath.reset();
        toDrawPath.moveTo(this.points[0].x, this.points[0].y);
        toDrawPath.lineTo(this.points[1].x, this.points[1].y);

        //空心箭头 1.箭头基于直线长度计算
        float fHollowHeadSize = MSArrowUtils.getArrowSize(paintLine.getStrokeWidth());
        // The shaft is rebuilt by the lines above, but the heads path must be reset here, because
        // drawOpenArrow only appends.
        toDrawArrowPath.reset();
        // The first call puts a head at points[0] and the second puts one at points[1]; both
        // append to the same path.
        drawOpenArrow(points[1], points[0], fHollowHeadSize, toDrawArrowPath);
        drawOpenArrow(points[0], points[1], fHollowHeadSize, toDrawArrowPath);
    }

    /**
     * Appends an open V with its tip at end, pointing away from start. The wing length is
     * arrowSize and each wing sits 30 degrees off the line. The path is not reset here, so callers
     * reset it first.
     */
    private void drawOpenArrow(PointF start, PointF end, float arrowSize, Path path) {
        PointF ptDiff = new PointF(start.x - end.x, start.y - end.y);
        float lineLength = ptDiff.length();

        // Steps back from end toward start by arrowSize, using the unit direction ptDiff divided
        // by its length.
        PointF ptHollow = new PointF(end.x + arrowSize / lineLength * ptDiff.x,
                end.y + arrowSize / lineLength * ptDiff.y);

        //2.箭头旋转
        float fHollowHeadPtsOut[] = new float[2];
        Matrix mtxLine = new Matrix();
        // setRotate replaces the whole matrix each time, so one Matrix serves both wing rotations.
        mtxLine.setRotate(30, end.x, end.y);
        mtxLine.mapPoints(fHollowHeadPtsOut, new float[] { ptHollow.x, ptHollow.y });
        PointF ptHollowHeadOut1 = new PointF(fHollowHeadPtsOut[0], fHollowHeadPtsOut[1]);
        mtxLine.setRotate(-30, end.x, end.y);
        mtxLine.mapPoints(fHollowHeadPtsOut, new float[] { ptHollow.x, ptHollow.y });
        PointF ptHollowHeadOut2 = new PointF(fHollowHeadPtsOut[0], fHollowHeadPtsOut[1]);
        //3.箭头近直线，端点箭头
        path.moveTo(end.x, end.y);
        path.lineTo(ptHollowHeadOut1.x, ptHollowHeadOut1.y);
        path.moveTo(end.x, end.y);
        path.lineTo(ptHollowHeadOut2.x, ptHollowHeadOut2.y);
    }

    /**
     * Builds two closed filled triangles, one at each end, around the same shaft.
     */
    private void setSolidDoubleArrow(int nIndex, PointF fPoint) {
        //画点
        points[nIndex] = fPoint;
        //用于显示的，还要乘上缩放/平移矩阵
        transformedPoint[nIndex] = new PointF(fPoint.x, fPoint.y);

        //画直线
        toDrawPath.reset();
        toDrawPath.moveTo(points[0].x, points[0].y);
        toDrawPath.lineTo(points[1].x, points[1].y);

        //实心箭头
        //1.箭头基于直线长度计算
        toDrawArrowPath.reset();
        // The head size depends only on the stroke width, not on the line length.
        float fSolidHeadSize = MSArrowUtils.getArrowSize(paintLine.getStrokeWidth());
        PointF ptDiff = new PointF(points[0].x - points[1].x, points[0].y - points[1].y);
        float lineLength = ptDiff.length();
        PointF ptSolid = new PointF(points[1].x + fSolidHeadSize / lineLength * ptDiff.x,
                                    points[1].y + fSolidHeadSize / lineLength * ptDiff.y);
        //2.箭头旋转
        float[] fSolidHeadPtsOut = new float[2];
        Matrix mtxLine = new Matrix();
        mtxLine.setRotate(30, points[1].x, points[1].y);
        mtxLine.mapPoints(fSolidHeadPtsOut, new float[] { ptSolid.x, ptSolid.y });
        PointF ptSolidHeadOut1 = new PointF(fSolidHeadPtsOut[0], fSolidHeadPtsOut[1]);
        mtxLine.setRotate(-30, points[1].x, points[1].y);
        mtxLine.mapPoints(fSolidHeadPtsOut, new float[] { ptSolid.x, ptSolid.y });
        PointF ptSolidHeadOut2 = new PointF(fSolidHeadPtsOut[0], fSolidHeadPtsOut[1]);
        //3.箭头近直线，端点箭头
        toDrawArrowPath.moveTo(ptSolidHeadOut1.x, ptSolidHeadOut1.y);
        toDrawArrowPath.lineTo(points[1].x, points[1].y);
        toDrawArrowPath.lineTo(ptSolidHeadOut2.x, ptSolidHeadOut2.y);
        toDrawArrowPath.close();

        //开始边端的箭头
        //参照前端箭头的逻辑计算
        PointF ptBeginSolid = new PointF(points[0].x - fSolidHeadSize / lineLength * ptDiff.x,
                                         points[0].y - fSolidHeadSize / lineLength * ptDiff.y);
        float[] fHeadPtsOutBegin = new float[2];
        // The same matrix is reused; setRotate discards the earlier rotation about points[1].
        mtxLine.setRotate(30, points[0].x, points[0].y);
        mtxLine.mapPoints(fHeadPtsOutBegin, new float[] { ptBeginSolid.x, ptBeginSolid.y });
        PointF ptSolidHeadBegin1 = new PointF(fHeadPtsOutBegin[0], fHeadPtsOutBegin[1]);
        mtxLine.setRotate(-30, points[0].x, points[0].y);
        mtxLine.mapPoints(fHeadPtsOutBegin, new float[] { ptBeginSolid.x, ptBeginSolid.y });
        PointF ptSolidHeadBegin2 = new PointF(fHeadPtsOutBegin[0], fHeadPtsOutBegin[1]);
        //3.箭头近直线，端点箭头
        toDrawArrowPath.moveTo(ptSolidHeadBegin1.x, ptSolidHeadBegin1.y);
        toDrawArrowPath.lineTo(points[0].x, points[0].y);
        toDrawArrowPath.lineTo(ptSolidHeadBegin2.x, ptSolidHeadBegin2.y);
        toDrawArrowPath.close();
    }

    /**
     * Builds a single closed triangle at points[1]; points[0] is a plain line end.
     */
    private void setSolidSingleArrow(int nIndex, PointF fPoint) {
        //画点
        points[nIndex] = fPoint;
        //用于显示的，还要乘上缩放/平移矩阵
        transformedPoint[nIndex] = new PointF(fPoint.x, fPoint.y);

        //画直线
        toDrawPath.reset();
        toDrawPath.moveTo(points[0].x, points[0].y);
        toDrawPath.lineTo(points[1].x, points[1].y);

        //实心箭头
        //1.箭头基于直线长度计算
        toDrawArrowPath.reset();
        //保持箭头固定大小
        float fSolidHeadSize = MSArrowUtils.getArrowSize(paintLine.getStrokeWidth());
        PointF ptDiff = new PointF(points[0].x - points[1].x, points[0].y - points[1].y);
        float lineLength = ptDiff.length();
        PointF ptSolid = new PointF(points[1].x + fSolidHeadSize / lineLength * ptDiff.x,
                                    points[1].y + fSolidHeadSize / lineLength * ptDiff.y);

        //2.箭头旋转
        float[] fSolidHeadPtsOut = { ptSolid.x, ptSolid.y };
        Matrix mtxLine = new Matrix();
        mtxLine.setRotate(30, points[1].x, points[1].y);
        // Maps the array in place, which overwrites ptSolid's coordinates with the first wing
        // point.
        mtxLine.mapPoints(fSolidHeadPtsOut);
        PointF ptSolidHeadOut1 = new PointF(fSolidHeadPtsOut[0], fSolidHeadPtsOut[1]);

        mtxLine.setRotate(-30, points[1].x, points[1].y);
        // The base point is written back before the second rotation, because the previous in-place
        // mapping replaced it.
        fSolidHeadPtsOut[0] = ptSolid.x;
        fSolidHeadPtsOut[1] = ptSolid.y;
        mtxLine.mapPoints(fSolidHeadPtsOut);
        PointF ptSolidHeadOut2 = new PointF(fSolidHeadPtsOut[0], fSolidHeadPtsOut[1]);

        //3.箭头近直线，端点箭头
        toDrawArrowPath.moveTo(ptSolidHeadOut1.x, ptSolidHeadOut1.y);
        toDrawArrowPath.lineTo(points[1].x, points[1].y);
        toDrawArrowPath.lineTo(ptSolidHeadOut2.x, ptSolidHeadOut2.y);
        toDrawArrowPath.close();
    }

    public void setStrokeColor(int nColor) {
        // Both paints get the color so the shaft and the heads always match.
        paintLine.setColor(nColor);
        toDrawArrowPaint.setColor(nColor);
    }

    public void setStrokeSize(float fWidth) {
        // The arrow paint shares the width so the triangle outline matches the shaft. Existing
        // paths keep their head size until setPathPoint rebuilds them.
        paintLine.setStrokeWidth(fWidth);
        toDrawArrowPaint.setStrokeWidth(fWidth);
    }

    @Override
    public void snapShot(Canvas canvas) {
        draw(canvas);
    }

    @Override
    public void transformEnd() {
        //这里算一下绘图用的 坐标点
        if (points.length <= 0) {
            return;
        }
        // Only the two ends are mapped; the paths stay in drawing coordinates, and getBound maps
        // them itself.
        float[] fActualPoints = { points[0].x, points[0].y, points[1].x, points[1].y };

        // With no matrix, the display points keep the unmapped copies made by setPathPoint.
        if ((null != transformedPoint) && (null != transformMatrix)) {
            transformMatrix.mapPoints(fActualPoints);

            transformedPoint[0] = new PointF(fActualPoints[0], fActualPoints[1]);
            transformedPoint[1] = new PointF(fActualPoints[2], fActualPoints[3]);
        }
    }

    /**
     * 作为整体绘图时，保证够小能绘制
     * */
    public float getInvalidateLength() {
        // Delegates to MSArrowUtils, passing the current stroke width and line type.
        return MSArrowUtils.getMinimumDrawableLength(paintLine.getStrokeWidth(), lineType);
    }

    @Override
    public void unload() {

    }

    @Override
    public void addChild(MSGraphic graphic) {

    }

    /**
     * Reports a hit in two ways: a rectangle corner lies within half the stroke width of the
     * segment, or a rectangle edge crosses the segment. Both tests use the transformed ends with
     * the stroke width unscaled.
     */
    public boolean isTouchRectIntersectWithLine(RectF touchRect) {
        float strokeWidth = paintLine.getStrokeWidth();
        PointF start = transformedPoint[0];
        PointF end = transformedPoint[1];

        // 触摸框四个角的点
        PointF[] touchCorners = {
            new PointF(touchRect.left, touchRect.top),
            new PointF(touchRect.right, touchRect.top),
            new PointF(touchRect.left, touchRect.bottom),
            new PointF(touchRect.right, touchRect.bottom)
        };

        // 检查每个点是否在线段的宽度范围内
        for (PointF corner : touchCorners) {
            // 计算点到直线的距离
            float A = end.y - start.y;
            // These are the coefficients of the line equation A·x + B·y + C = 0 through both ends.
            // For example, with start (0,0) and end (10,0), A=0, B=-10 and C=0, so the corner
            // (5,1) lies at |−10|/10 = 1 from the line.
            float B = start.x - end.x;
            float C = end.x * start.y - start.x * end.y;
            float distance = Math.abs(A * corner.x + B * corner.y + C) / (float) Math.sqrt(A * A + B * B);

            // 检查点是否在线段的范围内
            boolean isWithinLineSegment = corner.x >= Math.min(start.x, end.x) && corner.x <= Math.max(start.x, end.x) &&
                                          corner.y >= Math.min(start.y, end.y) && corner.y <= Math.max(start.y, end.y);

            // 如果距离小于线宽的一半，且在线段的范围内，则认为点在线段上
            if (distance <= strokeWidth / 2 && isWithinLineSegment) {
                return true;
            }
        }

        // 检查触摸框边界是否与线段相交
        PointF[] touchEdges = {
            new PointF(touchRect.left, touchRect.top),
            new PointF(touchRect.right, touchRect.top),
            new PointF(touchRect.right, touchRect.bottom),
            new PointF(touchRect.left, touchRect.bottom)
        };

        // The edges run around the rectangle in order, and (i + 1) % 4 wraps the last edge back to
        // the first corner.
        for (int i = 0; i < 4; i++) {
            PointF p1 = touchEdges[i];
            PointF p2 = touchEdges[(i + 1) % 4];

            // The segments cross when each one's ends fall on opposite sides of the other, judged
            // by orientation sign. Collinear touching gives equal signs and counts as no crossing.
            if (isCCW(start, p1, p2) != isCCW(end, p1, p2) && isCCW(start, end, p1) != isCCW(start, end, p2)) {
                return true;
            }
        }

        return false;
    }

    private boolean isCCW(PointF A, PointF B, PointF C) {
        // Compares the two cross-product terms; true when A, B and C turn counter-clockwise in
        // y-up terms. In screen coordinates with y pointing down, the visual turn is reversed.
        return (C.y - A.y) * (B.x - A.x) > (B.y - A.y) * (C.x - A.x);
    }

    @Override
    public int getGraphicColor() {
        // Returns -1 when there is no paint.
        return paintLine == null ? -1 : paintLine.getColor();
    }

    @Override
    public void setGraphicColor(int color) {
        if (null != paintLine) {
            paintLine.setColor(color);
        }

        if (null != toDrawArrowPaint) {
            toDrawArrowPaint.setColor(color);
        }
    }

    @Override
    public boolean isCollidingWith(RectF rect) {
        // Uses the same corner and edge test as touch selection, so a rectangle that holds the
        // whole segment without touching it at a corner or edge gives no collision.
        return isTouchRectIntersectWithLine(rect);
    }

    @Override
    public void updateFrame4CanvasSizeChanged(int width, int height) {
        MSWBLogger.e(MSWBLogType.WB_ERROR, "MSGraphic", "legacy_log_e", "updateFrame4CanvasSizeChanged");
        int sizeDrawerWidth = GlobalDataManager.getInstance().getDrawerWidth();
        int sizeDrawerHeight = GlobalDataManager.getInstance().getDrawerHeight();

        //保持相对比例关系
        float scaleWidth = (float) getOriginDrawerSize().getWidth() / width;
        float scaleHeight = (float) getOriginDrawerSize().getHeight() / height;

        if (scaleWidth == 0 || scaleHeight == 0 || sizeDrawerWidth == 0 || sizeDrawerHeight == 0) {
            return;
        }

        PointF p1 = this.getOriginPoints(0);
        PointF p2 = this.getOriginPoints(1);
        PointF p11 = new PointF(p1.x * scaleWidth * sizeDrawerWidth, p1.y * scaleHeight * sizeDrawerHeight);
        PointF p22 = new PointF(p2.x * scaleWidth * sizeDrawerWidth, p2.y * scaleHeight * sizeDrawerHeight);

        this.setPathPoint(0, p11);
        this.setPathPoint(1, p22);
        this.transformEnd();
    }

    @Override
    public void resetTransformState() {
        // Resets both matrices to identity without remapping the endpoints, so the display points
        // keep their old values until transformEnd runs.
        if (transformMatrix != null) {
            transformMatrix.reset();
        }
        if (relativeMatrix != null) {
            relativeMatrix.reset();
        }
    }
}
