/*
 * Repaints the whiteboard surface for a stroke drawn with shape recognition, reacting to drawing,
 * end, undo, redo and invalidate messages. Each handler reads a list of actions from the message,
 * usually uses only the first, and asks it to update itself and return the area it changed. The
 * handler turns that area into dirty rectangles, locks the surface canvas for them, and repaints
 * each rectangle under its own clip before posting the canvas. End and redo first draw the
 * finished graphic into the cached and drawn layers. Undo, and invalidate for a layer 1 graphic,
 * rebuild those layers from the background bitmap and the page graphics.
 */
package com.gartanix.mswbframework.wbdrawer.actiondrawer;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.RectF;

import com.gartanix.mswbframework.action.MSActionDrawTraceWithRecognize;
import com.gartanix.mswbframework.graphic.MSGraphic;
import com.gartanix.mswbframework.log.MSWBLogType;
import com.gartanix.mswbframework.log.MSWBLogger;
import com.gartanix.mswbframework.utils.MathUtils;
import com.gartanix.mswbframework.wbdrawer.MSAbstraceSurfaceViewDrawer;
import com.gartanix.mswbframework.wbdrawer.MSWBDrawerMessage;
import com.gartanix.mswbframework.wbdrawer.MSWBDrawerMessageType;
import com.gartanix.mswbframework.wbdrawer.MSWBDrawtraceRecognizeMsg;

import java.util.ArrayList;
import java.util.List;

/**
 * Drawer for the recognize-trace message family; the constructor registers six message types and
 * doingWithMessage branches on those same six.
 */
public class MSActionTraceWithRecognizeDrawer extends MSActionNormalDrawer {
    private static final String TAG = "MSActionTraceWithRecognizeDrawer";

    public MSActionTraceWithRecognizeDrawer(MSAbstraceSurfaceViewDrawer surfaceView) {
        super(surfaceView);

        addActionKeys(MSWBDrawerMessageType.DRAWTRACE_RECOGNIZE_START);
        addActionKeys(MSWBDrawerMessageType.DRAWTRACE_RECOGNIZE_DRAWING);
        addActionKeys(MSWBDrawerMessageType.DRAWTRACE_RECOGNIZE_END);
        addActionKeys(MSWBDrawerMessageType.DRAWTRACE_RECOGNIZE_UNDO);
        addActionKeys(MSWBDrawerMessageType.DRAWTRACE_RECOGNIZE_REDO);
        addActionKeys(MSWBDrawerMessageType.DRAWTRACE_RECOGNIZE_INVALIDATE);
        // The ARGB value 0x55ff0000 gives a red fill with an alpha of 0x55, so what it paints
        // stays partly see-through.
        debugPaint.setStyle(Paint.Style.FILL);
        debugPaint.setColor(0x55ff0000);
    }

    /**
     * Field initializers run before the constructor body, so debugPaint already exists when the
     * constructor sets its style and color.
     */
    private Paint debugPaint = new Paint();

