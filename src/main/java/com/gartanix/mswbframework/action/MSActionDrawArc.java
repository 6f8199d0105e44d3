/*
 * Tracks one arc graphic. Every lifecycle hook asks the drawer to redraw the whole page, with undo
 * and invalidate hiding the arc first and redo showing it. Every update method dirties the
 * thumbnail and returns the arc's bound as the area to refresh.
 */
package com.gartanix.mswbframework.action;

import android.graphics.RectF;

import com.gartanix.mswbframework.graphic.MSGraphic;
import com.gartanix.mswbframework.graphic.MSGraphicArc;
import com.gartanix.mswbframework.page.MSPage;
import com.gartanix.mswbframework.wbdrawer.MSSimpleDrawerMsg;
import com.gartanix.mswbframework.wbdrawer.MSWBDrawerMessageType;

public class MSActionDrawArc extends MSAction {
    private MSGraphicArc graphic;

    public MSActionDrawArc(MSPage page) {
        super(page);
    }

    @Override
    public int getType() {
        return MSActionType.ACTION_DRAWARC;
    }

    @Override
    public MSGraphic getGraphic4Remote() {
        return graphic;
    }
    public MSGraphicArc getGraphic() {
        return graphic;
    }

    public void setGraphic(MSGraphicArc graphic) {
        this.graphic = graphic;
    }

    @Override
    protected void onDoing(Object extraArgs) {
        redraw();
    }

    @Override
    protected void onEnd(Object extraArgs) {
        redraw();
    }

    @Override
    protected void onStart(Object extraArgs) {
        redraw();
    }

    @Override
    protected void onAsync(Object extraArgs) {
        redraw();
    }

    @Override
    protected void onInvalidate(Object extraArgs) {
        if (graphic != null) {
            graphic.setAvailable(false);
        }
        redraw();
    }

    @Override
    protected void onRedo(Object extraArgs) {
        if (graphic != null) {
            graphic.setAvailable(true);
        }
        redraw();
    }

    @Override
    protected void onUndo(Object extraArgs) {
        if (graphic != null) {
            graphic.setAvailable(false);
        }
        redraw();
    }

    /**
     * The REDRAW message carries the page, not this action, so the drawer repaints everything. It
     * is skipped when there is no page or no drawer.
     */
    private void redraw() {
        if (page != null && page.getDrawer() != null) {
            page.getDrawer().requestDraw(new MSSimpleDrawerMsg(MSWBDrawerMessageType.REDRAW, page));
        }
    }

    /**
     * Dirties the thumbnail when one exists and returns the arc's bound without padding, or null
     * when no arc is set.
     */
    private RectF dirty() {
        if (page != null && page.getPageThumbnail() != null) {
            page.getPageThumbnail().dirtyThumbnail();
        }
        return graphic == null ? null : graphic.getBound();
    }

    @Override
    public RectF updateDoing() {
        return dirty();
    }

    @Override
    public RectF updateEnd() {
        return dirty();
    }

    @Override
    public RectF updateRedo() {
        return dirty();
    }

    /**
     * The start phase also reports the arc's bound, unlike the copy and delete actions.
     */
    @Override
    public RectF updateStart() {
        return dirty();
    }

    @Override
    public RectF updateUndo() {
        return dirty();
    }
}
