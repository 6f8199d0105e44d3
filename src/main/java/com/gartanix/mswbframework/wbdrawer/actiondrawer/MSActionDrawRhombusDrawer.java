/*
 * Repaints a whiteboard surface for each phase of drawing a rhombus shape, taking each message's
 * rhombus action from its payload. Every handler asks the action for a changed area and turns it
 * into dirty rectangles through the surface drawer, then locks the screen canvas for them. It
 * repaints each locked rectangle under its own clip, then posts the canvas once. Start, doing and
 * name-label messages paint only on screen, over a copy of the cached layer, so the shape being
 * dragged never enters the cached or drawn layers. End writes the finished shape into both layers.
 * Undo, redo and invalidate rebuild the affected area on the screen and both layers from the
 * background layer plus the page's graphics.
 */
package com.gartanix.mswbframework.wbdrawer.actiondrawer;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.RectF;

import com.gartanix.mswbframework.action.MSActionDrawRhombus;
import com.gartanix.mswbframework.graphic.MSGraphic;
import com.gartanix.mswbframework.graphic.MSGraphicQuadrilateral;
import com.gartanix.mswbframework.utils.MathUtils;
import com.gartanix.mswbframework.wbdrawer.MSAbstraceSurfaceViewDrawer;
import com.gartanix.mswbframework.wbdrawer.MSLockedCanvas;
import com.gartanix.mswbframework.wbdrawer.MSWBDrawerMessage;
import com.gartanix.mswbframework.wbdrawer.MSWBDrawerMessageType;
import com.gartanix.mswbframework.wbdrawer.message.MSWBDrawerDrawRhombusData;

import java.util.ArrayList;
import java.util.List;

/**
 * 绘制菱形
 */
public class MSActionDrawRhombusDrawer extends MSActionNormalDrawer {
    /**
     * Each key added here matches one branch of doingWithMessage. A new rhombus message type needs
     * both an entry here and a branch there, or it is never handled.
     */
    public MSActionDrawRhombusDrawer(MSAbstraceSurfaceViewDrawer surfaceViewDrawer) {
        super(surfaceViewDrawer);
        addActionKeys(MSWBDrawerMessageType.DRAWRHOMBUS_START);
        addActionKeys(MSWBDrawerMessageType.DRAWRHOMBUS_DOING);
        addActionKeys(MSWBDrawerMessageType.DRAWRHOMBUS_END);
        addActionKeys(MSWBDrawerMessageType.DRAWRHOMBUS_UNDO);
        addActionKeys(MSWBDrawerMessageType.DRAWRHOMBUS_REDO);
        addActionKeys(MSWBDrawerMessageType.DRAWRHOMBUS_INVALIDATE);
        addActionKeys(MSWBDrawerMessageType.DRAWRHOMBUS_NAMELABEL_ADD);

    }