    /**
     * Called when the stroke ends: updateEnd returns the stroke's final area, and the repaint also
     * covers every available name label so labels stay on top of the finished stroke.
     */
    protected void doingWithDrawTraceEnd(MSWBDrawerMessage message) {
        List<MSActionDrawTraceWithRecognize> actions = (List<MSActionDrawTraceWithRecognize>) ((MSWBDrawtraceRecognizeMsg) message).getData();
        MSActionDrawTraceWithRecognize item = actions.get(0);
        RectF tmpRectF = item.updateEnd();

        // 获取页面标注图层的所有图形的边界范围
        List<MSGraphic> nameLebelGraphics = (actions.get(0).getPage().getGraphicManager()).getNameLabelLayerGraphics();
        List<RectF> rectFList = new ArrayList();
        for (MSGraphic nameLabel : nameLebelGraphics) {
            if (!nameLabel.isAvailable()) {
                continue;
            }
            RectF rect = nameLabel.getBound();
            if (rect != null) {
                rectFList.add(rect);
            }
        }
        // 轨迹区域
        rectFList.add(tmpRectF);

        if (rectFList.isEmpty()) {
            return;
        }
        MSGraphic trace = item.getGraphic();
        // The stroke is baked into the cached and drawn layers before the screen is touched, so
        // the cached bitmap copied below already contains it.
        trace.draw(surfaceViewDrawer.getCachedLayer().getCanvas());
        trace.draw(surfaceViewDrawer.getDrawedLayer().getCanvas());
        // The same dirty list is passed to the lock call and walked by the loop, so exactly these
        // rectangles are repainted.
        List<RectF> dirty = surfaceViewDrawer.getCurrentDirtyRects(rectFList);
        Canvas canvas = surfaceViewDrawer.lockCanvasAndReplaceDirtyRects(dirty);
        // If no canvas can be locked, nothing is drawn or posted, but the stroke is already in
        // both layers.
        if (canvas == null) {
            return;
        }
        for (int index = 0; index < dirty.size(); index++) {
            RectF dirtyRect = dirty.get(index);
            // Each clip is wrapped in save and restoreToCount; without this, clips from earlier
            // rectangles would intersect and later rectangles could draw nothing.
            int canvas_count = canvas.save();

            canvas.clipRect(dirtyRect);
            // The cached bitmap is drawn at the origin, so inside the clip it restores the base
            // image before trace graphics and labels are drawn over it.
            canvas.drawBitmap(surfaceViewDrawer.getCachedLayer().getBitmap(), 0, 0, backgroundPaint);

            // 画轨迹图形
            (actions.get(0).getPage().getGraphicManager()).drawTraceGraphics(canvas, dirtyRect);

            // 画标注图形
            for (int j = 0; j < nameLebelGraphics.size(); j++) {
                // Labels are drawn here without a bound test, and the clip limits their pixels to
                // the current dirty rectangle.
                MSGraphic graphic = nameLebelGraphics.get(j);
                if (graphic.isAvailable()) {
                    graphic.draw(canvas);
                }
            }
            canvas.restoreToCount(canvas_count);
        }
        surfaceViewDrawer.postCanvas(canvas);
    }


