/*
 * Widens a mind-map node to follow the pointer while the user drags past its right edge. onDoing
 * records the largest pointer x seen so far, and updateDoing reads that value under the same lock.
 * When the pointer nears the right edge, updateDoing resizes the node's screen width and returns
 * the area to redraw. onStart asks the page's drawer to begin the enlarge drawing, and updateEnd
 * marks the page thumbnail dirty. attachMindMapNode and setToEnabledGraphic must be called before
 * updateDoing runs, because it dereferences both without null checks.
 */
package com.gartanix.mswbframework.action;

import android.graphics.PointF;
import android.graphics.RectF;

import com.gartanix.mswbframework.graphic.MSGraphic;
import com.gartanix.mswbframework.graphic.MSGraphicMindMapNode;
import com.gartanix.mswbframework.log.MSWBLogType;
import com.gartanix.mswbframework.log.MSWBLogger;
import com.gartanix.mswbframework.page.MSPage;
import com.gartanix.mswbframework.wbdrawer.MSSimpleDrawerMsg;
import com.gartanix.mswbframework.wbdrawer.MSWBDrawerMessageType;

import java.util.ArrayList;
import java.util.List;

public class MSActionEnlargeMindMap extends MSAction
{
    private final static String TAG = "MSActionEnlargeMindMap";
    private MSGraphicMindMapNode graphicMindMapNode;
    /**
     * Largest pointer x passed to onDoing so far. It starts at 0 and only grows, so moving the
     * pointer back to the left never shrinks the node.
     */
    private float maxRightPositoin = 0.0f;

    /**
     * Lock shared by onDoing, which writes maxRightPositoin, and updateDoing, which compares and
     * uses it, so the read and the write never interleave.
     */
    private Object toEnlarPointLock = new Object();
    private List<PointF> toEnlargeList = new ArrayList<>();

    /**
     * Graphic whose bound is merged into the redraw area that updateDoing returns.
     */
    private MSGraphic toEnabledGraphic;

    public MSActionEnlargeMindMap(MSPage p)
    {
        super(p);
    }

    public void attachMindMapNode(MSGraphicMindMapNode n)
    {
        graphicMindMapNode = n;
    }

    public MSGraphicMindMapNode getGraphicMindMapNode()
    {
        return graphicMindMapNode;
    }

    @Override
    public int getType()
    {
        return MSActionType.ACTION_ENLARGE_MINDMAPNODE;
    }

    @Override
    protected void onAsync(Object data)
    {

    }

    @Override
    protected void onDoing(Object data)
    {
        // data must be a PointF in the same screen coordinates as the node's getScreenPos; null is
        // ignored, and any other type throws ClassCastException on the cast.
        if (data != null)
        {
            synchronized (toEnlarPointLock)
            {
                if(maxRightPositoin < ((PointF)data).x)
                    maxRightPositoin = ((PointF)data).x;
            }
        }
    }

    @Override
    protected void onEnd(Object data)
    {

    }

    @Override
    protected void onRedo(Object data)
    {

    }

    @Override
    protected void onStart(Object data)
    {
        if (page.getDrawer() != null)
        {
            // The start message carries no payload; the drawer only needs the message type.
            MSSimpleDrawerMsg msg = new MSSimpleDrawerMsg(MSWBDrawerMessageType.ENLARGEMINDNODE_START, null);
            page.getDrawer().requestDraw(msg);
        }
    }

    @Override
    protected void onUndo(Object data)
    {

    }

    public void setToEnabledGraphic(MSGraphic toEnabledGraphic)
    {
        this.toEnabledGraphic = toEnabledGraphic;
    }

    @Override
    public RectF updateStart()
    {
        return null;
    }

    @Override
    public RectF updateDoing()
    {
        // RectF.union further down grows this rectangle in place, so the returned area covers both
        // this graphic and the node's parent.
        RectF bound = toEnabledGraphic.getBound();
        PointF leftPos = graphicMindMapNode.getScreenPos();
        PointF size = graphicMindMapNode.getInnerScreenSize();
        // Example: leftPos.x 100 and size.x 200 give a right edge of 300 and a trigger threshold
        // of 250; if maxRightPositoin is 280, the new width is 280 - 100 + 50 = 230, which puts
        // the edge at 330, 50px past the pointer.
        float orignalRightBottomX = leftPos.x + size.x;
        MSWBLogger
                .e(MSWBLogType.WB_ERROR, TAG, "legacy_log_e", "EnlargeMindMap doing:::::::::::::::::::::::::");
        synchronized (toEnlarPointLock)
        {
            // Grow the node once the pointer gets within 50px of its right edge
            if(maxRightPositoin > (orignalRightBottomX - 50))
            {
                graphicMindMapNode.resizeWithScreenSize(maxRightPositoin - leftPos.x + 50, size.y);
                if(bound != null){
                    bound.union(graphicMindMapNode.getParentBound());
                    return bound;
                } else {
                    return graphicMindMapNode.getParentBound();
                }
            }
        }
        // The node did not grow, so only its parent bound needs redrawing.
        return graphicMindMapNode.getParentBound();
    }

    @Override
    public RectF updateEnd()
    {
        // The enlarged node changes the page's look, so the thumbnail is marked for regeneration.
        page.getPageThumbnail().dirtyThumbnail();
        return graphicMindMapNode.getParentBound();
    }

    @Override
    public RectF updateRedo()
    {
        // Redo and undo return null, meaning they report no area to redraw.
        return null;
    }

    @Override
    public RectF updateUndo()
    {
        return null;
    }
}
