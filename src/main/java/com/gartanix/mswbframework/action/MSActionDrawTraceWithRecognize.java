/*
 * Records a freehand pen stroke into an MSGraphicTrace and relays each stage to the page's drawer
 * as recognize-drawtrace messages. The input hooks (onStart, onDoing, onEnd, onAsync, onUndo,
 * onRedo, onInvalidate) change the trace or queue points, then post a message. The update methods
 * apply the matching change to the trace and return the dirty rectangle padded by 5. onDoing and
 * updateDoing share the watingPenPoint queue, guarded by syncLock, so points captured on the input
 * side are turned into trace segments on the drawing side. setGraphic must run before onStart,
 * because the hooks dereference graphicTrace without a null check.
 */
package com.gartanix.mswbframework.action;

import android.graphics.PointF;
import android.graphics.RectF;

import com.gartanix.mswbframework.GlobalDataManager;
import com.gartanix.mswbframework.graphic.MSGraphic;
import com.gartanix.mswbframework.graphic.MSGraphicTrace;
import com.gartanix.mswbframework.graphic.PenPoint;
import com.gartanix.mswbframework.page.MSPage;
import com.gartanix.mswbframework.wbdrawer.MSWBDrawerMessageType;
import com.gartanix.mswbframework.wbdrawer.MSWBDrawtraceRecognizeMsg;

import java.util.ArrayList;
import java.util.List;

public class MSActionDrawTraceWithRecognize extends MSAction {

    private static final String TAG = "MSActionDrawTraceWithRecognize";

    /**
     * The stroke graphic this action builds; supplied by setGraphic and released in release().
     */
    protected MSGraphicTrace graphicTrace;

    protected int brushType = 1;

    private PenPoint lastPenPoint;
    private PenPoint endPenPoint;
    /**
     * Counts the points that passed the distance filter in onDoing.
     */
    private int count = 0;
    /**
     * Velocity from the latest calculatePressure run that got past its thresholds.
     */
    private float lastVelocity;
    /**
     * Last point accepted in onDoing; it is the reference for both the distance filter and the
     * pressure estimate.
     */
    private PenPoint prevCalculatePoint;

    protected int penColor = 0xFFFFFFFF;
    protected float penSize = 10.f;

    /**
     * Guards watingPenPoint, which onDoing fills and updateDoing drains.
     */
    protected Object syncLock = new Object();
    /**
     * Points added by onDoing that updateDoing has not yet turned into trace segments.
     */
    private List<PenPoint> watingPenPoint = new ArrayList<>();

    /**
     * 默认构造方法
     * @param page 所属页面。
     */
    public MSActionDrawTraceWithRecognize(MSPage page) {
        super(page);
        needAsync = false;
    }

    /**
     * Estimates a pressure for point from its speed relative to prevCalculatePoint and writes it
     * into point.pressure. Returns true without touching the pressure when there is nothing to
     * compare (null point, no previous point, or an eventTime of zero). Returns false when the
     * move is too small or too quick to measure, which tells onDoing to copy the previous pressure
     * instead.
     */
    private boolean calculatePressure(PenPoint point) {
        if (point == null)
            return true;

        if (prevCalculatePoint == null)
            return true;

        if (point.eventTime == 0 || prevCalculatePoint.eventTime == 0) {
            return true;
        }

        // A previous point that never got a pressure is treated as full pressure 1.0 from here on.
        if (prevCalculatePoint.pressure == null)
            prevCalculatePoint.pressure = 1.f;

        PointF movedVector = new PointF(point.point.x - prevCalculatePoint.point.x,
                point.point.y - prevCalculatePoint.point.y);
        float movedLength = movedVector.length();
        float movedTime = point.eventTime - prevCalculatePoint.eventTime;
        // The step is skipped only when both axes are under their thresholds: a move of 2 in x and
        // 10 in y still counts, while 2 in x and 4 in y returns false.
        if (Math.abs(point.point.x - prevCalculatePoint.point.x) < 2.5f
                && Math.abs(point.point.y - prevCalculatePoint.point.y) < 5.0f) {
            return false;
        }
        // Points under 5 time units apart are not estimated, which also keeps the division below
        // away from zero.
        if (movedTime < 5) {
            return false;
        }
        float c = 1.5f;

        // Speed is scaled by 1.5, e.g. a move of 6 in x and 8 in y (length 10) over 10 time units
        // gives velocity 1.5.
        float velocity = c * movedLength / movedTime;
        lastVelocity = velocity;

        // Pressure falls as speed rises past 2.2: with previous pressure 0.5, velocity 1.5 gives
        // 0.5 - 0.1 * (-0.7) = 0.57, while velocity 7.5 gives -0.03.
        float p = prevCalculatePoint.pressure - 0.1f * (velocity - 2.2f);

        // The result is clamped to [0.25, 0.8], so the -0.03 above becomes 0.25 and a slow stroke
        // never exceeds 0.8.
        point.pressure = Math.min(0.8f, Math.max(0.25f, p));

        return true;
    }