    /**
     * Handles each drag step: the action updates the shape and returns the area to repaint, and
     * the screen is redrawn there without touching the cached or drawn layers.
     */
    private void doingWithDrawRhombusDoing(MSWBDrawerMessage msg)
    {
        MSActionDrawRhombus action = (MSActionDrawRhombus) ((MSWBDrawerDrawRhombusData)msg.getData()).actionDrawRhombus;
        MSGraphicQuadrilateral graphic = action.getGraphic();
        RectF redrawRect = action.updateDoing();

        // The candidate list holds the update area plus the bound of every name label, available
        // or not, so labels lying over the rhombus are repainted with it.
        ArrayList<RectF> tmpRects = new ArrayList<>();
        if (redrawRect != null)
            tmpRects.add(redrawRect);
        List<MSGraphic> nameLabelGraphics = action.getPage().getGraphicManager().getNameLabelLayerGraphics();
        for (MSGraphic nameLabelGraphic : nameLabelGraphics)
        {
            tmpRects.add(nameLabelGraphic.getBound());
        }

        // Returning here, after the list is built but before any canvas is locked, leaves the
        // surface untouched when the action reports no change.
        if (redrawRect == null)
            return;

        List<RectF> dirtyRects = surfaceViewDrawer.getCurrentDirtyRects(tmpRects);
        MSLockedCanvas lockedCanvas = surfaceViewDrawer.lockCanvasForDirtyRects(dirtyRects);
        if (lockedCanvas == null)
            return;

        // The locked canvas supplies the rectangles actually locked, and the loop repaints those
        // rather than the ones requested.
        dirtyRects = lockedCanvas.getRedrawRects();

        Canvas canvas = lockedCanvas.getCanvas();

        if (canvas == null)
            return;

        for (int i = 0; i < dirtyRects.size(); i++)
        {
            // Each rectangle gets its own save and clip. Clips on an Android canvas intersect, so
            // without restoring between rectangles the later ones would be clipped to nothing.
            redrawRect = dirtyRects.get(i);
            // 保存clipRect之前的matrix状态，恢复的时候用。
            int saveCount = canvas.save();

            canvas.clipRect(redrawRect);
            // 先用缓存层覆盖重绘区域
            Bitmap tmp = surfaceViewDrawer.getCachedLayer().getBitmap();
            // The rhombus is written into the cached layer only by the end handler. Painting the
            // cached bitmap first wipes the outline left by the previous drag step before the
            // current one is drawn.
            canvas.drawBitmap(tmp, 0,0, backgroundPaint);

            graphic.draw(canvas);

            for (int j = 0; j < nameLabelGraphics.size(); j++)
            {
                MSGraphic nameLabelGraphic = nameLabelGraphics.get(j);
                // All label bounds were queued above, but only available labels are drawn, on top
                // of the rhombus.
                if (nameLabelGraphic.isAvailable())
                    nameLabelGraphic.draw(canvas);
            }

            // 恢复之前的matrix状态，进行下次绘制。
            canvas.restoreToCount(saveCount);
        }
        // Posting happens once, after every rectangle is painted, so the screen shows one complete
        // frame.
        surfaceViewDrawer.postCanvas(canvas);
    }

