/*
 * Records one freehand pen stroke on a page as an undoable action. Pen points arrive through
 * onStart, then onDoing, then either onEnd for local strokes or onAsync for remote ones. Each
 * accepted point is added to the trace twice: once in screen coordinates and once scaled by the
 * drawer size. It is also queued, and a drawer message is sent. The update methods then apply each
 * step to the trace (drawing queued segments, finishing, hiding or showing) and return the area to
 * repaint, padded by 5 px. syncLock guards the point queue shared by onDoing and updateDoing.
 */
package com.gartanix.mswbframework.action;

import android.graphics.PointF;
import android.graphics.RectF;

import com.gartanix.mswbframework.GlobalDataManager;
import com.gartanix.mswbframework.graphic.MSGraphic;
import com.gartanix.mswbframework.graphic.MSGraphicNameLabel;
import com.gartanix.mswbframework.graphic.MSGraphicTrace;
import com.gartanix.mswbframework.graphic.PenPoint;
import com.gartanix.mswbframework.page.MSPage;
import com.gartanix.mswbframework.utils.Utils;
import com.gartanix.mswbframework.wbdrawer.MSWBDrawerMessageType;
import com.gartanix.mswbframework.wbdrawer.MSWBDrawtraceMsg;

import java.util.ArrayList;
import java.util.List;

public class MSActionDrawTrace extends MSAction{

    private static final String TAG = "MSActionDrawTrace";

    protected int brushType = 1;

    protected MSGraphicTrace graphicTrace;
    protected int penColor = -1;
    protected float penSize = 10.0f;
    protected MSGraphicNameLabel graphicNameLabel;

    /**
     * Guards watingPenPoint, which onDoing fills and updateDoing reads and clears.
     */
    protected Object syncLock = new Object();

    public MSActionDrawTrace(MSPage page) {
        super(page);
    }

    public MSGraphic getGraphic() {
        return graphicTrace;
    }

    @Override
    public MSGraphic getGraphic4Remote() {
        return getGraphic();
    }

    @Override
    public int getType() {
        return MSActionType.ACTION_DRAWTRACE;
    }

    public MSGraphicNameLabel getGraphicNameLabel() {
        return graphicNameLabel;
    }

    public void setGraphicNameLabel(MSGraphicNameLabel graphicNameLabel) {
        this.graphicNameLabel = graphicNameLabel;
    }

    /**
     * Last kept point of the stroke; each new point's distance, speed and pressure are measured
     * from it, and it is null until the first point reaches onDoing.
     */
    private PenPoint prevCalculatePoint;
    private int count = 0;// 统计计算的点数
    private float lastVelocity;

    /**
     * Returns false when the point should inherit the previous pressure: it moved less than 2.5 px
     * in x and 5 px in y, or arrived under 5 ms after the previous point. Otherwise it returns
     * true. True also covers the cases where nothing can be computed (no previous point, a zero
     * event time), and then the point's own pressure is left untouched; only the full path
     * replaces penPoint.pressure.
     */
    private boolean calculatePressure(PenPoint penPoint) {
        if (penPoint == null) {
            return true;
        }
        if (prevCalculatePoint == null) {
            return true;
        }
        // 必须要有点的绘制时间
        if (penPoint.eventTime == 0 || prevCalculatePoint.eventTime == 0) {
            return true;
        }
        // A previous point without pressure counts as full pressure 1.0, which the 0.8 cap below
        // then limits.
        if (prevCalculatePoint.pressure == null) {
            prevCalculatePoint.pressure = new Float(1.0f);
        }

        float length = new PointF(penPoint.point.x - prevCalculatePoint.point.x,
                penPoint.point.y - prevCalculatePoint.point.y).length();
        float time = penPoint.eventTime - prevCalculatePoint.eventTime;

        // 移动距离太小时不重新计算粗细
        if (Math.abs(penPoint.point.x - prevCalculatePoint.point.x) < 2.5
                && Math.abs(penPoint.point.y - prevCalculatePoint.point.y) < 5.0f) {
            return false;
        }

        // 时间间隔小于5毫秒的点，就需要排除
        if (time < 5.0f) {
            return false;
        }

        // 计算当前速度
        float velocity = 1.5f * length / time;

        // 保存当前速度
        lastVelocity = velocity;

        // 定位点 速度为2.2  最小粗细 0.25f  最大粗细 0.8f;  系数为0.1f
        penPoint.pressure = new Float(Math.min(0.8f,
                Math.max(0.25f, prevCalculatePoint.pressure.floatValue() - (velocity - 2.2f) * 0.1f)));
        return true;
    }