    /**
     * 获取关联的画笔笔迹图元。
     * @return 返回关联的画笔笔迹图元。
     */
    public MSGraphic getGraphic() {
        return graphicTrace;
    }

    /**
     * 获取远程画笔笔迹图元。
     * @return 返回远程画笔笔迹图元。
     */
    @Override
    public MSGraphic getGraphic4Remote() {
        return getGraphic();
    }

    /**
     * 获取画笔笔迹操作类型。
     * @return 返回画笔笔迹操作类型。
     */
    @Override
    public int getType() {
        return MSActionType.ACTION_RECOGNIZE_DRAWTRACE;
    }

    /**
     * 执行画笔笔迹动作，需要在onStart事件后继续进行。
     * @param arg 参数，当前的笔迹点。
     */
    @Override
    protected void onDoing(Object arg) {
        // Non-PenPoint arguments are ignored and nothing is recorded.
        if (!(arg instanceof PenPoint))
            return;

        PenPoint point = (PenPoint) arg;
        // For pens of type 4 the distance filter and pressure estimate are bypassed, and every
        // point is appended as given.
        if (graphicTrace.getPen().getType() != 4) {
            if (prevCalculatePoint != null) {
                float len = PointF.length(prevCalculatePoint.point.x - point.point.x, prevCalculatePoint.point.y - point.point.y);
                // A point on the same integer pixel as the reference, or less than 2 units from
                // it, is dropped entirely: it is neither added to the trace nor queued for
                // drawing.
                if ((int) prevCalculatePoint.point.x == (int) point.point.x
                        && (int) prevCalculatePoint.point.y == (int) point.point.y)
                    return;
                if (len < 2)
                    return;
                count++;
                // Type 2 pens keep a constant pressure by inheriting the reference point's value.
                if (graphicTrace != null && graphicTrace.getPen() != null
                        && graphicTrace.getPen().getType() == 2) {
                    point.pressure = prevCalculatePoint.pressure;
                    prevCalculatePoint = point.clone();
                } else if (calculatePressure(point)) {

                    // calculatePressure either set the pressure or found nothing to compare, so
                    // the point becomes the new reference as it is.
                    prevCalculatePoint = point.clone();
                } else {
                    // The move fell under calculatePressure's thresholds, so the previous pressure
                    // is carried forward.
                    point.pressure = prevCalculatePoint.pressure;
                    prevCalculatePoint = point.clone();
                }
            } else {
                // The first point reaching onDoing only becomes the reference; its pressure is
                // left unchanged.
                prevCalculatePoint = point.clone();
            }
        }

        // The trace gets the point in drawer coordinates, while addOriginPoint gets a copy divided
        // by the drawer size, e.g. x 540 on a 1080-wide drawer becomes 0.5.
        graphicTrace.addPoint(point);
        PenPoint testPoint = point.clone();
        testPoint.point.x = point.point.x / GlobalDataManager.getInstance().getDrawerWidth();
        testPoint.point.y = point.point.y / GlobalDataManager.getInstance().getDrawerHeight();
        graphicTrace.addOriginPoint(testPoint);
        // Queued under syncLock because updateDoing drains the same list under the same lock, so
        // each point is drawn once.
        synchronized (syncLock) {
            watingPenPoint.add(point);
        }
        page.getPageThumbnail().dirtyThumbnail();
        sendDrawerMessage(MSWBDrawerMessageType.DRAWTRACE_RECOGNIZE_DRAWING);

    }

    /**
     * Posts a recognize message carrying this action to the page drawer, and sends nothing when
     * there is no drawer. When user info exists, the message is flagged remote if the user is in
     * remote mode or the message is cached.
     */
    private void sendDrawerMessage(int messageType) {
        if (page.getDrawer() != null) {
            MSWBDrawtraceRecognizeMsg msg = new MSWBDrawtraceRecognizeMsg(
                    messageType, this);
            if (getUserInfo() != null) msg.setRemoteDrawerMode(getUserInfo().isRemoteMode() || getUserInfo().isCacheMsg());
            page.getDrawer().requestDraw(msg);
        }
    }

