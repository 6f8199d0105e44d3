/*
 * Draws a translate-all gesture on the surface view drawer in response to five message types:
 * start, doing, end, undo and redo. doingWithMessage picks a handler by type, and each handler
 * asks the MSActionTranslateAll in the message for the rect that changed. The doing step repaints
 * only the dirty rects, as background plus live graphics. End, undo and redo rebuild the drawed
 * and cached layers from the background bitmap and the action's graphics, then copy the cached
 * layer to the screen. Each repaint locks the canvas for the dirty rects and posts it in a finally
 * block. A null rect or a null canvas skips the screen update.
 */
package com.gartanix.mswbframework.wbdrawer.actiondrawer;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.RectF;

import com.gartanix.mswbframework.action.MSActionTranslateAll;
import com.gartanix.mswbframework.graphic.MSGraphic;
import com.gartanix.mswbframework.wbdrawer.MSAbstraceSurfaceViewDrawer;
import com.gartanix.mswbframework.wbdrawer.MSWBDrawerMessage;
import com.gartanix.mswbframework.wbdrawer.MSWBDrawerMessageType;

import java.util.List;

public class MSActionTranslateAllDrawer extends MSActionNormalDrawer {

    private static final String TAG = "MSActionTranslateAllDrawer";

    /**
     * Passes each of the five translate-all types to addActionKeys; these are also the only types
     * doingWithMessage reacts to.
     */
    public MSActionTranslateAllDrawer(MSAbstraceSurfaceViewDrawer surfaceViewDrawer) {
        super(surfaceViewDrawer);
        addActionKeys(MSWBDrawerMessageType.TRANSLATEALL_START);
        addActionKeys(MSWBDrawerMessageType.TRANSLATEALL_DOING);
        addActionKeys(MSWBDrawerMessageType.TRANSLATEALL_END);
        addActionKeys(MSWBDrawerMessageType.TRANSLATEALL_UNDO);
        addActionKeys(MSWBDrawerMessageType.TRANSLATEALL_REDO);
    }

    @Override
    public void doingWithMessage(MSWBDrawerMessage msg) {
        int type = msg.getType();
        if (type == MSWBDrawerMessageType.TRANSLATEALL_START) {
            doingWithTransformStart(msg);
        } else if (type == MSWBDrawerMessageType.TRANSLATEALL_DOING) {
            doingWithTransformAll(msg);
        } else if (type == MSWBDrawerMessageType.TRANSLATEALL_END) {
            doingWithTransformEnd(msg);
        } else if (type == MSWBDrawerMessageType.TRANSLATEALL_UNDO) {
            doingWithTransformUndo(msg);
        } else if (type == MSWBDrawerMessageType.TRANSLATEALL_REDO) {
            doingWithTransformRedo(msg);
        }
    }


    /**
     * Only this handler checks the data type; for other data it does nothing, while the other
     * handlers cast unconditionally.
     */
    private void doingWithTransformStart(MSWBDrawerMessage msg) {
        if (msg.getData() instanceof MSActionTranslateAll) {
            MSActionTranslateAll action = (MSActionTranslateAll) msg.getData();
            action.updateStart();
        }
    }

