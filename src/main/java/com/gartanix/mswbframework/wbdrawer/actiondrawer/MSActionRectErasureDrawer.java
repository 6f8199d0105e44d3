/*
 * Renders the screen for each phase of a rectangle-erasure action: start, drag, end, undo, redo,
 * recreate and an immediate full refresh, each chosen by message type in doingWithMessage. Every
 * handler asks the MSActionRectErasure for the area it changed and turns that area into dirty
 * rectangles through surfaceViewDrawer. It then locks the screen canvas for those rectangles,
 * composes background, graphics and layers clipped to each rectangle, and posts the canvas. With
 * segment erasure on, a frame is composed off-screen in segmentComposeLayer and copied out;
 * otherwise the shared cached and drawed layers of surfaceViewDrawer are rebuilt or overlaid.
 * Overlay mode, read from GlobalDataManager, stops the block graphic from being drawn.
 */
package com.gartanix.mswbframework.wbdrawer.actiondrawer;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.RectF;

import com.gartanix.mswbframework.GlobalDataManager;
import com.gartanix.mswbframework.action.MSActionRectErasure;
import com.gartanix.mswbframework.graphic.MSGraphic;
import com.gartanix.mswbframework.graphic.MSGraphicPathRect;
import com.gartanix.mswbframework.graphic.drawer.MSSimpleDrawLayer;
import com.gartanix.mswbframework.utils.MathUtils;
import com.gartanix.mswbframework.wbdrawer.MSAbstraceSurfaceViewDrawer;
import com.gartanix.mswbframework.wbdrawer.MSWBDrawerMessage;
import com.gartanix.mswbframework.wbdrawer.MSWBDrawerMessageType;
import com.gartanix.mswbframework.wbdrawer.MSWBRectErasureMsg;

import java.util.List;

public class MSActionRectErasureDrawer extends MSActionNormalDrawer
{
    private final static String TAG = "MSActionRectErasureDrawer";
    private MSSimpleDrawLayer drawedObjectLayer; //对象图层
    /**
     * Off-screen layer that renderSegmentFrame fills with background, graphics and erasure
     * rectangles when segment erasure is on; handlers then copy its bitmap onto the screen canvas
     * inside each dirty rectangle.
     */
    private MSSimpleDrawLayer segmentComposeLayer;

    // Constructors
    public MSActionRectErasureDrawer(MSAbstraceSurfaceViewDrawer surfaceViewDrawer)
    {
        super(surfaceViewDrawer);

        // Each key registered here has a matching branch in doingWithMessage, so keep the two
        // lists in step when a phase is added or removed.
        addActionKeys(MSWBDrawerMessageType.RECTERASURE_START);
        addActionKeys(MSWBDrawerMessageType.RECTERASURE_DOING);
        addActionKeys(MSWBDrawerMessageType.RECTERASURE_END);
        addActionKeys(MSWBDrawerMessageType.RECTERASURE_UNDO);
        addActionKeys(MSWBDrawerMessageType.RECTERASURE_REDO);
        addActionKeys(MSWBDrawerMessageType.RECEERASURE_DRAWNECREAT);
        addActionKeys(MSWBDrawerMessageType.RECTERASURE_DOING_OBJECT_IMMEDIATELY);
        // Both layers are built here without a size; segmentComposeLayer is given the surface
        // width and height by ensureSegmentComposeLayer the first time a segment frame is
        // rendered.
        if (drawedObjectLayer == null)
        {
            drawedObjectLayer = new MSSimpleDrawLayer(null);
        }
        if (segmentComposeLayer == null)
        {
            segmentComposeLayer = new MSSimpleDrawLayer(null);
        }
    }

    /**
     * Lazily creates the compose layer and sizes it to the surface. The null check also covers a
     * layer dropped by releaseResources. An existing canvas is kept as is, so the layer keeps the
     * size it had on first use.
     */
    private void ensureSegmentComposeLayer()
    {
        if (segmentComposeLayer == null)
        {
            segmentComposeLayer = new MSSimpleDrawLayer(null);
        }
        if (segmentComposeLayer.getCanvas() == null)
        {
            segmentComposeLayer.init(surfaceViewDrawer.getWidth(), surfaceViewDrawer.getHeight());
        }
    }

