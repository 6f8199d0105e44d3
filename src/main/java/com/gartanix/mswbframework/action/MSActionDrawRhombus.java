/*
 * Rhombus-drawing action on a whiteboard page: it turns a pair of drag points into a four-vertex
 * graphic and sends each lifecycle step to the page's drawer as a message. onStart copies the
 * first points and computes the shape. onDoing only stores newer points under pointLock, and
 * updateDoing later copies them and recomputes, so the geometry is rebuilt where redraw bounds are
 * requested. A name label is linked to the graphic, created in onStart for local drawing or in
 * onAsync for remote drawing, and shown when the stroke ends.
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
import com.gartanix.mswbframework.wbdrawer.message.MSWBDrawerDrawRhombusMsg;

import java.util.Map;

public class MSActionDrawRhombus extends MSAction {
    /**
     * Quadrilateral whose vertices are rewritten on every recompute; it is created in the
     * constructor, so it is non-null unless replaced through setGraphic.
     */
    private MSGraphicQuadrilateral graphicRhombus;

    /**
     * Null until a label is created in onStart (local) or onAsync (remote), or set from outside; a
     * created label is tied to the rhombus through its id.
     */
    private MSGraphicNameLabel graphicNameLabel;

    /**
     * Held while onDoing writes the two points and while updateDoing copies them, so a copy never
     * pairs a start from one update with an end from another.
     */
    private final Object pointLock = new Object();

    private PointF startPoint;

    private PointF endPoint;

    public MSActionDrawRhombus(MSPage page) {
        super(page);
        graphicRhombus = new MSGraphicQuadrilateral();
    }

    /**
     * The vertical diagonal runs from start to (start.x, end.y), and the horizontal diagonal has
     * the same length, so end.x is ignored. For start (100,100) and end (150,200): half size 50
     * and middle y 150, giving top (100,100), left (50,150), bottom (100,200), right (150,150). If
     * end is above start, the half size is negative and left and right swap sides.
     */
    private void calculateRhombusWithPoint(PointF start, PointF end) {
        PointF col = new PointF(start.x, end.y);
        // Both terms are start.x, so the centre column is simply start.x.
        float mRadiusCol = (start.x + col.x) / 2.0f;
        float mRadiusRow = (start.y + col.y) / 2.0f;
        float mRadiusXWidth = (col.y - start.y) / 2.0f;
        float mRadiusYHeight = mRadiusXWidth;
        PointF toppoint = new PointF(start.x, start.y);
        PointF leftpoint = new PointF(mRadiusCol - mRadiusXWidth, mRadiusRow);
        PointF bottompoint = new PointF(col.x, col.y);
        PointF rightpoint = new PointF(mRadiusCol + mRadiusYHeight, mRadiusRow);
        graphicRhombus.setQuadrilateralPoint(toppoint, leftpoint, bottompoint, rightpoint);
        // The same vertices are also stored divided by the drawer's width and height; top
        // (100,100) on a 1000 by 800 drawer becomes (0.1, 0.125).
        GlobalDataManager globalDataManager = GlobalDataManager.getInstance();
        PointF toppoint_original = new PointF(toppoint.x / (float) globalDataManager.getDrawerWidth(), toppoint.y / (float) globalDataManager.getDrawerHeight());
        PointF leftpoint_original = new PointF(leftpoint.x / (float) globalDataManager.getDrawerWidth(), leftpoint.y / (float) globalDataManager.getDrawerHeight());
        PointF bottompoint_original = new PointF(bottompoint.x / (float) globalDataManager.getDrawerWidth(), bottompoint.y / (float) globalDataManager.getDrawerHeight());
        PointF rightpoint_original = new PointF(rightpoint.x / (float) globalDataManager.getDrawerWidth(), rightpoint.y / (float) globalDataManager.getDrawerHeight());
        graphicRhombus.setQuadrilateralOriginPoint(toppoint_original, leftpoint_original, bottompoint_original, rightpoint_original);
    }

    @Override
    public int getType() {
        return MSActionType.ACTION_DRAWRHOMBUS;
    }

    public MSGraphicQuadrilateral getGraphic() {
        return graphicRhombus;
    }

    public void setGraphic(MSGraphicQuadrilateral mGraphic) {
        this.graphicRhombus = mGraphic;
    }

    public MSGraphicNameLabel getGraphicNameLabel() {
        return graphicNameLabel;
    }

    public void setGraphicNameLabel(MSGraphicNameLabel graphicNameLabel) {
        this.graphicNameLabel = graphicNameLabel;
    }

    /**
     * The message is flagged remote when the user is in remote mode or replaying cached messages,
     * and nothing is sent while the page has no drawer.
     */
    private void sendMSDrawerMessage(int messageId) {
        MSWBDrawerDrawRhombusMsg drawerMsg = new MSWBDrawerDrawRhombusMsg(this, messageId);
        if (getUserInfo()!=null)
            drawerMsg.setRemoteDrawerMode(getUserInfo().isRemoteMode()||getUserInfo().isCacheMsg());
        if (page.getDrawer() != null)
            page.getDrawer().requestDraw(drawerMsg);
    }

    @Override
    protected void onStart(Object params) {
        // Expects a Map with PointF values under "start" and "end"; any other input, or a map
        // missing either key, leaves the action unchanged.
        if (!(params instanceof Map))
            return;

        Map<String, Object> data = (Map<String, Object>) params;

        if (data.containsKey("start") && data.containsKey("end")) {
            PointF start = (PointF) data.get("start");
            PointF end = (PointF) data.get("end");

            // Copies are kept so that later changes to the caller's points do not move the shape.
            startPoint = new PointF(start.x, start.y);
            endPoint = new PointF(end.x, end.y);
            calculateRhombusWithPoint(startPoint, endPoint);

            // The running flag stays set until onEnd, onAsync or onInvalidate clears it.
            graphicRhombus.setOperationRunning(true);

            sendMSDrawerMessage(MSWBDrawerMessageType.DRAWRHOMBUS_START);

            // Only a live local stroke gets its label here, anchored at the start point and hidden
            // until onEnd; remote strokes get theirs in onAsync. If no label can be created, the
            // method returns after the start message has already been sent.
            if (!getUserInfo().isRemoteMode()&&!getUserInfo().isCacheMsg()) {
                if (graphicNameLabel == null) {
                    MSGraphicNameLabel name = MSGraphicNameLabel.initialNameLabel(start, getUserInfo(), page);
                    if (name == null) {
                        return;
                    }
                    setGraphicNameLabel(name);
                    name.setParentGraphicId(graphicRhombus.getId());
                    name.setAvailable(false);
                }
            }
        }
    }

    @Override
    protected void onDoing(Object params) {
        if (!(params instanceof Map))
            return;

        Map<String, Object> data = (Map<String, Object>) params;

        // Stores the given references directly, unlike onStart. Either key may be absent, and the
        // other point then keeps its previous value; the shape itself is recomputed later in
        // updateDoing.
        synchronized (pointLock) {
            if (data.containsKey("start")) {
                startPoint = (PointF) data.get("start");
            }

            if (data.containsKey("end")) {
                endPoint = (PointF) data.get("end");
            }
        }
        sendMSDrawerMessage(MSWBDrawerMessageType.DRAWRHOMBUS_DOING);
    }

    @Override
    protected void onEnd(Object params) {
        graphicRhombus.setOperationRunning(false);

        sendMSDrawerMessage(MSWBDrawerMessageType.DRAWRHOMBUS_END);

        // A cache-replayed stroke also takes this branch, but it has a label here only if one was
        // set through setGraphicNameLabel, because onStart skips label creation for it.
        if (!getUserInfo().isRemoteMode()) {
            if (graphicNameLabel != null) {
                graphicNameLabel.setAvailable(true);
                graphicNameLabel.updateStartTimeStamp(Utils.getCurrentTS());
                sendMSDrawerMessage(MSWBDrawerMessageType.DRAWRHOMBUS_NAMELABEL_ADD);
            }
        }
    }

    /**
     * Handles a stroke that arrived whole. For a remote user, the label is created at the
     * graphic's own label anchor if it is missing, then shown, timestamped and added by message,
     * just as onEnd does for local strokes.
     */
    @Override
    protected void onAsync(Object params) {
        graphicRhombus.setOperationRunning(false);

        sendMSDrawerMessage(MSWBDrawerMessageType.DRAWRHOMBUS_END);

        if (getUserInfo().isRemoteMode()) {
            if (graphicNameLabel == null) {
                MSGraphicNameLabel label = MSGraphicNameLabel.initialNameLabel(graphicRhombus.getNameLabelStartPointF(), getUserInfo(), page);
                if (label == null) {
                    return;
                }
                setGraphicNameLabel(label);
                label.setParentGraphicId(graphicRhombus.getId());
                label.setAvailable(true);
            }
            graphicNameLabel.setAvailable(true);
            graphicNameLabel.updateStartTimeStamp(Utils.getCurrentTS());

            sendMSDrawerMessage(MSWBDrawerMessageType.DRAWRHOMBUS_NAMELABEL_ADD);
        }
    }

    @Override
    protected void onUndo(Object params) {
        sendMSDrawerMessage(MSWBDrawerMessageType.DRAWRHOMBUS_UNDO);
    }

    @Override
    protected void onRedo(Object params) {
        sendMSDrawerMessage(MSWBDrawerMessageType.DRAWRHOMBUS_REDO);
    }

    @Override
    protected void onInvalidate(Object params) {
        graphicRhombus.setOperationRunning(false);

        sendMSDrawerMessage(MSWBDrawerMessageType.DRAWRHOMBUS_INVALIDATE);

        // The drawer is told first, then this action and both graphics are taken out of the page's
        // action and graphic managers.
        page.getActionManager().removeAction(this);

        page.getGraphicManager().removeGraphic(graphicNameLabel);

        page.getGraphicManager().removeGraphic(graphicRhombus);
    }

    @Override
    public MSGraphic getGraphic4Remote() {
        return getGraphic();
    }

    @Override
    public RectF updateDoing() {
        RectF totalBounds = graphicRhombus.getBound();

        PointF start = null;
        PointF end = null;

        synchronized (pointLock) {
            if (startPoint != null) {
                start = new PointF(startPoint.x, startPoint.y);
            }

            if (endPoint != null) {
                end = new PointF(endPoint.x, endPoint.y);
            }
        }

        // Recompute the rhombus from the latest points, then merge the new bound with the old one
        if (start != null && end != null) {
            calculateRhombusWithPoint(start, end);
            totalBounds.union(graphicRhombus.getBound());
        }

        return totalBounds;
    }

    @Override
    public RectF updateStart() {
        return graphicRhombus.getBound();
    }

    @Override
    public RectF updateEnd() {
        // 结束的时候通知一下
        page.getPageThumbnail().dirtyThumbnail();
        return graphicRhombus.getBound();
    }

    /**
     * Hides the rhombus and its label and returns the union of their bounds; RectF.union on the
     * empty starting rect takes the first non-empty bound, so the result is empty only if both
     * bounds are.
     */
    @Override
    public RectF updateUndo() {
        page.getPageThumbnail().dirtyThumbnail();

        if (graphicRhombus != null) {
            graphicRhombus.setAvailable(false);
        }

        RectF totalBounds = new RectF();
        if (graphicRhombus != null)
            totalBounds.union(graphicRhombus.getBound());

        if (graphicNameLabel != null) {
            graphicNameLabel.setAvailable(false);
            totalBounds.union(graphicNameLabel.getBound());
        }

        return totalBounds;
    }

    /**
     * Only the rhombus is made available again; the label's availability is not changed here, and
     * the label's area is not part of the returned rect.
     */
    @Override
    public RectF updateRedo() {
        page.getPageThumbnail().dirtyThumbnail();

        if (graphicRhombus != null) {
            graphicRhombus.setAvailable(true);
        }

        RectF totalBounds = new RectF();
        if (graphicRhombus != null)
            totalBounds.union(graphicRhombus.getBound());

        return totalBounds;
    }

    /**
     * Returns null when there is no graphic, meaning there is no area to repaint.
     */
    @Override
    public RectF updateInvalidate() {
        page.getPageThumbnail().dirtyThumbnail();
        if (graphicRhombus != null) {
            graphicRhombus.setAvailable(false);
            return graphicRhombus.getBound();
        }

        return null;
    }
}