    /**
     * Redraws after an action's graphic changed; updateInvalidate returning null means there is
     * nothing to repaint.
     */
    protected void doingWithDrawTraceInvalidate(MSWBDrawerMessage message) {
        MSWBDrawtraceRecognizeMsg drawGraphicMsg = (MSWBDrawtraceRecognizeMsg) message;
        List<MSActionDrawTraceWithRecognize> actions = (List<MSActionDrawTraceWithRecognize>) drawGraphicMsg.getData();
        MSActionDrawTraceWithRecognize item = actions.get(0);
        RectF tmpRectF = item.updateInvalidate();
        MSGraphic graphic = item.getGraphic();
        if (tmpRectF == null) {
            return;
        }

        // For a layer 1 graphic, the cached and drawn layers are rebuilt inside each dirty
        // rectangle. For any other layer, the screen is only restored from the cached bitmap.
        if (graphic.getLayer() == 1) {
            List<MSGraphic> graphics = (item.getPage().getGraphicManager()).getGraphics();
            List<RectF> dirty = surfaceViewDrawer.getCurrentDirtyRectsByRect(tmpRectF);
            Canvas canvas = surfaceViewDrawer.lockCanvasAndReplaceDirtyRects(dirty);
            if (canvas == null) {
                return;
            }
            for (RectF dirtyRect : dirty) {
                int dirtyRectCount = canvas.save();
                // The two layer canvases are long-lived, so their clips are saved and restored
                // too; otherwise later drawing on them would stay confined to this rectangle.
                int cachedBitmapCount = surfaceViewDrawer.getCachedLayer().getCanvas().save();
                int drawedBitmapCount = surfaceViewDrawer.getDrawedLayer().getCanvas().save();

                // 画前清空画布画过的区域
                canvas.clipRect(dirtyRect);
                surfaceViewDrawer.getCachedLayer().getCanvas().clipRect(dirtyRect);
                surfaceViewDrawer.getDrawedLayer().getCanvas().clipRect(dirtyRect);

                Bitmap backgroundBitmap = surfaceViewDrawer.getBackgroundDrawLayer().getBitmap();
                canvas.drawBitmap(backgroundBitmap, 0, 0, backgroundPaint);
                surfaceViewDrawer.getCachedLayer().getCanvas().drawBitmap(backgroundBitmap, 0, 0, backgroundPaint);
                // The drawn layer is cleared to transparent with CLEAR mode, unlike the screen and
                // cached layer, which get the background, so it ends up holding graphics only.
                surfaceViewDrawer.getDrawedLayer().getCanvas().drawColor(0, PorterDuff.Mode.CLEAR);

                for (MSGraphic itemGraphic : graphics) {
                    RectF rectF = itemGraphic.getBound();
                    // Graphics with no bound are skipped. Those crossing the rectangle are drawn
                    // in list order, so later graphics land on top.
                    if (rectF != null && MathUtils.isRectCross(dirtyRect, rectF)) {
                        itemGraphic.draw(canvas);
                        itemGraphic.draw(surfaceViewDrawer.getCachedLayer().getCanvas());
                        itemGraphic.draw(surfaceViewDrawer.getDrawedLayer().getCanvas());
                    }
                }
                canvas.restoreToCount(dirtyRectCount);
                surfaceViewDrawer.getCachedLayer().getCanvas().restoreToCount(cachedBitmapCount);
                surfaceViewDrawer.getDrawedLayer().getCanvas().restoreToCount(drawedBitmapCount);
            }
            surfaceViewDrawer.postCanvas(canvas);
        } else {
            List<RectF> dirty = surfaceViewDrawer.getCurrentDirtyRectsByRect(tmpRectF);
            Canvas canvas = surfaceViewDrawer.lockCanvasAndReplaceDirtyRects(dirty);
            if (canvas == null) {
                return;
            }
            for (RectF dirtyRect : dirty) {
                int dirtyRectCount = canvas.save();

                canvas.clipRect(dirtyRect);

                // Here the cached bitmap already matches, so copying it into the clip is enough.
                canvas.drawBitmap(surfaceViewDrawer.getCachedLayer().getBitmap(), 0, 0, backgroundPaint);
                canvas.restoreToCount(dirtyRectCount);
            }
            surfaceViewDrawer.postCanvas(canvas);
        }
    }


    /**
     * Called for each drawing step: every action in the list is advanced, not just the first. Its
     * area is merged with all name label bounds, whether available or not.
     */
    protected void doingWithDrawTraceMessage(MSWBDrawerMessage message) {
        MSWBDrawtraceRecognizeMsg drawGraphicMsg = (MSWBDrawtraceRecognizeMsg) message;
        List<MSActionDrawTraceWithRecognize> actions = (List<MSActionDrawTraceWithRecognize>) drawGraphicMsg.getData();
        List<RectF> rectFList = new ArrayList();

        // 绘制的轨迹区域
        for (int i = 0; i < actions.size(); i++) {
            // A null area is logged and left out, so that action causes no repaint.
            RectF tmp = actions.get(i).updateDoing(); //轨迹区域
            if (tmp != null) {
                rectFList.add(tmp);
            } else {
                MSWBLogger.i(MSWBLogType.WB_CORE, TAG, "legacy_log_i", "doingWithDrawTraceMessage 没有 rectf!!!");
            }
        }
        // 标注图形的位置
        List<MSGraphic> nameLebelGraphics = (actions.get(0).getPage().getGraphicManager()).getNameLabelLayerGraphics();
        for (MSGraphic nameLabel : nameLebelGraphics) {
            RectF rect = nameLabel.getBound();
            if (rect != null) {
                rectFList.add(rect);
            }
        }
        // The list is empty only when every updateDoing returned null and the page has no label
        // with a bound. In that case nothing is locked.
        if (rectFList.size() <= 0) {
            return;
        }
        List<RectF> dirty = surfaceViewDrawer.getCurrentDirtyRects(rectFList);
        Canvas canvas = surfaceViewDrawer.lockCanvasAndReplaceDirtyRects(dirty);
        if (canvas == null) {
            return;
        }
        // Second layer graphics are painted over the cached bitmap during drawing, then labels go
        // above them.
        List<MSGraphic> graphics = (actions.get(0).getPage().getGraphicManager()).getSecondLayerGraphics();
        for (int i = 0; i < dirty.size(); i++) {
            RectF rect = dirty.get(i);

            //保存画布状态
            int canvas_count = canvas.save();

            canvas.clipRect(rect);
            canvas.drawBitmap(surfaceViewDrawer.getCachedLayer().getBitmap(), 0, 0, backgroundPaint);
            //画内容图形
            for (int j = 0; j < graphics.size(); j++) {
                MSGraphic graphic = graphics.get(j);
                // Only available graphics whose bounds cross the clipped rectangle are drawn,
                // which limits the work per step to the rectangle's contents.
                if (graphic.isAvailable() && MathUtils.isRectCross(rect, graphic.getBound())) {
                    graphic.draw(canvas);
                }
            }

            // 画标注图形
            for (int j = 0; j < nameLebelGraphics.size(); j++) {
                MSGraphic graphic = nameLebelGraphics.get(j);
                if (graphic.isAvailable() && graphic.isAvailable() && MathUtils.isRectCross(rect, graphic.getBound())) {
                    graphic.draw(canvas);
                }
            }

            canvas.restoreToCount(canvas_count);

        }

        surfaceViewDrawer.postCanvas(canvas);
    }

