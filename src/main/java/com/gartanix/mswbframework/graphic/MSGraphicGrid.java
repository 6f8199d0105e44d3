/*
 * Models a table as a parallelogram defined by two point lists in local coordinates: horizonPoint
 * marks column boundaries along the top edge and verticalPoint marks row boundaries along the left
 * edge, both starting at the shared top-left corner. onDraw, calculateBound, the click tests and
 * checkEnterGrid read only these local points, mapping touches back through the inverse of
 * transformMatrix. transformEnd fills the transformed copies used by the intersect methods, so
 * every mutator ends with transformEnd and calculateBound. Graphics attached to a cell are
 * translated whenever the boundary they are keyed to moves.
 */
package com.gartanix.mswbframework.graphic;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Region;

import com.gartanix.mswbframework.log.MSWBLogType;
import com.gartanix.mswbframework.log.MSWBLogger;
import com.gartanix.mswbframework.utils.MathUtils;
import com.gartanix.mswbframework.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * <pre>
 *     desc   : 表格
 * </pre>
 */
public class MSGraphicGrid extends MSGraphic {

    /**
     * Index 0 is the top-left corner. Each later point is the right boundary of a column, so n
     * points describe n-1 columns.
     */
    private List<PointF> horizonPoint; // 水平的点
    private List<PointF> verticalPoint; // 垂直的点

    /**
     * Always the same length as the local lists and index-aligned with them, because transformEnd
     * writes into existing entries by index.
     */
    private List<PointF> transformedHorizonPoint; // 水平的点转化后的值
    private List<PointF> transformedVerticalPoint; // 垂直的点转换后的值

    private Paint toDrawPaint;
    /**
     * The width and height of addBitmap also size the hit rectangles in the checkClick methods,
     * and the padding in calculateBound.
     */
    private Bitmap addBitmap, deleteBitmap; // 添加、删除的bitmap

    /**
     * Toggled by setShowSelected. onDraw draws the add and delete icons only when this is true and
     * both bitmaps are set.
     */
    private boolean isShowAddAndDelete;

    /**
     * Stays -1 until setPoints receives at least two points in that direction. addHorizonal and
     * addVertical shift by this amount.
     */
    private float defaultHorizonSize, defaultVetialSize; // 默认水平跟竖直方向的尺寸

    // 当表格的点位置变化的时候，挂在表格上的子图形也得跟着动
    private Map<Integer, List<MSGraphic>> attachedGraphic; // 高8位是垂直方向的位置，低8位是水平方向的位置, 子图形

    /**
     * Kept in local coordinates. getBound maps it through transformMatrix on each call.
     */
    private RectF boudRect; // 边界矩形区域（用于快速的判断是否点击到）
    private Paint bitmapPaint;
    /**
     * Applied to the stroke paint at the start of each onDraw, so it overrides any alpha carried
     * by the stroke color.
     */
    private int alpha = 255; // 透明度，默认255

    public MSGraphicGrid() {
        horizonPoint = new ArrayList<>();
        verticalPoint = new ArrayList<>();

        transformedHorizonPoint = new ArrayList<>();
        transformedVerticalPoint = new ArrayList<>();

        attachedGraphic = new HashMap<>();
        boudRect = new RectF();
        defaultHorizonSize = -1;
        defaultVetialSize = -1;
        toDrawPaint = new Paint();
        toDrawPaint.setStyle(Paint.Style.STROKE);
        toDrawPaint.setAntiAlias(true);

        toDrawPaint.setColor(Color.RED);
        toDrawPaint.setStrokeCap(Paint.Cap.ROUND);
        toDrawPaint.setStrokeJoin(Paint.Join.ROUND);
        toDrawPaint.setStrokeWidth(5);

        isShowAddAndDelete = false;

        bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        bitmapPaint.setFilterBitmap(true);
        bitmapPaint.setDither(true);

    }

    /**
     * 在水平方向的某个点前增加一列，宽度为默认的水平尺寸
     * @param index 在水平方向第几个点
     */
    public void addHorizonal(int index) {
        // An index past the end is ignored. Example with x = [0,100,200], a default width of 100
        // and index 1: points 1 and 2 move to 200 and 300, and a copy at x=100 is inserted at 1,
        // giving [0,100,200,300].
        if(index > horizonPoint.size() - 1) {
            return;
        }

        PointF point = horizonPoint.get(index);
        // Copied so that the inserted boundary is a separate object from the one being shifted
        // right.
        point = new PointF(point.x, point.y);

        PointF movePoint;
        PointF moveTransPoint;
        for(int i = index; i < horizonPoint.size(); i ++) {
            movePoint = horizonPoint.get(i);
            moveTransPoint = transformedHorizonPoint.get(i);

            // The transformed entry is shifted by a local distance here, but transformEnd below
            // recomputes every transformed point from the local ones anyway.
            movePoint.x += defaultHorizonSize;
            moveTransPoint.x += defaultHorizonSize;

            // 移动子节点
            moveAttachedGraphicWithDeltaX(i, defaultHorizonSize);
        }
        transformedHorizonPoint.add(index, new PointF(point.x, point.y));
        horizonPoint.add(index, point);
        transformEnd();
        calculateBound();
    }

    /**
     * 在垂直方向的某个点前增加一行，高度为默认的垂直尺寸
     * @param index 在垂直方向第几个点
     */
    public void addVertical(int index) {
        // Same as addHorizonal along y, inserting a row of height defaultVetialSize before the
        // given row boundary and pushing later rows and their attached graphics down.
        if(index > verticalPoint.size() - 1) {
            return;
        }

        PointF point = verticalPoint.get(index);
        point = new PointF(point.x, point.y);

        PointF movePoint;
        PointF moveTransPoint;
        for(int i = index; i < verticalPoint.size(); i ++) {
            movePoint = verticalPoint.get(i);
            moveTransPoint = transformedVerticalPoint.get(i);

            movePoint.y += defaultVetialSize;
            moveTransPoint.y += defaultVetialSize;

            // 移动子节点
            moveAttachedGraphicWithDeltaY(i, defaultVetialSize);
        }
        transformedVerticalPoint.add(index, new PointF(point.x, point.y));
        verticalPoint.add(index, point);
        transformEnd();
        calculateBound();
    }

