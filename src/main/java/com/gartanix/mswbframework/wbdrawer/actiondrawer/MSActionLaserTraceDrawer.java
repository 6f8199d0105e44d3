/*
 * Paints a laser trace frame by frame onto the whiteboard screen for start, drawing and end
 * messages. The message's trace computes a dirty rectangle for the message's frame time, and the
 * surface drawer splits it into screen rectangles. Each one is restored from the cached layer,
 * overlaid with crossing second-layer and name-label graphics, and then drawn over with the laser
 * trace itself. Only the screen canvas is drawn on; the drawn and cached layers are left
 * unchanged.
 */
package com.gartanix.mswbframework.wbdrawer.actiondrawer;

import android.graphics.Canvas;
import android.graphics.RectF;

import com.gartanix.mswbframework.graphic.MSGraphic;
import com.gartanix.mswbframework.graphic.MSLaserTrace;
import com.gartanix.mswbframework.page.MSPage;
import com.gartanix.mswbframework.utils.MathUtils;
import com.gartanix.mswbframework.wbdrawer.MSAbstraceSurfaceViewDrawer;
import com.gartanix.mswbframework.wbdrawer.MSWBDrawLaserTraceMsg;
import com.gartanix.mswbframework.wbdrawer.MSWBDrawerMessage;
import com.gartanix.mswbframework.wbdrawer.MSWBDrawerMessageType;

import java.util.List;

public class MSActionLaserTraceDrawer extends MSActionNormalDrawer {
    public MSActionLaserTraceDrawer(MSAbstraceSurfaceViewDrawer surfaceViewDrawer) {
        super(surfaceViewDrawer);

        addActionKeys(MSWBDrawerMessageType.LASERTRACE_START);
        addActionKeys(MSWBDrawerMessageType.LASERTRACE_DRAWING);
        addActionKeys(MSWBDrawerMessageType.LASERTRACE_END);
    }

    @Override
    public void doingWithMessage(MSWBDrawerMessage mswbDrawerMessage) {
        // The cast requires every message of the three registered types to be an
        // MSWBDrawLaserTraceMsg.
        MSWBDrawLaserTraceMsg drawLaserTraceMsg = (MSWBDrawLaserTraceMsg) mswbDrawerMessage;
        MSLaserTrace laserTrace = drawLaserTraceMsg.getLaserTrace();
        RectF dirty = laserTrace.prepareDirtyRect(drawLaserTraceMsg.getFrameTime());

        // A null rectangle means the trace has nothing to repaint for this frame, so the surface
        // is never locked.
        if (dirty == null) {
            return;
        }

        List<RectF> dirtyRects = surfaceViewDrawer.getCurrentDirtyRectsByRect(dirty);

        Canvas canvas = surfaceViewDrawer.lockCanvasAndReplaceDirtyRects(dirtyRects);

        if (canvas == null) {
            return;
        }

        MSPage page = drawLaserTraceMsg.getPage();
        List<MSGraphic> secondLayerGraphics = page.getGraphicManager().getSecondLayerGraphics();
        List<MSGraphic> nameLabelLayerGraphics = page.getGraphicManager().getNameLabelLayerGraphics();

        for (int j = 0; j < dirtyRects.size(); j++) {
            RectF r = dirtyRects.get(j);

            int canvasHasSaved = canvas.save();
            canvas.clipRect(r);

            // Restoring the cached layer inside r first means each frame starts from cached
            // content, not from whatever the previous frame left on screen.
            canvas.drawBitmap(surfaceViewDrawer.getCachedLayer().getBitmap(), 0, 0, backgroundPaint);

            for (int i = 0; i < secondLayerGraphics.size(); i++) {
                MSGraphic g = secondLayerGraphics.get(i);
                RectF gRectF = g.getBound();
                if (g.isAvailable() && gRectF != null) {
                    if (MathUtils.isRectCross(r, gRectF)) {
                        g.draw(canvas);
                    }
                }
            }
            // Name-label graphics are drawn after second-layer ones, so labels sit above them.
            for (int i = 0; i < nameLabelLayerGraphics.size(); i++) {
                MSGraphic g = nameLabelLayerGraphics.get(i);
                RectF gRectF = g.getBound();
                if (g.isAvailable() && gRectF != null) {
                    if (MathUtils.isRectCross(r, gRectF)) {
                        g.draw(canvas);
                    }
                }
            }

            // The trace is drawn last, on top of everything, with the same frame time that
            // produced the dirty rectangle, so the drawn trace matches the repainted area.
            laserTrace.draw(canvas, drawLaserTraceMsg.getFrameTime());

            canvas.restoreToCount(canvasHasSaved);
        }

        surfaceViewDrawer.postCanvas(canvas);
    }
}
