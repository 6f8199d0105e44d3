/*
 * Contract for objects that paint onto a given canvas and free their resources.
 */
package com.gartanix.mswbframework.graphic.drawer;

import android.graphics.Canvas;

/**
 * 表示可以绘图的对象
 */
public interface MSDrawer {

    void draw(Canvas canvas);

    void release();
}
