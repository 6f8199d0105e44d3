/*
 * Drives the drawing of a two-point arrow line on a page through start, doing, end, async, undo,
 * redo and invalidate steps. Each on* step changes state on the MSGraphicArrowLine and posts a
 * typed MSWBDrawerDrawArrowLineMsg to the page's drawer. The update* methods apply any pending
 * points to the graphic or toggle its visibility, then return the rectangle to repaint. onDoing
 * writes startPoint and endPoint and updateDoing reads them, both under pointLock. A local drag
 * creates its name label hidden in onStart and shows it in onEnd, while remote data creates and
 * shows the label in onAsync.
 */
package com.gartanix.mswbframework.action;

import android.graphics.PointF;
import android.graphics.RectF;

import com.gartanix.mswbframework.GlobalDataManager;
import com.gartanix.mswbframework.graphic.MSGraphic;
import com.gartanix.mswbframework.graphic.MSGraphicArrowLine;
import com.gartanix.mswbframework.graphic.MSGraphicNameLabel;
import com.gartanix.mswbframework.page.MSPage;
import com.gartanix.mswbframework.utils.Utils;
import com.gartanix.mswbframework.wbdrawer.MSWBDrawerMessage;
import com.gartanix.mswbframework.wbdrawer.MSWBDrawerMessageType;
import com.gartanix.mswbframework.wbdrawer.message.MSWBDrawerDrawArrowLineMsg;

import java.util.Map;

public class MSActionDrawArrowLine extends MSAction {
    private static final String TAG = "MSActionDrawArrowLine";

    /**
     * The line being drawn. onStart, onEnd, onInvalidate, onAsync, updateDoing, updateStart and
     * updateEnd use it without a null check, so it must be set through setGraphic before those
     * run.
     */
    private MSGraphicArrowLine graphicLine;

    /**
     * Latest drag points in drawer pixels, held as the caller's own objects. They stay null until
     * onDoing or a setter supplies one, because onStart writes its points straight into the
     * graphic.
     */
    private PointF startPoint;
    private PointF endPoint;

    /**
     * Both points are written in one block and read in one block, so updateDoing never pairs a
     * start from one onDoing call with an end from another.
     */
    private Object pointLock = new Object();
    /**
     * 归属的NameLabel
     */
    protected MSGraphicNameLabel graphicNameLabel;

    public MSActionDrawArrowLine(MSPage page) {
        super(page);
    }

    public PointF getEndPoint() {
        return endPoint;
    }

    public MSGraphicArrowLine getGraphic() {
        return graphicLine;
    }


    @Override
    public MSGraphic getGraphic4Remote() {
        return getGraphic();
    }

    public PointF getStartPoint() {
        return startPoint;
    }

    @Override
    public int getType() {
        return MSActionType.ACTION_DRAWARROWLINE;
    }

    /**
     * Stores each point as a fraction of the drawer size in origin slot 0 or 1, and a null
     * argument leaves that slot unchanged. For example, on a 1000x500 drawer the point (250, 100)
     * becomes (0.25, 0.2).
     */
    private void setOriginPoints(PointF startPointF, PointF endPointF) {
        GlobalDataManager globalDataManager = GlobalDataManager.getInstance();
        if (startPointF != null) {
            PointF oriP1 = new PointF(startPointF.x / globalDataManager.getDrawerWidth(), startPointF.y / globalDataManager.getDrawerHeight());
            graphicLine.setPathOriginPoint(0, oriP1);
        }
        if (endPointF != null) {
            PointF oriP2 = new PointF(endPointF.x / globalDataManager.getDrawerWidth(), endPointF.y / globalDataManager.getDrawerHeight());
            graphicLine.setPathOriginPoint(1, oriP2);
        }
    }

    /**
     * 在onDoing中获取点信息
     */
    @Override
    protected void onDoing(Object param) {
        if (!(param instanceof Map)) {
            return;
        }

        Map map = (Map) param;
        // Only the references are recorded here, and the graphic is changed later in updateDoing.
        // A map with one key updates just that point, and a non-map param returns before any
        // message is sent.
        synchronized (pointLock) {
            if (map.containsKey("start")) {
                startPoint = (PointF) map.get("start");
            }
            if (map.containsKey("end")) {
                endPoint = (PointF) map.get("end");
            }
        }
        sendDrawerMessage(MSWBDrawerMessageType.DRAWARROWLINE_DOING);
    }

