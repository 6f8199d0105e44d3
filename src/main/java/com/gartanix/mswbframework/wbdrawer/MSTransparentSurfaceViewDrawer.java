/*
 * Renders a whiteboard page into an offscreen cache layer and copies that bitmap onto a
 * transparent SurfaceView placed as a media overlay. Drawing requests arrive as messages in
 * onDoingMessage. Page change, first draw, redraw and resize each repaint the cache from the
 * page's graphics, post a full-surface copy, then reset the dirty list to one rectangle covering
 * the whole drawer. onStart must run before these messages, because it creates the cache, and
 * onStop releases and nulls it. surfaceChanged records the size and starts the message queue.
 */
package com.gartanix.mswbframework.wbdrawer;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.gartanix.mswbframework.graphic.MSGraphic;
import com.gartanix.mswbframework.graphic.drawer.MSSimpleDrawLayer;
import com.gartanix.mswbframework.page.MSPage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MSTransparentSurfaceViewDrawer extends MSAbstraceSurfaceViewDrawer {
    private MSSimpleDrawLayer cachedLayer;
    protected Paint drawPaint;

    public MSTransparentSurfaceViewDrawer() {
        // SRC makes bitmap copies replace surface pixels, so transparent areas of the cache clear
        // old ink instead of blending over it.
        drawPaint = new Paint();
        drawPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
    }

    @Override
    public void attachSurfaceView(SurfaceView surfaceView) {
        super.attachSurfaceView(surfaceView);
        // The media overlay z-order and transparent format let content behind the view show
        // through its unpainted areas.
        surfaceView.setZOrderMediaOverlay(true);
        surfaceView.getHolder().setFormat(PixelFormat.TRANSPARENT);
    }

    /**
     * Repaints the cache from every graphic of the selected page, without the isAvailable filter
     * that redraw and page change use. Any failed lock returns early and leaves the dirty rects as
     * they were.
     */
    private void doingOnFistDraw() {
        cachedLayer.getBitmap().eraseColor(Color.TRANSPARENT);
        List<MSGraphic> graphics = this.whiteboard.getPageManager().getSelectedPage().getGraphicManager().getGraphics();

        for (int i = 0; i < graphics.size(); i++) {
            MSGraphic g = graphics.get(i);
            g.draw(cachedLayer.getCanvas());
        }

        // The full cache is posted to the surface three times in a row
        Canvas canvas = this.lockCanvasForFullRedraw();
        if (canvas == null) {
            return;
        }
        canvas.drawBitmap(cachedLayer.getBitmap(), 0, 0, drawPaint);
        this.postCanvas(canvas);

        canvas = this.lockCanvasForFullRedraw();
        if (canvas == null) {
            return;
        }
        canvas.drawBitmap(cachedLayer.getBitmap(), 0, 0, drawPaint);
        this.postCanvas(canvas);

        canvas = this.lockCanvasForFullRedraw();
        if (canvas == null) {
            return;
        }
        canvas.drawBitmap(cachedLayer.getBitmap(), 0, 0, drawPaint);
        this.postCanvas(canvas);
        // The dirty list is rebuilt as one rect of the drawer size, for example RectF(0, 0, 1080,
        // 720) for a 1080x720 surface.
        clearDirtyRects();
        RectF dirty = new RectF(0, 0, drawerWidth, drawerHeight);
        firstDirtyRects = new ArrayList<RectF>();
        firstDirtyRects.add(dirty);
    }

    /**
     * Expects a map with the keys old and new. The old page is unloaded only when it differs from
     * the new one, so reselecting the current page does not unload it.
     */
    protected void doingWithPageChange(MSWBDrawerMessage msg) {
        HashMap<String, MSPage> data = (HashMap<String, MSPage>) msg.getData();
        MSPage oldPage = data.get("old");
        MSPage newPage = data.get("new");

        if (oldPage != null && oldPage != newPage) {
            oldPage.unload();
        }

        if (newPage != null) {
            newPage.setDrawer(this);
            newPage.reload();
        }

        // CLEAR mode wipes the cache to fully transparent before the new page is drawn; a null new
        // page leaves it empty, and a blank surface is posted.
        this.getCachedLayer().getCanvas().drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        List<MSGraphic> graphics = newPage != null ? newPage.getGraphicManager().getGraphics() : new ArrayList<MSGraphic>();

        for (int i = 0; i < graphics.size(); i++) {
            MSGraphic g = graphics.get(i);

            if (g.isAvailable()) {
                g.draw(getCachedLayer().getCanvas());
            }
        }

        // A failed lock returns before the dirty rects are reset.
        Canvas canvas = this.lockCanvasForFullRedraw();
        if (canvas == null) {
            return;
        }
        canvas.drawBitmap(cachedLayer.getBitmap(), 0, 0, drawPaint);
        this.postCanvas(canvas);

        RectF dirty = new RectF(0, 0, drawerWidth, drawerHeight);
        clearDirtyRects();
        firstDirtyRects = new ArrayList<RectF>();
        firstDirtyRects.add(dirty);
    }

    protected void doingWithRedraw(MSWBDrawerMessage msg) {
        // Expects the page as the message data.
        MSPage page = (MSPage) msg.getData();
        // With SRC the transparent colour replaces every pixel, so this clears the cache just as
        // CLEAR does.
        cachedLayer.getCanvas().drawColor(Color.TRANSPARENT, PorterDuff.Mode.SRC);
        List<MSGraphic> graphics = page.getGraphicManager().getGraphics();

        for (int i = 0; i < graphics.size(); i++) {
            MSGraphic g = graphics.get(i);

            if (g.isAvailable()) {
                g.draw(cachedLayer.getCanvas());
            }
        }

        Canvas canvas = this.lockCanvasForFullRedraw();
        if (canvas == null) {
            return;
        }
        canvas.drawBitmap(cachedLayer.getBitmap(), 0, 0, drawPaint);
        this.postCanvas(canvas);

        RectF dirty = new RectF(0, 0, drawerWidth, drawerHeight);
        clearDirtyRects();
        firstDirtyRects = new ArrayList<RectF>();
        firstDirtyRects.add(dirty);
    }

    protected void dointWithChangeBG(MSWBDrawerMessage msg) {

    }

    public MSSimpleDrawLayer getCachedLayer() {
        return this.cachedLayer;
    }

    /**
     * Null before onStart and after onStop, when there is no cache.
     */
    @Override
    public Bitmap getCurrentOnDrawCache() {
        if (getCachedLayer() == null) {
            return null;
        }

        return getCachedLayer().getBitmap();
    }

    @Override
    protected boolean onDoingMessage(MSWBDrawerMessage msg) {
        // Any message the base class handles stops here.
        if (super.onDoingMessage(msg)) {
            return true;
        }

        if (msg.getType() == MSWBDrawerMessageType.FPAGE_CHANGE) {
            doingWithPageChange(msg);
            return true;
        }

        if (msg.getType() == MSWBDrawerMessageType.FIRST_DRAW) {
            doingOnFistDraw();
            return true;
        }

        if (msg.getType() == MSWBDrawerMessageType.REDRAW) {
            doingWithRedraw(msg);
            return true;
        }

        if (msg.getType() == MSWBDrawerMessageType.BG_CHANGED) {
            dointWithChangeBG(msg);
            return true;
        }

        // Resizes the cache and repaints it fully, but still returns false, so the message is
        // reported as not handled.
        if (msg.getType() == MSWBDrawerMessageType.RESIZE_LAYER) {
            if (this.getCachedLayer() != null) {
                this.getCachedLayer().resizeLayer(drawerWidth, drawerHeight);
            }
            doingOnFistDraw();
        }
        return false;
    }

    @Override
    public void onStart() {
        // Builds the cache at the current drawer size and does not call super.onStart.
        cachedLayer = new MSSimpleDrawLayer(null);
        cachedLayer.init(drawerWidth, drawerHeight);
    }

    @Override
    public void onStartImmediately() {
    }

    @Override
    public void onStop() {
        // The cache must exist here; afterwards the field is null, so getCurrentOnDrawCache
        // returns null.
        cachedLayer.release();
        cachedLayer = null;
        clearDirtyRects();
    }

    @Override
    public void onStopImmediately() {
    }

    @Override
    public void setMatrixMode(Matrix MatrixMode) {
    }

    @Override
    public void setOffSet(int x, int y) {
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // A size change on a ready queue queues RESIZE_LAYER before the queue is started and
        // ENTER_DRAW is sent; for example, 1080x720 to 720x1080 takes this branch. Otherwise only
        // the new size is stored, so a queue that is not ready gets no resize message.
        if ((drawerWidth != width || drawerHeight != height) && messageQueue.isMessageQueueReady()) {
            drawerWidth = width;
            drawerHeight = height;
            requestDraw(new MSSimpleDrawerMsg(MSWBDrawerMessageType.RESIZE_LAYER, null));
            messageQueue.start();
            requestDraw(new MSSimpleDrawerMsg(MSWBDrawerMessageType.ENTER_DRAW, null));
        } else {
            drawerWidth = width;
            drawerHeight = height;
            messageQueue.start();
            requestDraw(new MSSimpleDrawerMsg(MSWBDrawerMessageType.ENTER_DRAW, null));
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        if (holder != null) {
            // Requests 32-bit RGBA pixels for the new surface; a null holder is skipped.
            holder.setFormat(PixelFormat.RGBA_8888);
        }
    }
}