    /**
     * 结束画笔笔迹动作，需要在onStart事件后继续进行。
     * @param arg 参数，停笔的笔迹点。
     */
    @Override
    protected void onEnd(Object arg) {

        // Keeps the end point for updateEnd, which passes it to graphicTrace.end. A missing or
        // non-PenPoint argument leaves the earlier value, which starts as null.
        if (arg != null && arg instanceof PenPoint) {
            endPenPoint = (PenPoint) arg;
        }
        graphicTrace.setOperationRunning(false);
        sendDrawerMessage(MSWBDrawerMessageType.DRAWTRACE_RECOGNIZE_END);
    }

    /**
     * 执行画笔笔迹动作，对参数的无效化操作，只需调用一次。
     * @param arg 参数。
     */
    @Override
    protected void onInvalidate(Object arg) {
        // Besides posting the message, this detaches both the graphic and this action from the
        // page's managers.
        sendDrawerMessage(MSWBDrawerMessageType.DRAWTRACE_RECOGNIZE_INVALIDATE);
        graphicTrace.setOperationRunning(false);
        page.getGraphicManager().removeGraphic(graphicTrace);
        page.getActionManager().removeAction(this);
    }

    /**
     * 执行画笔笔迹动作，对参数的重做操作，只需调用一次。
     * @param arg 参数。
     */
    @Override
    protected void onRedo(Object arg) {

        sendDrawerMessage(MSWBDrawerMessageType.DRAWTRACE_RECOGNIZE_REDO);
    }

    /**
     * 启动画笔笔迹动作，初始化时用。
     * @param arg 参数，开始画笔笔迹的位置点。
     */
    @Override
    protected void onStart(Object arg) {
        // onStart needs a PenPoint; any other argument leaves the trace not running and posts no
        // start message.
        if (!(arg instanceof PenPoint))
            return;

        PenPoint point = (PenPoint) arg;
        // The trace stays marked running until onEnd, onAsync or onInvalidate clears the flag.
        this.graphicTrace.setOperationRunning(true);
        graphicTrace.addPoint(point);
        PenPoint testPoint = point.clone();
        testPoint.point.x = point.point.x / GlobalDataManager.getInstance().getDrawerWidth();
        testPoint.point.y = point.point.y / GlobalDataManager.getInstance().getDrawerHeight();
        graphicTrace.addOriginPoint(testPoint);

        // moveTo starts the path at the first point; the same point was also stored through
        // addPoint, and in normalized form through addOriginPoint.
        graphicTrace.moveTo(point);
        sendDrawerMessage(MSWBDrawerMessageType.DRAWTRACE_RECOGNIZE_START);
    }

    /**
     * 执行画笔笔迹动作，对参数的撤销操作，只需调用一次。
     * @param arg 参数。
     */
    @Override
    protected void onUndo(Object arg) {
        sendDrawerMessage(MSWBDrawerMessageType.DRAWTRACE_RECOGNIZE_UNDO);
    }


    /**
     * 执行画笔笔迹动作的异步操作。
     * @param arg 参数
     */
    @Override
    protected void onAsync(Object arg) {
        // Same bookkeeping as onEnd, but it posts the plain DRAWTRACE_END message instead of the
        // recognize variant.
        if (arg != null && arg instanceof PenPoint) {
            endPenPoint = (PenPoint) arg;
        }
        graphicTrace.setOperationRunning(false);
        sendDrawerMessage(MSWBDrawerMessageType.DRAWTRACE_END);
    }

    /**
     * 释放图元。
     */
    @Override
    public void release() {
        super.release();
        if (graphicTrace != null) {
            graphicTrace.release();
        }
    }

    /**
     * 设置画笔笔迹图元。
     * @param graphic 画笔笔迹图元。
     */
    public void setGraphic(MSGraphicTrace graphic) {
        graphicTrace = graphic;
    }

    /**
     * 设置画笔类型。
     * @param penBrush 画笔类型。
     */
    public void setPenBrush(int penBrush) {
        this.brushType = penBrush;
    }

    /**
     * 设置画笔颜色。
     * @param penColor 画笔颜色。
     */
    public void setPenColor(int penColor) {
        this.penColor = penColor;
    }

    /**
     * 设置画笔尺寸。
     * @param penSize 画笔尺寸。
     */
    public void setPenSize(float penSize) {
        this.penSize = penSize;
    }