    /**
     * Replays an action: updateRedo returns its area, and the graphic is drawn into both layers
     * before locking. A failed lock therefore still leaves the layers correct and only skips the
     * screen update.
     */
    protected void doingWithDrawTraceRedo(MSWBDrawerMessage message) {
        MSWBDrawtraceRecognizeMsg drawGraphicMsg = (MSWBDrawtraceRecognizeMsg) message;
        List<MSActionDrawTraceWithRecognize> actions = (List<MSActionDrawTraceWithRecognize>) drawGraphicMsg.getData();
        MSActionDrawTraceWithRecognize item = actions.get(0);
        RectF tmpRectF = item.updateRedo();
        MSGraphic graphic = item.getGraphic();

        //重做时,把图形画到缓存层和已绘制层
        graphic.draw(surfaceViewDrawer.getCachedLayer().getCanvas());
        graphic.draw(surfaceViewDrawer.getDrawedLayer().getCanvas());

        List<RectF> dirty = surfaceViewDrawer.getCurrentDirtyRectsByRect(tmpRectF);
        Canvas canvas = surfaceViewDrawer.lockCanvasAndReplaceDirtyRects(dirty);
        if (canvas == null) {
            return;
        }
        for (int index = 0; index < dirty.size(); index++) {
            RectF dirtyRect = dirty.get(index);
            int dirtyRectCount = canvas.save();
            // A null entry skips the clip, so the whole cached bitmap is copied for that entry.
            if (dirtyRect != null) {
                canvas.clipRect(dirtyRect);
            }

            canvas.drawBitmap(surfaceViewDrawer.getCachedLayer().getBitmap(), 0, 0, backgroundPaint);

            canvas.restoreToCount(dirtyRectCount);
        }
        surfaceViewDrawer.postCanvas(canvas);

    }


