/*
 * Draws a variable-width ink stroke by turning each pen position into a small skewed triangle and
 * filling four-sided shapes between consecutive triangles. moveTo draws a rounded blob for the
 * first triangle and stores it in prevPointArray. Each lineTo builds the new triangle, takes
 * midpoints toward the previous one, picks one edge of each triangle with getSelectedLineIndex,
 * and fills the region between those edges with straight, quadratic or cubic sides. Every filled
 * piece is appended both to toDrawPath and to the current path list, and the three point arrays
 * plus four index fields carry state from one call to the next. end() closes the stroke with a
 * curved cap extrapolated from the last two triangles, so the expected order is moveTo, then
 * lineTo calls, then end.
 */
package com.gartanix.mswbframework.graphic.pen;

import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;

import com.gartanix.mswbframework.graphic.PenPoint;
import com.gartanix.mswbframework.log.MSWBLogType;
import com.gartanix.mswbframework.log.MSWBLogger;
import com.gartanix.mswbframework.utils.MathUtils;

import java.util.ArrayList;

/**
 * 描述:此类表示一个Fountain加速度笔
 */

public class FountainPenWithSpeed extends Pen {
    public static final String TAG = "FountainPenWithSpeed";
    /**
     * Base diameter of the triangle; half of it is the radius used in moveTo and lineTo unless
     * pressure scales it.
     */
    private float penSize;
    /**
     * Last accepted pen position; moveTo sets it and lineTo needs it non-null, skipping points
     * that fall on the same integer pixel.
     */
    private PointF lastPenPoint = null;
    /**
     * Edge pair chosen between prevPointArray and lastPointArray in the latest drawing lineTo;
     * end() compares it with lastUsePointIndex1/2.
     */
    private int lastPlUsePointIndex1 = -1;
    private int lastPlUsePointIndex2 = -1;
    /**
     * Triangle of the newest pen position; any null slot means lineTo has no previous triangle yet
     * and will only store the new one.
     */
    private PointF[] lastPointArray = new PointF[3];
    /**
     * Edge pair chosen between lastPointArray and the new midpoints in the latest drawing lineTo;
     * stays -1 until a lineTo draws.
     */
    private int lastUsePointIndex1 = -1;
    private int lastUsePointIndex2 = -1;
    /**
     * Extra multiplier on pen pressure; it is only set here, so pressure alone scales the radius.
     */
    private float pressureValue = 1.0f;
    /**
     * Triangle the next fill starts from: the moveTo triangle at first, then the midpoint triangle
     * from each drawing lineTo.
     */
    private PointF[] prevPointArray = new PointF[3];

    /**
     * Farthest an edge intersection may sit from its midpoint vertex before lineTo replaces that
     * quadratic side with a cubic one.
     */
    private static final float MAX_LENGTH = 6;

    private float getLineLength(PointF p1, PointF p2) {
        PointF line = new PointF(p2.x - p1.x, p2.y - p1.y);
        return line.length();
    }

    /**
     * Moves p1 in place by size units toward p2 and returns the same object. When both points
     * coincide the length is 0, the step stays zero and p1 is unchanged. Example: p1 (0,0), p2
     * (3,4), size 10 gives (6,8).
     */
    private PointF getUnitVector(PointF p1, PointF p2, float size) {
        MSWBLogger.i(MSWBLogType.WB_CORE, TAG, "legacy_log_i", "getUnitVector -> startPoint 11" + p1.toString());
        MSWBLogger.i(MSWBLogType.WB_CORE, TAG, "legacy_log_i", "getUnitVector -> endPoint" + p2.toString());

        PointF vector = new PointF(p2.x - p1.x, p2.y - p1.y);
        float length = vector.length();
        if (length != 0) {
            vector.x = vector.x * size / length;
            vector.y = vector.y * size / length;
        }
        p1.x += vector.x;
        p1.y += vector.y;
        MSWBLogger.i(MSWBLogType.WB_CORE, TAG, "legacy_log_i", "getUnitVector -> direction" + vector.toString());
        MSWBLogger.i(MSWBLogType.WB_CORE, TAG, "legacy_log_i", "getUnitVector -> startPoint 22" + p1.toString());
        return p1;
    }

