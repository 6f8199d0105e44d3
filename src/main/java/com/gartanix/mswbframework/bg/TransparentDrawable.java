/*
 * Supplies a background with no content: draw wipes the canvas to fully transparent, both colors
 * always report transparent, and the color setters ignore their input, so every clone matches the
 * original.
 */
package com.gartanix.mswbframework.bg;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;

import com.gartanix.mswbframework.page.MSPageBgDrawable;

public class TransparentDrawable extends AbsBgDrawable {
    @SuppressWarnings("unused")
    private static final String TAG = "TransparentDrawable";

    @Override
    public void draw(Canvas canvas) {
        // CLEAR mode sets every pixel to zero whatever color is passed, which erases earlier
        // content instead of painting over it.
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
    }

    @Override
    public MSPageBgDrawable clone() {
        return new TransparentDrawable();
    }

    @Override
    public int getBgColor() {
        return Color.TRANSPARENT;
    }

    @Override
    public int getLineColor() {
        return Color.TRANSPARENT;
    }

    @Override
    public void setBgColor(int color) {
        // can't set color
    }

    @Override
    public void setLineColor(int lineColor) {
        // can't set color
    }

    @Override
    public int getType() {
        return WBBgType.NONE_TYPE;
    }

    @Override
    public void reload() {
        // 不需要重新加载
    }

    @Override
    public void unload() {
        // 不需要卸载
    }

}
