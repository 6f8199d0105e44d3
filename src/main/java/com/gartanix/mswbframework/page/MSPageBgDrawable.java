/*
 * Base for page backgrounds: MSPage calls reload, unload, snapShot and draw on it, while clone and
 * isSame let callers copy and compare backgrounds.
 */
package com.gartanix.mswbframework.page;

import android.graphics.Canvas;

/**
 * 抽取页面背景抽象类,提供画背景方法
 * @see MSPageGridLineDrawable
 * @see MSPageBitmapBgDrawable
 */
public abstract class MSPageBgDrawable {

    @Override
    public abstract MSPageBgDrawable clone();
    public abstract void draw(Canvas canvas);
    public abstract int getType();
    public abstract void reload();
    public abstract void snapShot(Canvas canvas);
    public abstract void unload();

    /**
     * 判断背景是不是一样的，默认认为不同
     */
    public boolean isSame(MSPageBgDrawable backgroundDrawable) {
        // Unless a subclass overrides this, backgrounds never count as equal.
        return false;
    }
}
