/*
 * Repaints the whiteboard surface for four text-recognition messages: recognition end, undo, redo,
 * and adding a name label. Each handler takes an MSActionRecognizeText from the message and
 * obtains a region to repaint, returning early when there is none. It expands that region through
 * surfaceViewDrawer.getCurrentDirtyRects, locks the surface canvas for the result, redraws inside
 * each rect under a clip, and posts the canvas once. The drawn layer, cached layer and background
 * layer are shared through surfaceViewDrawer. Every per-rect pass saves and restores the clip, so
 * the next rect starts unclipped.
 */
package com.gartanix.mswbframework.wbdrawer.actiondrawer;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.RectF;

import com.gartanix.mswbframework.action.MSActionRecognizeText;
import com.gartanix.mswbframework.graphic.MSGraphic;
import com.gartanix.mswbframework.graphic.MSGraphicText;
import com.gartanix.mswbframework.utils.MathUtils;
import com.gartanix.mswbframework.wbdrawer.MSAbstraceSurfaceViewDrawer;
import com.gartanix.mswbframework.wbdrawer.MSWBDrawerMessage;
import com.gartanix.mswbframework.wbdrawer.MSWBDrawerMessageType;
import com.gartanix.mswbframework.wbdrawer.MSWBTextRecognizeMsg;

import java.util.ArrayList;
import java.util.List;

public class MSActionTextRecognizeDrawer extends MSActionNormalDrawer{

    /**
     * Registers the same four message types that doingWithMessage dispatches on.
     */
    public MSActionTextRecognizeDrawer(MSAbstraceSurfaceViewDrawer surfaceViewDrawer) {
        super(surfaceViewDrawer);
        addActionKeys(MSWBDrawerMessageType.TEXT_RECOGNIZE_END);
        addActionKeys(MSWBDrawerMessageType.TEXT_RECOGNIZE_UNDO);
        addActionKeys(MSWBDrawerMessageType.TEXT_RECOGNIZE_REDO);
        addActionKeys(MSWBDrawerMessageType.TEXT_RECOGNIZE_NAMELABEL_ADD);
    }

    /**
     * Handles the end of text recognition. It rebuilds both layers inside each dirty rect from the
     * background and the page graphics, then copies the cached layer to the screen.
     */
    private void doingWithTextRecognizeEndMessage(MSWBDrawerMessage message) {
        if (!(message instanceof MSWBTextRecognizeMsg)) {
            return;
        }
        MSWBTextRecognizeMsg mswbTextRecognizeMsg = (MSWBTextRecognizeMsg) message;
        if (!(mswbTextRecognizeMsg.getData() instanceof MSActionRecognizeText)) {
            return;
        }
        MSActionRecognizeText ms = (MSActionRecognizeText) mswbTextRecognizeMsg.getData();
        // The returned rect is the area to repaint, and null stops the handler before any drawing.
        // updateEnd runs even when it returns null.
        RectF dirty = ms.updateEnd();
        List<MSGraphic> msGraphics = ms.getPage().getGraphicManager().getNameLabelLayerGraphics();
        if (dirty == null) {
            return;
        }
        ArrayList<RectF> draws = new ArrayList<>();
        draws.add(dirty);
        // Available name labels with a non-empty bound join the repaint list. For example, a dirty
        // area (0,0,100,50) and a label at (200,0,260,20) send two rects to getCurrentDirtyRects.
        for (MSGraphic graphic:msGraphics){
            if (graphic.isAvailable()){
                RectF labelBound = graphic.getBound();
                if (labelBound!=null && !labelBound.isEmpty())
                    draws.add(labelBound);
            }
        }

        // From here on only the returned rects are used, not the ones built above.
        List<RectF> dirtys = surfaceViewDrawer.getCurrentDirtyRects(draws);

        List<MSGraphic> list = ms.getPage().getGraphicManager().getGraphics();
        // If locking yields null, the handler returns without touching either layer or posting.
        Canvas canvas = surfaceViewDrawer.lockCanvasAndReplaceDirtyRects(dirtys);
        if (canvas == null) {
            return;
        }
        // The order is save, clip, clear, redraw, then restore. Without the restore, the next
        // rect's clip would intersect this one and draw nothing outside the overlap.
        for (RectF dirty1 : dirtys) {
            int saveId = surfaceViewDrawer.getDrawedLayer().getCanvas().save();
            int cachedId = surfaceViewDrawer.getCachedLayer().getCanvas().save();
            int postId = canvas.save();

            surfaceViewDrawer.getDrawedLayer().getCanvas().clipRect(dirty1);
            surfaceViewDrawer.getCachedLayer().getCanvas().clipRect(dirty1);
            canvas.clipRect(dirty1);

            // CLEAR mode inside the clip wipes only the dirty area to transparent, so stale pixels
            // there don't survive under the redrawn graphics.
            surfaceViewDrawer.getDrawedLayer().getCanvas().drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
            surfaceViewDrawer.getCachedLayer().getCanvas().drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

            //画底层背景
            surfaceViewDrawer.getCachedLayer().getCanvas().drawBitmap(surfaceViewDrawer.getBackgroundDrawLayer().getBitmap(), 0, 0, backgroundPaint);

            // Graphics are drawn in list order, so later entries paint over earlier ones. The
            // drawn layer ends up with graphics only, while the cached layer has the background
            // plus graphics.
            for (MSGraphic graphic : list) {
                if (graphic.isAvailable() && MathUtils.isRectCross(graphic.getBound(), dirty1)) {
                    graphic.draw(surfaceViewDrawer.getDrawedLayer().getCanvas());
                    graphic.draw(surfaceViewDrawer.getCachedLayer().getCanvas());
                }
            }
            // The screen receives the cached layer, which already holds the background, rather
            // than redrawing each graphic onto it.
            canvas.drawBitmap(surfaceViewDrawer.getCachedLayer().getBitmap(), 0, 0, backgroundPaint);
            canvas.restoreToCount(postId);
            surfaceViewDrawer.getDrawedLayer().getCanvas().restoreToCount(saveId);
            surfaceViewDrawer.getCachedLayer().getCanvas().restoreToCount(cachedId);
        }
        // Posted once after all rects, so the whole update appears together.
        surfaceViewDrawer.postCanvas(canvas);
    }