    /**
     * 更新画笔笔迹图元的绘制动作。
     * @return 返回图元实际的绘制区域。
     */
    @Override
    public RectF updateDoing() {
        // Drains every queued point into the trace: when the trace is empty, moveTo starts the
        // path, and otherwise line2 extends it. The rectangles returned are united. The result is
        // null when nothing was queued or no rectangle came back. Otherwise it is the union grown
        // by 5 on each side, e.g. (10,10,50,50) becomes (5,5,55,55), and the thumbnail is marked
        // dirty.
        synchronized (syncLock) {
            if (watingPenPoint.size() == 0)
                return null;
            RectF rtnRect = null;
            for (int i=0; i < watingPenPoint.size(); i++) {
                PenPoint penPoint = watingPenPoint.get(i);
                RectF rect = null;
                if (graphicTrace != null) {
                    if (graphicTrace.isEmpty()) {
                        rect = graphicTrace.moveTo(penPoint);
                    } else
                        rect = graphicTrace.line2(penPoint);
                }

                // A null rectangle from an early point is replaced by the next non-null one, so
                // the union starts at the first point that produced a bound.
                if (rtnRect == null) {
                    rtnRect = rect;
                } else if (rect != null) {
                    rtnRect.union(rect);
                }
            }
            // Cleared before the lock is released, so no queued point is drawn twice.
            watingPenPoint.clear();
            if (rtnRect == null)
                return null;
            else {
                rtnRect.left -= 5;
                rtnRect.right += 5;
                rtnRect.top -= 5;
                rtnRect.bottom += 5;
                page.getPageThumbnail().dirtyThumbnail();
                return rtnRect;
            }

        }
    }

    /**
     * 更新画笔笔迹图元的结束绘制动作。
     * @return 返回图元实际的绘制区域。
     */
    @Override
    public RectF updateEnd() {

        // Finishes the path with the end point saved by onEnd or onAsync, which is null if neither
        // got a PenPoint.
        graphicTrace.end(endPenPoint);

        // The graphic is removed before its layer is set to 1 and then added back, so the manager
        // holds it with the new layer.
        page.getGraphicManager().removeGraphic(graphicTrace);
        graphicTrace.setLayer(1);
        page.getGraphicManager().addGraphic(graphicTrace);

        // The bound is padded by 5 on each side as in updateDoing; null means there is nothing to
        // redraw.
        RectF rtnRect = graphicTrace.getBound();
        if (rtnRect == null)
            return null;
        else {
            rtnRect.left -= 5;
            rtnRect.right += 5;
            rtnRect.top -= 5;
            rtnRect.bottom += 5;
            page.getPageThumbnail().dirtyThumbnail();
            return rtnRect;
        }
    }

    /**
     * 更新画笔笔迹图元的无效化动作。
     * @return 返回图元实际的绘制区域。
     */
    @Override
    public RectF updateInvalidate() {
        // Unlike the other update methods, this one tolerates a missing graphic and returns null.
        if (graphicTrace == null)
            return null;

        // Hides the trace; the padded bound returned covers where it was drawn.
        graphicTrace.setAvailable(false);
        RectF rtnRect = graphicTrace.getBound();

        if (rtnRect == null)
            return null;
        else {
            rtnRect.left -= 5;
            rtnRect.right += 5;
            rtnRect.top -= 5;
            rtnRect.bottom += 5;
            page.getPageThumbnail().dirtyThumbnail();
            return rtnRect;
        }
    }

    /**
     * 更新画笔笔迹图元的重做动作。
     * @return 返回图元实际的绘制区域。
     */
    @Override
    public RectF updateRedo() {

        // Redo makes the trace visible again and returns its padded bound so that area is
        // repainted.
        graphicTrace.setAvailable(true);
        RectF rtnRect = graphicTrace.getBound();
        if (rtnRect == null)
            return null;
        else {
            rtnRect.left -= 5;
            rtnRect.right += 5;
            rtnRect.top -= 5;
            rtnRect.bottom += 5;
            page.getPageThumbnail().dirtyThumbnail();
            return rtnRect;
        }
    }

    /**
     * 更新画笔笔迹图元的开始动作。
     * @return 返回图元实际的绘制区域。
     */
    @Override
    public RectF updateStart() {

        // No region is reported for the start; onStart has already called moveTo on the trace.
        return null;
    }

    /**
     * 更新画笔笔迹图元的撤销动作。
     * @return 返回图元实际的绘制区域。
     */
    @Override
    public RectF updateUndo() {

        // Undo hides the trace rather than deleting its points, so updateRedo can restore it by
        // marking it available again.
        graphicTrace.setAvailable(false);
        RectF rtnRect = graphicTrace.getBound();
        if (rtnRect == null)
            return null;
        else {
            rtnRect.left -= 5;
            rtnRect.right += 5;
            rtnRect.top -= 5;
            rtnRect.bottom += 5;
            page.getPageThumbnail().dirtyThumbnail();
            return rtnRect;
        }
    }
}