    /**
     * Draws one full frame into segmentComposeLayer, limited to dirtyRect. It clears the area to
     * transparent, paints the background bitmap, paints every available graphic of the action's
     * page whose bound crosses dirtyRect, and then paints the erasure rectangles on top. When
     * isUndoRedo is false, it paints all rectangles recorded so far, or the current erasure
     * graphic if none are recorded; when true, it paints only the last erasure graphic.
     */
    private void renderSegmentFrame(MSActionRectErasure rectErasure, RectF dirtyRect, boolean isUndoRedo)
    {
        ensureSegmentComposeLayer();
        Canvas canvas = segmentComposeLayer.getCanvas();
        // If the layer still has no canvas, nothing is drawn and the layer keeps its earlier
        // content.
        if (canvas == null)
        {
            return;
        }

        int saveCount = canvas.save();
        // The clip keeps the clear and every draw below inside dirtyRect, so pixels outside it
        // keep what earlier frames left; restoreToCount at the end removes the clip again.
        canvas.clipRect(dirtyRect);
        // CLEAR mode sets pixels to transparent instead of blending, so graphics left at this spot
        // by an earlier frame cannot show through.
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        canvas.drawBitmap(surfaceViewDrawer.getBackgroundDrawLayer().getBitmap(), 0f, 0f, backgroundPaint);

        List<MSGraphic> graphicList = rectErasure.getPage().getGraphicManager().getGraphics();
        for (MSGraphic graphic : graphicList)
        {
            if (!graphic.isAvailable())
            {
                continue;
            }
            RectF graphicBound = graphic.getBound();
            // Graphics with no bound, or lying fully outside dirtyRect, are skipped; the clip
            // would hide them anyway, so the test only saves drawing work.
            if (graphicBound == null || !MathUtils.isRectCross(graphicBound, dirtyRect))
            {
                continue;
            }
            graphic.draw(canvas);
        }

        if (!isUndoRedo)
        {
            // The whole snapshot is repainted on every frame because the clear above wipes the
            // area first; without it, earlier rectangles of the same action would vanish from the
            // frame.
            List<RectF> erasureRects = rectErasure.getAllErasureRectsSnapshot();
            if (erasureRects == null || erasureRects.isEmpty())
            {
                MSGraphicPathRect erasureGraphic = (MSGraphicPathRect) rectErasure.getErasureGraphic();
                erasureGraphic.draw(canvas);
            }
            else
            {
                // A fresh path graphic gathers every snapshot rectangle and is drawn once, so the
                // action's own erasure graphic is left untouched.
                MSGraphicPathRect fullErasureGraphic = new MSGraphicPathRect();
                for (RectF erasureRect : erasureRects)
                {
                    fullErasureGraphic.addRect(erasureRect);
                }
                fullErasureGraphic.draw(canvas);
            }
        }
        else
        {
            MSGraphicPathRect erasureGraphic = (MSGraphicPathRect) rectErasure.getLastErasureGraphic();
            erasureGraphic.draw(canvas);
        }

        canvas.restoreToCount(saveCount);
    }

