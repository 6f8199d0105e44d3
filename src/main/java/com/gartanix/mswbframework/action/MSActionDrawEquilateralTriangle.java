/*
 * Turns a start and end point, with an optional middle point, into a three-vertex triangle graphic
 * on a whiteboard page and carries it through the action's phases. The on* callbacks store or
 * compute the geometry, post a typed triangle message to the page's drawer, and create or reveal
 * the author name label. The update* methods return the rectangle to repaint. updateDoing reads
 * back, under pointLock, the in-progress points that onDoing wrote. Each vertex is stored both in
 * drawer pixels and as a fraction of the drawer's width and height.
 */
package com.gartanix.mswbframework.action;

import android.graphics.PointF;
import android.graphics.RectF;

import com.gartanix.mswbframework.GlobalDataManager;
import com.gartanix.mswbframework.graphic.MSGraphic;
import com.gartanix.mswbframework.graphic.MSGraphicNameLabel;
import com.gartanix.mswbframework.graphic.MSGraphicTriangle;
import com.gartanix.mswbframework.page.MSPage;
import com.gartanix.mswbframework.utils.Utils;
import com.gartanix.mswbframework.wbdrawer.MSWBDrawerMessageType;
import com.gartanix.mswbframework.wbdrawer.message.MSWBDrawerDrawEquilateralTriangleMsg;

import java.util.Map;

public class MSActionDrawEquilateralTriangle extends MSAction {
	private PointF endPoint;
	private MSGraphicTriangle graphicEquilateralTriangle;
    protected MSGraphicNameLabel graphicNameLabel;
	/**
	 * Guards startPoint, endPoint and middlePoint, which onDoing writes and updateDoing copies;
	 * both hold it only while touching those fields.
	 */
	private Object pointLock = new Object();
	private PointF startPoint;
	/**
	 * Null selects the two-point construction.
	 */
	private PointF middlePoint;

	public MSActionDrawEquilateralTriangle(MSPage paramMSPage)
    {
        super(paramMSPage);
    }

    /**
     * Takes the first point as the apex and mirrors the second point's x around it to form a base
     * at the second point's y. For example, start (100, 50) and end (160, 150) give v = 60 and
     * vertices (100, 50), (40, 150), (160, 150).
     */
    private void calculateTriangleWithPoint(PointF start, PointF end) {
        PointF p1 = new PointF(start.x, start.y);
        float v = end.x - start.x;
        float x = Math.abs(end.y - start.y);

        PointF p2 = new PointF(start.x - v, end.y);
        PointF p3 = new PointF(start.x + v, end.y);
        graphicEquilateralTriangle.setTrianglePoint(p1, p2, p3);
        GlobalDataManager globalDataManager = GlobalDataManager.getInstance();

        // Normalised copies divide by the drawer size, so (100, 50) on an 800 x 600 drawer becomes
        // (0.125, about 0.083); a zero drawer size yields infinite or NaN floats, not an
        // exception.
        PointF originp1 = new PointF(p1.x / globalDataManager.getDrawerWidth(), p1.y / globalDataManager.getDrawerHeight());
        PointF originp2 = new PointF(p2.x / globalDataManager.getDrawerWidth(), p2.y / globalDataManager.getDrawerHeight());
        PointF originp3 = new PointF(p3.x / globalDataManager.getDrawerWidth(), p3.y / globalDataManager.getDrawerHeight());
        graphicEquilateralTriangle.setTriangleOriginPoint(originp1, originp2, originp3);
    }

    /**
     * Uses the three points unchanged, in the order received, as the vertices.
     */
    private void calculateTriangleWith3POint(PointF start, PointF end, PointF middle) {
        graphicEquilateralTriangle.setTrianglePoint(start, end, middle);
        GlobalDataManager globalDataManager = GlobalDataManager.getInstance();

        PointF originp1 = new PointF(start.x / globalDataManager.getDrawerWidth(), start.y / globalDataManager.getDrawerHeight());
        PointF originp2 = new PointF(end.x / globalDataManager.getDrawerWidth(), end.y / globalDataManager.getDrawerHeight());
        PointF originp3 = new PointF(middle.x / globalDataManager.getDrawerWidth(), middle.y / globalDataManager.getDrawerHeight());
        graphicEquilateralTriangle.setTriangleOriginPoint(originp1, originp2, originp3);
    }

    public MSGraphicTriangle getGraphic()
    {
        return graphicEquilateralTriangle;
    }

    public int getType()
    {
        return MSActionType.ACTION_DRAWEQUILATERALTRIANGLE;
    }
    
    @Override
    public MSGraphic getGraphic4Remote() {
        return getGraphic();
    }

