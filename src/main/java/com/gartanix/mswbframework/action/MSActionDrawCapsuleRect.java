/*
 * Drives the drawing of a capsule-shaped rectangle spanned by two drag points, through the same
 * start, doing, end, async, undo, redo and invalidate steps as the arrow-line action. Each on*
 * step changes the MSGraphicCapsuleRect's state and posts an MSWBDrawerDrawCapsuleRectMsg to the
 * page's drawer. The update* methods either rebuild the four corners from pending points or toggle
 * visibility, then return the area to repaint. onDoing and updateDoing share startPoint and
 * endPoint under pointLock. A local drag creates its name label hidden in onStart and shows it in
 * onEnd, while remote data gets an already visible label in onAsync.
 */
package com.gartanix.mswbframework.action;

import android.graphics.PointF;
import android.graphics.RectF;

import com.gartanix.mswbframework.GlobalDataManager;
import com.gartanix.mswbframework.graphic.MSGraphic;
import com.gartanix.mswbframework.graphic.MSGraphicCapsuleRect;
import com.gartanix.mswbframework.graphic.MSGraphicNameLabel;
import com.gartanix.mswbframework.page.MSPage;
import com.gartanix.mswbframework.utils.Utils;
import com.gartanix.mswbframework.wbdrawer.MSWBDrawerMessageType;
import com.gartanix.mswbframework.wbdrawer.message.MSWBDrawerDrawCapsuleRectMsg;

import java.util.Map;

public class MSActionDrawCapsuleRect extends MSAction {

    /**
     * The shape being drawn. onStart, onEnd, onInvalidate, onAsync, updateDoing, updateStart and
     * updateEnd use it without a null check, so setGraphic must come first.
     */
    private MSGraphicCapsuleRect graphicCapsuleRect;
    /**
     * Drag points in drawer pixels. onStart stores private copies, whereas onDoing stores the
     * caller's objects by reference.
     */
    private PointF startPoint;
    private PointF endPoint;
    /**
     * Start and end are written together in onDoing and read together in updateDoing, so a rebuild
     * never mixes points from two different calls.
     */
    private final Object pointLock = new Object();

    public MSActionDrawCapsuleRect(MSPage page) {
        super(page);
    }

    /**
     * 归属的NameLabel
     */
    protected MSGraphicNameLabel graphicNameLabel;

    @Override
    public MSGraphic getGraphic4Remote() {
        return getGraphic();
    }

    public MSGraphicCapsuleRect getGraphic() {
        return graphicCapsuleRect;
    }

    public void setGraphic(MSGraphicCapsuleRect graphicRectangle) {
        this.graphicCapsuleRect = graphicRectangle;
    }

    public PointF getStartPoint() {
        return startPoint;
    }

    public void setStartPoint(PointF startPoint) {
        this.startPoint = startPoint;
    }

    public PointF getEndPoint() {
        return endPoint;
    }

    public void setEndPoint(PointF endPoint) {
        this.endPoint = endPoint;
    }

    public void setGraphicNameLabel(MSGraphicNameLabel graphicNameLabel) {
        this.graphicNameLabel = graphicNameLabel;
    }


    @Override
    public int getType() {
        return MSActionType.ACTION_DRAWCAPSULERECT;
    }

    /**
     * 设置原生坐标
     * 通过起点和终点推断胶囊矩形的四个点坐标及其原生坐标
     */
    private void calculateCapsuleWithPoint(PointF startPoint, PointF endPoint) {
        // Taking the min and max makes the result independent of drag direction. For start (300,
        // 80) and end (100, 200) the corners are p1 (100, 80), p2 (300, 80), p3 (300, 200) and p4
        // (100, 200), clockwise from top-left.
        float leftPoint = Math.min(startPoint.x, endPoint.x);
        float rightPoint = Math.max(startPoint.x, endPoint.x);
        float topPoint = Math.min(startPoint.y, endPoint.y);
        float bottomPoint = Math.max(startPoint.y, endPoint.y);
        PointF p1 = new PointF(leftPoint, topPoint);
        PointF p2 = new PointF(rightPoint, topPoint);
        PointF p3 = new PointF(rightPoint, bottomPoint);
        PointF p4 = new PointF(leftPoint, bottomPoint);
        graphicCapsuleRect.setCapsuleRectByFourPoints(p1, p2, p3, p4);
        //根据相应比例变换原生数据
        GlobalDataManager globalDataManager = GlobalDataManager.getInstance();
        // Each corner is divided by the drawer size, so on a 1000x500 drawer p1 (100, 80) becomes
        // (0.1, 0.16).
        PointF oriP1 = new PointF(p1.x / globalDataManager.getDrawerWidth(), p1.y / globalDataManager.getDrawerHeight());
        PointF oriP2 = new PointF(p2.x / globalDataManager.getDrawerWidth(), p2.y / globalDataManager.getDrawerHeight());
        PointF oriP3 = new PointF(p3.x / globalDataManager.getDrawerWidth(), p3.y / globalDataManager.getDrawerHeight());
        PointF oriP4 = new PointF(p4.x / globalDataManager.getDrawerWidth(), p4.y / globalDataManager.getDrawerHeight());
        graphicCapsuleRect.setCapsuleRectByFourOriginPoints(oriP1, oriP2, oriP3, oriP4);
    }