    /**
     * Handles one drag step. updateDoing returns the area changed since the last step, or null
     * when nothing needs repainting. The action state is updated before the canvas is locked, so a
     * failed lock skips only the repaint of this step.
     */
    private void doingWithRectErasure(MSWBDrawerMessage message)
    {
        MSWBRectErasureMsg erasureMsg = (MSWBRectErasureMsg) message;
        MSActionRectErasure rectErasure = (MSActionRectErasure) erasureMsg.getData();

        RectF newDirtyBound = rectErasure.updateDoing();
        if (newDirtyBound == null)
            return;
        // Overlay mode is read again on every step, so a change takes effect in the middle of a
        // drag.
        boolean overlayErasure = GlobalDataManager.getInstance().shouldUseOverlayErasureMode(false);
        boolean useSegmentErasure = rectErasure.isSegmentErasureEnabled();

        List<RectF> dirtyRects = surfaceViewDrawer.getCurrentDirtyRectsByRect(newDirtyBound);

        Canvas canvas;
        canvas = surfaceViewDrawer.lockCanvasAndReplaceDirtyRects(dirtyRects);
        // Returning here posts nothing, because nothing has been drawn on the locked canvas yet.
        if (canvas == null)
            return;

        if (useSegmentErasure)
        {
            // Joins the dirty rectangles into one bound so the off-screen frame is composed only
            // once. For example, (0,0,100,100) and (200,50,300,150) give (0,0,300,150). An empty
            // list falls back to the erasure's own dirty bound.
            RectF unionDirty = null;
            for (int i = 0; i < dirtyRects.size(); i++)
            {
                RectF dirtyRect = dirtyRects.get(i);
                if (unionDirty == null)
                {
                    unionDirty = new RectF(dirtyRect);
                }
                else
                {
                    unionDirty.union(dirtyRect);
                }
            }
            if (unionDirty == null)
            {
                unionDirty = new RectF(newDirtyBound);
            }
            renderSegmentFrame(rectErasure, unionDirty, false);
            // Each dirty rectangle gets the background, then the composed frame, then the block
            // graphic unless overlay mode is on. All of this is clipped, so screen pixels outside
            // the locked areas are not touched.
            for (int i = 0; i < dirtyRects.size(); i++)
            {
                int saveCount = canvas.save();
                RectF clipRect = dirtyRects.get(i);
                canvas.clipRect(clipRect);
                canvas.drawBitmap(surfaceViewDrawer.getBackgroundDrawLayer().getBitmap(), 0f, 0f, backgroundPaint);
                canvas.drawBitmap(segmentComposeLayer.getBitmap(), 0f, 0f, null);
                if (!overlayErasure)
                {
                    rectErasure.getBlockGraphic().draw(canvas);
                }
                canvas.restoreToCount(saveCount);
            }
            surfaceViewDrawer.postCanvas(canvas);
            return;
        }

        // draw the graphics that cannot be rect-erased
        List<MSGraphic> graphicList = rectErasure.getPage().getGraphicManager().getCannotBeRectErasureGraphics();
        // Without segment erasure, each rectangle is rebuilt in this order: the background, the
        // graphics that rect erasure cannot remove, the cached layer bitmap over them, and then
        // the block graphic unless overlay mode is on.
        for (int i = 0; i < dirtyRects.size(); i++)
        {
            int saveCount = canvas.save();
            RectF clipRect = dirtyRects.get(i);
            canvas.clipRect(clipRect);
            canvas.drawBitmap(surfaceViewDrawer.getBackgroundDrawLayer().getBitmap(), 0f, 0f, backgroundPaint);

            for (int j = 0; j < graphicList.size(); j++)
            {
                MSGraphic graphic = graphicList.get(j);
                if (!graphic.isAvailable())
                    continue;
                RectF bound = graphic.getBound();
                if (bound != null && MathUtils.isRectCross(bound, clipRect))
                {
                    graphic.draw(canvas);
                }
            }

            canvas.drawBitmap(surfaceViewDrawer.getCachedLayer().getBitmap(), 0f, 0f, null);
            // The clip is restored before skipping the block graphic, so each save still has a
            // matching restore before the next rectangle.
            if (overlayErasure)
            {
                canvas.restoreToCount(saveCount);
                continue; // no block graphic in overlay mode
            }
            rectErasure.getBlockGraphic().draw(canvas);
            canvas.restoreToCount(saveCount);
        }

        surfaceViewDrawer.postCanvas(canvas);
    }