    /**
     * Points accepted by onDoing but not yet turned into path segments.
     */
    private List<PenPoint> watingPenPoint = new ArrayList<>();

    @Override
    protected void onDoing(Object arg) {
        if (!(arg instanceof PenPoint)) {
            return;
        }
        PenPoint doingPenPoint = (PenPoint) arg;

        // 判断笔的类型（压感笔，麦克笔，毛笔）
        if (graphicTrace.getPen().getType() == 4) {
            // 麦克笔直接使用画笔移动过来的压感值
        } else {
            // 首次进来不需要计算像素值
            if (prevCalculatePoint != null) {
                float distance = PointF.length(prevCalculatePoint.point.x - doingPenPoint.point.x, prevCalculatePoint.point.y - doingPenPoint.point.y);
                // A point on the same whole pixel as the last kept point, or within 2 px of it, is
                // dropped entirely: it is not added to the trace and no drawer message is sent.
                if ((int)(prevCalculatePoint.point.x) == (int)(doingPenPoint.point.x) && (int)(prevCalculatePoint.point.y) == (int)(doingPenPoint.point.y)) {
                    return;
                }
                if (distance < 2.0f) {
                    return;
                }

                count++;
                /**
                 * 如果当前绘制时使用的笔类型是使用（记忆笔），不需要计算粗细。
                 */
                if (graphicTrace != null && graphicTrace.getPen() != null && graphicTrace.getPen().getType() == 2) {
                    doingPenPoint.pressure = prevCalculatePoint.pressure;
                    prevCalculatePoint = doingPenPoint.clone();
                }else{
                    // 计算速度，并且得到粗细值
                    boolean isMovingEnough = calculatePressure(doingPenPoint);

                    // Both branches advance the reference point; they differ only in where the
                    // pressure comes from.
                    if (!isMovingEnough) {
                        // 移动不够，沿用上一个点的粗细
                        doingPenPoint.pressure = prevCalculatePoint.pressure;
                        prevCalculatePoint = doingPenPoint.clone();
                    } else {
                        // 计算得到了新的粗细，保存点
                        prevCalculatePoint = doingPenPoint.clone();
                    }
                }

            } else {
                prevCalculatePoint = doingPenPoint.clone();
            }
        }


        graphicTrace.addPoint(doingPenPoint);
        // The raw point goes to the drawable trace, while this copy is scaled by the drawer size
        // for the origin list, e.g. x 540 on a 1080-wide drawer becomes 0.5.
        PenPoint tempPoint = doingPenPoint.clone();
        tempPoint.point.x = doingPenPoint.point.x/ GlobalDataManager.getInstance().getDrawerWidth();
        tempPoint.point.y = doingPenPoint.point.y/ GlobalDataManager.getInstance().getDrawerHeight();
        graphicTrace.addOriginPoint(tempPoint);

        // 缓存绘笔点
        synchronized (syncLock) {
            watingPenPoint.add(doingPenPoint);
        }

        page.getPageThumbnail().dirtyThumbnail();
        sendDrawerMessage(MSWBDrawerMessageType.DRAWTRACE_DRAWING);

    }

    /**
     * Last point given to onEnd or onAsync; updateEnd passes it to the trace's end call, and it
     * stays null if neither received a PenPoint.
     */
    private PenPoint endPenPoint;
    @Override
    protected void onEnd(Object arg) {
        if (arg != null) {
            if (arg instanceof PenPoint) {
                endPenPoint = (PenPoint) arg;
            }
        }

        graphicTrace.setOperationRunning(false);
        sendDrawerMessage(MSWBDrawerMessageType.DRAWTRACE_END);

        // Only in local mode is the hidden label made in onStart shown and stamped with the
        // current time; remote strokes handle their label in onAsync.
        if (!getUserInfo().isRemoteMode()) {
            if(graphicNameLabel != null) {
                graphicNameLabel.setAvailable(true);
                graphicNameLabel.updateStartTimeStamp(Utils.getCurrentTS());
                sendDrawerMessage(MSWBDrawerMessageType.DRAWTRACE_NAMELABEL_ADD);
            }
        }

    }

