/*
 * Builds a pressure-sized stroke out of filled shapes rather than a line. moveTo draws a small
 * closed blob sized from penSize and the point's pressure and records its three corners in
 * prevPointArray. end joins prevPointArray to lastPointArray with a triangle and a curved band,
 * but only once lastPointArray is full and both lastUse indices are set; getSelectedLineIndex
 * picks such index pairs from two triangles. lineTo adds nothing. Each shape is added to
 * toDrawPath, to the current-to-draw list and to mPaths.
 */
package com.gartanix.mswbframework.graphic.pen;

import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;

import com.gartanix.mswbframework.graphic.PenPoint;

import java.util.ArrayList;
import java.util.List;

public class PressuresPen extends Pen {

    private static final String TAG = "PressuresPen";
    private static final float MAX_LENGTH = 6.0F;
    private boolean isMoved = false;
    private PointF lastPenPoint = null;
    /**
     * Compared with the lastUse pair in end; when both pairs match, the triangle step is skipped.
     * A value of -1 means unset.
     */
    private int lastPlUsePointIndex1 = -1;
    private int lastPlUsePointIndex2 = -1;
    /**
     * Vertices of the newer triangle, matched by index with prevPointArray, so vertex i of one
     * array pairs with vertex i of the other.
     */
    private PointF[] lastPointArray = new PointF[3];
    /**
     * Indices of the chosen edge endpoints; end does nothing while either one is -1.
     */
    private int lastUsePointIndex1 = -1;
    private int lastUsePointIndex2 = -1;
    private List<Path> mPaths = new ArrayList<>();
    private float penSize;
    private float pressureSize = 0.3F;
    private PointF[] prevPointArray = new PointF[3];

    /**
     * Raises pressure to at least half of pressureSize: with the default 0.3, 0.1 becomes 0.15 and
     * 0.2 stays 0.2.
     */
    private float PressureCorrect(float pressure) {
        float base = pressureSize;
        return pressure < base / 2 ? base / 2 : pressure;
    }

    /**
     * Restituisce il valore di pressure passato come parametro, se non minore della pressure size, mentre in caso contrario restituisce il valore di pressure size.
     * Se il valore di pressure passato è maggiore o uguale a 0.5 allora restituisce 0.6
     *
     * @param pressure
     * @return pressure size
     */
    private float PressureCorrect2(float pressure) {
        // The lower bound is checked first; with the default pressureSize 0.3, pressure 0.2 gives
        // 0.3, 0.4 stays 0.4 and 0.7 gives 0.6.
        if(pressure < pressureSize)
            return pressureSize;

        if(pressure >= 0.5)
            return 0.6f;

        return pressure;
    }

    private float getLineLength(PointF o1, PointF o2) {
        PointF o3 = new PointF(o2.x - o1.x, o2.y - o1.y);
        return o3.length();
    }

    //用o1和o2构造一个单位向量，然后在o2位置加上单位向量*target_len的长度
    private PointF getUnitVector(PointF o1, PointF o2, float target_len) {
        // o2 is modified in place and the returned offset is the added vector; if o1 equals o2,
        // len is 0 and the float division writes NaN into o2.
        PointF o3 = new PointF(o2.x - o1.x, o2.y - o1.y);
        float len = o3.length();
        o3.x = o3.x * target_len / len;
        o3.y = o3.y * target_len / len;
        o2.x += o3.x;
        o2.y += o3.y;
        return o3;
    }

    public void clear() {
        super.clear();
        this.mPaths.clear();
    }