    /**
     * Handles the end of the gesture. updateEnd gives the final changed area, or null to skip
     * repainting. The segment path repeats a drag-step frame without the block graphic; the other
     * path first writes the erasure into the cached layer and then rebuilds the screen from it.
     */
    private void doingWithRectErasureEnd(MSWBDrawerMessage message)
    {
        MSWBRectErasureMsg erasureMsg = (MSWBRectErasureMsg) message;
        MSActionRectErasure rectErasure = (MSActionRectErasure) erasureMsg.getData();

        long time = System.currentTimeMillis();

        RectF newDirtyBound = rectErasure.updateEnd();

        if (newDirtyBound == null)
            return;

        if (rectErasure.isSegmentErasureEnabled())
        {
            List<RectF> dirtyRects = surfaceViewDrawer.getCurrentDirtyRectsByRect(newDirtyBound);
            Canvas canvas = surfaceViewDrawer.lockCanvasAndReplaceDirtyRects(dirtyRects);
            if (canvas == null)
                return;

            RectF unionDirty = null;
            for (int i = 0; i < dirtyRects.size(); i++)
            {
                RectF dirtyRect = dirtyRects.get(i);
                if (unionDirty == null)
                {
                    unionDirty = new RectF(dirtyRect);
                }
                else
                {
                    unionDirty.union(dirtyRect);
                }
            }
            if (unionDirty == null)
            {
                unionDirty = new RectF(newDirtyBound);
            }
            renderSegmentFrame(rectErasure, unionDirty, false);
            for (int i = 0; i < dirtyRects.size(); i++)
            {
                int saveCount = canvas.save();
                RectF dirtyRect = dirtyRects.get(i);
                canvas.clipRect(dirtyRect);
                canvas.drawBitmap(surfaceViewDrawer.getBackgroundDrawLayer().getBitmap(), 0f, 0f, backgroundPaint);
                canvas.drawBitmap(segmentComposeLayer.getBitmap(), 0f, 0f, null);
                canvas.restoreToCount(saveCount);
            }
            surfaceViewDrawer.postCanvas(canvas);
            return;
        }

        List<RectF> dirtyRects = surfaceViewDrawer.getCurrentDirtyRectsByRect(newDirtyBound);
        Canvas canvas = surfaceViewDrawer.lockCanvasAndReplaceDirtyRects(dirtyRects);
        if (canvas == null)
            return;
        // Paints the background over the cached layer inside newDirtyBound, which replaces any
        // graphics cached there. The clip is restored right after, so later draws into the cached
        // layer are not limited to this area.
        int saveCount = surfaceViewDrawer.getCachedLayer().getCanvas().save();
        surfaceViewDrawer.getCachedLayer().getCanvas().clipRect(newDirtyBound);

        // clear Canvas graphics
        surfaceViewDrawer.getCachedLayer().getCanvas().drawBitmap(surfaceViewDrawer.getBackgroundDrawLayer().getBitmap(), 0f, 0f, backgroundPaint);

        surfaceViewDrawer.getCachedLayer().getCanvas().restoreToCount(saveCount);

        // draw the graphics that cannot be rect-erased
        List<MSGraphic> graphicList = rectErasure.getPage().getGraphicManager().getCannotBeRectErasureGraphics();
        // Same per-rectangle rebuild as a drag step but without the block graphic, so the block
        // graphic is no longer shown once the gesture ends.
        for (int i = 0; i < dirtyRects.size(); i++)
        {
            saveCount = canvas.save();
            RectF clipRect = dirtyRects.get(i);
            canvas.clipRect(clipRect);
            canvas.drawBitmap(surfaceViewDrawer.getBackgroundDrawLayer().getBitmap(), 0f, 0f, backgroundPaint);

            for (int j = 0; j < graphicList.size(); j++)
            {
                MSGraphic graphic = graphicList.get(j);
                if (!graphic.isAvailable())
                    continue;
                RectF bound = graphic.getBound();
                if (bound != null && MathUtils.isRectCross(bound, clipRect))
                {
                    graphic.draw(canvas);
                }
            }

            canvas.drawBitmap(surfaceViewDrawer.getCachedLayer().getBitmap(), 0f, 0f, null);
            canvas.restoreToCount(saveCount);
        }

        surfaceViewDrawer.postCanvas(canvas);
    }