    @Override
    protected void onInvalidate(Object arg) {
        // Discards the stroke: notifies the drawer, then takes the trace out of the page's
        // graphics and this action out of its action list.
        sendDrawerMessage(MSWBDrawerMessageType.DRAWTRACE_INVALIDATE);
        graphicTrace.setOperationRunning(false);
        page.getGraphicManager().removeGraphic(graphicTrace);
        page.getActionManager().removeAction(this);
    }

    @Override
    protected void onRedo(Object arg) {
        sendDrawerMessage(MSWBDrawerMessageType.DRAWTRACE_REDO);
    }
    @Override
    protected void onStart(Object arg) {
        // Any other argument is ignored, and the trace is not marked as running.
        if (!(arg instanceof PenPoint)) {
            return;
        }

        PenPoint orginPenPoint = (PenPoint) arg;
        graphicTrace.setOperationRunning(true);
        graphicTrace.addPoint(orginPenPoint);
        PenPoint tempPoint = orginPenPoint.clone();
        tempPoint.point.x = orginPenPoint.point.x/ GlobalDataManager.getInstance().getDrawerWidth();
        tempPoint.point.y = orginPenPoint.point.y/ GlobalDataManager.getInstance().getDrawerHeight();
        graphicTrace.addOriginPoint(tempPoint);

        graphicTrace.moveTo(orginPenPoint);//记一个开始点

        sendDrawerMessage(MSWBDrawerMessageType.DRAWTRACE_START);


        // Remote strokes and cached replays get no label here.
        if (!getUserInfo().isRemoteMode() && !getUserInfo().isCacheMsg()) {
            if(graphicNameLabel == null) {
                // 创建一个备用。如果这段轨迹被认错，重新绘制，就可以使用上。
                MSGraphicNameLabel label = MSGraphicNameLabel.initialNameLabel(orginPenPoint.point,
                        getUserInfo(), page);
                if (label == null) {
                    return;
                }
                setGraphicNameLabel(label);
                label.setParentGraphicId(graphicTrace.getId());
                // Kept hidden until the stroke ends.
                label.setAvailable(false);
            }


        }
    }

    @Override
    protected void onUndo(Object arg) {
        sendDrawerMessage(MSWBDrawerMessageType.DRAWTRACE_UNDO);
    }

    @Override
    protected void onAsync(Object arg) {
        // Remote-side end of a stroke: matches onEnd up to the END message. It then creates the
        // label if missing, anchored at the trace's label start point rather than at the first pen
        // point, and shows it.
        if (arg != null) {
            if (arg instanceof PenPoint) {
                endPenPoint = (PenPoint) arg;
            }
        }

        graphicTrace.setOperationRunning(false);

        sendDrawerMessage(MSWBDrawerMessageType.DRAWTRACE_END);

        if (getUserInfo().isRemoteMode()) {


            if(graphicNameLabel == null) {
                // 创建一个备用。如果这段轨迹被认错，重新绘制，就可以使用上。
                MSGraphicNameLabel label = MSGraphicNameLabel.initialNameLabel(graphicTrace.getNameLabelStartPointF(),
                        getUserInfo(), page);
                // If no label can be made, NAMELABEL_ADD is not sent.
                if(label == null) {
                    return;
                }
                setGraphicNameLabel(label);
                label.setParentGraphicId(graphicTrace.getId());
                label.setAvailable(true);
            }
            graphicNameLabel.setAvailable(true);
            graphicNameLabel.updateStartTimeStamp(Utils.getCurrentTS());
            sendDrawerMessage(MSWBDrawerMessageType.DRAWTRACE_NAMELABEL_ADD);

        }
    }

    /**
     * 广播绘图消息
     *
     * @param type 消息类型
     */
    private void sendDrawerMessage(int type) {

        // Nothing is sent when the page has no drawer; the message is flagged remote for remote or
        // cached strokes.
        if (page.getDrawer() != null) {
            MSWBDrawtraceMsg msg = new MSWBDrawtraceMsg(type, this);
            if (getUserInfo() != null) {
                msg.setRemoteDrawerMode(getUserInfo().isRemoteMode() || getUserInfo().isCacheMsg());
            }
            page.getDrawer().requestDraw(msg);
        }
    }

    @Override
    public void release() {
        super.release();

        if (graphicTrace != null) {
            graphicTrace.release();
        }
    }

    public void setGraphic(MSGraphicTrace graphicTrace) {
        this.graphicTrace = graphicTrace;
    }

    public void setPenBrush(int pen) {
        this.brushType = pen;
    }