    @Override
    protected void onEnd(Object param) {
        // 结束操作
        graphicLine.setOperationRunning(false);
        sendDrawerMessage(MSWBDrawerMessageType.DRAWARROWLINE_END);
        // Remote actions stop here, because their label is handled in onAsync. Locally, the label
        // that onStart created hidden is shown and its start time reset to now.
        if (getUserInfo().isRemoteMode()) {
            return;
        }
        if (graphicNameLabel != null) {
            graphicNameLabel.setAvailable(true);
            graphicNameLabel.updateStartTimeStamp(Utils.getCurrentTS());
            sendDrawerMessage(MSWBDrawerMessageType.DRAWARROWLINE_NAMELABEL_ADD);
        }
    }

    @Override
    protected void onInvalidate(Object param) {
        graphicLine.setOperationRunning(false);
        sendDrawerMessage(MSWBDrawerMessageType.DRAWARROWLINE_INVALIDATE);
        // Unlike undo, this removes the action and the line from the page's managers instead of
        // only hiding them.
        page.getActionManager().removeAction(this);
        page.getGraphicManager().removeGraphic(graphicLine);
    }

    @Override
    protected void onRedo(Object param) {
        sendDrawerMessage(MSWBDrawerMessageType.DRAWARROWLINE_REDO);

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
        // If either key is missing, the graphic keeps its previous points and no START message is
        // sent.
        if (!map.containsKey("start") || !map.containsKey("end")) {
            return;
        }
        PointF sp = (PointF) map.get("start");
        PointF ep = (PointF) map.get("end");
        graphicLine.setPathPoint(0, sp);
        graphicLine.setPathPoint(1, ep);

        // Pixel points go into the path and their drawer-relative fractions into the origin slots,
        // so both agree from the first frame.
        setOriginPoints(sp, ep);
        graphicLine.setOperationRunning(true);
        sendDrawerMessage(MSWBDrawerMessageType.DRAWARROWLINE_START);
        // A label is created only for a local, non-cached start, anchored at the start point and
        // kept unavailable until onEnd. If initialNameLabel returns null, the line is drawn
        // without a label.
        if (!getUserInfo().isRemoteMode() && !getUserInfo().isCacheMsg() && graphicNameLabel == null) {
            //如果发现没有初始化NameLabel，并且caches中没有，那么初始化一个NameLabel
            MSGraphicNameLabel msGraphicNameLabel = MSGraphicNameLabel.initialNameLabel(sp,getUserInfo(),page);
            if (msGraphicNameLabel == null) {
                return;
            }
            setGraphicNameLabel(msGraphicNameLabel);
            msGraphicNameLabel.setParentGraphicId(graphicLine.getId());
            msGraphicNameLabel.setAvailable(false);
        }
    }

    @Override
    protected void onUndo(Object param) {
        sendDrawerMessage(MSWBDrawerMessageType.DRAWARROWLINE_UNDO);

    }

    @Override
    protected void onAsync(Object param) {
        graphicLine.setOperationRunning(false);
        sendDrawerMessage(MSWBDrawerMessageType.DRAWARROWLINE_END);
        // Local actions finish here with the END message only. For remote data, onStart skipped
        // the label, so it is built now at the graphic's own label anchor.
        if (!getUserInfo().isRemoteMode()) {
            return;
        }
        //如果是远程的数据，在结束时绘制
        if (graphicNameLabel == null) {
            MSGraphicNameLabel msGraphicNameLabel = MSGraphicNameLabel.initialNameLabel(graphicLine.getNameLabelStartPointF(),getUserInfo(),page);
            if (msGraphicNameLabel == null) {
                return;
            }
            setGraphicNameLabel(msGraphicNameLabel);
            msGraphicNameLabel.setParentGraphicId(graphicLine.getId());
            msGraphicNameLabel.setAvailable(true);
            graphicNameLabel = msGraphicNameLabel;
        }
        // Whether the label was just created or already existed, it is shown with a fresh start
        // time and announced to the drawer.
        graphicNameLabel.setAvailable(true);
        graphicNameLabel.updateStartTimeStamp(Utils.getCurrentTS());
        sendDrawerMessage(MSWBDrawerMessageType.DRAWARROWLINE_NAMELABEL_ADD);
    }

