/*
 * Builds a fountain-pen stroke as filled outline paths rather than stroked lines. moveTo draws a
 * small rounded triangular nib at the pen-down point, sized by pen size and optional pressure, and
 * keeps its three vertices in prevPointArray. end joins the edge of that nib named by
 * lastUsePointIndex1/2 to the matching edge of the triangle in lastPointArray and closes the shape
 * with a cubic cap. getSelectedLineIndex derives such an index pair from two triangles. Each new
 * shape goes both into the shared toDrawPath, which getBound measures, and into the current path
 * list that swapPaths rotates into lastToDrawPaths.
 */
package com.gartanix.mswbframework.graphic.pen;

import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;

import com.gartanix.mswbframework.graphic.PenPoint;

import java.util.ArrayList;

public class FountainPen extends Pen {
    public static final String TAG = "BrushPenWithBezier";

    private static final float MAX_LENGTH = 6.0f;
    /**
     * Incremented once per moveTo call.
     */
    private int count;
    private float penSize;
    /**
     * Centre of the latest pen-down, held as a new PointF rather than the caller's point.
     */
    private PointF lastPenPoint;
    /**
     * Index pair last used for a connecting triangle. end draws that triangle only when the
     * current pair differs from this one; -1 means unset.
     */
    private int lastPlUsePointIndex1 = -1;
    private int lastPlUsePointIndex2 = -1;
    /**
     * Vertices of the newest triangle. Entry i here matches corner i of prevPointArray.
     */
    private PointF[] lastPointArray = new PointF[3];

    private int lastUsePointIndex1 = -1;
    private int lastUsePointIndex2 = -1;

    /**
     * Vertices of the previous nib, stored by moveTo in the order pointOne, pointTwo, pointThree.
     */
    private PointF[] prevPointArray = new PointF[3];

    public FountainPen() {
        count = 0;
        lastPenPoint = null;
    }

    private float getLineLength(PointF start, PointF end) {
        return (new PointF(end.x - start.x, end.y - start.y)).length();
    }

    /**
     * Scales the vector start→end to the given length, moves end by that vector in place, and
     * returns it. If start equals end, the float division yields NaN rather than throwing.
     */
    private PointF getUnitVector(PointF start, PointF end, float length) {
        PointF unitVector = new PointF(end.x - start.x, end.y - start.y);
        float lineLength = unitVector.length();
        unitVector.x = (unitVector.x * length) / lineLength;
        unitVector.y = (unitVector.y * length) / lineLength;
        end.x += unitVector.x;
        end.y += unitVector.y;
        return unitVector;
    }

    @Override
    public void end() {
        // Drawing needs both triangles and a chosen edge; otherwise end adds nothing.
        if (lastPointArray[0] == null || lastPointArray[1] == null || lastPointArray[2] == null) return;
        if (lastUsePointIndex1 == -1 || lastUsePointIndex2 == -1) return;

        if (lastPlUsePointIndex1 != lastUsePointIndex1 || lastPlUsePointIndex2 != lastUsePointIndex2) {
            Path prePath = new Path();
            // 添加以上一次末端的点为中心构建一个三角面
            prePath.moveTo(prevPointArray[lastUsePointIndex1].x, prevPointArray[lastUsePointIndex1].y);
            prePath.lineTo(prevPointArray[lastUsePointIndex2].x, prevPointArray[lastUsePointIndex2].y);
            // The modulo wraps the third vertex, so pair (1,2) closes through vertex 0.
            prePath.lineTo(prevPointArray[(lastUsePointIndex2 + 1) % 3].x, prevPointArray[(lastUsePointIndex2 + 1) % 3].y);
            prePath.close();
            toDrawPath.addPath(prePath);
            getCurrentToDrawPath().add(prePath);
        }

        // Each corner is extrapolated past the newest triangle by mirroring the old corner. For
        // example, prev (0,0) and last (2,1) give (4,2).
        PointF startExpectPoint1 = new PointF(lastPointArray[lastUsePointIndex1].x - prevPointArray[lastUsePointIndex1].x,
                lastPointArray[lastUsePointIndex1].y - prevPointArray[lastUsePointIndex1].y);
        PointF startExpectPoint2 = new PointF(lastPointArray[lastUsePointIndex2].x - prevPointArray[lastUsePointIndex2].x,
                lastPointArray[lastUsePointIndex2].y - prevPointArray[lastUsePointIndex2].y);
        startExpectPoint1 = new PointF(lastPointArray[lastUsePointIndex1].x + startExpectPoint1.x,
                lastPointArray[lastUsePointIndex1].y + startExpectPoint1.y);
        startExpectPoint2 = new PointF(lastPointArray[lastUsePointIndex2].x + startExpectPoint2.x,
                lastPointArray[lastUsePointIndex2].y + startExpectPoint2.y);
        Path path = new Path();
        // Outline: old edge, over to the new corner 2, a cubic cap back to the new corner 1, then
        // close onto the old edge.
        path.moveTo(prevPointArray[lastUsePointIndex1].x, prevPointArray[lastUsePointIndex1].y);
        path.lineTo(prevPointArray[lastUsePointIndex2].x, prevPointArray[lastUsePointIndex2].y);
        path.lineTo(lastPointArray[lastUsePointIndex2].x, lastPointArray[lastUsePointIndex2].y);
        // Using the extrapolated points as controls makes the cap bulge outward along the stroke
        // direction.
        path.cubicTo(startExpectPoint2.x, startExpectPoint2.y, startExpectPoint1.x, startExpectPoint1.y,
                lastPointArray[lastUsePointIndex1].x, lastPointArray[lastUsePointIndex1].y);
        path.lineTo(prevPointArray[lastUsePointIndex1].x, prevPointArray[lastUsePointIndex1].y);
        path.close();
        toDrawPath.addPath(path);
        getCurrentToDrawPath().add(path);
    }