    /**
     * Rebuilds both shared layers inside the area returned by updateRectErasure, then copies the
     * cached layer to the screen. The cached layer is reset to the background and the drawed layer
     * to transparent, and each available graphic crossing the area is drawn into both, so the two
     * layers match. Graphics come from the whiteboard's selected page, not from the action's own
     * page.
     */
    private void doingWithRectErasureReCreate(MSWBDrawerMessage message)
    {
        MSWBRectErasureMsg imageMsg = (MSWBRectErasureMsg) message;
        MSActionRectErasure rectErasure = (MSActionRectErasure) imageMsg.getData();

        RectF dirtyRect = rectErasure.updateRectErasure();

        // Each layer canvas keeps its own save count, because a clip on one canvas does not affect
        // the other; both are restored so later full-size draws into them are not clipped.
        int cachedCanvasSaveCount = surfaceViewDrawer.getCachedLayer().getCanvas().save();
        int drawedObjectSaveCount = surfaceViewDrawer.getDrawedLayer().getCanvas().save();
        surfaceViewDrawer.getCachedLayer().getCanvas().clipRect(dirtyRect);
        surfaceViewDrawer.getDrawedLayer().getCanvas().clipRect(dirtyRect);

        // clear Canvas graphics
        surfaceViewDrawer.getCachedLayer().getCanvas().drawBitmap(surfaceViewDrawer.getBackgroundDrawLayer().getBitmap(), 0f, 0f, backgroundPaint);
        surfaceViewDrawer.getDrawedLayer().getCanvas().drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

        List<MSGraphic> graphicList = surfaceViewDrawer.getWhiteboard().getPageManager().getSelectedPage().getGraphicManager().getGraphics();

        // draw graphic in list
        for (int i = 0; i < graphicList.size(); i++)
        {
            MSGraphic graphic = graphicList.get(i);

            if (!graphic.isAvailable())
                continue;

            if (!MathUtils.isRectCross(graphic.getBound(), dirtyRect))
                continue;

            graphic.draw(surfaceViewDrawer.getCachedLayer().getCanvas());
            graphic.draw(surfaceViewDrawer.getDrawedLayer().getCanvas());
        }

        surfaceViewDrawer.getCachedLayer().getCanvas().restoreToCount(cachedCanvasSaveCount);
        surfaceViewDrawer.getDrawedLayer().getCanvas().restoreToCount(drawedObjectSaveCount);

        // draw the cached layer to canvas of the screen
        List<RectF> dirtyRects = surfaceViewDrawer.getCurrentDirtyRectsByRect(dirtyRect);
        // The screen is locked only after both layers are rebuilt, so a failed lock still leaves
        // the layers up to date for the next repaint.
        Canvas canvas = surfaceViewDrawer.lockCanvasAndReplaceDirtyRects(dirtyRects);
        if (canvas == null)
            return;
        for (int i = 0; i < dirtyRects.size(); i++)
        {
            // dirtyRect is reused as the loop variable; the layer rebuild that needed the original
            // area is already done.
            dirtyRect = dirtyRects.get(i);

            int saveCount = canvas.save();
            canvas.clipRect(dirtyRect);
            canvas.drawBitmap(surfaceViewDrawer.getCachedLayer().getBitmap(), 0f, 0f, backgroundPaint);
            canvas.restoreToCount(saveCount);
        }

        surfaceViewDrawer.postCanvas(canvas);
    }