    private void sendDrawerMessage(int messageType) {

        MSWBDrawerMessage fwbDrawerMessage = new MSWBDrawerDrawArrowLineMsg(this, messageType);
        // Remote and cached actions are flagged as remote drawer messages. If the page has no
        // drawer, the message is dropped.
        fwbDrawerMessage.setRemoteDrawerMode(getUserInfo().isRemoteMode() || getUserInfo().isCacheMsg());
        if (page.getDrawer() != null) {
            page.getDrawer().requestDraw(fwbDrawerMessage);
        }
    }

    public void setEndPoint(PointF point) {
        this.endPoint = point;
    }


    public void setGraphic(MSGraphicArrowLine graphic) {
        this.graphicLine = graphic;
    }


    public void setStartPoint(PointF point) {
        this.startPoint = point;
    }

    @Override
    public RectF updateDoing() {
        // 更新数据
        RectF rectF = graphicLine.getBound();
        PointF newStart = null;
        PointF newEnd = null;
        synchronized (pointLock) {
            // Points are copied inside the lock, so the graphic never holds the PointF objects
            // that onDoing received.
            if (startPoint != null) {
                newStart = new PointF();
                newStart.set(startPoint.x, startPoint.y);
                //根据相应比例变换原生数据
                setOriginPoints(newStart, null);
            }
            if (endPoint != null) {
                newEnd = new PointF();
                newEnd.set(endPoint.x, endPoint.y);
                //根据相应比例变换原生数据
                setOriginPoints(null, newEnd);
            }
        }

        // 绘制部分
        if (newStart != null) {
            graphicLine.setPathPoint(0, newStart);
        }
        if (newEnd != null) {
            graphicLine.setPathPoint(1, newEnd);
        }

        // 更新渲染区域
        rectF.union(graphicLine.getBound());
        return rectF;
    }

    @Override
    public RectF updateEnd() {
        // A finished line marks the page thumbnail dirty.
        page.getPageThumbnail().dirtyThumbnail();
        return graphicLine.getBound();
    }

    @Override
    public RectF updateInvalidate() {
        page.getPageThumbnail().dirtyThumbnail();
        RectF rectF = null;
        if (graphicLine != null) {
            graphicLine.setAvailable(false);
            rectF = graphicLine.getBound();
        }
        return rectF;
    }

    @Override
    public RectF updateRedo() {
        page.getPageThumbnail().dirtyThumbnail();
        MSGraphicArrowLine line = graphicLine;
        RectF rectF = new RectF();
        if (line != null) {
            line.setAvailable(true);
            rectF.union(graphicLine.getBound());
        }
        if (graphicNameLabel != null) {
            graphicNameLabel.setAvailable(true);
            rectF.union(graphicNameLabel.getBound());
        }
        // Returns null instead of an empty rectangle when neither graphic added an area, for
        // example when both are null.
        return rectF.isEmpty() ? null : rectF;
    }

    @Override
    public RectF updateStart() {
        return graphicLine.getBound();

    }

    @Override
    public RectF updateUndo() {
        // Undo only hides the line and its label and nothing is removed, so updateRedo can show
        // them again.
        page.getPageThumbnail().dirtyThumbnail();
        MSGraphicArrowLine line = graphicLine;
        RectF rectF = new RectF();
        if (line != null) {
            line.setAvailable(false);
            rectF.union(graphicLine.getBound());
        }
        if (graphicNameLabel != null) {
            graphicNameLabel.setAvailable(false);
            rectF.union(graphicNameLabel.getBound());
        }
        return rectF.isEmpty() ? null : rectF;
    }

    public MSGraphicNameLabel getGraphicNameLabel() {
        return graphicNameLabel;
    }

    public void setGraphicNameLabel(MSGraphicNameLabel graphicNameLabel) {
        this.graphicNameLabel = graphicNameLabel;
    }

}
