/*
 * Clips a dirty-rect lock to whole pixels inside the canvas. lock unions the valid logical rects,
 * rounds the union outward to integers and clips it to the canvas size before asking the surface
 * for a canvas. The result carries one rect as both its only dirty rect and its clip rect. null is
 * returned when no valid rect remains or the surface gives no canvas.
 */
package com.gartanix.mswbframework.wbdrawer;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;

import java.util.ArrayList;
import java.util.List;

/**
 * 脏区锁 Canvas 策略。
 * <p>
 * 把逻辑脏区合并并裁剪为 SurfaceView 的 dirty rect 后，通过 {@link DrawingSurface#getCanvas(Rect)}
 * 获取 Canvas；非 SurfaceViewWrapper 时退回 {@link MSLegacyCanvasLockStrategy}。
 */
final class MSHuanglongDirtyCanvasLockStrategy implements MSCanvasLockStrategy {

    /**
     * Stateless singleton shared by every caller.
     */
    static final MSHuanglongDirtyCanvasLockStrategy INSTANCE = new MSHuanglongDirtyCanvasLockStrategy();

    private MSHuanglongDirtyCanvasLockStrategy() {
    }

    @Override
    public MSLockedCanvas lock(DrawingSurface surface,
                               List<RectF> logicalDirtyRects,
                               int canvasWidth,
                               int canvasHeight) {
        if (!(surface instanceof SurfaceViewWrapper)) {
            return MSLegacyCanvasLockStrategy.INSTANCE.lock(surface, logicalDirtyRects, canvasWidth, canvasHeight);
        }

        // Example: (10.4,5.2,30.1,20) and (25,15,40.6,30.9) union to (10.4,5.2,40.6,30.9), round
        // to (10,5,41,31), and on a 40-wide canvas clip to (10,5,40,31).
        Rect surfaceDirtyRect = buildSurfaceDirtyRect(logicalDirtyRects, canvasWidth, canvasHeight);
        if (surfaceDirtyRect == null) {
            return null;
        }
        // getCanvas receives surfaceDirtyRect itself, so this copy keeps the rect as requested for
        // the fallback below.
        Rect requestedDirtyRect = new Rect(surfaceDirtyRect);

        Canvas canvas = surface.getCanvas(surfaceDirtyRect);
        if (canvas == null) {
            return null;
        }

        // The rect as it stands after getCanvas is clipped to the canvas again; if nothing is
        // left, the requested rect is used instead.
        Rect effectiveDirtyRect = clampRect(surfaceDirtyRect, canvasWidth, canvasHeight);
        if (effectiveDirtyRect == null) {
            effectiveDirtyRect = requestedDirtyRect;
        }

        // Callers get one merged rect instead of their list, with true as the final argument,
        // where the legacy strategy passes false.
        List<RectF> clippedDirtyRects = new ArrayList<>(1);
        clippedDirtyRects.add(new RectF(effectiveDirtyRect));
        return new MSLockedCanvas(canvas, clippedDirtyRects, effectiveDirtyRect, true);
    }

    private Rect buildSurfaceDirtyRect(List<RectF> logicalDirtyRects,
                                       int canvasWidth,
                                       int canvasHeight) {
        // No rects, or a zero or negative canvas size, means there is nothing to lock.
        if (logicalDirtyRects == null || logicalDirtyRects.isEmpty() || canvasWidth <= 0 || canvasHeight <= 0) {
            return null;
        }

        RectF unionRect = null;
        for (RectF logicalRect : logicalDirtyRects) {
            // Null, empty, NaN or infinite rects are skipped so one bad entry cannot spoil the
            // union; if every rect is skipped the result is null.
            if (!isValidDirtyRect(logicalRect)) {
                continue;
            }

            if (unionRect == null) {
                unionRect = new RectF(logicalRect);
            } else {
                unionRect.union(logicalRect);
            }
        }

        if (unionRect == null) {
            return null;
        }

        // floor on left and top and ceil on right and bottom make the integer rect cover every
        // partly touched pixel.
        Rect surfaceRect = new Rect(
                (int) Math.floor(unionRect.left),
                (int) Math.floor(unionRect.top),
                (int) Math.ceil(unionRect.right),
                (int) Math.ceil(unionRect.bottom)
        );
        return clampRect(surfaceRect, canvasWidth, canvasHeight);
    }

    private boolean isValidDirtyRect(RectF dirtyRect) {
        return dirtyRect != null
                && !dirtyRect.isEmpty()
                && !Float.isNaN(dirtyRect.left)
                && !Float.isInfinite(dirtyRect.left)
                && !Float.isNaN(dirtyRect.top)
                && !Float.isInfinite(dirtyRect.top)
                && !Float.isNaN(dirtyRect.right)
                && !Float.isInfinite(dirtyRect.right)
                && !Float.isNaN(dirtyRect.bottom)
                && !Float.isInfinite(dirtyRect.bottom);
    }

    private Rect clampRect(Rect sourceRect, int canvasWidth, int canvasHeight) {
        int left = Math.max(0, sourceRect.left);
        int top = Math.max(0, sourceRect.top);
        int right = Math.min(canvasWidth, sourceRect.right);
        int bottom = Math.min(canvasHeight, sourceRect.bottom);
        // A rect outside the canvas collapses here, e.g. (120,0,150,10) on a 100-wide canvas gives
        // left 120 and right 100, so null.
        if (right <= left || bottom <= top) {
            return null;
        }
        return new Rect(left, top, right, bottom);
    }
}