    /**
     * Replays a redo. updateRedo gives the affected area. For each dirty rectangle, the drawed
     * layer is cleared, the cached layer is reset to the background, each graphic of the action's
     * page that crosses the rectangle is drawn into both, and the cached layer is copied to the
     * screen.
     */
    private void doingWithRectErasureRedo(MSWBDrawerMessage message)
    {
        MSWBRectErasureMsg imageMsg = (MSWBRectErasureMsg) message;
        MSActionRectErasure rectErasure = (MSActionRectErasure) imageMsg.getData();

        RectF dirtyRect = rectErasure.updateRedo();

        // get all the dirty rectangles
        List<RectF> dirtyRects = surfaceViewDrawer.getCurrentDirtyRectsByRect(dirtyRect);

        // draw cached layer and the current layer
        List<MSGraphic> graphicList = rectErasure.getPage().getGraphicManager().getGraphics();
        Canvas canvas = surfaceViewDrawer.lockCanvasAndReplaceDirtyRects(dirtyRects);
        if (canvas == null)
            return;
        for (int i = 0; i < dirtyRects.size(); i++)
        {
            RectF clipDirtyRect = dirtyRects.get(i);

            // The screen, drawed and cached canvases are saved and clipped separately, because a
            // clip applies only to its own canvas; all three are restored before the next
            // rectangle, so clips from different rectangles do not stack.
            int saveCountCanvas = canvas.save();
            int saveCountDrawed = surfaceViewDrawer.getDrawedLayer().getCanvas().save();
            int saveCountCached = surfaceViewDrawer.getCachedLayer().getCanvas().save();

            canvas.clipRect(clipDirtyRect);
            surfaceViewDrawer.getDrawedLayer().getCanvas().clipRect(clipDirtyRect);
            surfaceViewDrawer.getCachedLayer().getCanvas().clipRect(clipDirtyRect);

            surfaceViewDrawer.getDrawedLayer().getCanvas().drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
            surfaceViewDrawer.getCachedLayer().getCanvas().drawBitmap(surfaceViewDrawer.getBackgroundDrawLayer().getBitmap(), 0f, 0f, backgroundPaint);

            for (int j = 0; j < graphicList.size(); j++)
            {
                MSGraphic graphic = graphicList.get(j);
                if (MathUtils.isRectCross(graphic.getBound(), clipDirtyRect))
                {
                    graphic.draw(surfaceViewDrawer.getDrawedLayer().getCanvas());
                    graphic.draw(surfaceViewDrawer.getCachedLayer().getCanvas());
                }

            }

            canvas.drawBitmap(surfaceViewDrawer.getCachedLayer().getBitmap(), 0f, 0f, backgroundPaint);

            surfaceViewDrawer.getCachedLayer().getCanvas().restoreToCount(saveCountCached);
            surfaceViewDrawer.getDrawedLayer().getCanvas().restoreToCount(saveCountDrawed);
            canvas.restoreToCount(saveCountCanvas);
        }

        surfaceViewDrawer.postCanvas(canvas);
    }

    /**
     * Handles the start of a gesture. With segment erasure on, whatever the erasure graphic holds
     * is first painted into the cached layer and then reset. That paint becomes part of the cached
     * picture, and the new segment starts from an empty path.
     */
    private void doingWithRectErasureStart(MSWBDrawerMessage message)
    {
        MSWBRectErasureMsg erasureMsg = (MSWBRectErasureMsg) message;
        MSActionRectErasure rectErasure = (MSActionRectErasure) erasureMsg.getData();

        RectF newDirtyBound = rectErasure.updateStart();
        if (newDirtyBound == null)
            return;
        boolean overlayErasure = GlobalDataManager.getInstance().shouldUseOverlayErasureMode(false);
        if (rectErasure.isSegmentErasureEnabled())
        {
            MSGraphicPathRect graphic = (MSGraphicPathRect) rectErasure.getErasureGraphic();
            graphic.draw(surfaceViewDrawer.getCachedLayer().getCanvas());
            graphic.reset();
        }

        // Called with the whole surface and its result discarded, before the next call asks for
        // the rectangles of newDirtyBound.
        surfaceViewDrawer.getCurrentDirtyRectsByRect(new RectF(0f, 0f, surfaceViewDrawer.getWidth(), surfaceViewDrawer.getHeight()));

        List<RectF> dirtyRects = surfaceViewDrawer.getCurrentDirtyRectsByRect(newDirtyBound);
        Canvas canvas = surfaceViewDrawer.lockCanvasAndReplaceDirtyRects(dirtyRects);
        if (canvas == null)
            return;
        // Each rectangle shows the background, then the cached layer, then the block graphic
        // unless overlay mode is on.
        for (int i = 0; i < dirtyRects.size(); i++)
        {
            int saveCount = canvas.save();
            canvas.clipRect(dirtyRects.get(i));
            canvas.drawBitmap(surfaceViewDrawer.getBackgroundDrawLayer().getBitmap(), 0f, 0f, backgroundPaint);
            canvas.drawBitmap(surfaceViewDrawer.getCachedLayer().getBitmap(), 0f, 0f, backgroundPaint);
            if (!overlayErasure)
            {
                rectErasure.getBlockGraphic().draw(canvas);
            }
            canvas.restoreToCount(saveCount);
        }

        surfaceViewDrawer.postCanvas(canvas);
    }