    /**
     * 计算边界矩形
     */
    public void calculateBound() {

        float minX = Float.MAX_VALUE;
        float minY = Float.MAX_VALUE;
        // These start at -1, so the result is only correct when the corners have coordinates of -1
        // or more.
        float maxX = -1;
        float maxY = -1;

        // With either list empty, boudRect keeps its previous value.
        if(horizonPoint.size() <= 0) {
            return;
        }
        if( verticalPoint.size() <= 0) {
            return;
        }


        PointF horizonStart = horizonPoint.get(0);
        PointF horizonEnd = horizonPoint.get(horizonPoint.size() - 1);

        PointF verticalEnd = verticalPoint.get(verticalPoint.size() - 1);

        // The fourth corner is horizonEnd plus the left-edge vector. For top (0,0)-(300,0) and
        // left edge ending at (0,200), that corner is (300,200).
        PointF delta = new PointF(verticalEnd.x - horizonStart.x, verticalEnd.y - horizonStart.y);

        PointF left = new PointF(delta.x + horizonEnd.x, delta.y + horizonEnd.y);

        List<PointF> allPoints = new ArrayList<>();
        allPoints.add(horizonStart);
        allPoints.add(horizonEnd);
        allPoints.add(verticalEnd);
        allPoints.add(left);

        PointF temp;
        for(int i = 0; i < allPoints.size(); i ++) {
            temp = allPoints.get(i);
            if(maxX < temp.x) {
                maxX = temp.x;
            }
            if(maxY < temp.y) {
                maxY = temp.y;
            }

            if(minX > temp.x) {
                minX = temp.x;
            }

            if(minY > temp.y) {
                minY = temp.y;
            }
        }

        // Padding is 5 on every side, plus addBitmap width + 5 when both icons exist. With a
        // 40-pixel icon, corners spanning (0,0)-(300,200) give (-50,-50,350,250).
        float delt = 0;
        if(addBitmap != null) {
            delt = addBitmap.getWidth() + 5;
        }
        if(addBitmap != null && deleteBitmap != null) {
            boudRect = new RectF(minX - delt - 5, minY - delt - 5, maxX + 5 + delt, maxY + 5 + delt);
        } else {
            boudRect = new RectF(minX - 5, minY - 5, maxX + 5, maxY + 5);
        }

    }

    /**
     * 检测表格是否是可操作的，当传入的节点为单个节点的时候，就不能操作
     */
    public boolean checkAvalible() {
        // True only when there are at least two boundaries in each direction, that is, at least
        // one cell.
        boolean result = horizonPoint.size() > 1;
        result = result && (verticalPoint.size() > 1);
        return result;
    }