    @Override
    public RectF getBound() {
        RectF boundingRect = new RectF();
        toDrawPath.computeBounds(boundingRect, true);
        // Pads the exact bounds by 2 on each side, so (10,10,20,20) becomes (8,8,22,22).
        boundingRect.left -= 2.0f;
        boundingRect.right += 2.0f;
        boundingRect.top -= 2.0f;
        boundingRect.bottom += 2.0f;
        return boundingRect;
    }

    @Override
    public float getPenSize() {
        return penSize;
    }

    @Override
    public float getPressureSize() {
        return 0.0f;
    }

    /**
     * For each edge i→i+1 of prePointArray, checks the sign of the cross product with
     * lastPointArray[i] and returns the vertex pair of the flagged edge. If two edges are flagged,
     * the pair is the two vertices other than the corner they share. If none is flagged, the
     * result is {-1,-1}.
     */
    public int[] getSelectedLineIndex(PointF[] prePointArray, PointF[] lastPointArray) {
        int[] selectedLine = new int[]{-1, -1};

        PointF line0 = new PointF(prePointArray[1].x - prePointArray[0].x, prePointArray[1].y - prePointArray[0].y);
        PointF point0 = new PointF(lastPointArray[0].x - prePointArray[0].x, lastPointArray[0].y - prePointArray[0].y);
        // A negative value means point i lies on the negative-turn side of that edge.
        if (line0.x * point0.y - line0.y * point0.x < 0) {
            selectedLine[0] = 0;
            selectedLine[1] = 1;
        }

        PointF line1 = new PointF(prePointArray[2].x - prePointArray[1].x, prePointArray[2].y - prePointArray[1].y);
        PointF point1 = new PointF(lastPointArray[1].x - prePointArray[1].x, lastPointArray[1].y - prePointArray[1].y);
        if (line1.x * point1.y - line1.y * point1.x < 0) {
            if (selectedLine[0] == -1) {
                selectedLine[0] = 1;
                selectedLine[1] = 2;
            } else {
                // Edges 0 and 1 share vertex 1, so the pair becomes {0,2}.
                selectedLine[0] = 0;
                selectedLine[1] = 2;
            }
        }

        PointF line2 = new PointF(prePointArray[0].x - prePointArray[2].x, prePointArray[0].y - prePointArray[2].y);
        PointF point2 = new PointF(lastPointArray[2].x - prePointArray[2].x, lastPointArray[2].y - prePointArray[2].y);
        if (line2.x * point2.y - line2.y * point2.x < 0) {
            if (selectedLine[0] == -1) {
                selectedLine[0] = 2;
                selectedLine[1] = 0;
            } else if (selectedLine[0] == 0) {
                // Edges 0 and 2 share vertex 0, so the pair becomes {2,1}. This also holds when
                // all three edges are flagged, since {0,2} is replaced here.
                selectedLine[0] = 2;
                selectedLine[1] = 1;
            } else {
                // Edges 1 and 2 share vertex 2, so the pair becomes {1,0}.
                selectedLine[0] = 1;
                selectedLine[1] = 0;
            }
        }

        return selectedLine;
    }

    @Override
    public int getType() {
        return 1;
    }

    @Override
    public RectF lineTo(PenPoint point) {
        return new RectF();
    }

    @Override
    public RectF moveTo(PenPoint point) {
        // 在落笔处绘制一个三角形的笔尖形状
        float halfPenSize = penSize / 2;
        // Pressure scales the nib. For example, penSize 10 and pressure 0.6 give a half size of 3.
        if (point.pressure != null) {
            halfPenSize = (point.pressure * penSize) / 2;
        }
        // With a half size of 3 at (100,100), the corners are (97,97), (98.05,101.95) and
        // (100.45,100.45).
        PointF pointOne = new PointF(point.point.x - halfPenSize, point.point.y - halfPenSize);
        PointF pointTwo = new PointF(point.point.x - 0.65f * halfPenSize, point.point.y + 0.65f * halfPenSize);
        PointF pointThree = new PointF(point.point.x + 0.15f * halfPenSize, point.point.y + 0.15f * halfPenSize);

        lastPenPoint = new PointF(point.point.x, point.point.y);
        Path path = new Path();
        path.moveTo(pointOne.x, pointOne.y);
        // Each quadTo uses a corner built from the two endpoints' coordinates as its control
        // point, which rounds the triangle's sides.
        path.quadTo(pointOne.x, pointTwo.y, pointTwo.x, pointTwo.y);
        path.quadTo(pointThree.x, pointTwo.y, pointThree.x, pointThree.y);
        path.quadTo(pointThree.x, pointOne.y, pointOne.x, pointOne.y);
        path.close();
        toDrawPath.addPath(path);
        getCurrentToDrawPath().add(path);

        // These vertices become the previous triangle that end connects from.
        prevPointArray[0] = pointOne;
        prevPointArray[1] = pointTwo;
        prevPointArray[2] = pointThree;
        RectF boundingRect = new RectF();
        // Only this nib's bounds are returned, not the whole stroke's.
        path.computeBounds(boundingRect, true);
        count++;
        return boundingRect;
    }

    @Override
    public void setPenSize(float size) {
        this.penSize = size;
    }

    @Override
    public void setPressureSize(float size) {
    }

    @Override
    public void swapPaths() {
        ArrayList<Path> arrayList = new ArrayList<>();
        // The current list is kept as lastToDrawPaths and replaced by a fresh empty list.
        lastToDrawPaths = currentToDrawPath;
        currentToDrawPath = arrayList;
    }
}
