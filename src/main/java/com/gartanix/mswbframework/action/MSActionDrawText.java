/*
 * Action for placing a text graphic that is supplied through setGraphicText. onEnd, onUndo and
 * onRedo each send a plain message to the page's drawer when one exists. The update methods mark
 * the thumbnail dirty, set the text's availability for undo and redo, and return its bound as the
 * repaint area; start and doing report no area.
 */
package com.gartanix.mswbframework.action;

import android.graphics.RectF;

import com.gartanix.mswbframework.graphic.MSGraphic;
import com.gartanix.mswbframework.graphic.MSGraphicText;
import com.gartanix.mswbframework.page.MSPage;
import com.gartanix.mswbframework.wbdrawer.MSSimpleDrawerMsg;
import com.gartanix.mswbframework.wbdrawer.MSWBDrawerMessageType;

public class MSActionDrawText extends MSAction {
    /**
     * Set only through setGraphicText; updateEnd, updateUndo and updateRedo read it without a null
     * check, so it must be set before they run.
     */
    private MSGraphicText graphicText;

    public MSActionDrawText(MSPage page) {
        super(page);
    }

    public MSGraphic getGraphicText() {
        return graphicText;
    }



    @Override
    public int getType() {
        return MSActionType.ACTION_DRAWTEXT;
    }


    @Override
    protected void onStart(Object params) {
    }

    @Override
    protected void onDoing(Object params) {
    }

    @Override
    protected void onEnd(Object params) {
        // Unlike the other drawing actions, these messages carry no remote-mode flag.
        if (page.getDrawer() != null) {
            MSSimpleDrawerMsg msg = new MSSimpleDrawerMsg(MSWBDrawerMessageType.DRAWTEXT, this);
            page.getDrawer().requestDraw(msg);
        }
    }

    @Override
    protected void onAsync(Object params) {
    }

    @Override
    protected void onUndo(Object params) {
        if (page.getDrawer() != null) {
            MSSimpleDrawerMsg msg = new MSSimpleDrawerMsg(MSWBDrawerMessageType.DRAWTEXTUNDO, this);
            page.getDrawer().requestDraw(msg);
        }
    }

    @Override
    protected void onRedo(Object params) {
        if (page.getDrawer() != null) {
            MSSimpleDrawerMsg msg = new MSSimpleDrawerMsg(MSWBDrawerMessageType.DRAWTEXTREDO, this);
            page.getDrawer().requestDraw(msg);
        }
    }

    public void setGraphicText(MSGraphicText graphicText) {
        this.graphicText = graphicText;
    }

    @Override
    public RectF updateDoing() {
        return null;
    }

    @Override
    public RectF updateStart() {
        return null;
    }

    @Override
    public RectF updateEnd() {
        page.getPageThumbnail().dirtyThumbnail();
        return graphicText.getBound();
    }

    @Override
    public RectF updateUndo() {
        page.getPageThumbnail().dirtyThumbnail();
        graphicText.setAvailable(false);
        return graphicText.getBound();
    }

    @Override
    public RectF updateRedo() {
        page.getPageThumbnail().dirtyThumbnail();
        graphicText.setAvailable(true);
        return graphicText.getBound();
    }
}
