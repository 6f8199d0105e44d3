/*
 * An action that only holds another action's id and, in its asynchronous step, asks the page's
 * action manager to undo that action. Every other hook is empty and every update returns null, so
 * it never marks an area to repaint. It reports ACTION_UNDO as its type.
 */
package com.gartanix.mswbframework.action;

import android.graphics.RectF;

import com.gartanix.mswbframework.page.MSPage;

public class MSActionUndo4Remote extends MSAction {

    private String undoActionId;

    public MSActionUndo4Remote(MSPage page) {
        super(page);
    }

    @Override
    public int getType() {
        return MSActionType.ACTION_UNDO;
    }

    @Override
    protected void onDoing(Object data) {

    }

    @Override
    protected void onAsync(Object data) {
        // The id must be set through setUndoActionId before this step runs; it is passed on
        // unchanged, null included.
        page.getActionManager().undoAction(getUndoActionId());
    }


    @Override
    protected void onEnd(Object data) {

    }

    @Override
    protected void onRedo(Object data) {

    }

    @Override
    protected void onStart(Object data) {

    }

    @Override
    protected void onUndo(Object data) {

    }

    @Override
    public RectF updateDoing() {
        return null;
    }

    @Override
    public RectF updateEnd() {
        return null;
    }

    @Override
    public RectF updateRedo() {
        return null;
    }

    @Override
    public RectF updateStart() {
        return null;
    }

    @Override
    public RectF updateUndo() {
        return null;
    }

    public String getUndoActionId() {
        return undoActionId;
    }

    public void setUndoActionId(String undoActionId) {
        this.undoActionId = undoActionId;
    }
}