    /**
     * Live preview while the gesture moves; the cached layer is not touched here, only the screen
     * and the drawed layer.
     */
    private void doingWithTransformAll(MSWBDrawerMessage msg) {
        MSActionTranslateAll action = (MSActionTranslateAll) msg.getData();
        RectF dirtyRect = action.updateDoing();
        // A null rect from updateDoing means nothing changed, so the canvas is never locked.
        if (dirtyRect == null) {
            return;
        }
        List<MSGraphic> graphics = action.getTransformGraphics();
        List<RectF> dirtyRects = surfaceViewDrawer.getCurrentDirtyRectsByRect(dirtyRect);
        Canvas canvas = surfaceViewDrawer.lockCanvasAndReplaceDirtyRects(dirtyRects);
        // A null canvas returns without posting, because there is nothing to post.
        if (canvas == null) {
            return;
        }
        try {
            for (int i = 0; i < dirtyRects.size(); i++) {
                RectF r = dirtyRects.get(i);
                // Both canvases are saved so that the clip for one rect is undone before the next
                // rect is clipped.
                int canvasCount = canvas.save();
                Canvas layerCanvas = surfaceViewDrawer.getDrawedLayer().getCanvas();
                int layerCount = layerCanvas.save();

                canvas.clipRect(r);
                layerCanvas.clipRect(r);
                canvas.drawBitmap(surfaceViewDrawer.getBackgroundDrawLayer().getBitmap(),
                        0, 0, backgroundPaint);
                // SRC with a transparent color wipes the layer inside the clip, so graphics left
                // at their old position do not remain.
                layerCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.SRC);
                for (int j = 0; j < graphics.size(); j++) {
                    graphics.get(j).draw(layerCanvas);
                }
                layerCanvas.restoreToCount(layerCount);
                // The layer is composited over the background only inside the clipped rect.
                canvas.drawBitmap(surfaceViewDrawer.getDrawedLayer().getBitmap(), 0, 0, null);
                canvas.restoreToCount(canvasCount);
            }
        } finally {
            // The locked canvas is posted even if drawing throws, so the surface is not left
            // locked.
            surfaceViewDrawer.postCanvas(canvas);
        }
    }

    /**
     * Commits the final position of the gesture into the persistent layers and repaints the
     * screen.
     */
    private void doingWithTransformEnd(MSWBDrawerMessage msg) {
        MSActionTranslateAll action = (MSActionTranslateAll) msg.getData();
        RectF endRect = action.updateEnd();
        // Remote-mode messages skip finishing the local selection overlay session.
        if (!msg.isRemoteDrawerMode()) {
            surfaceViewDrawer.getSelectionOverlaySession().finishCanvasTransform();
        }
        // The overlay session is finished even when the action reports no changed rect.
        if (endRect == null) {
            return;
        }

        List<RectF> dirtyRects = surfaceViewDrawer.getCurrentDirtyRectsByRect(endRect);
        // Unlike the doing step, the whole drawed layer is cleared with no clip, and the cached
        // layer is reset to the background before the graphics are drawn into both.
        surfaceViewDrawer.getDrawedLayer().getCanvas().drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        surfaceViewDrawer.getCachedLayer().getCanvas().drawBitmap(surfaceViewDrawer.getBackgroundDrawLayer().getBitmap(), 0, 0, backgroundPaint);
        List<MSGraphic> graphics = action.getTransformGraphics();
        for (MSGraphic g : graphics) {
            g.draw(surfaceViewDrawer.getDrawedLayer().getCanvas());
            g.draw(surfaceViewDrawer.getCachedLayer().getCanvas());
        }

        // The layers are already updated, so a null canvas here only skips the screen copy.
        Canvas canvas = surfaceViewDrawer.lockCanvasAndReplaceDirtyRects(dirtyRects);
        if (canvas == null) {
            return;
        }
        try {
            for (RectF r : dirtyRects) {
                int count = canvas.save();
                canvas.clipRect(r);
                canvas.drawBitmap(surfaceViewDrawer.getCachedLayer().getBitmap(), 0, 0, null);
                canvas.restoreToCount(count);
            }
        } finally {
            surfaceViewDrawer.postCanvas(canvas);
        }
    }

    /**
     * Undo and redo share one repaint; only the action call that yields the rect differs.
     */
    private void doingWithTransformUndo(MSWBDrawerMessage msg) {
        MSActionTranslateAll action = (MSActionTranslateAll) msg.getData();
        RectF undoRect = action.updateUndo();
        refreshStaticContent(action, undoRect);
    }

    private void doingWithTransformRedo(MSWBDrawerMessage msg) {
        MSActionTranslateAll action = (MSActionTranslateAll) msg.getData();
        RectF redoRect = action.updateRedo();
        refreshStaticContent(action, redoRect);
    }

    /**
     * Same layer rebuild as the end step, except that the cached bitmap is drawn to the screen
     * with backgroundPaint rather than a null paint. A null rect leaves the layers untouched.
     */
    private void refreshStaticContent(MSActionTranslateAll action, RectF dirtyRect) {
        if (dirtyRect == null) {
            return;
        }
        List<RectF> dirtyRects = surfaceViewDrawer.getCurrentDirtyRectsByRect(dirtyRect);
        surfaceViewDrawer.getDrawedLayer().getCanvas().drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        surfaceViewDrawer.getCachedLayer().getCanvas().drawBitmap(surfaceViewDrawer.getBackgroundDrawLayer().getBitmap(), 0, 0, backgroundPaint);
        List<MSGraphic> graphics = action.getTransformGraphics();
        for (MSGraphic g : graphics) {
            g.draw(surfaceViewDrawer.getDrawedLayer().getCanvas());
            g.draw(surfaceViewDrawer.getCachedLayer().getCanvas());
        }



        Canvas canvas = surfaceViewDrawer.lockCanvasAndReplaceDirtyRects(dirtyRects);
        if (canvas == null) {
            return;
        }
        try {
            for (RectF r : dirtyRects) {
                int count = canvas.save();
                canvas.clipRect(r);

                canvas.drawBitmap(surfaceViewDrawer.getCachedLayer().getBitmap(), 0, 0, backgroundPaint);
                canvas.restoreToCount(count);
            }
        } finally {
            surfaceViewDrawer.postCanvas(canvas);
        }
    }
}