    /**
     * Handles the release of the drag by committing the final rhombus and the name labels into the
     * cached and drawn layers, then copying the cached layer to the screen.
     */
    private void doingWithDrawRhombusEnd(MSWBDrawerMessage msg)
    {
        MSActionDrawRhombus action = (MSActionDrawRhombus) ((MSWBDrawerDrawRhombusData)msg.getData()).actionDrawRhombus;
        MSGraphicQuadrilateral graphic = action.getGraphic();
        RectF redrawRect = action.updateEnd();
        if (redrawRect == null)
            return;

        List<MSGraphic> nameLabels = action.getPage().getGraphicManager().getNameLabelLayerGraphics();
        for (MSGraphic nameLabel : nameLabels)
        {
            if (!nameLabel.isAvailable())
                continue;
            // RectF.union grows the returned area in place to cover each available label. For
            // example, (10,10,50,50) joined with a label at (40,45,80,60) becomes (10,10,80,60).
            redrawRect.union(nameLabel.getBound());
        }

        // The shape is drawn unclipped into both persistent layers, which is what makes it part of
        // the page content from here on.
        graphic.draw(surfaceViewDrawer.getCachedLayer().getCanvas());
        graphic.draw(surfaceViewDrawer.getDrawedLayer().getCanvas());

        // Labels are drawn after the shape so they stay above it in both layers.
        for (MSGraphic nameLabel : nameLabels)
        {
            if (!nameLabel.isAvailable())
                continue;

            nameLabel.draw(surfaceViewDrawer.getCachedLayer().getCanvas());
            nameLabel.draw(surfaceViewDrawer.getDrawedLayer().getCanvas());
        }


        // Unlike start and doing, the dirty rectangles here come from the single merged area
        // rather than a list.
        List<RectF> dirtyRects = surfaceViewDrawer.getCurrentDirtyRectsByRect(redrawRect);
        MSLockedCanvas lockedCanvas = surfaceViewDrawer.lockCanvasForDirtyRects(dirtyRects);
        if (lockedCanvas == null)
            return;

        dirtyRects = lockedCanvas.getRedrawRects();
        Canvas canvas = lockedCanvas.getCanvas();
        if (canvas == null)
            return;

        for (int i = 0; i < dirtyRects.size(); i++)
        {
            redrawRect = dirtyRects.get(i);
            // 保存clipRect之前的matrix状态，恢复的时候用。
            int saveCount = canvas.save();
            // The layer canvases are clipped below as well, so their state is saved too. Those
            // canvases outlive this call, and a clip left on them would restrict later drawing
            // such as the unclipped commit above.
            int cachedSaveCount = surfaceViewDrawer.getCachedLayer().getCanvas().save();
            int drawedSaveCount = surfaceViewDrawer.getDrawedLayer().getCanvas().save();

            canvas.clipRect(redrawRect);
            surfaceViewDrawer.getCachedLayer().getCanvas().clipRect(dirtyRects.get(i));
            surfaceViewDrawer.getDrawedLayer().getCanvas().clipRect(dirtyRects.get(i));
            // drawingTopGraphics is inherited. Per its trailing comment it redraws pinned graphics
            // inside this rectangle on both layers, keeping them above the new rhombus.
            drawingTopGraphics(surfaceViewDrawer.getCachedLayer().getCanvas(), dirtyRects.get(i), action.getPage());            // 绘制置顶的图元
            drawingTopGraphics(surfaceViewDrawer.getDrawedLayer().getCanvas(), dirtyRects.get(i), action.getPage());
            Bitmap tmp = surfaceViewDrawer.getCachedLayer().getBitmap();
            // The screen takes its pixels entirely from the cached layer, which by now holds the
            // rhombus, the labels and the pinned graphics.
            canvas.drawBitmap(tmp,0,0,backgroundPaint);
            // 恢复之前的matrix状态，进行下次绘制。
            canvas.restoreToCount(saveCount);
            // Both layer canvases go back to their saved counts so the next rectangle, and the
            // next message, start without this clip.
            surfaceViewDrawer.getCachedLayer().getCanvas().restoreToCount(cachedSaveCount);
            surfaceViewDrawer.getDrawedLayer().getCanvas().restoreToCount(drawedSaveCount);

        }
        surfaceViewDrawer.postCanvas(canvas);
    }

