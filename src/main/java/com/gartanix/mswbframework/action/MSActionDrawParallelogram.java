/*
 * Turns a drag from a start point to an end point into a parallelogram on an MSPage and steps it
 * through start, doing, end, async, undo, redo and invalidate by posting drawer messages that
 * carry this action. onStart copies the points and computes the corners at once. onDoing only
 * swaps the points under pointLock, and updateDoing recomputes the corners from copies taken under
 * the same lock. A local drawing gets a hidden name label in onStart that onEnd reveals, while in
 * remote mode onAsync creates a visible label instead. setGraphic must supply graphicRect before
 * any lifecycle or update call, since those dereference it.
 */
package com.gartanix.mswbframework.action;

import android.graphics.PointF;
import android.graphics.RectF;

import com.gartanix.mswbframework.GlobalDataManager;
import com.gartanix.mswbframework.graphic.MSGraphic;
import com.gartanix.mswbframework.graphic.MSGraphicNameLabel;
import com.gartanix.mswbframework.graphic.MSGraphicQuadrilateral;
import com.gartanix.mswbframework.page.MSPage;
import com.gartanix.mswbframework.utils.Utils;
import com.gartanix.mswbframework.wbdrawer.MSWBDrawerMessageType;
import com.gartanix.mswbframework.wbdrawer.message.MSWBDrawerDrawParallelogramMsg;

import java.util.Map;

/**
 * Action绘制平行四边形
 */

public class MSActionDrawParallelogram extends MSAction {




    /**
     * 平行四边形图形
     */
    private MSGraphicQuadrilateral graphicRect;
    /**
     * 平行四边形名称标签
     */
    private MSGraphicNameLabel graphicNameLabel;

    /**
     * 画面端的起点
     */
    private PointF startPoint;
    /**
     * 画面端的终点
     */
    private PointF endPoint;

    /**
     * 锁对象
     */
    private final Object pointLock = new Object();

    public MSActionDrawParallelogram(MSPage msPage) {
        super(msPage);
    }

    /**
     * 根据起点和终点计算出平行四边形的四个点
     */
    private void calculateRectWithPoint(PointF startPoint, PointF endPoint) {
        PointF pointF1;
        PointF pointF2;
        PointF pointF3;
        PointF pointF4;
        pointF1 = new PointF(startPoint.x, startPoint.y);
        // The slant is 20% of the horizontal drag. For start (100,100) and end (300,200) the shift
        // is 40, giving corners (100,100), (60,200), (300,200) and (340,100). The start-y edge
        // extends 40 to the right and the end-y edge 40 to the left, so opposite sides stay
        // parallel and equal; a leftward drag makes the shift negative and mirrors the slant.
        float shiftingLength = (endPoint.x - startPoint.x) * 0.2F;
        pointF2 = new PointF(startPoint.x - shiftingLength, endPoint.y);
        pointF3 = new PointF(endPoint.x, endPoint.y);
        pointF4 = new PointF(endPoint.x + shiftingLength, startPoint.y);

        graphicRect.setQuadrilateralPoint(pointF1, pointF2, pointF3, pointF4);
//        计算原图坐标系下的四个点并且赋值给GraphicRect
        GlobalDataManager globalDataManager = GlobalDataManager.getInstance();
        // Origin points are the corners divided by the drawer's width and height, so (100,100) on
        // a 1000x500 drawer becomes (0.1,0.2); each call replaces both the screen and the
        // normalized sets together.
        PointF oriPointF1 = new PointF(pointF1.x / globalDataManager.getDrawerWidth(), pointF1.y / globalDataManager.getDrawerHeight());
        PointF oriPointF2 = new PointF(pointF2.x / globalDataManager.getDrawerWidth(), pointF2.y / globalDataManager.getDrawerHeight());
        PointF oriPointF3 = new PointF(pointF3.x / globalDataManager.getDrawerWidth(), pointF3.y / globalDataManager.getDrawerHeight());
        PointF oriPointF4 = new PointF(pointF4.x / globalDataManager.getDrawerWidth(), pointF4.y / globalDataManager.getDrawerHeight());
        graphicRect.setQuadrilateralOriginPoint(oriPointF1, oriPointF2, oriPointF3, oriPointF4);

    }

    @Override
    public int getType() {
        return MSActionType.ACTION_DRAWPARALLELOGRAM;
    }

    public MSGraphicQuadrilateral getGraphic() {
        return graphicRect;
    }