    /**
     * Same steps as the redo handler, but driven by updateUndo: the drawed and cached layers are
     * rebuilt per dirty rectangle from the page's graphics, then the cached layer is copied to the
     * screen.
     */
    private void doingWithRectErasureUndo(MSWBDrawerMessage message)
    {
        MSWBRectErasureMsg imageMsg = (MSWBRectErasureMsg) message;
        MSActionRectErasure rectErasure = (MSActionRectErasure) imageMsg.getData();

        RectF dirtyRect = rectErasure.updateUndo();

        List<RectF> dirtyRects = surfaceViewDrawer.getCurrentDirtyRectsByRect(dirtyRect);

        // draw cached layer and the current layer
        List<MSGraphic> graphicList = rectErasure.getPage().getGraphicManager().getGraphics();

        Canvas canvas = surfaceViewDrawer.lockCanvasAndReplaceDirtyRects(dirtyRects);
        if (canvas == null)
            return;
        for (int i = 0; i < dirtyRects.size(); i++)
        {
            RectF clipRect = dirtyRects.get(i);
            int saveCountCanvas = canvas.save();
            int saveCountDrawed = surfaceViewDrawer.getDrawedLayer().getCanvas().save();
            int saveCountCached = surfaceViewDrawer.getCachedLayer().getCanvas().save();

            canvas.clipRect(clipRect);
            surfaceViewDrawer.getDrawedLayer().getCanvas().clipRect(clipRect);
            surfaceViewDrawer.getCachedLayer().getCanvas().clipRect(clipRect);

            surfaceViewDrawer.getDrawedLayer().getCanvas().drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
            surfaceViewDrawer.getCachedLayer().getCanvas().drawBitmap(surfaceViewDrawer.getBackgroundDrawLayer().getBitmap(), 0, 0, backgroundPaint);

            for (int j = 0; j < graphicList.size(); j++)
            {
                MSGraphic graphic = graphicList.get(j);
                if (MathUtils.isRectCross(graphic.getBound(), clipRect))
                {
                    graphic.draw(surfaceViewDrawer.getDrawedLayer().getCanvas());
                    graphic.draw(surfaceViewDrawer.getCachedLayer().getCanvas());
                }
            }

            canvas.drawBitmap(surfaceViewDrawer.getCachedLayer().getBitmap(), 0f, 0f, backgroundPaint);

            surfaceViewDrawer.getCachedLayer().getCanvas().restoreToCount(saveCountCached);
            surfaceViewDrawer.getDrawedLayer().getCanvas().restoreToCount(saveCountDrawed);
            canvas.restoreToCount(saveCountCanvas);
        }

        surfaceViewDrawer.postCanvas(canvas);
    }

