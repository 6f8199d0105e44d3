/*
 * Drives a two-point line graphic through a whiteboard action's phases. onStart sets both path
 * points from a start and end Map, onDoing records moved points under pointLock, and updateDoing
 * copies them onto the line. Each point is stored both in drawer pixels and as a fraction of the
 * drawer size. Every on* callback posts a typed line message to the page's drawer, and the update*
 * methods return the area to repaint. The author name label is created hidden on a local start and
 * shown on end, or created and shown in onAsync for remote drawings.
 */
package com.gartanix.mswbframework.action;

import android.graphics.PointF;
import android.graphics.RectF;

import com.gartanix.mswbframework.GlobalDataManager;
import com.gartanix.mswbframework.graphic.MSGraphic;
import com.gartanix.mswbframework.graphic.MSGraphicLine;
import com.gartanix.mswbframework.graphic.MSGraphicNameLabel;
import com.gartanix.mswbframework.page.MSPage;
import com.gartanix.mswbframework.utils.Utils;
import com.gartanix.mswbframework.wbdrawer.MSWBDrawerMessageType;
import com.gartanix.mswbframework.wbdrawer.message.MSWBDrawerDrawLineMsg;

import java.util.Map;

public class MSActionDrawLine extends MSAction{
    private static final String TAG = "MSActionDrawLine";
    private MSGraphicLine graphicLine;
    private PointF startPoint;
    private PointF endPoint;
    protected MSGraphicNameLabel graphicNameLabel;
    /**
     * Guards startPoint and endPoint between onDoing, which writes them, and updateDoing, which
     * reads them; the public getters and setters do not take it.
     */
    private Object pointLock = new Object();

    public MSActionDrawLine(MSPage paramMSPage)
    {
        super(paramMSPage);
    }
    public PointF getEndPoint() {
        return this.endPoint;
    }

    public MSGraphicLine getGraphic()
    {
        return this.graphicLine;
    }
    
   @Override
    public MSGraphic getGraphic4Remote() {
        return getGraphic();
    }

    public PointF getStartPoint() {
        return this.startPoint;
    }

    public int getType()
    {
        return MSActionType.ACTION_DRAWLINE;
    }

    public MSGraphicNameLabel getGraphicNameLabel()
    {
        return this.graphicNameLabel;
    }

    public void setGraphicNameLabel( MSGraphicNameLabel graphicNameLabel)
    {
        this.graphicNameLabel = graphicNameLabel;
    }

    /**
     * Writes normalised copies at path index 0 for start and 1 for end by dividing by the drawer
     * size, so (400, 300) on an 800 x 600 drawer becomes (0.5, 0.5). A null argument leaves that
     * index unchanged, which lets updateDoing set each end separately.
     */
    private void setOriginPoints(PointF start, PointF end)
    {
        GlobalDataManager globalDataManager = GlobalDataManager.getInstance();

        if (start != null) {
            PointF originStartP = new PointF(start.x / globalDataManager.getDrawerWidth(), start.y / globalDataManager.getDrawerHeight());
            graphicLine.setPathOriginPoint(0, originStartP);
        }
        if (end != null) {
            PointF originEndP = new PointF(end.x / globalDataManager.getDrawerWidth(), end.y / globalDataManager.getDrawerHeight());
            graphicLine.setPathOriginPoint(1, originEndP);
        }
    }

    /**
     * Stores the map's PointF references, not copies; an absent key keeps the previous point, and
     * a non-Map argument posts nothing.
     */
    protected void onDoing(Object paramObject) {
        if(!(paramObject instanceof Map))
            return;
        Map<?,?> map = (Map<?,?>)paramObject;
        synchronized (pointLock)
        {
            if (map.containsKey("start"))
                this.startPoint = (PointF)map.get("start");
            if (map.containsKey("end"))
                this.endPoint = (PointF)map.get("end");
        }
        sendFWBDrawerMessage(MSWBDrawerMessageType.DRAWLINE_DOING);
    }