    public void setGraphic(MSGraphicQuadrilateral graphicRect) {
        this.graphicRect = graphicRect;
    }

    public MSGraphicNameLabel getGraphicNameLabel() {
        return graphicNameLabel;
    }

    public void setGraphicNameLabel(MSGraphicNameLabel graphicNameLabel) {
        this.graphicNameLabel = graphicNameLabel;
    }

    /**
     * 创建并发送MSWBDrawer消息报文
     *
     * @param messageType 消息类型
     */
    private void sendMSDrawerMessage(int messageType) {
        // The message holds this action itself. Remote drawer mode is set when isRemoteMode or
        // isCacheMsg is true, and with no user info the flag keeps the message's default.
        MSWBDrawerDrawParallelogramMsg message = new MSWBDrawerDrawParallelogramMsg(this, messageType);
        if (getUserInfo() != null)
            message.setRemoteDrawerMode(getUserInfo().isRemoteMode() || getUserInfo().isCacheMsg());

        // Without a drawer the message is dropped and nothing is redrawn.
        if (page.getDrawer() != null)
            page.getDrawer().requestDraw(message);
    }

    @Override
    protected void onStart(Object paramObject) {
        // Input must be a Map holding both start and end; anything else returns early, leaving
        // graphicRect unchanged and sending no message.
        if (!(paramObject instanceof Map)) {
            return;
        }
        Map map = (Map) paramObject;
        if (!(map.containsKey("start") && map.containsKey("end")))
            return;
//        获取MousePoint点的起点和终点，然后将这个点赋值给ActionDrawParallelogram中
        PointF s, e;
        s = (PointF) map.get("start");
        e = (PointF) map.get("end");
        // Copies are stored so later changes to the caller's PointF objects do not move the shape;
        // onDoing, by contrast, stores the references it receives.
        startPoint = new PointF(s.x, s.y);
        endPoint = new PointF(e.x, e.y);
//        根据这两个点计算平行四边形的四个点
        calculateRectWithPoint(startPoint, endPoint);

        // The corners are set before START is posted, so the message's action already carries the
        // initial shape.
        graphicRect.setOperationRunning(true);
        sendMSDrawerMessage(MSWBDrawerMessageType.DRAWPARALLELOGRAM_START);

//        本地绘制，创建名称标签，相对回放功能具机可以省略
        if (getUserInfo().isRemoteMode() || getUserInfo().isCacheMsg())
            return;

        //本地绘制独有的，创建auction的graphic的名称标签对象，这一步在接收远程消息时可以省略
        if (graphicNameLabel == null) {
            // The label is anchored at the original start point s and stays hidden until onEnd; if
            // creation returns null, no label exists and onEnd skips NAMELABEL_ADD.
            MSGraphicNameLabel nameLabel = MSGraphicNameLabel.initialNameLabel(s, getUserInfo(), page);
            if (nameLabel == null)
                return;
            setGraphicNameLabel(nameLabel);
            nameLabel.setParentGraphicId(graphicRect.getId());
            nameLabel.setAvailable(false);
        }

    }

    @Override
    protected void onDoing(Object paramObject) {
//        同start
        if (!(paramObject instanceof Map))
            return;
        Map map = (Map) paramObject;
        // Either key may be missing, so only the points present are replaced; the corners
        // themselves are recomputed later in updateDoing.
        synchronized (pointLock) {
            if (map.containsKey("start"))
                startPoint = (PointF) map.get("start");
            if (map.containsKey("end"))
                endPoint = (PointF) map.get("end");
        }
        sendMSDrawerMessage(MSWBDrawerMessageType.DRAWPARALLELOGRAM_DOING);

    }

    @Override
    protected void onEnd(Object paramObject) {
        // Only isRemoteMode stops the label step here, unlike onStart, which also stops on
        // isCacheMsg, so a label is shown only if onStart created one.
        graphicRect.setOperationRunning(false);
        sendMSDrawerMessage(MSWBDrawerMessageType.DRAWPARALLELOGRAM_END);

//        更新nameLabel信息并且绘制名称标签
        if (getUserInfo().isRemoteMode())
            return;
        if (graphicNameLabel != null) {
            graphicNameLabel.setAvailable(true);
            graphicNameLabel.updateStartTimeStamp(Utils.getCurrentTS());
            sendMSDrawerMessage(MSWBDrawerMessageType.DRAWPARALLELOGRAM_NAMELABEL_ADD);
        }
    }