    /**
     * Rebuilds the area reported by updateInvalidate from scratch on the screen, the cached layer
     * and the drawn layer.
     */
    private void doingWithDrawRhombusInvalidate(MSWBDrawerMessage msg)
    {
        MSActionDrawRhombus action = (MSActionDrawRhombus) ((MSWBDrawerDrawRhombusData)msg.getData()).actionDrawRhombus;
        RectF redrawRect = action.updateInvalidate();
        List<MSGraphic> graphics = action.getPage().getGraphicManager().getGraphics();
        List<RectF> dirtyRects = surfaceViewDrawer.getCurrentDirtyRectsByRect(redrawRect);

        MSLockedCanvas lockedCanvas = surfaceViewDrawer.lockCanvasForDirtyRects(dirtyRects);
        if (lockedCanvas == null)
            return;

        dirtyRects = lockedCanvas.getRedrawRects();

        Canvas canvas = lockedCanvas.getCanvas();

        if (canvas == null)
            return;

        for (int i = 0; i < dirtyRects.size(); i++)
        {
            redrawRect = dirtyRects.get(i);

            // 保存clipRect之前的matrix状态，恢复的时候用。
            int saveCount = canvas.save();
            int cachedSaveCount = surfaceViewDrawer.getCachedLayer().getCanvas().save();
            int drawedSaveCount = surfaceViewDrawer.getDrawedLayer().getCanvas().save();

            canvas.clipRect(redrawRect);
            surfaceViewDrawer.getCachedLayer().getCanvas().clipRect(redrawRect);
            surfaceViewDrawer.getDrawedLayer().getCanvas().clipRect(redrawRect);

            // 底图
            canvas.drawBitmap(surfaceViewDrawer.getBackgroundDrawLayer().getBitmap(), 0, 0, backgroundPaint);
            // The cached layer is reset to the background inside the clip, so the screen and the
            // cache start from the same pixels.
            surfaceViewDrawer.getCachedLayer().getCanvas().drawBitmap(surfaceViewDrawer.getBackgroundDrawLayer().getBitmap(), 0, 0, backgroundPaint);
            // Drawing transparent in CLEAR mode zeroes the drawn layer's pixels inside the clip.
            // That layer then holds only the graphics painted next, with no background.
            surfaceViewDrawer.getDrawedLayer().getCanvas().drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

            // Graphics are painted in list order, so later entries land on top. Any graphic with a
            // null bound, or one outside this rectangle, is skipped.
            for(int j = 0; j < graphics.size(); j++)
            {
                MSGraphic graphic = graphics.get(j);
                RectF rect = graphic.getBound();

                if (rect != null && MathUtils.isRectCross(redrawRect, rect))
                {
                    graphic.draw(canvas);
                    graphic.draw(surfaceViewDrawer.getCachedLayer().getCanvas());
                    graphic.draw(surfaceViewDrawer.getDrawedLayer().getCanvas());
                }
            }

            // 恢复之前的matrix状态，进行下次绘制。
            canvas.restoreToCount(saveCount);
            surfaceViewDrawer.getCachedLayer().getCanvas().restoreToCount(cachedSaveCount);
            surfaceViewDrawer.getDrawedLayer().getCanvas().restoreToCount(drawedSaveCount);
        }
        surfaceViewDrawer.postCanvas(canvas);
    }

    /**
     * Repaints after a redo in the same way as invalidate, but it leaves out graphics
     * mid-operation and overlays trace and operating graphics on screen only.
     */
    private void doingWithDrawRhombusRedo(MSWBDrawerMessage msg)
    {
        MSActionDrawRhombus action = (MSActionDrawRhombus) ((MSWBDrawerDrawRhombusData)msg.getData()).actionDrawRhombus;
        RectF redrawRect = action.updateRedo();
        List<MSGraphic> graphics = action.getPage().getGraphicManager().getGraphics();
        List<RectF> dirtyRects = surfaceViewDrawer.getCurrentDirtyRectsByRect(redrawRect);

        MSLockedCanvas lockedCanvas = surfaceViewDrawer.lockCanvasForDirtyRects(dirtyRects);
        if (lockedCanvas == null)
            return;

        dirtyRects = lockedCanvas.getRedrawRects();

        Canvas canvas = lockedCanvas.getCanvas();

        if (canvas == null)
            return;

        for (int i = 0; i < dirtyRects.size(); i++)
        {
            redrawRect = dirtyRects.get(i);

            // 保存clipRect之前的matrix状态，恢复的时候用。
            int saveCount = canvas.save();
            int cachedSaveCount = surfaceViewDrawer.getCachedLayer().getCanvas().save();
            int drawedSaveCount = surfaceViewDrawer.getDrawedLayer().getCanvas().save();

            // dirtyRects.get(i) is the same rectangle just stored in redrawRect, so all three
            // canvases share one clip.
            canvas.clipRect(dirtyRects.get(i));
            surfaceViewDrawer.getCachedLayer().getCanvas().clipRect(dirtyRects.get(i));
            surfaceViewDrawer.getDrawedLayer().getCanvas().clipRect(dirtyRects.get(i));

            // 底图
            canvas.drawBitmap(surfaceViewDrawer.getBackgroundDrawLayer().getBitmap(), 0, 0, backgroundPaint);
            surfaceViewDrawer.getCachedLayer().getCanvas().drawBitmap(surfaceViewDrawer.getBackgroundDrawLayer().getBitmap(), 0, 0, backgroundPaint);
            surfaceViewDrawer.getDrawedLayer().getCanvas().drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

            for(int j = 0; j < graphics.size(); j++)
            {
                MSGraphic graphic = graphics.get(j);
                RectF rect = graphic.getBound();

                if (rect == null)
                    continue;

                if (!MathUtils.isRectCross(redrawRect, rect))
                    continue;

                // A graphic reporting a running operation is kept out of all three canvases, so
                // the layers never store a half-finished state of it.
                if (graphic.isOperationRunning())
                    continue;

                graphic.draw(canvas);
                graphic.draw(surfaceViewDrawer.getCachedLayer().getCanvas());
                graphic.draw(surfaceViewDrawer.getDrawedLayer().getCanvas());
            }

            // Trace graphics and the manager's operating graphic go to the screen only, above the
            // rebuilt content. The layers stay free of them.
            action.getPage().getGraphicManager().drawTraceGraphics(canvas, dirtyRects.get(i));
            action.getPage().getGraphicManager().drawOperatingGraphic(canvas);

            // 恢复之前的matrix状态，进行下次绘制。
            canvas.restoreToCount(saveCount);
            surfaceViewDrawer.getCachedLayer().getCanvas().restoreToCount(cachedSaveCount);
            surfaceViewDrawer.getDrawedLayer().getCanvas().restoreToCount(drawedSaveCount);
        }
        surfaceViewDrawer.postCanvas(canvas);
    }