    @Override
    public void end() {
        // Closes the stroke with a cap built from the last midpoint triangle (prevPointArray) and
        // the newest triangle (lastPointArray) along the edge pair chosen by the latest lineTo.
        // Nothing is drawn until a lineTo has filled lastPointArray and set lastUsePointIndex1/2.
        if (lastPointArray[0] == null || lastPointArray[1] == null || lastPointArray[2] == null) {
            return;
        }

        if (lastUsePointIndex1 == -1 || lastUsePointIndex2 == -1) {
            return;
        }

        // When the last lineTo used different edge pairs for its two joins, a triangle is filled
        // through the two chosen midpoint vertices and the vertex after lastUsePointIndex2 (mod
        // 3). For pair {0,1} that third index is 2, which covers the whole midpoint triangle.
        if (lastPlUsePointIndex1 != lastUsePointIndex1 ||
                lastPlUsePointIndex2 != lastUsePointIndex2) {
            // Add Connection
            Path path = new Path();
            path.moveTo(prevPointArray[lastUsePointIndex1].x,
                    prevPointArray[lastUsePointIndex1].y);
            path.lineTo(
                    prevPointArray[lastUsePointIndex2].x,
                    prevPointArray[lastUsePointIndex2].y);
            path.lineTo(
                    prevPointArray[(lastUsePointIndex2 + 1) % 3].x,
                    prevPointArray[(lastUsePointIndex2 + 1) % 3].y
            );
            path.close();
            toDrawPath.addPath(path);
            getCurrentToDrawPath().add(path);
        }

        // Control points mirror each midpoint vertex through its newest vertex: ctrl = last +
        // (last - prev). Example: prev (10,10) and last (14,12) give (18,14), so the cap bulges
        // past the pen tip along the stroke direction.
        PointF ctrl1 = new PointF(lastPointArray[lastUsePointIndex1].x - prevPointArray[lastUsePointIndex1].x,
                lastPointArray[lastUsePointIndex1].y - prevPointArray[lastUsePointIndex1].y);
        PointF ctrl2 = new PointF(lastPointArray[lastUsePointIndex2].x - prevPointArray[lastUsePointIndex2].x,
                lastPointArray[lastUsePointIndex2].y - prevPointArray[lastUsePointIndex2].y);
        ctrl1 = new PointF(lastPointArray[lastUsePointIndex1].x + ctrl1.x,
                lastPointArray[lastUsePointIndex1].y + ctrl1.y);
        ctrl2 = new PointF(lastPointArray[lastUsePointIndex2].x + ctrl2.x,
                lastPointArray[lastUsePointIndex2].y + ctrl2.y);
        // The cap runs along the midpoint edge, out to the newest triangle, curves back across it,
        // and returns to its start.
        Path path = new Path();
        path.moveTo(prevPointArray[lastUsePointIndex1].x, prevPointArray[lastUsePointIndex1].y);
        // 连接prevPoints中线条,Path1
        path.lineTo(prevPointArray[lastUsePointIndex2].x, prevPointArray[lastUsePointIndex2].y);

        // 连接prevPoints到lastPoints之间同索引的点,Path2
        path.lineTo(lastPointArray[lastUsePointIndex2].x, lastPointArray[lastUsePointIndex2].y);

        //贝塞尔
        path.cubicTo(
                ctrl2.x,
                ctrl2.y,
                ctrl1.x,
                ctrl1.y,
                lastPointArray[lastUsePointIndex1].x,
                lastPointArray[lastUsePointIndex1].y);
        //连接lastPoints回到prevPoints,Path3
        path.lineTo(prevPointArray[lastUsePointIndex1].x, prevPointArray[lastUsePointIndex1].y);
        path.close();
        toDrawPath.addPath(path);
        getCurrentToDrawPath().add(path);
    }

    @Override
    public void endWithPoint(PenPoint point) {
        // The point passed in is not added; only the cap built from points already seen is drawn.
        end();
    }

    @Override
    public RectF getBound() {
        RectF rect = new RectF();
        // Bounds of everything drawn so far, computed exactly and padded by 2 px per side; e.g.
        // (10,10,20,20) becomes (8,8,22,22).
        toDrawPath.computeBounds(rect, true);
        //increase outer bound to 2 pixel
        rect.left -= 2;
        rect.right += 2;
        rect.top -= 2;
        rect.bottom += 2;

        return rect;
    }

    @Override
    public float getPenSize() {
        return penSize;
    }