    private void sendFWBDrawerMessage(int messageType) {
        MSWBDrawerDrawCapsuleRectMsg fWBDrawerMessage = new MSWBDrawerDrawCapsuleRectMsg(this, messageType);
        // With no user info, the message's remote flag is not set here. Otherwise, remote or
        // cached actions are flagged remote. If the page has no drawer, the message is dropped.
        if (getUserInfo() != null) {
            fWBDrawerMessage.setRemoteDrawerMode(getUserInfo().isRemoteMode() || getUserInfo().isCacheMsg());
        }
        if (page.getDrawer() != null) {
            page.getDrawer().requestDraw(fWBDrawerMessage);
        }

    }

    /**
     * @param param 包含起点和终点的Map
     */
    @Override
    protected void onStart(Object param) {
        if (!(param instanceof Map)) {
            return;
        }
        Map map = (Map) param;
        // If either key is missing, nothing changes and no START message is sent.
        if (!map.containsKey("start") || !map.containsKey("end")) {
            return;
        }
        PointF sp = (PointF) map.get("start");
        PointF ep = (PointF) map.get("end");

        // Because these are copies, later changes to the caller's PointF objects do not move the
        // stored points.
        this.startPoint = new PointF(sp.x, sp.y);
        this.endPoint = new PointF(ep.x, ep.y);
        //通过起点和终点推断胶囊矩形的四个点坐标，并设置给胶囊矩形
        calculateCapsuleWithPoint(startPoint, endPoint);

        graphicCapsuleRect.setOperationRunning(true);
        sendFWBDrawerMessage(MSWBDrawerMessageType.DRAWCAPSULERECT_START);
        // A label is built only for a local, non-cached start, anchored at the raw start point and
        // kept unavailable until onEnd. If initialNameLabel returns null, the shape is left
        // without a label.
        if (!getUserInfo().isRemoteMode() && !getUserInfo().isCacheMsg() && graphicNameLabel == null) {
            //如果发现没有初始化NameLabel，并且caches中没有，那么初始化一个NameLabel
            MSGraphicNameLabel msGraphicNameLabel = MSGraphicNameLabel.initialNameLabel(sp, getUserInfo(), page);
            if (msGraphicNameLabel == null) {
                return;
            }
            setGraphicNameLabel(msGraphicNameLabel);
            msGraphicNameLabel.setParentGraphicId(graphicCapsuleRect.getId());
            msGraphicNameLabel.setAvailable(false);
        }
    }

    /**
     * @param param 包含起点和终点的Map
     */
    @Override
    protected void onDoing(Object param) {
        if (!(param instanceof Map)) {
            return;
        }
        Map map = (Map) param;
        // Only the references are swapped here, and a map with one key updates that point alone.
        // The capsule itself is rebuilt later in updateDoing.
        synchronized (pointLock) {
            if (map.containsKey("start")) {
                this.startPoint = (PointF) map.get("start");
            }
            if (map.containsKey("end")) {
                this.endPoint = (PointF) map.get("end");
            }
        }
        sendFWBDrawerMessage(MSWBDrawerMessageType.DRAWCAPSULERECT_DOING);
    }

    @Override
    protected void onEnd(Object param) {
        // 图形为渲染状态
        graphicCapsuleRect.setOperationRunning(false);
        sendFWBDrawerMessage(MSWBDrawerMessageType.DRAWCAPSULERECT_END);
        // Remote actions return before any label work, because onAsync handles their label.
        // Locally, the hidden label from onStart is shown with a fresh start time.
        if (getUserInfo().isRemoteMode()) {
            return;
        }
        if (graphicNameLabel != null) {
            graphicNameLabel.setAvailable(true);
            graphicNameLabel.updateStartTimeStamp(Utils.getCurrentTS());
            sendFWBDrawerMessage(MSWBDrawerMessageType.DRAWCAPSULERECT_NAMELABEL_ADD);
        }
    }

