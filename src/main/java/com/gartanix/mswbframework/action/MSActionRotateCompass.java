/*
 * Rotates a compass graphic on a page while an arc graphic follows the compass foot, building the
 * arc as the compass turns. onStart anchors the arc at the compass centre and foot. Each onDoing
 * adds its matrix and angle to a pending transform under a lock, and the drawer is asked to
 * redraw. updateDoing and updateEnd then apply and clear that pending transform and return a
 * padded dirty rectangle. The arc and compass must be set through their setters before onStart
 * runs.
 */
package com.gartanix.mswbframework.action;

import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;

import com.gartanix.mswbframework.graphic.MSGraphicArc;
import com.gartanix.mswbframework.graphic.MSGraphicCompass;
import com.gartanix.mswbframework.page.MSPage;
import com.gartanix.mswbframework.wbdrawer.MSSimpleDrawerMsg;
import com.gartanix.mswbframework.wbdrawer.MSWBDrawerMessage;
import com.gartanix.mswbframework.wbdrawer.MSWBDrawerMessageType;

import java.util.Map;

/**
 * @Function: 圆规旋转的Action
 */
public class MSActionRotateCompass extends MSAction {
    /**
     * Sum of the "rotate" values since the last updateDoing. Two doing events of 3 and 4 give 7,
     * which is passed to the arc once and then set back to 0.
     */
    private float addedRotation = 0;
    private MSGraphicArc graphicArc;
    private MSGraphicCompass graphicCompass;
    /**
     * Reused holder for the compass foot position. updateEnd gives the arc the value recorded by
     * the last updateDoing.
     */
    private PointF endPoint = new PointF();
    private RectF firstBound = null;
    private RectF lastBound = null;
    /**
     * Padded region returned by the previous update, merged into the next one so the area the
     * compass just left is repainted.
     */
    private RectF lastDirtyRect = null;
    /**
     * Transform received but not yet applied to the compass. It is reset after each update, and it
     * is also the monitor shared by onDoing, updateDoing and updateEnd.
     */
    private Matrix lastTransformMatrix = new Matrix();
    /**
     * Total of every matrix received. It stays null until the first onDoing, and onEnd uses that
     * null to drop an action that never rotated.
     */
    private Matrix transformMatrix = null;


    public MSActionRotateCompass(MSPage page) {
        super(page);
    }

    public RectF getFirstBound() {
        return firstBound;
    }

    @Override
    public int getType() {
        return MSActionType.ACTION_ROTATE_COMPASS;
    }

    @Override
    protected void onAsync(Object object) {

    }


    @Override
    protected void onDoing(Object object) {
        // Expects a map holding a Matrix under "matrix" and a value under "rotate" whose toString
        // parses as a float. A missing key throws.
        Map<String, Object> objectMap = (Map<String, Object>) object;
        Matrix matrix = (Matrix) objectMap.get("matrix");
        float rotation = Float.parseFloat(objectMap.get("rotate").toString());
        if (transformMatrix == null) {
            transformMatrix = new Matrix();
        }
        transformMatrix.postConcat(matrix);
        // Pending matrix and angle change together under the lock, so an update never applies one
        // without the other.
        synchronized (lastTransformMatrix) {
            lastTransformMatrix.postConcat(matrix);
            addedRotation += rotation;
            if (page.getDrawer() != null) {
                MSWBDrawerMessage msWBDrawerMessage = new MSSimpleDrawerMsg(MSWBDrawerMessageType.ROTATERULERCOMPASS_DOING, this);
                page.getDrawer().requestDraw(msWBDrawerMessage);
            }
        }


    }

    @Override
    protected void onEnd(Object object) {
        if (page.getDrawer() != null) {
            MSWBDrawerMessage msWBDrawerMessage = new MSSimpleDrawerMsg(MSWBDrawerMessageType.ROTATERULERCOMPASS_END, this);
            page.getDrawer().requestDraw(msWBDrawerMessage);
        }
        // No onDoing ran, so nothing moved. The action is removed from the action manager rather
        // than kept as a step.
        if (transformMatrix == null) {
            page.getActionManager().removeAction(this);
        }
    }

    @Override
    protected void onRedo(Object object) {

    }

    @Override
    protected void onStart(Object object) {



        PointF centerPoint = new PointF();
        // Copies the compass points into new objects. Start and end are the same point, so the arc
        // starts with no sweep.
        centerPoint.set(graphicCompass.getCompass2RotatedCenterPoint());
        PointF startPoint = new PointF();
        startPoint.set(graphicCompass.getCompass1FootPoint());
        graphicArc.setCenterPoint(centerPoint);
        graphicArc.setStartPoint(startPoint);
        graphicArc.setEndPoint(startPoint);
        MSSimpleDrawerMsg drawerMsg = new MSSimpleDrawerMsg(MSWBDrawerMessageType.ROTATERULERCOMPASS_START, this);
        if (page.getDrawer() != null) {
            page.getDrawer().requestDraw(drawerMsg);
        }


    }