    /**
     * Handles undo of text recognition. It repaints the dirty rects on the screen and on both
     * layers directly from the background and the current page graphics.
     */
    private void doingWithTextRecognizeUndoMessage(MSWBDrawerMessage message) {
        if (!(message instanceof MSWBTextRecognizeMsg)) {
            return;
        }
        MSWBTextRecognizeMsg mswbTextRecognizeMsg = (MSWBTextRecognizeMsg) message;
        if (!(mswbTextRecognizeMsg.getData() instanceof MSActionRecognizeText)) {
            return;
        }
        MSActionRecognizeText ms = (MSActionRecognizeText) mswbTextRecognizeMsg.getData();
        // A null rect means there is nothing to repaint.
        RectF dirty = ms.updateUndo();
        if (dirty == null) {
            return;
        }
        ArrayList<RectF> rects = new ArrayList<>();
        rects.add(dirty);

        List<RectF> dirtys = surfaceViewDrawer.getCurrentDirtyRects(rects);
        List<MSGraphic> list = ms.getPage().getGraphicManager().getGraphics();
        Canvas canvas = surfaceViewDrawer.lockCanvasAndReplaceDirtyRects(dirtys);
        if (canvas == null) {
            return;
        }
        // Unlike the end handler, each graphic is drawn straight onto the surface canvas instead
        // of copying the cached bitmap.
        for (int i = 0; i < dirtys.size(); i++) {
            RectF dirty1 = dirtys.get(i);

            int saveid = canvas.save();
            int cachedid = surfaceViewDrawer.getCachedLayer().getCanvas().save();
            int drawedId = surfaceViewDrawer.getDrawedLayer().getCanvas().save();

            canvas.clipRect(dirty1);
            surfaceViewDrawer.getCachedLayer().getCanvas().clipRect(dirty1);
            surfaceViewDrawer.getDrawedLayer().getCanvas().clipRect(dirty1);

            //画背景
            canvas.drawBitmap(surfaceViewDrawer.getBackgroundDrawLayer().getBitmap(), 0, 0, backgroundPaint);

            //画背景
            surfaceViewDrawer.getCachedLayer().getCanvas().drawBitmap(surfaceViewDrawer.getBackgroundDrawLayer().getBitmap(), 0, 0, backgroundPaint);
            surfaceViewDrawer.getDrawedLayer().getCanvas().drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
            for (int j = 0; j < list.size(); j++) {
                MSGraphic graphic = list.get(j);
                RectF bound = graphic.getBound();
                // Graphics with a null bound are skipped before the overlap test. Availability is
                // not checked here.
                if (bound != null && MathUtils.isRectCross(dirty1, bound)) {
                    graphic.draw(canvas);
                    graphic.draw(surfaceViewDrawer.getCachedLayer().getCanvas());
                    graphic.draw(surfaceViewDrawer.getDrawedLayer().getCanvas());
                }
            }
            canvas.restoreToCount(saveid);
            surfaceViewDrawer.getCachedLayer().getCanvas().restoreToCount(cachedid);
            surfaceViewDrawer.getDrawedLayer().getCanvas().restoreToCount(drawedId);
        }
        surfaceViewDrawer.postCanvas(canvas);
    }