    /**
     * Outside remote mode, reveals and restamps the label that onStart created hidden, then posts
     * NAMELABEL_ADD after END.
     */
    protected void onEnd(Object paramObject)
    {
        this.graphicLine.setOperationRunning(false);
        sendFWBDrawerMessage(MSWBDrawerMessageType.DRAWLINE_END);
        if (!(getUserInfo().isRemoteMode())&& (this.graphicNameLabel != null ) ){
            this.graphicNameLabel.setAvailable(true);
            this.graphicNameLabel.updateStartTimeStamp(Utils.getCurrentTS());
            sendFWBDrawerMessage(MSWBDrawerMessageType.DRAWLINE_NAMELABEL_ADD);
        }
    }

    /**
     * INVALIDATE is posted before this action, the label and the line are removed from the page
     * managers.
     */
    protected void onInvalidate(Object paramObject) {
        this.graphicLine.setOperationRunning(false);
        sendFWBDrawerMessage(MSWBDrawerMessageType.DRAWLINE_INVALIDATE);
        this.page.getActionManager().removeAction(this);
        this.page.getGraphicManager().removeGraphic(this.graphicNameLabel);
        this.page.getGraphicManager().removeGraphic(this.graphicLine);
    }

    protected void onRedo(Object paramObject)
    {
        sendFWBDrawerMessage(MSWBDrawerMessageType.DRAWLINE_REDO);
    }

    /**
     * Returns before touching the graphic or posting anything unless the Map has both start and
     * end. The pixel and normalised path points are set before the running flag and the START
     * message.
     */
    protected void onStart(Object paramObject) {

        if(!(paramObject instanceof Map))
            return;
        Map map = (Map)paramObject;

        if(!map.containsKey("start") || !map.containsKey("end")){
            return;
        }

        PointF startP = (PointF)map.get("start");
        PointF endP = (PointF)map.get("end");

        graphicLine.setPathPoint(0, startP);
        graphicLine.setPathPoint(1, endP);

        setOriginPoints(startP,endP);
        graphicLine.setOperationRunning(true);

        sendFWBDrawerMessage(MSWBDrawerMessageType.DRAWLINE_START);
        // Only a live, uncached local drawing without a label gets one, anchored at the start
        // point and kept unavailable until onEnd; if initialNameLabel returns null, the line
        // carries on without a label.
        if( !(getUserInfo().isRemoteMode()) && (!(getUserInfo().isCacheMsg())) && (this.graphicNameLabel == null) ){
            MSGraphicNameLabel label  = MSGraphicNameLabel.initialNameLabel(startP, getUserInfo(), page);
            if (label == null) return;
            setGraphicNameLabel(label);
            label.setParentGraphicId(this.graphicLine.getId());
            label.setAvailable(false);
        }
    }

    @Override
    protected void onUndo(Object paramObject)
    {
        sendFWBDrawerMessage(MSWBDrawerMessageType.DRAWLINE_UNDO);
    }

    /**
     * In remote mode, after END, builds the label at the line's own label anchor if none exists,
     * then shows it, restamps it and posts NAMELABEL_ADD; outside remote mode only END is posted.
     */
    protected void onAsync(Object paramObject)
    {
        this.graphicLine.setOperationRunning(false);
        sendFWBDrawerMessage(MSWBDrawerMessageType.DRAWLINE_END);
        if (getUserInfo().isRemoteMode()) {
            if (this.graphicNameLabel == null) {
                MSGraphicNameLabel localMSGraphicNameLabel = MSGraphicNameLabel.initialNameLabel(this.graphicLine.getNameLabelStartPointF(), getUserInfo(), page);
                if (localMSGraphicNameLabel == null) return;
                setGraphicNameLabel(localMSGraphicNameLabel);
                localMSGraphicNameLabel.setParentGraphicId(this.graphicLine.getId());
                localMSGraphicNameLabel.setAvailable(true);
                this.graphicNameLabel = localMSGraphicNameLabel;
            }

            this.graphicNameLabel.setAvailable(true);
            this.graphicNameLabel.updateStartTimeStamp(Utils.getCurrentTS());
            sendFWBDrawerMessage(MSWBDrawerMessageType.DRAWLINE_NAMELABEL_ADD);
        }
    }