    @Override
    protected void onAsync(Object paramObject) {
        graphicRect.setOperationRunning(false);
        sendMSDrawerMessage(MSWBDrawerMessageType.DRAWPARALLELOGRAM_END);

        // onStart skipped label creation in remote mode, so the label is built here at the
        // graphic's own label start point and shown at once; an existing label is reused.
        if (getUserInfo().isRemoteMode()) {
//            创建名称标签
            if (graphicNameLabel == null) {
                MSGraphicNameLabel msGraphicNameLabel = MSGraphicNameLabel.initialNameLabel(graphicRect.getNameLabelStartPointF(), getUserInfo(), page);
                if (msGraphicNameLabel == null)
                    return;

                //参数赋值
                //这点与本地有差异
                setGraphicNameLabel(msGraphicNameLabel);
                msGraphicNameLabel.setParentGraphicId(graphicRect.getId());
                msGraphicNameLabel.setAvailable(true);
            }
            //更新名称标签
            graphicNameLabel.setAvailable(true);
            graphicNameLabel.updateStartTimeStamp(Utils.getCurrentTS());

            sendMSDrawerMessage(MSWBDrawerMessageType.DRAWPARALLELOGRAM_NAMELABEL_ADD);
        }

    }

    @Override
    protected void onUndo(Object paramObject) {
        sendMSDrawerMessage(MSWBDrawerMessageType.DRAWPARALLELOGRAM_UNDO);

    }


    @Override
    protected void onRedo(Object paramObject) {
        sendMSDrawerMessage(MSWBDrawerMessageType.DRAWPARALLELOGRAM_REDO);

    }

    @Override
    protected void onInvalidate(Object paramObject) {
        graphicRect.setOperationRunning(false);
        sendMSDrawerMessage(MSWBDrawerMessageType.DRAWPARALLELOGRAM_INVALIDATE);

        // After INVALIDATE is posted, the action and both graphics are removed from the page.
        page.getActionManager().removeAction(this);
        page.getGraphicManager().removeGraphic(graphicNameLabel);
        page.getGraphicManager().removeGraphic(graphicRect);

    }

    @Override
    public RectF updateDoing() {
        RectF rectF;
        rectF = graphicRect.getBound();
        PointF s, e;
        s = e = null;
        // The points are copied under pointLock so onDoing cannot replace them mid-calculation,
        // while the geometry runs outside the lock.
        synchronized (pointLock) {
            if (startPoint != null)
                s = new PointF(startPoint.x, startPoint.y);
            if (endPoint != null)
                e = new PointF(endPoint.x, endPoint.y);
        }
        if (s != null && e != null) {
            calculateRectWithPoint(s, e);
            // The returned rectangle spans the bound from before and after recalculation, covering
            // both the old and the new outline.
            rectF.union(graphicRect.getBound());
        }
        return rectF;
    }

    @Override
    public RectF updateStart() {
        return graphicRect.getBound();
    }

    @Override
    public RectF updateEnd() {
        // The page thumbnail is marked dirty whenever the shape is finished, undone, redone or
        // invalidated.
        page.getPageThumbnail().dirtyThumbnail();
        return graphicRect.getBound();
    }

    @Override
    public RectF updateUndo() {
        page.getPageThumbnail().dirtyThumbnail();

        // Hides both the shape and its label and returns the union of their bounds; null graphics
        // add nothing to the empty starting RectF.
        if (graphicRect != null)
            graphicRect.setAvailable(false);
        RectF rectF = new RectF();
        if (graphicRect != null)
            rectF.union(graphicRect.getBound());
        if (graphicNameLabel != null) {
            graphicNameLabel.setAvailable(false);
            rectF.union(graphicNameLabel.getBound());
        }
        return rectF;
    }

    @Override
    public RectF updateRedo() {
        page.getPageThumbnail().dirtyThumbnail();
        // Only the parallelogram's visibility and bound are handled here; the name label's
        // availability is not changed.
        if (graphicRect != null)
            graphicRect.setAvailable(true);
        RectF rectF = new RectF();
        if (graphicRect != null)
            rectF.union(graphicRect.getBound());
        return rectF;
    }

    @Override
    public RectF updateInvalidate() {
        page.getPageThumbnail().dirtyThumbnail();
        // Returns null when no graphic was set.
        if (graphicRect != null) {
            graphicRect.setAvailable(false);
            return graphicRect.getBound();
        }
        return null;
    }
    @Override
    public MSGraphic getGraphic4Remote() {
        return getGraphic();
    }
}
