/*
 * Resizes one cell of an MSGraphicGrid by following a dragged point, and supports undo and redo of
 * the total change. setGraphicGrid and setEnlargeGridIndex choose the grid and the cell. onDoing
 * stores the latest point under a lock on lastMovedToPoint and asks the drawer to redraw.
 * updateDoing reads that point, compares it with the cell's edges in the grid's untransformed
 * coordinates, and applies the resulting delta through transformSmallRect. The deltas are summed
 * in enlargeDeltaX and enlargeDeltaY, which updateUndo and updateRedo pass back to the grid to
 * reverse or reapply the whole drag in one step.
 */
package com.gartanix.mswbframework.action;

import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;

import com.gartanix.mswbframework.graphic.MSGraphic;
import com.gartanix.mswbframework.graphic.MSGraphicGrid;
import com.gartanix.mswbframework.log.MSWBLogType;
import com.gartanix.mswbframework.log.MSWBLogger;
import com.gartanix.mswbframework.page.MSPage;
import com.gartanix.mswbframework.utils.MathUtils;
import com.gartanix.mswbframework.wbdrawer.MSSimpleDrawerMsg;
import com.gartanix.mswbframework.wbdrawer.MSWBDrawerMessageType;

import java.util.List;

public class MSActionEnlargeGrid extends MSAction {
    private static final String TAG = "MSActionEnlargeGrid";
    /**
     * Set only through setGraphicGrid, which ignores non-grid graphics; the update methods
     * dereference it without a null check.
     */
    protected MSGraphicGrid graphicGrid;

    /**
     * Running totals of every delta applied in updateDoing, replayed as one undo or redo step.
     */
    protected float enlargeDeltaX = 0;
    protected float enlargeDeltaY = 0;
    /**
     * Index into the horizon point list. updateDoing reads this entry and the next one, so the
     * index must stay below size - 1; -1 means unset.
     */
    protected int horizonalIndex = -1;
    /**
     * Holds the latest point from onDoing and doubles as the lock shared by onDoing and
     * updateDoing, so reassigning it would break that locking.
     */
    protected PointF lastMovedToPoint = new PointF();

    /**
     * Index into the vertical point list. updateDoing reads this entry and the previous one, so
     * the index must be at least 1.
     */
    protected int verticalIndex = -1;

    /**
     * 构造方法。
     * @param page 所属页面。
     */
    public MSActionEnlargeGrid(MSPage page) {
        super(page);
    }

    protected void calculateOriginPosition() {
        if (graphicGrid == null) return;
        if (horizonalIndex == -1 || verticalIndex == -1) return;

        List<PointF> horizonPoint = graphicGrid.getHorizonPoint();
        List<PointF> verticalPoint = graphicGrid.getVerticalPoint();
        if (horizonalIndex >= horizonPoint.size()) return;
        if (verticalIndex >= verticalPoint.size()) return;

    }

    /**
     * 获取 x 坐标增量。
     * @return 返回 x 坐标增量。
     */
    public float getEnlargeDeltaX() {
        return enlargeDeltaX;
    }

    /**
     * 获取 y 坐标增量。
     * @return 返回 y 坐标增量。
     */
    public float getEnlargeDeltaY() {
        return enlargeDeltaY;
    }

    /**
     * 获取放大的栅格图元。
     * @return 返回放大的栅格图元。
     */
    public MSGraphicGrid getGraphicGrid() {
        return graphicGrid;
    }

    /**
     * 获取栅格放大分隔的横向索引值。
     * @return 返回栅格放大分隔的横向索引值。
     */
    public int getHorizonalIndex() {
        return horizonalIndex;
    }

    /**
     * 获取放大栅格操作类型。
     * @return 返回放大栅格操作类型。
     */
    @Override
    public int getType() {
        return MSActionType.ACTION_ENLARGGRID;
    }

    /**
     * 获取栅格放大分隔的纵向索引值。
     * @return 返回栅格放大分隔的纵向索引值。
     */
    public int getVerticalIndex() {
        return verticalIndex;
    }

