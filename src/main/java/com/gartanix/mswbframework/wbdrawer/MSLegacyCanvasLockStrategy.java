/*
 * Fallback lock that takes the surface's whole canvas, not limited by the dirty rects. It returns
 * that canvas with a new list holding the same rect objects (null stays null), no clip rect and
 * false as the final flag. It returns null for a null surface or when no canvas is available.
 */
package com.gartanix.mswbframework.wbdrawer;

import android.graphics.Canvas;
import android.graphics.RectF;

import java.util.ArrayList;
import java.util.List;

final class MSLegacyCanvasLockStrategy implements MSCanvasLockStrategy {

    static final MSLegacyCanvasLockStrategy INSTANCE = new MSLegacyCanvasLockStrategy();

    private MSLegacyCanvasLockStrategy() {
    }

    @Override
    public MSLockedCanvas lock(DrawingSurface surface,
                               List<RectF> logicalDirtyRects,
                               int canvasWidth,
                               int canvasHeight) {
        if (surface == null) {
            return null;
        }

        Canvas canvas = surface.getCanvas();
        if (canvas == null) {
            return null;
        }

        return new MSLockedCanvas(
                canvas,
                logicalDirtyRects == null ? null : new ArrayList<>(logicalDirtyRects),
                null,
                false
        );
    }
}
