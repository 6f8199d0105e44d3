/*
 * A new-page action: it reports ACTION_NEWPAGE, its lifecycle hooks do nothing, and each update
 * method returns a fresh empty RectF instead of null.
 */
package com.gartanix.mswbframework.action;

import android.graphics.RectF;

import com.gartanix.mswbframework.page.MSPage;

public class MSActionNewPage extends MSAction {
    public MSActionNewPage(MSPage page) {
        super(page);
    }

    public int getType() {
        return MSActionType.ACTION_NEWPAGE;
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
    }

    public RectF updateStart() {
        return new RectF();
    }

    public RectF updateDoing() {
        return new RectF();
    }

    public RectF updateEnd() {
        return new RectF();
    }

    public RectF updateUndo() {
        return new RectF();
    }

    public RectF updateRedo() {
        return new RectF();
    }
}