    /**
     * 执行放大栅格动作，需要在onStart事件后继续进行。
     * @param arg 参数，放大栅格时选定的目标位置。
     */
    @Override
    protected void onDoing(Object arg) {

        // The argument must be a PointF, or the cast throws. Its coordinates are copied into the
        // shared point under the lock, so updateDoing reads a consistent x and y.
        synchronized (lastMovedToPoint) {
            lastMovedToPoint.x = ((PointF) arg).x;
            lastMovedToPoint.y = ((PointF) arg).y;
            if (page.getDrawer() != null) {
                MSSimpleDrawerMsg msg = new MSSimpleDrawerMsg(
                        MSWBDrawerMessageType.DRAWGRIDENLARGE_DOING, this);
                page.getDrawer().requestDraw(msg);
            }
        }
    }

    /**
     * 结束放大栅格动作，需要在onStart事件后继续进行。
     * @param arg 参数。
     */
    @Override
    protected void onEnd(Object arg) {
        // Without a drawer nothing is sent and an error is logged instead.
        if (page.getDrawer() != null) {
            MSSimpleDrawerMsg msg = new MSSimpleDrawerMsg(
                    MSWBDrawerMessageType.DRAWGRIDENLARGE_END, this);
            page.getDrawer().requestDraw(msg);
        } else
            MSWBLogger.e(MSWBLogType.WB_ERROR, TAG, "legacy_log_e", "got grid infomation1111::::::::::::::");
    }

    /**
     * 执行放大栅格动作，对参数的重做操作，只需调用一次。
     * @param arg 参数。
     */
    @Override
    protected void onRedo(Object arg) {
        if (page.getDrawer() != null) {
            MSSimpleDrawerMsg msg = new MSSimpleDrawerMsg(
                    MSWBDrawerMessageType.DRAWGRIDENLARGE_REDO, this);
            page.getDrawer().requestDraw(msg);
        }
    }

    /**
     * 启动放大栅格动作，初始化时用。
     * @param arg 参数。
     */
    @Override
    protected void onStart(Object arg) {
        // Unlike the other messages, the start message carries no action reference.
        if (page.getDrawer() != null) {
            MSSimpleDrawerMsg msg = new MSSimpleDrawerMsg(
                    MSWBDrawerMessageType.DRAWGRIDENLARGE_START, null);
            page.getDrawer().requestDraw(msg);
        }
    }

    /**
     * 执行放大栅格动作，对参数的撤销操作，只需调用一次。
     * @param arg 参数。
     */
    @Override
    protected void onUndo(Object arg) {
        if (page.getDrawer() != null) {
            MSSimpleDrawerMsg msg = new MSSimpleDrawerMsg(
                    MSWBDrawerMessageType.DRAWGRIDENLARGE_UNDO, this);
            page.getDrawer().requestDraw(msg);
        }
    }

    /**
     * 执行放大栅格动作的异步操作。
     * @param arg 参数
     */
    @Override
    protected void onAsync(Object arg) {
    }

    /**
     * 设置是哪个栅格的那条边界进行的放大操作。
     * @param horizon 放大的栅格的水平索引值。
     * @param vertical 放大的栅格的垂直索引值。
     */
    public void setEnlargeGridIndex(int horizon, int vertical) {
        this.horizonalIndex = horizon;
        this.verticalIndex = vertical;
        calculateOriginPosition();
    }

    /**
     * 设置栅格图元。
     * @param graphic 栅格图元。
     */
    public void setGraphicGrid(MSGraphic graphic) {

        if (!(graphic instanceof MSGraphicGrid))
            return;

        this.graphicGrid = (MSGraphicGrid) graphic;
        calculateOriginPosition();
    }

