/*
 * Converts an origin plus a size into an Android Rect of edges.
 */
package com.white.wbspeedhelper.util;

import android.graphics.Rect;

/**
 * Patch rectangles for the native layer.
 */
public class DrawBottomUtil {
    /**
     * width and height are the patch size: (100, 50, 200, 80) gives Rect(100, 50, 300, 130).
     */
    public static Rect getRightRectView(int left, int top, int width, int height) {
        // Sizes aren't checked; a negative width gives a Rect whose right edge lies left of its
        // left edge.
        return new Rect(left, top, left + width, top + height);
    }
}
