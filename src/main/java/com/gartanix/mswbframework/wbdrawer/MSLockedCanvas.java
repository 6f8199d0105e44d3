/*
 * Holds a locked Canvas together with the rectangles to redraw, an optional surface dirty
 * rectangle and a flag for system dirty-rect locking. The dirty rectangle is copied both on the
 * way in and on the way out, so no caller can change the stored bounds.
 */
package com.gartanix.mswbframework.wbdrawer;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;

import java.util.List;

public final class MSLockedCanvas {
    private final Canvas canvas;
    private final List<RectF> redrawRects;
    private final Rect surfaceDirtyRect;
    private final boolean systemDirtyRectLock;

    MSLockedCanvas(Canvas canvas, List<RectF> redrawRects, Rect surfaceDirtyRect, boolean systemDirtyRectLock) {
        this.canvas = canvas;
        this.redrawRects = redrawRects;
        // A null dirty rectangle stays null, which is why the getter can return null.
        this.surfaceDirtyRect = surfaceDirtyRect == null ? null : new Rect(surfaceDirtyRect);
        this.systemDirtyRectLock = systemDirtyRectLock;
    }

    public Canvas getCanvas() {
        return canvas;
    }

    public List<RectF> getRedrawRects() {
        return redrawRects;
    }

    // 可以为 null。
    public Rect getSurfaceDirtyRect() {
        return surfaceDirtyRect == null ? null : new Rect(surfaceDirtyRect);
    }

    public boolean isSystemDirtyRectLock() {
        return systemDirtyRectLock;
    }
}