    @Override
    protected void onInvalidate(Object param) {
        graphicCapsuleRect.setOperationRunning(false);
        sendFWBDrawerMessage(MSWBDrawerMessageType.DRAWCAPSULERECT_INVALIDATE);
        page.getActionManager().removeAction(this);
        // 从图形管理器删除此图形，不可再bringback
        page.getGraphicManager().removeGraphic(graphicNameLabel);
        page.getGraphicManager().removeGraphic(graphicCapsuleRect);
    }

    @Override
    protected void onRedo(Object param) {
        sendFWBDrawerMessage(MSWBDrawerMessageType.DRAWCAPSULERECT_REDO);
    }

    @Override
    protected void onUndo(Object param) {
        sendFWBDrawerMessage(MSWBDrawerMessageType.DRAWCAPSULERECT_UNDO);
    }

    @Override
    protected void onAsync(Object param) {
        // 图形为渲染状态
        graphicCapsuleRect.setOperationRunning(false);
        sendFWBDrawerMessage(MSWBDrawerMessageType.DRAWCAPSULERECT_END);
        // Local actions end after the END message. For remote data with no label yet, one is
        // created at the capsule's own anchor, already visible, and NAMELABEL_ADD is sent only in
        // that case. A label that already exists is left as it is.
        if (!getUserInfo().isRemoteMode()) {
            return;
        }
        //如果发现没有初始化NameLabel，那么初始化一个NameLabel
        if (graphicNameLabel == null) {
            MSGraphicNameLabel msGraphicNameLabel = MSGraphicNameLabel.initialNameLabel(graphicCapsuleRect.getNameLabelStartPointF(), getUserInfo(), page);
            if (msGraphicNameLabel == null) {
                return;
            }
            setGraphicNameLabel(msGraphicNameLabel);
            msGraphicNameLabel.setParentGraphicId(graphicCapsuleRect.getId());
            msGraphicNameLabel.setAvailable(true);
            sendFWBDrawerMessage(MSWBDrawerMessageType.DRAWCAPSULERECT_NAMELABEL_ADD);
        }
    }

    @Override
    public RectF updateDoing() {
        // 更新数据
        RectF rect = graphicCapsuleRect.getBound();
        PointF newStartPoint = null;
        PointF newEndPoint = null;
        synchronized (pointLock) {
            if (startPoint != null) {
                newStartPoint = new PointF(startPoint.x, startPoint.y);
            }
            if (endPoint != null) {
                newEndPoint = new PointF(endPoint.x, endPoint.y);
            }
        }
        // 绘制部分
        if (newStartPoint == null || newEndPoint == null) {
            return rect;
        }
        //通过起点和终点推断胶囊矩形的四个点坐标，并设置给胶囊矩形
        calculateCapsuleWithPoint(newStartPoint, newEndPoint);

        // 更新渲染区域
        rect.union(graphicCapsuleRect.getBound());

        return rect;
    }


    @Override
    public RectF updateStart() {
        return graphicCapsuleRect.getBound();
    }

    @Override
    public RectF updateEnd() {
        page.getPageThumbnail().dirtyThumbnail();
        return graphicCapsuleRect.getBound();
    }


    @Override
    public RectF updateInvalidate() {
        page.getPageThumbnail().dirtyThumbnail();
        if (graphicCapsuleRect != null) {
            graphicCapsuleRect.setAvailable(false);
        }
        // A copy of the bound is returned.
        return new RectF(graphicCapsuleRect.getBound());
    }

    @Override
    public RectF updateUndo() {
        page.getPageThumbnail().dirtyThumbnail();
        // Unlike the arrow-line action, this returns an empty rectangle rather than null when
        // neither the capsule nor the label is present.
        RectF rect = new RectF();
        if (graphicCapsuleRect != null) {
            graphicCapsuleRect.setAvailable(false);
            rect.union(graphicCapsuleRect.getBound());
        }
        if (graphicNameLabel != null) {
            graphicNameLabel.setAvailable(false);
            rect.union(graphicNameLabel.getBound());
        }
        return rect;
    }

    @Override
    public RectF updateRedo() {
        // Makes the capsule and its label visible again and returns the union of their bounds,
        // which is empty if neither exists.
        page.getPageThumbnail().dirtyThumbnail();
        RectF rect = new RectF();
        if (graphicCapsuleRect != null) {
            graphicCapsuleRect.setAvailable(true);
            rect.union(graphicCapsuleRect.getBound());
        }
        if (graphicNameLabel != null) {
            graphicNameLabel.setAvailable(true);
            rect.union(graphicNameLabel.getBound());
        }
        return rect;
    }
}
