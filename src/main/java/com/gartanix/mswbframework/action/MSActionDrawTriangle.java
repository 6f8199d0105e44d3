/*
 * An MSAction whose getType returns 0, whose lifecycle hooks are all empty and whose overridden
 * update methods all return null, so running it changes no graphic, posts no drawer message and
 * reports no dirty area.
 */
package com.gartanix.mswbframework.action;

import android.graphics.RectF;

import com.gartanix.mswbframework.page.MSPage;

public class MSActionDrawTriangle extends MSAction {

    public MSActionDrawTriangle(MSPage page) {
        super(page);
    }

    @Override
    public int getType() {
        return 0;
    }

    @Override
    protected void onDoing(Object arg) {

    }

    @Override
    protected void onEnd(Object arg) {

    }

    @Override
    protected void onRedo(Object arg) {

    }

    @Override
    protected void onStart(Object arg) {

    }

    @Override
    protected void onUndo(Object arg) {

    }

    @Override
    protected void onAsync(Object arg) {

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

}