    /**
     * 检测在水平方向的点击是否是删除，若是则返回删除的是哪个
     * @param x 点击的x坐标
     * @param y 点击的y坐标
     * @return 在水平方向第几个节点，若没有点击到，则返回-1
     */
    public int checkClickHorizonDelete(float x, float y) {
        float[] clickPoint = new float[2];
        clickPoint[0] = x;
        clickPoint[1] = y;

        // Touch coordinates are in transformed space. The inverse matrix brings them into the
        // local space where the icons are positioned.
        if(transformMatrix != null) {
            Matrix deltaMatrix = MathUtils.getReverseMatrix(transformMatrix);
            deltaMatrix.mapPoints(clickPoint);
            x = clickPoint[0];
            y = clickPoint[1];
        }

        RectF testRect = new RectF();

        PointF firstPoint;
        PointF secondPoint;
        PointF middlePoint;
        for(int i = 0; i < horizonPoint.size() - 1; i ++) {
            firstPoint = horizonPoint.get(i);
            secondPoint = horizonPoint.get(i + 1);

            // The delete icon for column i sits centred over the middle of its top edge. Returns
            // the left boundary index i of that column. Requires addBitmap to be set.
            middlePoint = new PointF((firstPoint.x + secondPoint.x) * 0.5f, firstPoint.y);

            // 先看点击的是不是这个
            testRect.set(middlePoint.x - addBitmap.getWidth() / 2, middlePoint.y - addBitmap.getWidth() - 5, middlePoint.x + addBitmap.getWidth() / 2, middlePoint.y);
            if(testRect.contains(x, y)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * 检测在水平方向的点击是否是增加，若是则返回增加的是哪个
     * @param x 点击的x坐标
     * @param y 点击的y坐标
     * @return 在水平方向第几个节点，若没有点击到，则返回-1
     */
    public int checkClickHozironAdd(float x, float y) {
        float[] clickPoint = new float[2];
        clickPoint[0] = x;
        clickPoint[1] = y;

        if(transformMatrix != null) {
            Matrix deltaMatrix = MathUtils.getReverseMatrix(transformMatrix);
            deltaMatrix.mapPoints(clickPoint);
            x = clickPoint[0];
            y = clickPoint[1];
        }


        RectF testRect = new RectF();
        PointF pointF;
        // Must match where onDraw places the add icons: the first one is left-aligned at the
        // corner, and the others are centred on their boundary, ending 5 pixels above the top
        // edge.
        for(int i = 0; i < horizonPoint.size(); i ++) {
            pointF = horizonPoint.get(i);

            // 先看点击的是不是这个
            if(i == 0) {
                testRect.set(pointF.x, pointF.y - addBitmap.getHeight() - 5, pointF.x + addBitmap.getWidth(), pointF.y - 5);
            } else {
                testRect.set(pointF.x - addBitmap.getWidth() / 2, pointF.y - addBitmap.getHeight() - 5, pointF.x + addBitmap.getWidth() / 2, pointF.y - 5);
            }
            if (testRect.contains(x, y)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * 检测在垂直方向的添加，若是则返回增加的是哪个
     * @param x 点击的x坐标
     * @param y 点击的y坐标
     * @return 在垂直方向第几个节点，若没有点击到，则返回-1
     */
    public int checkClickVerticalAdd(float x, float y) {
        float[] clickPoint = new float[2];
        clickPoint[0] = x;
        clickPoint[1] = y;

        if(transformMatrix != null) {
            Matrix deltaMatrix = MathUtils.getReverseMatrix(transformMatrix);
            deltaMatrix.mapPoints(clickPoint);
            x = clickPoint[0];
            y = clickPoint[1];
        }

        RectF testRect = new RectF();

        PointF pointF;
        for(int i = 0; i < verticalPoint.size(); i ++) {
            pointF = verticalPoint.get(i);

            // Add icons for rows lie in a band addBitmap width + 5 wide to the left of the left
            // edge. The extent along the edge uses the bitmap width, not its height.
            if(i == 0) {
                testRect.set(pointF.x - addBitmap.getWidth() - 5, pointF.y, pointF.x, pointF.y + addBitmap.getWidth());
            } else {
                testRect.set(pointF.x - addBitmap.getWidth() - 5, pointF.y - addBitmap.getWidth() / 2, pointF.x, pointF.y + addBitmap.getWidth() / 2);
            }
            if(testRect.contains(x, y)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * 检测在垂直方向的删除，若是则返回删除的是哪个
     * @param x 点击的x坐标
     * @param y 点击的y坐标
     * @return 在垂直方向第几个节点，若没有点击到，则返回-1
     */
    public int checkClickVerticalDelete(float x, float y) {
        float[] clickPoint = new float[2];
        clickPoint[0] = x;
        clickPoint[1] = y;

        if(transformMatrix != null) {
            Matrix deltaMatrix = MathUtils.getReverseMatrix(transformMatrix);
            deltaMatrix.mapPoints(clickPoint);
            x = clickPoint[0];
            y = clickPoint[1];
        }

        RectF testRect = new RectF();

        PointF firstPoint;
        PointF secondPoint;
        PointF middlePoint;
        // The delete icon for row i is at the middle of the left-edge segment between boundaries i
        // and i+1. Returns i, or -1 if nothing is hit.
        for(int i = 0; i < verticalPoint.size() - 1; i ++) {
            firstPoint = verticalPoint.get(i);
            secondPoint = verticalPoint.get(i + 1);

            middlePoint = new PointF(firstPoint.x, (firstPoint.y + secondPoint.y) * 0.5f);

            // 先看点击的是不是这个
            testRect.set(middlePoint.x - addBitmap.getWidth(), middlePoint.y - addBitmap.getWidth() / 2, middlePoint.x, middlePoint.y + addBitmap.getWidth());
            if (testRect.contains(x, y)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * 判断是否进入一个子方格内，如果进入，则返回进入的区域
     * @param position 要判断的位置
     * @return 方格在水平和垂直方向的序号，没有进入则返回null
     */
    public PointF checkEnterGrid(PointF position) {
        // Relies on isAvailable from the base class. The rectangles below treat the table as
        // axis-aligned, using the x of horizontal points and the y of vertical points only.
        if(!isAvailable()) {
            return null;
        }

        float[] deltaPoint = new float[2];
        deltaPoint[0] = position.x;
        deltaPoint[1] = position.y;
        if(transformMatrix != null) {
            MathUtils.getReverseMatrix(transformMatrix).mapPoints(deltaPoint);
        }

        RectF rectF = new RectF();
        PointF leftPo;
        PointF rightPo;
        for(int i = 0; i < horizonPoint.size() - 1; i ++) {
            leftPo = horizonPoint.get(i);
            rightPo = horizonPoint.get(i + 1);

            rectF.left = leftPo.x;
            rectF.top = leftPo.y;
            rectF.right = rightPo.x;

            // top is fixed at the first row and bottom grows, so the first j that contains the
            // point gives the row. The result is (column i counted from 0, row j counted from 1).
            // For x = [0,100,200], y = [0,50,100] and touch (150,70), the result is (1,2).
            for(int j = 1; j < verticalPoint.size(); j ++) {
                rectF.bottom = verticalPoint.get(j).y;
                if (rectF.contains(deltaPoint[0], deltaPoint[1])) {
                    return new PointF(i, j);
                }
            }
        }
        return null;
    }

    @Override
    public MSGraphic clone() {
        // The id appends a generated clone id and the current millisecond value mod 100. Bitmaps
        // are shared, not copied.
        MSGraphicGrid graphicGrid = new MSGraphicGrid();
        graphicGrid.setId(getId() + "_c_" + generateCloneGraphicId() + (System.currentTimeMillis() % 100));
        graphicGrid.setDeleteBitmap(deleteBitmap);
        graphicGrid.setAddBitmap(addBitmap);
        graphicGrid.setStrokeColor(toDrawPaint.getColor());
        graphicGrid.alpha = alpha;
        graphicGrid.setStrokeSize(toDrawPaint.getStrokeWidth());
        graphicGrid.setTransformMatrix(this.getTransformMatrix());
        // setPoints copies each point, so the clone shares no PointF objects with this grid.
        // Attached graphics are not carried over.
        graphicGrid.setPoints(getVerticalPoint(), getHorizonPoint());
        graphicGrid.transformEnd();
        return graphicGrid;
    }

    /**
     * 删除水平方向的一个点
     * @param index 在水平方向第几个点
     * @return 水平方向改变的大小
     */
    public float deleteHorizonal(int index) {
        // An index past the end returns 0 and changes nothing. Attached graphics are not moved by
        // a delete.
        if(index > horizonPoint.size() - 1) return 0;

        float changeSize = 0;
        if(index == horizonPoint.size() - 1) {
            // 删除最后一个点，其余的点不用动
            PointF tempPoint;
            tempPoint = horizonPoint.remove(index);
            transformedHorizonPoint.remove(index);

            // When the last boundary is removed, the return value is the width of the last column.
            // It is 0 if the only point was removed.
            if(index > 0) changeSize = tempPoint.x - horizonPoint.get(index - 1).x;
        } else {
            // 后面的点要动
            PointF tempPoint;
            tempPoint = horizonPoint.get(index);

            PointF tempPoint2;
            tempPoint2 = horizonPoint.get(index + 1);

            // Later boundaries move left by the width of the removed column. For x =
            // [0,100,250,300], deleting 1 returns 150 and leaves [0,100,150].
            changeSize = tempPoint2.x - tempPoint.x;

            PointF movePoint;
            PointF moveTransPoint;
            for(int i = index + 1; i < horizonPoint.size(); i ++) {
                movePoint = horizonPoint.get(i);
                moveTransPoint = transformedHorizonPoint.get(i);

                movePoint.x -= changeSize;
                moveTransPoint.x -= changeSize;
            }

            horizonPoint.remove(index);
            transformedHorizonPoint.remove(index);
        }
        transformEnd();
        calculateBound();
        return changeSize;
    }

    /**
     * 删除垂直方向的一个点
     * @param index 在垂直方向第几个点
     * @return 垂直方向改变的大小
     */
    public float deleteVertical(int index) {
        // Same as deleteHorizonal along y. It returns the removed row height, and only the
        // boundaries below the removed one are pulled up.
        if(index > verticalPoint.size() - 1) return 0;

        float changeSize = 0;
        if(index == verticalPoint.size() - 1) {
            // 删除最后一个点，其余的点不用动
            PointF tempPoint = verticalPoint.remove(index);
            transformedVerticalPoint.remove(index);

            if(index > 0) changeSize = tempPoint.y - verticalPoint.get(index - 1).y;
        } else {
            // 后面的点要动
            PointF tempPoint;
            tempPoint = verticalPoint.get(index);

            PointF tempPoint2;
            tempPoint2 = verticalPoint.get(index + 1);

            changeSize = tempPoint2.y - tempPoint.y;

            PointF movePoint;
            PointF moveTransPoint;
            for(int i = index + 1; i < verticalPoint.size(); i ++) {
                movePoint = verticalPoint.get(i);
                moveTransPoint = transformedVerticalPoint.get(i);

                movePoint.y -= changeSize;
                moveTransPoint.y -= changeSize;
            }

            verticalPoint.remove(index);
            transformedVerticalPoint.remove(index);
        }
        transformEnd();
        calculateBound();
        return changeSize;
    }

    /**
     * 获取当前图形的边界矩形
     */
    @Override
    public RectF getBound() {
        // Copied so that mapRect does not change the stored bound. The result is the axis-aligned
        // box around the transformed rectangle.
        RectF deltaRect = new RectF(boudRect);

        if(transformMatrix != null) {
            transformMatrix.mapRect(deltaRect);
        }
        return deltaRect;
    }

    /**
     * No-op. Children are added through attachGraphic instead.
     */
    @Override
    public void addChild(MSGraphic graphic) {

    }

    /**
     * Flattens every cell's list into a new list. The order follows HashMap iteration, not cell
     * order.
     */
    public List<MSGraphic> getChildGrapic() {
        ArrayList<MSGraphic> children = new ArrayList<>();
        for (Map.Entry<Integer, List<MSGraphic>> entry : attachedGraphic.entrySet()) {
            children.addAll(entry.getValue());
        }
        return children;
    }

    /**
     * Returns the live list, so changes by the caller bypass transformEnd and calculateBound.
     */
    public List<PointF> getHorizonPoint() {
        return horizonPoint;
    }

    public int getHorizonPointSize() {
        return horizonPoint.size();
    }

    public int getStrokeColor() {
        return toDrawPaint.getColor();
    }

    public float getStrokeSize() {
        return toDrawPaint.getStrokeWidth();
    }

    @Override
    public int getType() {
        return MSGraphicType.TYPE_GRID;
    }

    public List<PointF> getVerticalPoint() {
        return verticalPoint;
    }

    public int getVerticalPointSize() {
        return verticalPoint.size();
    }

    @Override
    public boolean intersect(PointF start, PointF end) {

        // 判断线段的两个端点是否在表格区域内
        PointF horizonStart = transformedHorizonPoint.get(0);

        // Builds the transformed outline through the corners in order: top-left, bottom-left,
        // bottom-right, top-right. It is clipped to getBound truncated to ints. Only the segment's
        // two endpoints are tested, so a segment that crosses the table with both ends outside
        // returns false. Requires non-empty lists.
        PointF verticalEnd = transformedVerticalPoint.get(transformedVerticalPoint.size() - 1);
        PointF rightBottom = transformedHorizonPoint.get(transformedHorizonPoint.size() - 1);

        PointF delta = new PointF(verticalEnd.x - horizonStart.x, verticalEnd.y - horizonStart.y);

        PointF left = new PointF(rightBottom.x + delta.x, rightBottom.y + delta.y);

        Path path = new Path();
        path.moveTo(horizonStart.x, horizonStart.y);
        path.lineTo(verticalEnd.x, verticalEnd.y);
        path.lineTo(left.x, left.y);
        path.lineTo(rightBottom.x, rightBottom.y);

        RectF rectOfGr = getBound();
        Region region = new Region();
        region.setPath(path, new Region((int)rectOfGr.left, (int)rectOfGr.top, (int)rectOfGr.right, (int)rectOfGr.bottom));
        if (region.contains((int) start.x, (int) start.y)) {
            return true;
        }

        return region.contains((int) end.x, (int) end.y);
    }

    @Override
    public boolean intersect(Region region) {
        // Fewer than two boundaries in either direction means there is no cell, so the table is
        // never hit.
        if(transformedHorizonPoint.size() <= 1) {
            return false;
        }
        if(transformedVerticalPoint.size() <= 1) {
            return false;
        }

        PointF horizonStart = transformedHorizonPoint.get(0);

        PointF lastHorizon = transformedHorizonPoint.get(transformedHorizonPoint.size() - 1);
        PointF horizonEnd = new PointF(lastHorizon.x, lastHorizon.y);
        PointF verticalEnd = transformedVerticalPoint.get(transformedVerticalPoint.size() - 1);

        // Subtracting (start - verticalEnd) from the last top point adds the left-edge vector,
        // giving the bottom-right corner. Only the four corners, truncated to ints, are tested
        // against the region.
        PointF delta = new PointF(horizonStart.x - verticalEnd.x, horizonStart.y - verticalEnd.y);

        horizonEnd.x -= delta.x;
        horizonEnd.y -= delta.y;

        if(region.contains((int) horizonStart.x, (int) horizonStart.y)) return true;
        if(region.contains((int) horizonEnd.x, (int) horizonEnd.y)) return true;
        if(region.contains((int) verticalEnd.x, (int) verticalEnd.y)) return true;
        if(region.contains((int) lastHorizon.x, (int) lastHorizon.y)) return true;

        return false;
    }

    @Override
    public void modify(Map<String, Object> data) {
        super.modify(data);

        // The color is parsed by Utils.parseColor, falling back to white.
        if(data.containsKey("color")) {
            int color = Utils.parseColor(data.get("color"), Color.WHITE);
            toDrawPaint.setColor(color);
        }

        if(data.containsKey("alpha")) {
            // The value is cast directly, so it must be an Integer object.
            alpha = (int) data.get("alpha");
        }
    }

    @Override
    public void updateSizeAfterCanvasSizeChanged(int width, int height) {

    }

    /**
     * 移动子图形，在表格增加或者删除在水平方向增加或删除一列的时候需要
     * @param indexInHorizon 在水平方向增加或删除的那列第几个点
     * @param deltaX x方向的位移
     */
    public void moveAttachedGraphicWithDeltaX(int indexInHorizon, float deltaX) {
        MSWBLogger.e(MSWBLogType.WB_ERROR, "MSGraphic", "legacy_log_e", "moveAttachedGraphicWithDeltaX:::::::::::::::::::::::::;" + indexInHorizon + ":" + deltaX);
        // Moves only graphics whose key has low 8 bits equal to the index, that is, cells attached
        // to that column boundary. Logs at error level on every call.
        Matrix moveMatrix = new Matrix();
        moveMatrix.postTranslate(deltaX, 0);
        for(Map.Entry<Integer, List<MSGraphic>> entry : attachedGraphic.entrySet()) {
            int value = entry.getKey();

            int horizonIndex = value & 0xff;
            if(horizonIndex == indexInHorizon) {
                List<MSGraphic> attachGrapicVale = entry.getValue();
                if(attachGrapicVale != null && attachGrapicVale.size() > 0) {
                    MSGraphic graphic;
                    for(int i = 0; i < attachGrapicVale.size(); i ++) {
                        graphic = attachGrapicVale.get(i);
                        graphic.transform(moveMatrix);
                    }
                }
            }
        }
    }

    /**
     * 移动子图形，在表格在垂直方向增加或删除一行的时候需要
     * @param indexInVertical 在垂直方向增加或删除的那行第几个点
     * @param deltaY y方向的位移
     */
    public void moveAttachedGraphicWithDeltaY(int indexInVertical, float deltaY) {
        MSWBLogger.e(MSWBLogType.WB_ERROR, "MSGraphic", "legacy_log_e", "moveAttachedGraphicWithDeltaY:::::::::::::::::::::::::;" + indexInVertical + ":" + deltaY);
        Matrix moveMatrix = new Matrix();
        moveMatrix.postTranslate(0, deltaY);
        for(Map.Entry<Integer, List<MSGraphic>> entry : attachedGraphic.entrySet()) {
            int value = entry.getKey();

            // The high bits hold the vertical index, so these are the graphics attached to that
            // row boundary.
            int verticalIndex = value >> 8;
            if(verticalIndex == indexInVertical) {
                MSWBLogger.e(MSWBLogType.WB_ERROR, "MSGraphic", "legacy_log_e", "just move graphic:::::::::::::::::::::::::;"  + (value >> 8) + ":" + value);

                List<MSGraphic> attachGrapicVale = entry.getValue();
                if(attachGrapicVale != null && attachGrapicVale.size() > 0) {
                    MSGraphic graphic;
                    for(int i = 0; i < attachGrapicVale.size(); i ++) {
                        graphic = attachGrapicVale.get(i);
                        graphic.transform(moveMatrix);
                    }
                }
            }
        }
    }

    public void addHorizonalPoint(int index, float addSize) {
        // 如果增加最后一个，和中间的是两回事
        PointF point = new PointF();
        // Inserting at the last index keeps the new point at the old end position and pushes only
        // the end boundary outward. Attached graphics are not moved in this branch. For x =
        // [0,100,200], index 2 and size 50, the result is [0,100,200,250].
        if(index == horizonPoint.size() - 1) {

            PointF endPoint = horizonPoint.get(horizonPoint.size() - 1);
            point.x = endPoint.x;
            endPoint.x += addSize;

            // The y comes from the first point so that the new boundary stays on the top edge.
            point.y = horizonPoint.get(0).y;

        } else {
            // 后面的点要动
            point.x = horizonPoint.get(index).x;
            point.y = horizonPoint.get(index).y;

            PointF movePoint;
            PointF moveTransPoint;
            // For any other index, the boundary at index and every later one move right by
            // addSize, together with their attached graphics. A copy of the old position is then
            // inserted at index.
            for(int i = index; i < horizonPoint.size(); i ++) {
                movePoint = horizonPoint.get(i);
                moveTransPoint = transformedHorizonPoint.get(i);

                moveTransPoint.x += addSize;
                movePoint.x += addSize;

                // 移动子节点
                moveAttachedGraphicWithDeltaX(i, addSize);
            }
        }
        // Both lists get the insertion at the same index, which keeps them aligned for
        // transformEnd.
        horizonPoint.add(index, point);
        transformedHorizonPoint.add(index, new PointF(point.x, point.y));
        transformEnd();
        calculateBound();
    }

    public void addverticalPoint(int index, float addSize) {
        PointF point = new PointF();
        // Mirrors addHorizonalPoint along y: the last index only pushes the bottom boundary down,
        // and any other index shifts later rows with their attached graphics.
        if(index == verticalPoint.size() - 1) {
            PointF pointEnd = verticalPoint.get(verticalPoint.size() - 1);
            point.y = pointEnd.y;
            pointEnd.y += addSize;
            point.x = verticalPoint.get(0).x;
        } else {
            point.x = verticalPoint.get(index).x;
            point.y = verticalPoint.get(index).y;

            PointF movePoint;
            PointF moveTransPoint;
            for(int i = index; i < verticalPoint.size(); i ++) {
                movePoint = verticalPoint.get(i);
                moveTransPoint = transformedVerticalPoint.get(i);

                moveTransPoint.y += addSize;
                movePoint.y += addSize;

                // 移动子节点
                moveAttachedGraphicWithDeltaY(i, addSize);
            }
        }

        verticalPoint.add(index, point);
        transformedVerticalPoint.add(index, new PointF(point.x, point.y));
        transformEnd();
        calculateBound();
    }

    /**
     * 给表格增加子图形，子图形在表格边框变化和移动的时候，也会跟着变
     * @param indexInVertical 在垂直方向第几个点（存在key的高8位）
     * @param indexInHorizon 在水平方向第几个点（存在key的低8位）
     * @param graphic 子图形
     */
    public void attachGraphic(int indexInVertical, int indexInHorizon, MSGraphic graphic) {
        // The key is vertical index shifted left 8 bits, OR the horizontal index. The move methods
        // decode it correctly only while the horizontal index fits in 0..255. For vertical 2 and
        // horizontal 3, the key is 515.
        int value = indexInVertical << 8 | indexInHorizon;

        List<MSGraphic> graphics = attachedGraphic.get(value);
        if(graphics == null) {
            graphics = new ArrayList<>();
            attachedGraphic.put(value, graphics);
        }

        // Duplicate attachments are detected with contains, which uses equals, and are ignored.
        if(graphics.contains(graphic)) {
            return;
        }

        graphics.add(graphic);
    }

    @Override
    public void reload() {

    }

    public void setAddBitmap(Bitmap addBitmap) {
        this.addBitmap = addBitmap;
    }

    public void setDeleteBitmap(Bitmap deleteBitmap) {
        this.deleteBitmap = deleteBitmap;
    }

    public void setHorizonPoint(List<PointF> horizonPoint) {
        // The caller's list is kept by reference, not copied. The transformed entries start as
        // unmapped copies until transformEnd runs, and defaultHorizonSize is not updated.
        this.horizonPoint = horizonPoint;
        transformedHorizonPoint.clear();
        for(int i = 0; i < this.horizonPoint.size(); i ++) {
            this.transformedHorizonPoint.add(new PointF(horizonPoint.get(i).x, horizonPoint.get(i).y));
        }
        calculateBound();
    }

    /**
     * 给表格设置节点
     * @param verticalPoint 垂直节点
     * @param horizonPoint 水平节点
     */
    public void setPoints(List<PointF> verticalPoint, List<PointF> horizonPoint) {
        // Both lists are copied point by point, so the caller keeps ownership of its PointF
        // objects. Transformed entries are unmapped until transformEnd is called, as clone does.
        this.verticalPoint.clear();
        for(int i = 0; i < verticalPoint.size(); i ++) {
            this.verticalPoint.add(new PointF(verticalPoint.get(i).x, verticalPoint.get(i).y));
        }

        this.horizonPoint.clear();
        for(int i = 0; i < horizonPoint.size(); i ++) {
            this.horizonPoint.add(new PointF(horizonPoint.get(i).x, horizonPoint.get(i).y));
        }

        transformedHorizonPoint.clear();
        transformedVerticalPoint.clear();
        for(int i = 0; i < this.horizonPoint.size(); i ++) {
            this.transformedHorizonPoint.add(new PointF(horizonPoint.get(i).x, horizonPoint.get(i).y));
        }
        // The default insert width is the width of the first column, for example 80 for x =
        // [20,100,...]. The same applies to the row height below.
        if(this.horizonPoint.size() > 1) {
            defaultHorizonSize = Math.abs(this.horizonPoint.get(0).x - this.horizonPoint.get(1).x);
        }


        for(int i = 0; i < this.verticalPoint.size(); i ++) {
            this.transformedVerticalPoint.add(new PointF(verticalPoint.get(i).x, verticalPoint.get(i).y));
        }
        if(this.verticalPoint.size() > 1) {
            defaultVetialSize = Math.abs(this.verticalPoint.get(0).y - this.verticalPoint.get(1).y);
        }

        calculateBound();
    }

    public void setShowSelected(boolean show) {
        this.isShowAddAndDelete = show;
    }

    public void setStrokeColor(int color) {
        toDrawPaint.setColor(color);
    }

    public void setStrokeSize(float size) {
        toDrawPaint.setStrokeWidth(size);
    }

    public void setVerticalPoint(List<PointF> verticalPoint) {
        this.verticalPoint = verticalPoint;
        transformedVerticalPoint.clear();
        for(int i = 0; i < this.verticalPoint.size(); i ++) {
            this.transformedVerticalPoint.add(new PointF(verticalPoint.get(i).x, verticalPoint.get(i).y));
        }
        calculateBound();
    }

    @Override
    public void snapShot(Canvas canvas) {
        draw(canvas);
    }

    @Override
    public void transformEnd() {
        // Maps each local point through transformMatrix into the matching existing transformed
        // entry. Without a matrix, the entries simply mirror the local points.
        float[] tempTrans = new float[2];
        PointF pointF;

        for(int i = 0; i < horizonPoint.size(); i ++) {
            pointF = horizonPoint.get(i);

            tempTrans[0] = pointF.x;
            tempTrans[1] = pointF.y;
            if(transformMatrix != null) {
                transformMatrix.mapPoints(tempTrans);
            }

            // 计算变化后的点
            transformedHorizonPoint.get(i).x = tempTrans[0];
            transformedHorizonPoint.get(i).y = tempTrans[1];
        }

        for(int i = 0; i < verticalPoint.size(); i ++) {
            pointF = verticalPoint.get(i);

            tempTrans[0] = pointF.x;
            tempTrans[1] = pointF.y;
            if(transformMatrix != null) {
                transformMatrix.mapPoints(tempTrans);
            }

            // 计算变化后的点
            transformedVerticalPoint.get(i).x = tempTrans[0];
            transformedVerticalPoint.get(i).y = tempTrans[1];
        }
        calculateBound();
    }

    public void transformSmallRect(int horizon, int vertical, float deltaX, float deltaY) {
        MSWBLogger.e(MSWBLogType.WB_ERROR, "tester", "legacy_log_e", "transformSmallRect:::::::::::::" + horizon + ":" + vertical);
        // Resizes one cell by moving its boundaries. Here `vertical` selects the column boundary
        // and `horizon` selects the row boundary. A negative deltaX moves boundaries 0..vertical
        // left, together with the whole left edge. A positive deltaX moves boundaries vertical+1
        // onward right. Either way, that column widens.
        if(deltaX < 0) {
            // 这个时候左边的x值小
            int i = 0;
            for(; i < horizonPoint.size(); i ++) {
                if(i == vertical + 1) break;

                PointF point = horizonPoint.get(i);
                point.x += deltaX;

                // 子节点的移动
                moveAttachedGraphicWithDeltaX(i, deltaX);
            }

            // 垂直方向的也得跟着动
            for(i = 0; i < verticalPoint.size(); i ++) {
                PointF point = verticalPoint.get(i);
                point.x += deltaX;
            }
        }

        if(deltaX > 0) {
            // 这个时候右边的x值小
            for(int i = vertical + 1; i < horizonPoint.size(); i ++) {
                PointF point = horizonPoint.get(i);
                point.x += deltaX;

                // 子节点的移动
                moveAttachedGraphicWithDeltaX(i, deltaX);
            }
        }

        // A negative deltaY moves the whole top edge up, together with left-edge boundaries
        // 0..horizon-1. Attached graphics are moved for the row index one above each moved
        // boundary.
        if(deltaY < 0) {
            // 这个时候上面的Y值小
            for(int i = 0; i < horizonPoint.size(); i ++) {
                PointF point = horizonPoint.get(i);
                point.y += deltaY;
            }

            // 这个时候下面方向的node都得跟着动
            for(int i = 0; i < verticalPoint.size(); i ++) {
                if(i == horizon) break;

                PointF point = verticalPoint.get(i);
                point.y += deltaY;
                moveAttachedGraphicWithDeltaY(i + 1, deltaY);
            }
        }

        // A positive deltaY moves boundaries from horizon to the bottom down, together with the
        // graphics keyed at index i+1.
        if(deltaY > 0) {

            // 这个时候下面方向的node都得跟着动
            for(int i = horizon; i < verticalPoint.size(); i ++) {
                PointF point = verticalPoint.get(i);
                point.y += deltaY;
                moveAttachedGraphicWithDeltaY(i + 1, deltaY);
            }
        }

        transformEnd();
        calculateBound();
    }

    /**
     * 撤销transformSmallRect的移动
     */
    public void undoTransformSmallRect(int horizon, int vertical, float deltaX, float deltaY) {
        // Takes the same branches as transformSmallRect, because they are chosen by the sign of
        // the same deltas. Each shift is then subtracted, so calling this with the same arguments
        // restores the points and attached graphics.
        if(deltaX < 0) {
            // 这个时候左边的x值小
            int i = 0;
            for(; i < horizonPoint.size(); i ++) {
                if(i == vertical + 1) break;

                PointF point = horizonPoint.get(i);
                point.x -= deltaX;

                // 子节点的移动
                moveAttachedGraphicWithDeltaX(i, -deltaX);
            }

            // 垂直方向的也得跟着动
            for(i = 0; i < verticalPoint.size(); i ++) {
                PointF point = verticalPoint.get(i);
                point.x -= deltaX;
            }
        }

        if(deltaX > 0) {
            // 这个时候右边的x值小
            for(int i = vertical + 1; i < horizonPoint.size(); i ++) {
                PointF point = horizonPoint.get(i);
                point.x -= deltaX;

                // 子节点的移动
                moveAttachedGraphicWithDeltaX(i, -deltaX);
            }
        }

        if(deltaY < 0) {
            // 这个时候上面的Y值小
            for(int i = 0; i < horizonPoint.size(); i ++) {
                PointF point = horizonPoint.get(i);
                point.y -= deltaY;
            }

            // 这个时候下面方向的node都得跟着动
            for(int i = 0; i < verticalPoint.size(); i ++) {
                if(i == horizon) break;

                PointF point = verticalPoint.get(i);
                point.y -= deltaY;
                moveAttachedGraphicWithDeltaY(i + 1, -deltaY);
            }
        }

        if(deltaY > 0) {

            // 这个时候下面方向的node都得跟着动
            for(int i = horizon; i < verticalPoint.size(); i ++) {
                PointF point = verticalPoint.get(i);
                point.y -= deltaY;
                moveAttachedGraphicWithDeltaY(i + 1, -deltaY);
            }
        }

        transformEnd();
        calculateBound();
    }

    @Override
    protected void onDraw(Canvas canvas) {

        // 两个节点以下的不能绘制
        if(horizonPoint.size() <= 1 || verticalPoint.size() <= 1) {
            // Fewer than two points in either direction means there is no cell to draw.
            return;
        }


        toDrawPaint.setAlpha(alpha);

        // The left-edge vector is reused to draw each column line parallel to the left edge. For
        // horizontal points (0,0),(100,0),(200,0) and a left edge ending at (0,100), lines run
        // from x=100 and x=200 down to y=100.
        PointF verticalEnd = verticalPoint.get(verticalPoint.size() - 1);
        PointF horizonStart = horizonPoint.get(0);
        PointF delta = new PointF(verticalEnd.x - horizonStart.x, verticalEnd.y - horizonStart.y);

        // 先画左边
        canvas.drawLine(horizonStart.x, horizonStart.y, verticalEnd.x, verticalEnd.y, toDrawPaint);


        // 再画水平方向的节点
        PointF tempPoint = new PointF();
        PointF horizonD;
        for(int i = 1; i < horizonPoint.size(); i ++) {
            horizonD = this.horizonPoint.get(i);

            tempPoint.x = horizonD.x + delta.x;
            tempPoint.y = horizonD.y + delta.y;

            canvas.drawLine(horizonD.x, horizonD.y, tempPoint.x, tempPoint.y, toDrawPaint);
        }

        PointF horizonEnd = horizonPoint.get(horizonPoint.size() - 1);
        // The top-edge vector is reused the same way for row lines. Each one is drawn from the
        // right side back to its left-edge point.
        PointF horizonDelta = new PointF(horizonEnd.x - horizonStart.x, horizonEnd.y - horizonStart.y);
        canvas.drawLine(horizonStart.x, horizonStart.y, horizonEnd.x, horizonEnd.y, toDrawPaint);


        tempPoint = new PointF();
        // 再画垂直方向的节点
        PointF verticalD;
        for(int i = 1; i < verticalPoint.size(); i ++) {
            verticalD = verticalPoint.get(i);

            tempPoint.x = verticalD.x + horizonDelta.x;
            tempPoint.y = verticalD.y + horizonDelta.y;

            canvas.drawLine(tempPoint.x, tempPoint.y, verticalD.x, verticalD.y, toDrawPaint);

        }


        // 最后绘制添加和删除的按钮

        if(isShowAddAndDelete && addBitmap != null && deleteBitmap != null) {
            // 绘制水平方向的添加和删除
            for(int i = 0; i < horizonPoint.size(); i ++) {
                PointF point = horizonPoint.get(i);
                // The positions must match the checkClick rectangles: the first add icon is
                // left-aligned, later add icons are centred on their boundary, and each delete
                // icon sits at a column's midpoint. All of them are 5 pixels above the top edge.
                if(i == 0) {
                    canvas.drawBitmap(addBitmap, point.x, point.y - addBitmap.getHeight() - 5, bitmapPaint);
                } else {
                    PointF prePoint = horizonPoint.get(i - 1);
                    canvas.drawBitmap(addBitmap, point.x - addBitmap.getWidth() / 2, point.y - addBitmap.getHeight() - 5, bitmapPaint);
                    canvas.drawBitmap(deleteBitmap, (point.x + prePoint.x) * 0.5f - addBitmap.getWidth() / 2, point.y - addBitmap.getHeight() - 5, bitmapPaint);
                }
            }

            // 绘制垂直方向的添加和删除
            for(int i = 0; i < verticalPoint.size(); i ++) {
                // Row icons sit 5 pixels left of the left edge. Add icons are centred on each
                // boundary except the first, and delete icons sit at each row's midpoint.
                PointF point = verticalPoint.get(i);
                if(i == 0) {
                    canvas.drawBitmap(addBitmap, point.x - addBitmap.getWidth() - 5, point.y, bitmapPaint);
                } else {
                    PointF prePoint = verticalPoint.get(i - 1);
                    canvas.drawBitmap(addBitmap, point.x - addBitmap.getWidth() - 5, point.y - addBitmap.getHeight() / 2, bitmapPaint);
                    canvas.drawBitmap(deleteBitmap, point.x - addBitmap.getWidth() - 5, (point.y + prePoint.y) * 0.5f - addBitmap.getHeight() / 2, bitmapPaint);
                }
            }
        }
    }

    @Override
    public void unload() {

    }
}