    @Override
    public float getPressureSize() {
        // Pressure size is neither stored nor reported; setPressureSize ignores its argument.
        return 0;
    }

    // 选出用于连接两组三角形顶点的两个索引
    public int[] getSelectedLineIndex(PointF[] prevs, PointF[] currents) {
        // For edge i of prevs (vertex i to i+1, wrapping), a negative 2D cross product of the edge
        // with the vector from vertex i to currents[i] marks that edge. Marked edges decide the
        // pair: edge 0 alone gives {0,1}, edge 1 alone {1,2}, edge 2 alone {2,0}, edges 0 and 1
        // give {0,2}, edges 1 and 2 give {1,0}, and edges 0 and 2, or all three, give {2,1}. With
        // no marked edge the result stays {-1,-1}.
        int[] lineIndex = {-1, -1};
        PointF ab = new PointF(prevs[1].x - prevs[0].x, prevs[1].y - prevs[0].y);
        PointF c = new PointF(currents[0].x - prevs[0].x, currents[0].y - prevs[0].y);
        // Example: prevs[0] (0,0), prevs[1] (10,0), currents[0] (5,-3) give 10*(-3) - 0*5 = -30,
        // so edge 0 is marked.
        if (ab.x * c.y - ab.y * c.x < 0) {
            lineIndex[0] = 0;
            lineIndex[1] = 1;
        }

        ab = new PointF(prevs[2].x - prevs[1].x, prevs[2].y - prevs[1].y);
        c = new PointF(currents[1].x - prevs[1].x, currents[1].y - prevs[1].y);
        if (ab.x * c.y - ab.y * c.x < 0) {
            if (lineIndex[0] == -1) {
                lineIndex[0] = 1;
                lineIndex[1] = 2;
            }
            else {
                lineIndex[0] = 0;
                lineIndex[1] = 2;
            }
        }

        ab = new PointF(prevs[0].x - prevs[2].x, prevs[0].y - prevs[2].y);
        c = new PointF(currents[2].x - prevs[2].x, currents[2].y - prevs[2].y);
        if (ab.x * c.y - ab.y * c.x < 0) {
            if (lineIndex[0] == -1) {
                lineIndex[0] = 2;
                lineIndex[1] = 0;
            }
            else if (lineIndex[0] == 0) {
                lineIndex[0] = 2;
                lineIndex[1] = 1;
            }
            else {
                lineIndex[0] = 1;
                lineIndex[1] = 0;
            }
        }

        return lineIndex;
    }

    @Override
    public int getType() {
        return 1;
    }