    //立即刷新橡皮擦对应的图形
    private void doingWithDeleteObject(MSWBDrawerMessage message)
    {
        // The whole surface is locked before the message data is read, so a failed lock means
        // nothing is refreshed. Each branch below posts this canvas before returning.
        Canvas canvas;
        canvas = surfaceViewDrawer.lockCanvasForFullRedraw();
        if (canvas == null)
            return;
        MSWBRectErasureMsg imageMsg = (MSWBRectErasureMsg) message;
        Object data = imageMsg.getData();

        // Only an MSActionRectErasure with segment erasure on takes the compose path; any other
        // data falls through to a full rebuild of the shared layers.
        if (data instanceof MSActionRectErasure)
        {
            MSActionRectErasure rectErasure = (MSActionRectErasure) data;
            if (rectErasure.isSegmentErasureEnabled())
            {
                RectF fullDirtyRect = new RectF(0f, 0f, surfaceViewDrawer.getWidth(), surfaceViewDrawer.getHeight());
                // Passing true makes renderSegmentFrame paint only the last erasure graphic, here
                // over the full surface.
                renderSegmentFrame(rectErasure, fullDirtyRect, true);
                int saveCount = canvas.save();
                canvas.clipRect(fullDirtyRect);
                canvas.drawBitmap(surfaceViewDrawer.getBackgroundDrawLayer().getBitmap(), 0f, 0f, backgroundPaint);
                canvas.drawBitmap(segmentComposeLayer.getBitmap(), 0f, 0f, null);
                canvas.restoreToCount(saveCount);
                surfaceViewDrawer.postCanvas(canvas);
                // After posting, the whole surface is passed to getCurrentDirtyRectsByRect and its
                // result is discarded; the non-segment branch does the same at its end.
                surfaceViewDrawer.getCurrentDirtyRectsByRect(fullDirtyRect);
                return;
            }
        }

        //更新数据
        List<MSGraphic> graphicList = surfaceViewDrawer.getWhiteboard().getPageManager().getSelectedPage().getGraphicManager().getGraphics();
        // Full rebuild with no clip: the cached layer is reset to the background and the drawed
        // layer is cleared, then each available graphic of the selected page is drawn into both.
        surfaceViewDrawer.getCachedLayer().getCanvas().drawBitmap(surfaceViewDrawer.getBackgroundDrawLayer().getBitmap(), 0f, 0f, backgroundPaint);
        surfaceViewDrawer.getDrawedLayer().getCanvas().drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

        // draw graphic in list into the cached and drawed layers
        for (MSGraphic graphic : graphicList)
        {
            if (!graphic.isAvailable())
                continue;
            graphic.draw(surfaceViewDrawer.getCachedLayer().getCanvas());
            graphic.draw(surfaceViewDrawer.getDrawedLayer().getCanvas());
        }

        // draw the cached layer to canvas of the screen

        canvas.drawBitmap(surfaceViewDrawer.getCachedLayer().getBitmap(), 0f, 0f, backgroundPaint);

        // Posting comes before the full-surface dirty-rect call, the same order as in the segment
        // branch.
        surfaceViewDrawer.postCanvas(canvas);
        surfaceViewDrawer.getCurrentDirtyRectsByRect(new RectF(0f, 0f, surfaceViewDrawer.getWidth(), surfaceViewDrawer.getHeight()));
    }

    // Override methods
    @Override
    public void doingWithMessage(MSWBDrawerMessage message)
    {
        // Dispatches on message type, one branch per key registered in the constructor; a type
        // that matches no branch is ignored.
        if (message.getType() == MSWBDrawerMessageType.RECTERASURE_START)
        {
            doingWithRectErasureStart(message);
        }
        else if (message.getType() == MSWBDrawerMessageType.RECTERASURE_DOING)
        {
            doingWithRectErasure(message);
        }
        else if (message.getType() == MSWBDrawerMessageType.RECTERASURE_END)
        {
            doingWithRectErasureEnd(message);
        }
        else if (message.getType() == MSWBDrawerMessageType.RECTERASURE_UNDO)
        {
            doingWithRectErasureUndo(message);
        }
        else if (message.getType() == MSWBDrawerMessageType.RECTERASURE_REDO)
        {
            doingWithRectErasureRedo(message);
        }
        else if (message.getType() == MSWBDrawerMessageType.RECEERASURE_DRAWNECREAT)
        {
            doingWithRectErasureReCreate(message);
        }
        else if (message.getType() == MSWBDrawerMessageType.RECTERASURE_DOING_OBJECT_IMMEDIATELY)//立即刷新橡皮擦对应的图形
        {
            doingWithDeleteObject(message);
        }


    }

    /**
     * Releases the parent's resources first, then recycles both layers' bitmaps and drops the
     * layers. A later segment render recreates the compose layer through
     * ensureSegmentComposeLayer, but drawedObjectLayer is not recreated.
     */
    @Override
    public void releaseResources()
    {
        super.releaseResources();
        if (drawedObjectLayer != null)
        {
            if (drawedObjectLayer.getBitmap() != null)
            {
                drawedObjectLayer.getBitmap().recycle();
            }
            drawedObjectLayer = null;
        }
        if (segmentComposeLayer != null)
        {
            if (segmentComposeLayer.getBitmap() != null)
            {
                segmentComposeLayer.getBitmap().recycle();
            }
            segmentComposeLayer = null;
        }
    }
}
