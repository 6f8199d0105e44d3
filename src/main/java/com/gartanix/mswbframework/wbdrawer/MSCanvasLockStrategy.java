/*
 * Contract for getting a drawing Canvas from a surface for given dirty rects and canvas size; null
 * means no canvas.
 */
package com.gartanix.mswbframework.wbdrawer;

import android.graphics.RectF;

import java.util.List;

interface MSCanvasLockStrategy {
    MSLockedCanvas lock(DrawingSurface surface,
                        List<RectF> logicalDirtyRects,
                        int canvasWidth,
                        int canvasHeight);
}