    /**
     * Handles the press that starts a rhombus: the initial shape and the name labels are shown on
     * screen over the cached layer.
     */
    private void doingWithDrawRhombusStart(MSWBDrawerMessage msg)
    {
        MSActionDrawRhombus action = (MSActionDrawRhombus) ((MSWBDrawerDrawRhombusData)msg.getData()).actionDrawRhombus;
        MSGraphicQuadrilateral graphic = action.getGraphic();
        RectF redrawRect = action.updateStart();

        // The area from updateStart serves only as a gate here. The loop later reuses the variable
        // for each locked rectangle.
        if (redrawRect == null)
            return;

        // The areas handed on are the bounds of available name labels whose bound is non-null.
        ArrayList<RectF> tmpRects = new ArrayList<>();
        List<MSGraphic> nameLabelGraphics = action.getPage().getGraphicManager().getNameLabelLayerGraphics();
        for (MSGraphic nameLabelGraphic : nameLabelGraphics)
        {
            if (!nameLabelGraphic.isAvailable())
                continue;

            RectF bound = nameLabelGraphic.getBound();
            if (bound != null)
                tmpRects.add(bound);
        }

        List<RectF> dirtyRects = surfaceViewDrawer.getCurrentDirtyRects(tmpRects);

        MSLockedCanvas lockedCanvas = surfaceViewDrawer.lockCanvasForDirtyRects(dirtyRects);
        if (lockedCanvas == null)
            return;

        dirtyRects = lockedCanvas.getRedrawRects();

        Canvas canvas = lockedCanvas.getCanvas();
        if (canvas == null)
            return;

        for (int i = 0; i < dirtyRects.size(); i++)
        {
            redrawRect = dirtyRects.get(i);
            // 保存clipRect之前的matrix状态，恢复的时候用。
            int saveCount = canvas.save();

            canvas.clipRect(redrawRect);
            // 先用缓存层覆盖重绘区域
            canvas.drawBitmap(surfaceViewDrawer.getCachedLayer().getBitmap(), 0,0,backgroundPaint);
            // The new rhombus is painted over the cached copy and beneath the labels, trace
            // graphics and operating graphic.
            graphic.draw(canvas);

            for (int j = 0; j < nameLabelGraphics.size(); j++)
            {
                MSGraphic nameLabelGraphic = nameLabelGraphics.get(j);
                if (nameLabelGraphic.isAvailable())
                    nameLabelGraphic.draw(canvas);
            }

            action.getPage().getGraphicManager().drawTraceGraphics(canvas, redrawRect);
            action.getPage().getGraphicManager().drawOperatingGraphic(canvas);
            // 恢复之前的matrix状态，进行下次绘制。
            canvas.restoreToCount(saveCount);
        }
        surfaceViewDrawer.postCanvas(canvas);
        // The rhombus becomes the manager's operating graphic only after posting. The
        // drawOperatingGraphic call in this frame therefore draws whatever was set before, and
        // later repaints that call it include this rhombus.
        action.getPage().getGraphicManager().setOperatingGraphic(graphic);
    }