    /**
     * Remote drawer mode is set when the user is remote or the message was cached; nothing is
     * posted when the page has no drawer.
     */
    private void sendFWBDrawerMessage(int type) {
        MSWBDrawerDrawLineMsg drawLineMsg = new MSWBDrawerDrawLineMsg(this, type);
        if(getUserInfo() != null) {
            drawLineMsg.setRemoteDrawerMode(getUserInfo().isRemoteMode() || getUserInfo().isCacheMsg());
        }
        if(page.getDrawer()!=null){
            page.getDrawer().requestDraw(drawLineMsg);
        }
    }

    public void setEndPoint(PointF endPoint)
    {
        this.endPoint = endPoint;
    }

    public void setGraphic(MSGraphicLine graphicLine)
    {
        this.graphicLine = graphicLine;
    }

    public void setStartPoint(PointF startPoint)
    {
        this.startPoint = startPoint;
    }

    /**
     * The bound is read before the points change, so the returned union covers both the old and
     * the new line. Here the copied points are applied to the graphic while pointLock is still
     * held. A null start or end leaves that end of the path as it was.
     */
    public RectF updateDoing() {
        RectF rectF = this.graphicLine.getBound();
        PointF startP = null;
        PointF endP = null;

        synchronized (pointLock)
        {
            if (this.startPoint != null) {
                startP = new PointF();
                startP.set(this.startPoint.x, this.startPoint.y);
            }
            if (this.endPoint != null) {
                endP = new PointF();
                endP.set(this.endPoint.x, this.endPoint.y);
            }

            if (startP != null) {
                this.graphicLine.setPathPoint(0, startP);
                setOriginPoints(startP, null);
            }

            if (endP != null) {
                this.graphicLine.setPathPoint(1, endP);
                setOriginPoints(null,endP);
            }

            rectF.union(this.graphicLine.getBound());
            return rectF;
        }
    }

    public RectF updateEnd()
    {
        this.page.getPageThumbnail().dirtyThumbnail();
        return graphicLine.getBound();
    }

    /**
     * Hides only the line; returns null, not an empty rectangle, when no graphic is set.
     */
    public RectF updateInvalidate() {
        this.page.getPageThumbnail().dirtyThumbnail();
        MSGraphicLine localMSGraphicLine = this.graphicLine;
        if (localMSGraphicLine != null) {
            localMSGraphicLine.setAvailable(false);
            return graphicLine.getBound();
        }
        return null;
    }

    /**
     * RectF.union skips any bound with zero width or height. So when both graphics are absent, or
     * every bound is degenerate, the result stays empty and null is returned.
     */
    public RectF updateRedo() {
        this.page.getPageThumbnail().dirtyThumbnail();
        MSGraphicLine localMSGraphicLine = this.graphicLine;
        RectF localRectF = new RectF();
        if (localMSGraphicLine != null) {
            localMSGraphicLine.setAvailable(true);
            localRectF.union(this.graphicLine.getBound());
        }
        if (this.graphicNameLabel != null) {
            this.graphicNameLabel.setAvailable(true);
            localRectF.union(this.graphicNameLabel.getBound());
        }
        return localRectF.isEmpty() ? null : localRectF;
    }

    public RectF updateStart()
    {
        return this.graphicLine.getBound();
    }

    /**
     * Hides the line and its label and applies the same empty-to-null rule as updateRedo.
     */
    public RectF updateUndo() {
        this.page.getPageThumbnail().dirtyThumbnail();
        MSGraphicLine localMSGraphicLine = this.graphicLine;
        RectF localRectF = new RectF();
        if (localMSGraphicLine != null) {
            localMSGraphicLine.setAvailable(false);
            localRectF.union(this.graphicLine.getBound());
        }
        if (this.graphicNameLabel != null) {
            this.graphicNameLabel.setAvailable(false);
            localRectF.union(this.graphicNameLabel.getBound());
        }

        return localRectF.isEmpty() ? null : localRectF;
    }
}