    @Override
    public RectF lineTo(PenPoint point) {
        PointF p1, p2, p3;
        // Radius is half the pen size, scaled by the point's pressure when present; pen size 8
        // without pressure gives 4.
        float radius = penSize / 2;
        if (point.pressure != null) {
            radius = point.pressure * pressureValue * penSize / 2;
        }

        // Requires moveTo to have set lastPenPoint. Moves that stay on the same integer pixel draw
        // nothing, return a 1x1 dummy region and leave all state untouched.
        if ((int) point.point.x == (int) lastPenPoint.x && (int) point.point.y == (int) lastPenPoint.y) {
            return new RectF(0, 0, 1, 1);
        }
        lastPenPoint.x = point.point.x;
        lastPenPoint.y = point.point.y;

        // The pen point becomes a fixed skewed triangle: radius 4 at (100,100) gives p1 (96,96),
        // p2 (97.4,102.6), p3 (100.6,100.6).
        p1 = new PointF(point.point.x - radius, point.point.y - radius);
        p2 = new PointF(point.point.x - radius * 0.65f, point.point.y + radius * 0.65f);
        p3 = new PointF(point.point.x + radius * 0.15f, point.point.y + radius * 0.15f);

        Path path = null;
        // Without a previous triangle there is nothing to connect to, so the new one is stored and
        // null is returned.
        if (lastPointArray[0] == null || lastPointArray[1] == null || lastPointArray[2] == null) {
            lastPointArray[0] = p1;
            lastPointArray[1] = p2;
            lastPointArray[2] = p3;
            return null;
        }

        // Midpoints between matching vertices of the previous and new triangles; the fill stops
        // halfway so the next call can continue from there. Example: (96,96) and (100,96) give
        // (98,96).
        PointF intermediatePoints[] = {
                new PointF(
                        (lastPointArray[0].x) / 2 + (p1.x) / 2,
                        (lastPointArray[0].y) / 2 + (p1.y) / 2),
                new PointF(
                        (lastPointArray[1].x) / 2 + (p2.x) / 2,
                        (lastPointArray[1].y) / 2 + (p2.y) / 2),
                new PointF(
                        (lastPointArray[2].x) / 2 + (p3.x) / 2,
                        (lastPointArray[2].y) / 2 + (p3.y) / 2)
        };

        // Picks edges from the midpoint triangle to the previous triangle, then from the previous
        // triangle to the new midpoints. If either finds no marked edge, the new triangle replaces
        // the previous one with no drawing, and prevPointArray is not updated.
        int prevKeyPoints[] = getSelectedLineIndex(prevPointArray, lastPointArray);
        if (prevKeyPoints[0] == -1 || prevKeyPoints[1] == -1) {
            lastPointArray[0] = p1;
            lastPointArray[1] = p2;
            lastPointArray[2] = p3;
            return null;
        }
        // 当前三个有哪两个点接近,即通过哪个索引来连接lastPoints和intermediatePoints
        int keyPoints[] = getSelectedLineIndex(lastPointArray, intermediatePoints);
        if (keyPoints[0] == -1 || keyPoints[1] == -1) {
            lastPointArray[0] = p1;
            lastPointArray[1] = p2;
            lastPointArray[2] = p3;
            return null;
        }
        // 填充上一次计算出的各个点间的连接(prevPoints中两点间连线,prevPoints和prevPoints间连线,prevPoints和
        // lastPoints连线)
        {
            // prevLine1/2 run from each chosen midpoint vertex to the matching previous-triangle
            // vertex, and currentLine1/2 run from a chosen previous vertex to its new midpoint.
            // Where they meet becomes the curve control for each side of the fill.
            Line prevLine1 = new Line(
                    prevPointArray[prevKeyPoints[0]],
                    lastPointArray[prevKeyPoints[0]]);
            Line prevLine2 = new Line(
                    prevPointArray[prevKeyPoints[1]],
                    lastPointArray[prevKeyPoints[1]]);
            Line currentLine1 = new Line(
                    lastPointArray[keyPoints[0]],
                    intermediatePoints[keyPoints[0]]);
            Line currentLine2 = new Line(
                    lastPointArray[keyPoints[1]],
                    intermediatePoints[keyPoints[1]]);
            PointF lastPoint1 = null, lastPoint2 = null;

            // 判断prevPoints中选中两点的连线是否与intermediatePoints中选中两点的连线相交
            if (MathUtils.isLineCross(prevPointArray[prevKeyPoints[0]], prevPointArray[prevKeyPoints[1]],
                    intermediatePoints[keyPoints[0]], intermediatePoints[keyPoints[1]])) {
                // When the two chosen edges cross, a straight quadrilateral is drawn instead of
                // curved sides. Its vertex order depends on which side of the midpoint edge
                // intermediatePoints[keyPoints[0]] lies.
                PointF ab1 = new PointF(prevPointArray[prevKeyPoints[1]].x - prevPointArray[prevKeyPoints[0]].x,
                        prevPointArray[prevKeyPoints[1]].y - prevPointArray[prevKeyPoints[0]].y);
                PointF c1 = new PointF(intermediatePoints[keyPoints[0]].x - prevPointArray[prevKeyPoints[0]].x,
                        intermediatePoints[keyPoints[0]].y - prevPointArray[prevKeyPoints[0]].y);

                path = new Path();
                if (ab1.x * c1.y - ab1.y * c1.x < 0) {
                    path.moveTo(prevPointArray[prevKeyPoints[0]].x, prevPointArray[prevKeyPoints[0]].y);
                    path.lineTo(intermediatePoints[keyPoints[1]].x, intermediatePoints[keyPoints[1]].y);
                    path.lineTo(prevPointArray[prevKeyPoints[1]].x, prevPointArray[prevKeyPoints[1]].y);
                    path.lineTo(intermediatePoints[keyPoints[0]].x, intermediatePoints[keyPoints[0]].y);
                } else {
                    path.moveTo(prevPointArray[prevKeyPoints[0]].x, prevPointArray[prevKeyPoints[0]].y);
                    path.lineTo(intermediatePoints[keyPoints[0]].x, intermediatePoints[keyPoints[0]].y);
                    path.lineTo(prevPointArray[prevKeyPoints[1]].x, prevPointArray[prevKeyPoints[1]].y);
                    path.lineTo(intermediatePoints[keyPoints[1]].x, intermediatePoints[keyPoints[1]].y);
                }
                path.close();
                toDrawPath.addPath(path);
                getCurrentToDrawPath().add(path);
            } else {
                PointF ctrl1 = null;
                PointF ctrl2 = null;
                // If both lines share the same previous vertex (the same index was chosen in both
                // pairs), that vertex is the quadratic control. Otherwise the control is where the
                // two infinite lines cross, or prevLine1.end when they are parallel and
                // getCrossPoint returns null.
                if (prevLine1.end.equals(currentLine1.start)) {
                    lastPoint1 = prevLine1.end;
                } else {
                    lastPoint1 = prevLine1.getCrossPoint(currentLine1);
                    if (lastPoint1 == null) {
                        lastPoint1 = prevLine1.end;
                    } else {
                        float currentLineLength = getLineLength(lastPoint1, prevPointArray[prevKeyPoints[0]]);
                        // A crossing more than 6 units from the midpoint vertex turns this side
                        // into a cubic through two vertices of prevPointArray; e.g. a distance of
                        // 8 takes this branch, 5 does not.
                        if (currentLineLength > MAX_LENGTH) {
                            lastPoint1 = null;
                            ctrl1 = prevPointArray[keyPoints[0]];
                            ctrl2 = prevPointArray[prevKeyPoints[0]];
                        }
                    }
                }

                PointF ctrl3 = null;
                PointF ctrl4 = null;
                if (prevLine2.end.equals(currentLine2.start)) {
                    lastPoint2 = prevLine2.end;
                } else {
                    lastPoint2 = prevLine2.getCrossPoint(currentLine2);
                    if (lastPoint2 == null) {
                        lastPoint2 = prevLine2.end;
                    } else {
                        float lineLength2 = getLineLength(lastPoint2, prevPointArray[prevKeyPoints[1]]);
                        if (lineLength2 > MAX_LENGTH) {
                            lastPoint2 = null;
                            ctrl3 = prevPointArray[prevKeyPoints[1]];
                            ctrl4 = prevPointArray[keyPoints[1]];
                        }
                    }
                }

                // The fill runs along the midpoint edge, out along side 2 to the new midpoint
                // edge, back along that edge, and returns along side 1. Each side is a quadratic
                // through lastPoint or a cubic through its two ctrl points.
                path = new Path();
                path.moveTo(prevPointArray[prevKeyPoints[0]].x, prevPointArray[prevKeyPoints[0]].y);
                //连接prevPoints中线条,Path1
                path.lineTo(prevPointArray[prevKeyPoints[1]].x, prevPointArray[prevKeyPoints[1]].y);
                //连接prevPoints到lastPoints之间同索引的点,Path2
                if (lastPoint2 == null) {
                    path.cubicTo(ctrl3.x, ctrl3.y, ctrl4.x, ctrl4.y, intermediatePoints[keyPoints[1]].x, intermediatePoints[keyPoints[1]].y);
                } else {
                    path.quadTo(
                            lastPoint2.x,
                            lastPoint2.y,
                            intermediatePoints[keyPoints[1]].x,
                            intermediatePoints[keyPoints[1]].y);
                }
                //连接lastPoints中的线条,Path3
                path.lineTo(intermediatePoints[keyPoints[0]].x, intermediatePoints[keyPoints[0]].y);
                //连接prevPoints到lastPoints中的两点，Path4
                if (lastPoint1 == null) {
                    path.cubicTo(ctrl1.x, ctrl1.y, ctrl2.x, ctrl2.y, prevPointArray[prevKeyPoints[0]].x, prevPointArray[prevKeyPoints[0]].y);
                } else {
                    path.quadTo(
                            lastPoint1.x,
                            lastPoint1.y,
                            prevPointArray[prevKeyPoints[0]].x,
                            prevPointArray[prevKeyPoints[0]].y);
                }
                path.close();
                toDrawPath.addPath(path);
                getCurrentToDrawPath().add(path);
            }
        }

        // 填充当前三点形成线条与prevPoints和lastPoint调节不当导致空缺
        if (lastUsePointIndex1 != -1 &&
                lastUsePointIndex2 != -1 &&
                // 未填充prevPoints中任何一个与本次计算使用的三个索引无法整合的空
                // 本次有两个点与prevPoints重合
                (lastUsePointIndex1 != prevKeyPoints[0] || lastUsePointIndex2 != prevKeyPoints[1]) &&
                (lastUsePointIndex2 != prevKeyPoints[0] || lastUsePointIndex1 != prevKeyPoints[1])) {
            // The previous lineTo ended its fill on edge pair lastUsePointIndex1/2 of what is now
            // prevPointArray. If this call starts from a different pair, in either order, the
            // whole midpoint triangle is filled so no sliver is left between the two fills.
            Path gapPath = new Path();
            gapPath.moveTo(prevPointArray[0].x, prevPointArray[0].y);
            gapPath.lineTo(prevPointArray[1].x, prevPointArray[1].y);
            gapPath.lineTo(prevPointArray[2].x, prevPointArray[2].y);
            gapPath.close();
            toDrawPath.addPath(gapPath);
            getCurrentToDrawPath().add(gapPath);
        }

        // Shifts state: this call's pairs become the ones end() and the next lineTo compare
        // against, the new midpoints become the start triangle, and the new triangle becomes the
        // previous one.
        lastUsePointIndex1 = keyPoints[0];
        lastUsePointIndex2 = keyPoints[1];
        lastPlUsePointIndex1 = prevKeyPoints[0];
        lastPlUsePointIndex2 = prevKeyPoints[1];
        prevPointArray = intermediatePoints;
        lastPointArray[0] = p1;
        lastPointArray[1] = p2;
        lastPointArray[2] = p3;

        // The returned region is the bounds of the connecting fill only; gapPath is not included.
        RectF r = new RectF();
        path.computeBounds(r, true);
        RectF r2 = new RectF();
        path.computeBounds(r2, true);
        r.union(r2);
        return r;
    }