    /**
     * Mirrors the redo handler, but the area comes from updateUndo, so the rebuilt region reflects
     * the page after the rhombus step is undone.
     */
    private void doingWithDrawRhombusUndo(MSWBDrawerMessage msg)
    {
        MSActionDrawRhombus action = (MSActionDrawRhombus) ((MSWBDrawerDrawRhombusData)msg.getData()).actionDrawRhombus;
        RectF redrawRect = action.updateUndo();
        List<MSGraphic> graphics = action.getPage().getGraphicManager().getGraphics();
        List<RectF> dirtyRects = surfaceViewDrawer.getCurrentDirtyRectsByRect(redrawRect);

        MSLockedCanvas lockedCanvas = surfaceViewDrawer.lockCanvasForDirtyRects(dirtyRects);
        if (lockedCanvas == null)
            return;

        dirtyRects = lockedCanvas.getRedrawRects();

        Canvas canvas = lockedCanvas.getCanvas();

        if (canvas == null)
            return;

        for (int i = 0; i < dirtyRects.size(); i++)
        {
            redrawRect = dirtyRects.get(i);

            // 保存clipRect之前的matrix状态，恢复的时候用。
            int saveCount = canvas.save();
            int cachedSaveCount = surfaceViewDrawer.getCachedLayer().getCanvas().save();
            int drawedSaveCount = surfaceViewDrawer.getDrawedLayer().getCanvas().save();

            canvas.clipRect(redrawRect);
            surfaceViewDrawer.getCachedLayer().getCanvas().clipRect(redrawRect);
            surfaceViewDrawer.getDrawedLayer().getCanvas().clipRect(redrawRect);

            // 底图
            canvas.drawBitmap(surfaceViewDrawer.getBackgroundDrawLayer().getBitmap(), 0, 0, backgroundPaint);
            surfaceViewDrawer.getCachedLayer().getCanvas().drawBitmap(surfaceViewDrawer.getBackgroundDrawLayer().getBitmap(), 0, 0, backgroundPaint);
            surfaceViewDrawer.getDrawedLayer().getCanvas().drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

            for (int j = 0; j < graphics.size(); j++)
            {
                MSGraphic graphic = graphics.get(j);
                RectF rect = graphic.getBound();
                if (rect == null)
                    continue;

                if (!MathUtils.isRectCross(redrawRect, rect))
                    continue;

                if (graphic.isOperationRunning())
                    continue;

                graphic.draw(canvas);
                graphic.draw(surfaceViewDrawer.getCachedLayer().getCanvas());
                graphic.draw(surfaceViewDrawer.getDrawedLayer().getCanvas());
            }

            action.getPage().getGraphicManager().drawTraceGraphics(canvas, redrawRect);
            action.getPage().getGraphicManager().drawOperatingGraphic(canvas);

            // 恢复之前的matrix状态，进行下次绘制。
            canvas.restoreToCount(saveCount);
            surfaceViewDrawer.getCachedLayer().getCanvas().restoreToCount(cachedSaveCount);
            surfaceViewDrawer.getDrawedLayer().getCanvas().restoreToCount(drawedSaveCount);
        }
        surfaceViewDrawer.postCanvas(canvas);
    }