    @Override
    protected void onUndo(Object object) {

    }

    public void setGraphicArc(MSGraphicArc graphicArc) {
        this.graphicArc = graphicArc;
    }

    public void setGraphicCompass(MSGraphicCompass graphicCompass) {
        this.graphicCompass = graphicCompass;
    }

    @Override
    public RectF updateDoing() {
        RectF updateRect;
        synchronized (lastTransformMatrix) {
            // Applies only the pending part. The matrix is reset below, so no step is applied
            // twice.
            graphicCompass.transform(lastTransformMatrix);
            RectF compassRect = graphicCompass.getBound();
            if (compassRect != null) {
                updateRect = compassRect;
            } else {
                updateRect = new RectF();
            }
            RectF arcBoundRect = graphicArc.getBound();
            updateRect.union(arcBoundRect);

            // The arc end follows the compass foot after the transform.
            endPoint.set(graphicCompass.getCompass1FootPoint());
            graphicArc.setEndPoint(endPoint);
            graphicArc.addRotation(addedRotation);

            addedRotation = 0;
            lastTransformMatrix.reset();
            if(updateRect==null){
                return null;
            }
            // Pads 5 units on each side. A bound of (10,10,50,50) becomes (5,5,55,55).
            updateRect.left-=5;
            updateRect.right+=5;
            updateRect.top-=5;
            updateRect.bottom+=5;
            // Copy taken before the union, so the stored rectangle covers only this step's area.
            RectF thisDirtyRect = new RectF(updateRect);
            RectF calculateRect;
            //calculateRect是原先脏的区域 + 本次移动过程中脏的区域
            if (lastDirtyRect == null) {
                calculateRect = updateRect;
            } else {
                // Merges the previous padded area. This (5,5,55,55) with last (0,0,40,40) gives
                // (0,0,55,55).
                calculateRect = updateRect;
                calculateRect.union(lastDirtyRect);
            }
            //记录这次脏的区域
            lastDirtyRect = thisDirtyRect;
            page.getPageThumbnail().dirtyThumbnail();
            return calculateRect;

        }

    }

    @Override
    public RectF updateEnd() {
        RectF updateRect = null;
        synchronized (lastTransformMatrix) {
            // Deselects the compass, applies whatever transform is still pending, then lets the
            // compass finish its transform.
            graphicCompass.setSelected(false);
            graphicCompass.transform(lastTransformMatrix);
            graphicCompass.transformEnd();
            RectF compassRect = graphicCompass.getBound();
            if (compassRect != null) {
                updateRect = compassRect;
            }
            // Uses the foot position recorded by the last updateDoing, not a fresh read from the
            // compass.
            graphicArc.setEndPoint(endPoint);
            // The arc bound is merged only when the compass has a bound. Otherwise the method
            // returns null.
            if (updateRect != null) {
                RectF arcBoundRect = graphicArc.getBound();
                updateRect.union(arcBoundRect);
            }

            lastTransformMatrix.reset();
            if(updateRect==null){
                return null;
            }

            updateRect.left-=5;
            updateRect.right+=5;
            updateRect.top-=5;
            updateRect.bottom+=5;
            RectF thisDirtyRect = new RectF(updateRect);
            RectF calculateRect;
            //calculateRect是原先脏的区域 + 本次移动过程中脏的区域
            if (lastDirtyRect == null) {
                calculateRect = updateRect;
            } else {
                calculateRect = updateRect;
                calculateRect.union(lastDirtyRect);
            }
            //记录这次脏的区域
            lastDirtyRect = thisDirtyRect;
            page.getPageThumbnail().dirtyThumbnail();
            return calculateRect;
        }
    }

    @Override
    public RectF updateRedo() {
        return null;
    }

    @Override
    public RectF updateStart() {
        RectF arcBoundRect = graphicArc.getBound();
        RectF compassBoundRect = graphicCompass.getBound();
        arcBoundRect.union(compassBoundRect);
        if (lastDirtyRect == null) {
            // Seeds the dirty region from the compass bound only when no earlier region exists.
            lastDirtyRect = new RectF(compassBoundRect);
        }
        // Copy of the starting dirty region, exposed through getFirstBound.
        firstBound = new RectF(lastDirtyRect);
        page.getPageThumbnail().dirtyThumbnail();
        return new RectF(lastDirtyRect);
    }

    @Override
    public RectF updateUndo() {
        return null;
    }

}