    // 在脏区域内重新绘制所有图形
    protected void doingWithDrawTraceUndo(MSWBDrawerMessage message) {
        // 还原到上一步的图形
        MSWBDrawtraceRecognizeMsg drawGraphicMsg = (MSWBDrawtraceRecognizeMsg) message;
        // Undo reverts the first action through updateUndo. Then, for every graphic on the page
        // regardless of layer, it rebuilds the screen, cached layer and drawn layer in each dirty
        // rectangle.
        List<MSActionDrawTraceWithRecognize> actions = (List<MSActionDrawTraceWithRecognize>) drawGraphicMsg.getData();
        MSActionDrawTraceWithRecognize item = actions.get(0);
        RectF tmpRectF = item.updateUndo();
        List<MSGraphic> graphics = (item.getPage().getGraphicManager()).getGraphics();
        List<RectF> dirty = surfaceViewDrawer.getCurrentDirtyRectsByRect(tmpRectF);
        Canvas canvas = surfaceViewDrawer.lockCanvasAndReplaceDirtyRects(dirty);
        if (canvas == null) {
            return;
        }
        for (int index = 0; index < dirty.size(); index++) {
            RectF dirtyRect = dirty.get(index);
            int dirtyRectCount = canvas.save();
            // Both layer canvases are saved along with the screen canvas so the clips applied
            // below can be removed once the rectangle is done.
            int cachedBitmapCount = surfaceViewDrawer.getCachedLayer().getCanvas().save();
            int drawedBitmapCount = surfaceViewDrawer.getDrawedLayer().getCanvas().save();

            // 画前清空画布画过的区域
            canvas.clipRect(dirtyRect);
            surfaceViewDrawer.getCachedLayer().getCanvas().clipRect(dirtyRect);
            surfaceViewDrawer.getDrawedLayer().getCanvas().clipRect(dirtyRect);

            // 画背景
            canvas.drawBitmap(surfaceViewDrawer.getBackgroundDrawLayer().getBitmap(), 0, 0, backgroundPaint);
            // The cached layer gets the background bitmap, matching the screen, while the drawn
            // layer is cleared to transparent on the next line.
            surfaceViewDrawer.getCachedLayer().getCanvas().drawBitmap(surfaceViewDrawer.getBackgroundDrawLayer().getBitmap(), 0, 0, backgroundPaint);
            surfaceViewDrawer.getDrawedLayer().getCanvas().drawColor(0, PorterDuff.Mode.CLEAR);

            for (int i = 0; i < graphics.size(); i++) {
                //重画与脏区域相交的图形
                MSGraphic graphic = graphics.get(i);
                RectF tmpRect = graphic.getBound();
                // Only graphics with a bound that crosses the rectangle are redrawn. The undone
                // graphic is expected to be gone from the manager's list, so it disappears.
                if (tmpRect != null && MathUtils.isRectCross(dirtyRect, tmpRect)) {
                    graphic.draw(canvas);
                    graphic.draw(surfaceViewDrawer.getCachedLayer().getCanvas());
                    graphic.draw(surfaceViewDrawer.getDrawedLayer().getCanvas());
                }
            }

            canvas.restoreToCount(dirtyRectCount);
            surfaceViewDrawer.getCachedLayer().getCanvas().restoreToCount(cachedBitmapCount);
            surfaceViewDrawer.getDrawedLayer().getCanvas().restoreToCount(drawedBitmapCount);

        }
        surfaceViewDrawer.postCanvas(canvas);
    }

    /**
     * Routes by message type; START and any type not listed fall through with no drawing.
     */
    @Override
    public void doingWithMessage(MSWBDrawerMessage message) {
        if (message.getType() == MSWBDrawerMessageType.DRAWTRACE_RECOGNIZE_START) {
            // START 消息无需处理
        } else if (message.getType() == MSWBDrawerMessageType.DRAWTRACE_RECOGNIZE_DRAWING) {
            doingWithDrawTraceMessage(message);
        } else if (message.getType() == MSWBDrawerMessageType.DRAWTRACE_RECOGNIZE_END) {
            doingWithDrawTraceEnd(message);
        } else if (message.getType() == MSWBDrawerMessageType.DRAWTRACE_RECOGNIZE_UNDO) {
            doingWithDrawTraceUndo(message);
        } else if (message.getType() == MSWBDrawerMessageType.DRAWTRACE_RECOGNIZE_REDO) {
            doingWithDrawTraceRedo(message);
        } else if (message.getType() == MSWBDrawerMessageType.DRAWTRACE_RECOGNIZE_INVALIDATE) {
            doingWithDrawTraceInvalidate(message);
        }
    }

    @Override
    public void releaseResources() {
        super.releaseResources();

        // The null check lets releaseResources run more than once, because the second call finds
        // debugPaint already null.
        if (null != debugPaint) {
            debugPaint.reset();
            debugPaint = null;
        }
    }
}
