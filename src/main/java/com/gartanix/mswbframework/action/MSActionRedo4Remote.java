/*
 * Stands for a redo that arrives for remote playback. Only onAsync acts: it asks the page's action
 * manager to redo the action whose id is stored here. Every other hook is empty, and every update
 * method returns null.
 */
package com.gartanix.mswbframework.action;

import android.graphics.RectF;

import com.gartanix.mswbframework.page.MSPage;

public class MSActionRedo4Remote extends MSAction {
    /**
     * Must be set before onAsync runs; its value, null included, is passed to redoAction
     * unchanged.
     */
    private String redoActionId;

    public MSActionRedo4Remote(MSPage page) {
        super(page);
    }

    public int getType() {
        return MSActionType.ACTION_REDO;
    }

    protected void onStart(Object paramObject) {
    }

    protected void onDoing(Object paramObject) {
    }

    protected void onEnd(Object paramObject) {
    }

    protected void onUndo(Object paramObject) {
    }

    protected void onRedo(Object paramObject) {
    }

    protected void onAsync(Object paramObject) {
        this.page.getActionManager().redoAction(this.getRedoActionId());
    }

    public RectF updateStart() {
        return null;
    }

    public RectF updateDoing() {
        return null;
    }

    public RectF updateEnd() {
        return null;
    }

    public RectF updateUndo() {
        return null;
    }

    public RectF updateRedo() {
        return null;
    }

    public String getRedoActionId() {
        return this.redoActionId;
    }

    public void setRedoActionId(String redoActionId) {
        this.redoActionId = redoActionId;
    }
}