    /**
     * 更新栅格图元的放大绘制动作。
     * @return 返回图元实际的绘制区域。
     */
    @Override
    public RectF updateDoing() {
        // Requires a grid, with horizonalIndex in [0, horizon size - 2] and verticalIndex in [1,
        // vertical size - 1], or the list reads throw. p1 and p2 supply the x edges compared
        // below; p3 and p4 supply the y edges.
        MSGraphicGrid grid = graphicGrid;

        List<PointF> horizonPoint = grid.getHorizonPoint();
        List<PointF> verticalPoint = grid.getVerticalPoint();

        PointF p1 = horizonPoint.get(horizonalIndex);
        PointF p2 = horizonPoint.get(horizonalIndex + 1);

        PointF p3 = verticalPoint.get(verticalIndex - 1);
        PointF p4 = verticalPoint.get(verticalIndex);

        float deltaX = 0;
        float deltaY = 0;
        float[] pt = {0, 0};
        synchronized (lastMovedToPoint) {
            pt[0] = lastMovedToPoint.x;
            pt[1] = lastMovedToPoint.y;
            /*
                根据lastMovedToPoint最新点相对小格子边界的位置计算小格子的增量,此时的deltaX,deltaY用于增量变化
             */

            /*
                注：这里的点需要逆变换，得到栅格原先的逻辑坐标点。
             */
            Matrix matrix = grid.getTransformMatrix();
            // With no matrix, the point is compared as it is.
            if (matrix != null) {
                Matrix revertMatrix = MathUtils.getReverseMatrix(matrix);
                revertMatrix.mapPoints(pt);
            }
            // A point past an edge yields a delta that overshoots that edge by 100. With edges at
            // x 100 and 200, a point at 250 gives 250 - 200 + 100 = 150, a point at 80 gives 80 -
            // 100 - 100 = -120, and a point at 150 gives 0. Later checks overwrite earlier ones on
            // the same axis.
            if (p1.x >= pt[0]) {
                deltaX = pt[0] - p1.x - 100;
            }
            if (p3.y > pt[1]) {
                deltaY = pt[1] - p3.y - 100;
            }
            if (p2.x < pt[0]) {
                deltaX = pt[0] - p2.x + 100;
            }
            if (p4.y < pt[1]) {
                deltaY = pt[1] - p4.y + 100;
            }

            // Each call applies only the delta for the current point, while the totals keep
            // growing so undo and redo can replay the sum.
            enlargeDeltaX += deltaX;
            enlargeDeltaY += deltaY;
            grid.transformSmallRect(verticalIndex, horizonalIndex, deltaX, deltaY);
            return graphicGrid.getBound();
        }
    }

    /**
     * 更新栅格图元的结束绘制动作。
     * @return 返回图元实际的绘制区域。
     */
    @Override
    public RectF updateEnd() {

        // updateDoing has already changed the grid, so ending only marks the thumbnail dirty and
        // reports the grid bound.
        page.getPageThumbnail().dirtyThumbnail();
        return graphicGrid.getBound();
    }


    /**
     * 更新栅格图元的重做动作。
     * @return 返回图元实际的绘制区域。
     */
    @Override
    public RectF updateRedo() {
        page.getPageThumbnail().dirtyThumbnail();

        // The bounds before and after the transform are united, so the repaint covers both the old
        // and the new extent of the grid.
        RectF rectF = graphicGrid.getBound();
        graphicGrid.transformSmallRect(verticalIndex, horizonalIndex, enlargeDeltaX, enlargeDeltaY);
        rectF.union(graphicGrid.getBound());

        return rectF;
    }

    /**
     * 更新栅格图元的开始动作。
     * @return 返回图元实际的绘制区域。
     */
    @Override
    public RectF updateStart() {
        return null;
    }

    /**
     * 更新栅格图元的撤销动作。
     * @return 返回图元实际的绘制区域。
     */
    @Override
    public RectF updateUndo() {
        page.getPageThumbnail().dirtyThumbnail();
        RectF rectF = graphicGrid.getBound();
        // Reverses the accumulated totals in one call; the before/after union again covers both
        // extents.
        graphicGrid.undoTransformSmallRect(verticalIndex, horizonalIndex, enlargeDeltaX, enlargeDeltaY);
        rectF.union(graphicGrid.getBound());
        return rectF;
    }
}