    /**
     * Remote drawer mode is set when the user is remote or the message was cached; with no user
     * info the flag is left untouched, and with no drawer nothing is posted.
     */
    private void sendFWBDrawerMessage(int messageType) {
        MSWBDrawerDrawEquilateralTriangleMsg msg = new MSWBDrawerDrawEquilateralTriangleMsg(this, messageType);
        if(getUserInfo() != null) {
            msg.setRemoteDrawerMode(getUserInfo().isRemoteMode() || getUserInfo().isCacheMsg());
        }
        if(page.getDrawer()!=null){
            page.getDrawer().requestDraw(msg);
        }
    }
    /**
     * Keeps the map's PointF references rather than copies; a non-Map argument returns without
     * posting DOING.
     */
    protected void onDoing(Object paramObject) {
        if(!(paramObject instanceof Map))
            return;
        Map map = (Map)paramObject;
        synchronized (pointLock) {
            if (map.containsKey("start"))
                startPoint = (PointF)map.get("start");
            if (map.containsKey("end"))
                endPoint = (PointF)map.get("end");
            if (map.containsKey("middle"))
                middlePoint = (PointF)map.get("middle");
            else {
                // Clearing a stale middle point makes updateDoing fall back to the two-point
                // construction.
                middlePoint = null;
            }
        }
        sendFWBDrawerMessage(MSWBDrawerMessageType.DRAWEQUILATERALTRIANGLE_DOING);
    }

    /**
     * For a local drawing, reveals the label that onStart created hidden, stamping its start time
     * before NAMELABEL_ADD; in remote mode the label is left to onAsync.
     */
    protected void onEnd(Object paramObject)
    {
        graphicEquilateralTriangle.setOperationRunning(false);
        sendFWBDrawerMessage(MSWBDrawerMessageType.DRAWEQUILATERALTRIANGLE_END);
        if (!(getUserInfo().isRemoteMode()) && this.graphicNameLabel != null) {
            this.graphicNameLabel.setAvailable(true);
            this.graphicNameLabel.updateStartTimeStamp(Utils.getCurrentTS());
            sendFWBDrawerMessage(MSWBDrawerMessageType.DRAWEQUILATERALTRIANGLE_NAMELABEL_ADD);
        }
    }

    /**
     * INVALIDATE is posted before this action and both graphics are removed from the page
     * managers.
     */
    protected void onInvalidate(Object paramObject)
    {
        graphicEquilateralTriangle.setOperationRunning(false);
        sendFWBDrawerMessage(MSWBDrawerMessageType.DRAWEQUILATERALTRIANGLE_INVALIDATE);
        this.page.getActionManager().removeAction(this);
        this.page.getGraphicManager().removeGraphic(this.graphicNameLabel);
        this.page.getGraphicManager().removeGraphic(this.graphicEquilateralTriangle);
    }

    protected void onRedo(Object paramObject)
    {
        sendFWBDrawerMessage(MSWBDrawerMessageType.DRAWEQUILATERALTRIANGLE_REDO);
    }

    /**
     * Returns without any change unless the Map has both start and end. The map's end is passed as
     * the first (apex) argument and start as the second, while the fields keep copies of start and
     * end as given.
     */
    protected void onStart(Object paramObject)
    {
        if(!(paramObject instanceof Map))
            return;
        Map map = (Map)paramObject;

        if (!(map.containsKey("start"))) return;
        if (!(map.containsKey("end"))) return;

        PointF centerPoint = (PointF)map.get("start");
        PointF endPoint = (PointF)map.get("end");
        PointF middlePoint = (PointF)map.get("middle");

        this.startPoint = new PointF(centerPoint.x, centerPoint.y);
        this.endPoint = new PointF(endPoint.x, endPoint.y);
        this.graphicEquilateralTriangle.setOperationRunning(true);

        if (middlePoint != null)
            calculateTriangleWith3POint(endPoint,centerPoint,middlePoint);
        else
            calculateTriangleWithPoint(endPoint,centerPoint);

        sendFWBDrawerMessage(MSWBDrawerMessageType.DRAWEQUILATERALTRIANGLE_START);
        // Only a live, uncached local drawing without a label gets one, anchored at the start
        // point and kept unavailable until onEnd; a null from initialNameLabel leaves the shape
        // label-less.
        if ((!(getUserInfo().isRemoteMode())) && (!(getUserInfo().isCacheMsg())) && (this.graphicNameLabel == null) ) {
            MSGraphicNameLabel localMSGraphicNameLabel = MSGraphicNameLabel.initialNameLabel(centerPoint, getUserInfo(), page);
            if (localMSGraphicNameLabel == null) return;
            setGraphicNameLabel(localMSGraphicNameLabel);
            localMSGraphicNameLabel.setParentGraphicId(this.graphicEquilateralTriangle.getId());
            localMSGraphicNameLabel.setAvailable(false);
        }
    }

    protected void onUndo(Object paramObject)
    {
        sendFWBDrawerMessage(MSWBDrawerMessageType.DRAWEQUILATERALTRIANGLE_UNDO);
    }

    public void setGraphic(MSGraphicTriangle graphic)
    {
        this.graphicEquilateralTriangle = graphic;
    }