    public void end() {
        if (lastPointArray[0] != null && this.lastPointArray[1] != null && this.lastPointArray[2] != null && lastUsePointIndex1 != -1 && lastUsePointIndex2 != -1) {
            if (!(this.lastPlUsePointIndex1 == lastUsePointIndex1 && this.lastPlUsePointIndex2 == lastUsePointIndex2)) {
                // Triangle from the chosen edge of the previous corners to the corner after i2,
                // wrapping with %3; indices 0 and 1 add corner 2.
                Path tempPath = new Path();
                tempPath.moveTo(prevPointArray[lastUsePointIndex1].x, prevPointArray[lastUsePointIndex1].y);
                tempPath.lineTo(prevPointArray[lastUsePointIndex2].x, prevPointArray[lastUsePointIndex2].y);
                tempPath.lineTo(prevPointArray[(lastUsePointIndex2 + 1) % 3].x, prevPointArray[(lastUsePointIndex2 + 1) % 3].y);
                tempPath.close();
                toDrawPath.addPath(tempPath);
                getCurrentToDrawPath().add(tempPath);
                this.mPaths.add(tempPath);
            }
            // Each control point extends its vertex by the same prev-to-last offset again, cp =
            // last + (last - prev): prev (0,0) and last (2,0) give (4,0), so the closing curve
            // bulges beyond the new edge.
            PointF linePointo_o1 = new PointF(lastPointArray[lastUsePointIndex1].x - prevPointArray[lastUsePointIndex1].x, lastPointArray[lastUsePointIndex1].y - prevPointArray[lastUsePointIndex1].y);
            PointF linePointo_o2 = new PointF(lastPointArray[lastUsePointIndex2].x - prevPointArray[lastUsePointIndex2].x, lastPointArray[lastUsePointIndex2].y - prevPointArray[lastUsePointIndex2].y);
            PointF cp1 = new PointF(lastPointArray[lastUsePointIndex1].x + linePointo_o1.x, lastPointArray[lastUsePointIndex1].y + linePointo_o1.y);
            PointF cp2 = new PointF(lastPointArray[lastUsePointIndex2].x + linePointo_o2.x, lastPointArray[lastUsePointIndex2].y + linePointo_o2.y);
            // Band from the previous edge to the new one; its far edge runs from vertex i2 to
            // vertex i1 through cp2 then cp1, so each control point sits beside its own endpoint.
            Path tempPath2 = new Path();
            tempPath2.moveTo(prevPointArray[lastUsePointIndex1].x, prevPointArray[lastUsePointIndex1].y);
            tempPath2.lineTo(prevPointArray[lastUsePointIndex2].x, prevPointArray[lastUsePointIndex2].y);
            tempPath2.lineTo(lastPointArray[lastUsePointIndex2].x, lastPointArray[lastUsePointIndex2].y);
            tempPath2.cubicTo(cp2.x, cp2.y, cp1.x, cp1.y, lastPointArray[lastUsePointIndex1].x, lastPointArray[lastUsePointIndex1].y);
            tempPath2.lineTo(prevPointArray[lastUsePointIndex1].x, prevPointArray[lastUsePointIndex1].y);
            tempPath2.close();
            toDrawPath.addPath(tempPath2);
            getCurrentToDrawPath().add(tempPath2);
            this.mPaths.add(tempPath2);
        }
    }

    @Override
    public RectF getBound() {
        RectF bound = new RectF();
        toDrawPath.computeBounds(bound, true);
        // Expand the bounding box to account for pen thickness
        bound.left -= 2;
        bound.right += 2;
        bound.top -= 2;
        bound.bottom += 2;
        return bound;
    }

    @Override
    public List<Path> getCurrentToDrawPath() {
        return super.getCurrentToDrawPath();
    }

    public List<Path> getPaths() {
        return this.mPaths;
    }

    @Override
    public float getPenSize() {
        return penSize;
    }

    @Override
    public float getPressureSize() {
        return pressureSize;
    }