    public void setPenColor(int color) {
        this.penColor = color;
    }

    public void setPenSize(float size) {
        this.penSize = size;
    }



    /**
     * 实时画笔更新区域
     */
    @Override
    public RectF updateDoing() {

        // Turns the queue into path segments: a point on an empty trace opens the path with
        // moveTo, and each later one extends it with line2. The bounds are merged, and null means
        // nothing to repaint.
        RectF rectF = null;
        synchronized (syncLock) {

            if (watingPenPoint.size() == 0) {
                return null;
            }
            for (int i = 0; i < watingPenPoint.size(); i++) {
                PenPoint point = watingPenPoint.get(i);
                if (graphicTrace != null) {
                    RectF tempBound = null;
                    if (graphicTrace.isEmpty()) {
                        tempBound = graphicTrace.moveTo(point);
                    } else {
                        tempBound = graphicTrace.line2(point);
                    }

                    if (rectF == null) {
                        rectF = tempBound;
                    } else if (tempBound != null) {
                        rectF.union(tempBound);
                    }
                }
            }
            // Clearing inside the lock means each queued point is drawn once.
            watingPenPoint.clear();
        }

        if (rectF == null) {
            return null;
        } else {

            // Padding of 5 px on each side, e.g. a bound spanning x 100..200 becomes 95..205.
            rectF.left -= 5;
            rectF.right += 5;
            rectF.top -= 5;
            rectF.bottom += 5;

        }
        page.getPageThumbnail().dirtyThumbnail();
        return rectF;
    }

    /**
     * 结束后更新区域
     */
    @Override
    public RectF updateEnd() {

        // The trace is removed and added again after setLayer(1), so the graphic manager holds it
        // with its final layer.
        graphicTrace.end(endPenPoint);
        page.getGraphicManager().removeGraphic(graphicTrace);
        graphicTrace.setLayer(1);
        page.getGraphicManager().addGraphic(graphicTrace);

        // 添加绘制线条更新
        RectF rectF = graphicTrace.getBound();
        if (rectF == null) {
            return null;
        } else {

            rectF.left -= 5;
            rectF.right += 5;
            rectF.top -= 5;
            rectF.bottom += 5;
        }
        page.getPageThumbnail().dirtyThumbnail();
        return rectF;

    }

    /**
     * 取消后更新的区域
     */
    @Override
    public RectF updateInvalidate() {
        if (graphicTrace == null) {
            return null;
        }
        // Hides the trace; the actual removal from the page happens in onInvalidate.
        graphicTrace.setAvailable(false);

        RectF rectF = graphicTrace.getBound();
        if (rectF == null) {
            return null;
        } else {

            rectF.left -= 5;
            rectF.right += 5;
            rectF.top -= 5;
            rectF.bottom += 5;
        }
        page.getPageThumbnail().dirtyThumbnail();
        return rectF;
    }

    /**
     * 重做后更新的区域
     */
    @Override
    public RectF updateRedo() {

        // Shows the trace again, and if a name label exists, shows it too and adds its area to the
        // repaint region.
        graphicTrace.setAvailable(true);

        RectF rectF = graphicTrace.getBound();
        if (rectF == null) {
            return null;
        } else {

            rectF.left -= 5;
            rectF.right += 5;
            rectF.top -= 5;
            rectF.bottom += 5;
        }

        page.getPageThumbnail().dirtyThumbnail();

        if(graphicNameLabel != null) {
            graphicNameLabel.setAvailable(true);
            rectF.union(graphicNameLabel.getBound());
        }

        return rectF;

    }

    /**
     * 撤销后更新区域
     */
    @Override
    public RectF updateUndo() {
        // Hides the trace, and if a name label exists, hides it as well and includes its area in
        // the repaint region.
        graphicTrace.setAvailable(false);

        RectF rectF = graphicTrace.getBound();
        if (rectF == null) {
            return null;
        } else {

            rectF.left -= 5;
            rectF.right += 5;
            rectF.top -= 5;
            rectF.bottom += 5;
        }

        page.getPageThumbnail().dirtyThumbnail();

        if(graphicNameLabel != null) {
            graphicNameLabel.setAvailable(false);
            rectF.union(graphicNameLabel.getBound());
        }

        return rectF;
    }

    /**
     * 添加后更新区域
     */
    @Override
    public RectF updateStart() {
        // No repaint area at start; segments are drawn through updateDoing.
        return null;
    }

}