    /**
     * In remote mode, after END, builds the label at the graphic's own label anchor if none
     * exists, then shows and restamps it; otherwise only END is posted.
     */
    protected void onAsync(Object paramObject)
    {
        this.graphicEquilateralTriangle.setOperationRunning(false);
        sendFWBDrawerMessage(MSWBDrawerMessageType.DRAWEQUILATERALTRIANGLE_END);
        if (getUserInfo().isRemoteMode()) {
            if (this.graphicNameLabel == null) {
                MSGraphicNameLabel localMSGraphicNameLabel = MSGraphicNameLabel.initialNameLabel(this.graphicEquilateralTriangle.getNameLabelStartPointF(), getUserInfo(), page);
                if (localMSGraphicNameLabel == null) return;
                setGraphicNameLabel(localMSGraphicNameLabel);
                localMSGraphicNameLabel.setParentGraphicId(this.graphicEquilateralTriangle.getId());
                localMSGraphicNameLabel.setAvailable(true);
                this.graphicNameLabel = localMSGraphicNameLabel;
            }

            this.graphicNameLabel.setAvailable(true);
            this.graphicNameLabel.updateStartTimeStamp(Utils.getCurrentTS());
            sendFWBDrawerMessage(MSWBDrawerMessageType.DRAWEQUILATERALTRIANGLE_NAMELABEL_ADD);
        }
    }

    /**
     * The old bound is read before recalculating and unioned with the new one, so the area the
     * previous shape covered is repainted too. Points are copied under the lock and the geometry
     * is computed outside it. Until both start and end exist, only the old bound is returned. The
     * three-point order passed is middle, start, end.
     */
    public RectF updateDoing()
    {
        RectF localRectF = this.graphicEquilateralTriangle.getBound();
        PointF startP = null;
        PointF endP = null;
        PointF middleP = null;
        synchronized (this.pointLock) {
            if (this.startPoint != null) {
                startP = new PointF(this.startPoint.x, this.startPoint.y);
            }
            if (this.endPoint != null) {
                endP = new PointF(this.endPoint.x, this.endPoint.y);
            }
            if (this.middlePoint != null)
                middleP = new PointF(this.middlePoint.x, this.middlePoint.y);
        }

        if (startP == null || endP == null) {
            return localRectF;
        }
        if (middleP != null)
            calculateTriangleWith3POint(middleP, startP, endP);
        else
            calculateTriangleWithPoint(startP, endP);

        localRectF.union(this.graphicEquilateralTriangle.getBound());
        return localRectF;
    }

    public RectF updateEnd()
    {
        this.page.getPageThumbnail().dirtyThumbnail();
        return this.graphicEquilateralTriangle.getBound();
    }

    /**
     * Hides only the triangle; returns an empty RectF when no graphic is set.
     */
    public RectF updateInvalidate()
    {
        this.page.getPageThumbnail().dirtyThumbnail();
        MSGraphicTriangle localMSGraphicTriangle = this.graphicEquilateralTriangle;
        RectF localRectF = new RectF();
        if (localMSGraphicTriangle != null) {
            localMSGraphicTriangle.setAvailable(false);
            localRectF.union(this.graphicEquilateralTriangle.getBound());
        }
        return localRectF;
    }

    /**
     * Restores only the triangle, not the label; returns an empty RectF when no graphic is set.
     */
    public RectF updateRedo()
    {
        this.page.getPageThumbnail().dirtyThumbnail();
        MSGraphicTriangle localMSGraphicTriangle = this.graphicEquilateralTriangle;
        RectF localRectF = new RectF();
        if (localMSGraphicTriangle != null) {
            localMSGraphicTriangle.setAvailable(true);
            localRectF.union(this.graphicEquilateralTriangle.getBound());
        }
        return localRectF;
    }

    public RectF updateStart()
    {
        return this.graphicEquilateralTriangle.getBound();
    }

    /**
     * Hides both the triangle and its label and returns the union of their bounds.
     */
    public RectF updateUndo()
    {
        this.page.getPageThumbnail().dirtyThumbnail();
        MSGraphicTriangle localMSGraphicTriangle = this.graphicEquilateralTriangle;
        RectF localRectF = new RectF();
        if (localMSGraphicTriangle != null) {
            localMSGraphicTriangle.setAvailable(false);
            localRectF.union(this.graphicEquilateralTriangle.getBound());
        }
        if (this.graphicNameLabel != null) {
            this.graphicNameLabel.setAvailable(false);
            localRectF.union(this.graphicNameLabel.getBound());
        }
        return localRectF;
    }

    public MSGraphicNameLabel getGraphicNameLabel()
    {
        return this.graphicNameLabel;
    }

    public void setGraphicNameLabel(MSGraphicNameLabel paramMSGraphicNameLabel)
    {
        this.graphicNameLabel = paramMSGraphicNameLabel;
    }
}