    /**
     * Repaints the screen where available name labels lie, over the cached layer, with trace and
     * operating graphics on top.
     */
    private void doingWithRhombusDrawADDNameLabelMessage(MSWBDrawerMessage msg){
        MSActionDrawRhombus action = (MSActionDrawRhombus) ((MSWBDrawerDrawRhombusData)msg.getData()).actionDrawRhombus;
        ArrayList<RectF> tmpRects = new ArrayList<>();
        List<MSGraphic> nameLabelGraphics = action.getPage().getGraphicManager().getNameLabelLayerGraphics();
        for (MSGraphic nameLabelGraphic : nameLabelGraphics)
        {
            if (!nameLabelGraphic.isAvailable())
                continue;
            RectF bound = nameLabelGraphic.getBound();
            if (bound != null)
                tmpRects.add(bound);
        }

        // With no available label that has a bound there is nothing to repaint, so no canvas is
        // locked.
        if (tmpRects.size() <= 0)
            return;

        List<RectF> dirtyRects = surfaceViewDrawer.getCurrentDirtyRects(tmpRects);

        MSLockedCanvas lockedCanvas = surfaceViewDrawer.lockCanvasForDirtyRects(dirtyRects);
        if (lockedCanvas == null)
            return;

        dirtyRects = lockedCanvas.getRedrawRects();

        Canvas canvas = lockedCanvas.getCanvas();
        if (canvas == null)
            return;

        for (int i = 0; i < dirtyRects.size(); i++)
        {
            RectF redrawRect = dirtyRects.get(i);
            // 保存clipRect之前的matrix状态，恢复的时候用。
            int saveCount = canvas.save();

            canvas.clipRect(redrawRect);
            // 先用缓存层覆盖重绘区域
            Bitmap tmp = surfaceViewDrawer.getCachedLayer().getBitmap();
            // The cached copy clears old label pixels before the labels are drawn again.
            canvas.drawBitmap(tmp, 0,0, backgroundPaint);
            for (int j = 0; j < nameLabelGraphics.size(); j++)
            {
                MSGraphic nameLabelGraphic = nameLabelGraphics.get(j);
                if (nameLabelGraphic.isAvailable())
                    nameLabelGraphic.draw(canvas);
            }

            action.getPage().getGraphicManager().drawTraceGraphics(canvas, redrawRect);
            action.getPage().getGraphicManager().drawOperatingGraphic(canvas);
            // 恢复之前的matrix状态，进行下次绘制。
            canvas.restoreToCount(saveCount);
        }
        surfaceViewDrawer.postCanvas(canvas);
    }

    /**
     * Routes each message by exact type match to its handler. A type matching no branch is
     * ignored, and each message runs exactly one handler.
     */
    @Override
    public void doingWithMessage(MSWBDrawerMessage msg) {

        if (msg.getType() == MSWBDrawerMessageType.DRAWRHOMBUS_START)
        {
            doingWithDrawRhombusStart(msg);
        }
        else if (msg.getType() == MSWBDrawerMessageType.DRAWRHOMBUS_DOING)
        {
            doingWithDrawRhombusDoing(msg);
        }
        else if (msg.getType() == MSWBDrawerMessageType.DRAWRHOMBUS_END)
        {
            doingWithDrawRhombusEnd(msg);
        }
        else if (msg.getType() == MSWBDrawerMessageType.DRAWRHOMBUS_UNDO)
        {
            doingWithDrawRhombusUndo(msg);
        }
        else if (msg.getType() == MSWBDrawerMessageType.DRAWRHOMBUS_REDO)
        {
            doingWithDrawRhombusRedo(msg);
        }
        else if (msg.getType() == MSWBDrawerMessageType.DRAWRHOMBUS_INVALIDATE)
        {
            doingWithDrawRhombusInvalidate(msg);
        }else if(msg.getType() == MSWBDrawerMessageType.DRAWRHOMBUS_NAMELABEL_ADD){
            doingWithRhombusDrawADDNameLabelMessage(msg);
        }
    }
}