    //y轴向下为正方向
    public int[] getSelectedLineIndex(PointF[] lastPointArr, PointF[] curPointArr) {
        // For each previous edge (0 to 1, 1 to 2, 2 to 0), a negative cross product with the
        // vector to the matching new vertex puts that vertex on one fixed side. Only edge 0 gives
        // {0,1}, only 1 gives {1,2}, only 2 gives {2,0}, edges 0 and 1 give {0,2}, edges 1 and 2
        // give {1,0}, edges 0 and 2 or all three give {2,1}, and none gives {-1,-1}. Both arrays
        // need three non-null points.
        int[] index = new int[]{-1, -1};
        PointF start;
        PointF end;
        float val;
        start = new PointF(lastPointArr[1].x - lastPointArr[0].x, lastPointArr[1].y - lastPointArr[0].y);
        end = new PointF(curPointArr[0].x - lastPointArr[0].x, curPointArr[0].y - lastPointArr[0].y);
        val = start.x * end.y - start.y * end.x;
        if (val < 0) {
            index[0] = 0;
            index[1] = 1;
        }
        start = new PointF(lastPointArr[2].x - lastPointArr[1].x, lastPointArr[2].y - lastPointArr[1].y);
        end = new PointF(curPointArr[1].x - lastPointArr[1].x, curPointArr[1].y - lastPointArr[1].y);
        val = start.x * end.y - start.y * end.x;
        if (val < 0) {
            if (index[0] == -1) {
                index[0] = 1;
                index[1] = 2;
            } else {
                index[0] = 0;
                index[1] = 2;
            }
        }
        start = new PointF(lastPointArr[0].x - lastPointArr[2].x, lastPointArr[0].y - lastPointArr[2].y);
        end = new PointF(curPointArr[2].x - lastPointArr[2].x, curPointArr[2].y - lastPointArr[2].y);
        val = start.x * end.y - start.y * end.x;
        if (val < 0) {
            if (index[0] == -1) {
                index[0] = 2;
                index[1] = 0;
            } else if (index[0] == 0) {
                index[0] = 2;
                index[1] = 1;
            } else {
                index[0] = 1;
                index[1] = 0;
            }
        }
        return index;
    }

    @Override
    public int getType() {
        return PenType.PRESSURES;
    }

    @Override
    public boolean isEmpty() {
        return !this.isMoved;
    }

    public RectF lineTo(PenPoint point2) {
        return new RectF();
    }

    /**
     * Starts the stroke by drawing a small pressure-sized shape at the given point.
     *
     * @param point2 the starting point
     * @return the bounds of the drawn shape
     */
    public RectF moveTo(PenPoint point2) {
        isMoved = true;
        // Half the pen size by default, or half the corrected pressure times penSize when a
        // pressure is present: penSize 20 and pressure 0.4 give 4, so a point at (100,100) yields
        // corners (96,96), (97.4,102.6) and (100.6,100.6).
        float base = penSize / 2;
        if (point2.pressure != null)
            base = 0.5f * PressureCorrect2(point2.pressure) * penSize;
        PointF point1 = new PointF(point2.point.x - base, point2.point.y - base);
        PointF point1_1 = new PointF(point2.point.x - base * 0.65f, point2.point.y + base * 0.65f);
        PointF point1_2 = new PointF(point2.point.x + base * 0.15f, point2.point.y + base * 0.15f);
        Path path = new Path();
        path.moveTo(point1.x, point1.y);
        // Each quadTo uses the axis-aligned corner between its two endpoints as the control point,
        // rounding the triangle into a blob.
        path.quadTo(point1.x, point1_1.y, point1_1.x, point1_1.y);
        path.quadTo(point1_2.x, point1_1.y, point1_2.x, point1_2.y);
        path.quadTo(point1_2.x, point1.y, point1.x, point1.y);
        path.close();
        this.toDrawPath.addPath(path);
        getCurrentToDrawPath().add(path);
        this.mPaths.add(path);
        // These corners, in this order, are the prevPointArray that end and the index pairs refer
        // to.
        this.prevPointArray[0] = point1;
        this.prevPointArray[1] = point1_1;
        this.prevPointArray[2] = point1_2;
        RectF rectF = new RectF();
        lastPenPoint = new PointF(point2.point.x, point2.point.y);
        path.computeBounds(rectF, true);
        return rectF;
    }

    @Override
    public void setPenSize(float penSize) {
        this.penSize = penSize;
    }

    @Override
    public void setPressureSize(float pressureSize) {
        // Values outside 0.1 up to but not including 1.0 are ignored and keep the current size,
        // which starts at 0.3.
        if (pressureSize >= 0.1 && pressureSize < 1.0f) {
            this.pressureSize = pressureSize;
        }
    }
}