    @Override
    public RectF moveTo(PenPoint point) {
        PointF p1, p2, p3;
        float radius = penSize / 2;
        if (point.pressure != null) {
            radius = point.pressure * pressureValue * penSize / 2;
        }

        p1 = new PointF(point.point.x - radius, point.point.y - radius);
        p2 = new PointF(point.point.x - radius * 0.65f, point.point.y + radius * 0.65f);
        p3 = new PointF(point.point.x + radius * 0.15f, point.point.y + radius * 0.15f);

        // The stroke start is a rounded blob made of three quadratic arcs through the triangle's
        // vertices. Each arc uses a corner of the triangle's bounding box as its control.
        Path path = new Path();
        path.moveTo(p1.x, p1.y);

        path.quadTo(p1.x, p2.y, p2.x, p2.y);
        path.quadTo(p3.x, p2.y, p3.x, p3.y);
        path.quadTo(p3.x, p1.y, p1.x, p1.y);

        path.close();

        toDrawPath.addPath(path);
        getCurrentToDrawPath().add(path);

        // Only prevPointArray is seeded here; lastPointArray and the index fields keep their
        // values, and clear() is what empties lastPointArray.
        prevPointArray[0] = p1;
        prevPointArray[1] = p2;
        prevPointArray[2] = p3;

        RectF r = new RectF();
        // Records the start position for the same-pixel check in lineTo.
        lastPenPoint = new PointF(point.point.x, point.point.y);
        path.computeBounds(r, true);
        return r;
    }

    @Override
    public void setPenSize(float penSize) {
        this.penSize = penSize;
    }

    @Override
    public void setPressureSize(float pressureSize) {
    }

    @Override
    public void swapPaths() {
        // The current list becomes lastToDrawPaths and a fresh empty list takes its place.
        ArrayList<Path> newpaths = new ArrayList<>();
        lastToDrawPaths = currentToDrawPath;
        currentToDrawPath = newpaths;
    }

    @Override
    public void clear() {
        // Resets lastPenPoint and empties lastPointArray, so end() returns early and the next
        // lineTo needs a prior moveTo. prevPointArray and the four index fields keep their values.
        super.clear();
        lastPenPoint = null;
        for (int i = 0; i < lastPointArray.length; i++) {
            lastPointArray[i] = null;
        }
    }
}
