/*
 * Fills the canvas with a single colour, which is 0 until setBgColor is called. It draws no lines,
 * so the line colour is reported as 0 and reload and unload do nothing.
 */
package com.gartanix.mswbframework.bg;

import android.graphics.Canvas;

import com.gartanix.mswbframework.page.MSPageBgDrawable;

public class EmptyBgDrawable extends AbsBgDrawable {

    private int mBgColor;


    @Override
    public int getBgColor() {
        return mBgColor;
    }

    @Override
    public int getLineColor() {
        return 0;
    }

    @Override
    public MSPageBgDrawable clone() {
        EmptyBgDrawable r = new EmptyBgDrawable();
        r.mBgColor = this.mBgColor;
        return r;
    }

    @Override
    public int getType() {
        return WBBgType.EMPTY_TYPE;
    }

    @Override
    public void setBgColor(int bgColor) {
        this.mBgColor = bgColor;
    }

    @Override
    public void setLineColor(int color) {
        //Nothing to do.
    }

    @Override
    public void draw(Canvas canvas) {
        // drawColor without a mode blends over existing content using SRC_OVER, whereas the other
        // backgrounds shown replace it with SRC.
        canvas.drawColor(mBgColor);
    }

    @Override
    public void reload() {
        //Nothing to do.
    }

    @Override
    public void unload() {
        //Nothing to do.
    }
}