    /**
     * Handles redo of text recognition. It draws the recognized text onto both layers, then copies
     * the cached layer into each dirty rect on screen.
     */
    private void doingWithTextRecognizeRedoMessage(MSWBDrawerMessage message) {
        if (!(message instanceof MSWBTextRecognizeMsg)) {
            return;
        }
        MSWBTextRecognizeMsg mswbTextRecognizeMsg = (MSWBTextRecognizeMsg) message;
        if (!(mswbTextRecognizeMsg.getData() instanceof MSActionRecognizeText)) {
            return;
        }
        MSActionRecognizeText ms = (MSActionRecognizeText) mswbTextRecognizeMsg.getData();
        RectF dirty = ms.updateRedo();
        if (dirty == null) {
            return;
        }
        ArrayList<RectF> rects = new ArrayList<>();
        rects.add(dirty);

        List<RectF> dirtys = surfaceViewDrawer.getCurrentDirtyRects(rects);
        MSGraphicText msGraphicText = ms.getMsGraphicText();
        // The text is drawn unclipped and before the canvas lock. The layers therefore change even
        // if locking fails and nothing is posted.
        msGraphicText.draw(surfaceViewDrawer.getCachedLayer().getCanvas());
        msGraphicText.draw(surfaceViewDrawer.getDrawedLayer().getCanvas());
        Canvas canvas = surfaceViewDrawer.lockCanvasAndReplaceDirtyRects(dirtys);
        if (canvas == null) {
            return;
        }
        for (int i = 0; i < dirtys.size(); i++) {
            RectF dirty1 = dirtys.get(i);
            int saveid = canvas.save();
            // With a null rect the whole cached bitmap is drawn without a clip.
            if (dirty1 != null) {
                canvas.clipRect(dirty1);
            }
            canvas.drawBitmap(surfaceViewDrawer.getCachedLayer().getBitmap(), 0, 0, backgroundPaint);
            canvas.restoreToCount(saveid);
        }
        surfaceViewDrawer.postCanvas(canvas);
    }

    /**
     * Adds a name label. It assumes the message is an MSWBTextRecognizeMsg holding an
     * MSActionRecognizeText; unlike the other handlers it casts without checking the type. It only
     * paints the surface canvas and leaves both layers unchanged.
     */
    private void doingWithTraceDrawADDNameLabelMessage(MSWBDrawerMessage message) {
        MSWBTextRecognizeMsg mswbTextRecognizeMsg = (MSWBTextRecognizeMsg) message;
        MSActionRecognizeText msActionRecognizeText = (MSActionRecognizeText) mswbTextRecognizeMsg.getData();
        final ArrayList<RectF> draws = new ArrayList<>();
        if (msActionRecognizeText == null){
            return;
        }
        if (msActionRecognizeText.getGraphicNameLabel() == null) {
            return;
        }
        RectF bound = msActionRecognizeText.getGraphicNameLabel().getBound();
        if (bound != null) {
            draws.add(bound);
        }
        // The list is empty only when the label has a null bound.
        if (draws.size() <= 0) {
            return;
        }
        List<RectF> dirtys = surfaceViewDrawer.getCurrentDirtyRects(draws);
        Canvas canvas = surfaceViewDrawer.lockCanvasAndReplaceDirtyRects(dirtys);
        if (canvas == null) {
            return;
        }
        List<MSGraphic> list = msActionRecognizeText.getPage().getGraphicManager().getNameLabelLayerGraphics();
        for (int i = 0; i < dirtys.size(); i++) {
            RectF tmp = dirtys.get(i);
            int save = canvas.save();
            canvas.clipRect(tmp);
            // Layering is fixed: first the cached layer, then trace graphics within the rect, then
            // available name labels crossing it on top.
            canvas.drawBitmap(surfaceViewDrawer.getCachedLayer().getBitmap(), 0, 0, backgroundPaint);
            msActionRecognizeText.getPage().getGraphicManager().drawTraceGraphics(canvas, tmp);
            for (int j = 0; j < list.size(); j++) {
                MSGraphic graphic = list.get(j);
                if (graphic.isAvailable() && graphic.isAvailable() && MathUtils.isRectCross(tmp, graphic.getBound())) {
                    graphic.draw(canvas);
                }
            }
            canvas.restoreToCount(save);
        }
        surfaceViewDrawer.postCanvas(canvas);
    }

    @Override
    public void doingWithMessage(MSWBDrawerMessage message) {
        // Types other than these four are ignored.
        if (message.getType() == MSWBDrawerMessageType.TEXT_RECOGNIZE_END) {
            doingWithTextRecognizeEndMessage(message);
        } else if (message.getType() == MSWBDrawerMessageType.TEXT_RECOGNIZE_UNDO) {
            doingWithTextRecognizeUndoMessage(message);
        } else if (message.getType() == MSWBDrawerMessageType.TEXT_RECOGNIZE_REDO) {
            doingWithTextRecognizeRedoMessage(message);
        }else if (message.getType() == MSWBDrawerMessageType.TEXT_RECOGNIZE_NAMELABEL_ADD){
            doingWithTraceDrawADDNameLabelMessage(message);
        }
    }
}
