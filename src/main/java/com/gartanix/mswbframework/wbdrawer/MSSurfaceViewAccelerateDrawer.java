/*
 * Extends the surface drawer with one accelerated draw layer, kept in slot 0 of
 * accelerateDrawLayers. It also registers accelerated action drawers for laser, line, erasure, and
 * trace or circle strokes. onStart builds and sizes that layer under lockObject before it starts
 * the base drawer. onStop stops the base drawer, then releases and clears the layer, so a later
 * onStart builds a fresh one. In onDoingMessage the base class sees every message first; resize
 * then updates the layer's size and screen offset, and foreground or background resume or pause
 * it. The query methods all read slot 0 and report false whenever it is empty.
 */
package com.gartanix.mswbframework.wbdrawer;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.gartanix.mswbframework.GlobalDataManager;
import com.gartanix.mswbframework.graphic.drawer.MSAccelerateDrawLayer;
import com.gartanix.mswbframework.log.MSWBLogType;
import com.gartanix.mswbframework.log.MSWBLogger;
import com.gartanix.mswbframework.wbdrawer.actiondrawer.MSActionAccelerateDrawCircle;
import com.gartanix.mswbframework.wbdrawer.actiondrawer.MSActionAccelerateDrawLine;
import com.gartanix.mswbframework.wbdrawer.actiondrawer.MSActionAccelerateDrawTrace;
import com.gartanix.mswbframework.wbdrawer.actiondrawer.MSActionAccelerateDrawTraceWithRecognize;
import com.gartanix.mswbframework.wbdrawer.actiondrawer.MSActionAccelerateLaserTraceDrawer;
import com.gartanix.mswbframework.wbdrawer.actiondrawer.MSActionAccelerateRectErasure;
import com.gartanix.mswbframework.wbdrawer.messsagequeue.MSSimpleMessageQueue;

import java.util.List;

public class MSSurfaceViewAccelerateDrawer extends MSSurfaceViewDrawer {
    private static final int LAYER_START_NUMBER = 2;
    private static final String TAG = "FSurfaceViewAccDrawer";
    /**
     * Sized 2 - 1 = 1, so slot 0 is the only position; it is null before onStart and after onStop.
     */
    private MSAccelerateDrawLayer[] accelerateDrawLayers = new MSAccelerateDrawLayer[LAYER_START_NUMBER - 1];
    private int currentAccelerateLayer = 0;
    /**
     * Guards onStart so that two concurrent starts cannot both create and initialise a layer.
     */
    private Object lockObject = new Object();

    /**
     * Uses the base class's default constructor, and ma is not read. This constructor registers
     * the circle drawer, which the other one does not. Each drawer is added at the front of the
     * base list, so the call order here sets their relative order.
     */
    public MSSurfaceViewAccelerateDrawer(Matrix ma) {
        addActionDrawerAtFront(new MSActionAccelerateLaserTraceDrawer(this));
        addActionDrawerAtFront(new MSActionAccelerateDrawCircle(this));
        addActionDrawerAtFront(new MSActionAccelerateDrawLine(this));
        addActionDrawerAtFront(new MSActionAccelerateRectErasure(this));
    }

    /**
     * Passes isSyncMode to the base, and matrixMode is not read. Registers the plain trace and
     * trace-with-recognize drawers instead of the circle drawer, adding the recognize drawer last.
     */
    public MSSurfaceViewAccelerateDrawer(boolean isSyncMode, Matrix matrixMode) {
        super(isSyncMode);
        this.addActionDrawerAtFront(new MSActionAccelerateLaserTraceDrawer(this));
        this.addActionDrawerAtFront(new MSActionAccelerateDrawTrace(this));
        this.addActionDrawerAtFront(new MSActionAccelerateDrawLine(this));
        this.addActionDrawerAtFront(new MSActionAccelerateRectErasure(this));
        this.addActionDrawerAtFront(new MSActionAccelerateDrawTraceWithRecognize(this));
    }

    @Override
    public void attachSurfaceView(SurfaceView surfaceView) {
        super.attachSurfaceView(surfaceView);
    }

    @Override
    public void attachDrawingSurfaceView(View v) {
        super.attachDrawingSurfaceView(v);
    }

    /**
     * Every call reads slot 0 whatever pos is, because it is the only slot.
     */
    public MSAccelerateDrawLayer getAccelerateDrawer(int pos) {
        return accelerateDrawLayers[0];
    }

    public MSAccelerateDrawLayer getCurrentAccelerateLayer() {
        return accelerateDrawLayers[0];
    }

    /**
     * True only when a layer exists, acceleration is available on it, and it supports replacing
     * the erasure preview; before onStart or after onStop the empty slot makes it false.
     */
    public boolean supportsReplacingErasurePreview() {
        MSAccelerateDrawLayer layer = getCurrentAccelerateLayer();

        if (layer == null || !layer.isAccelerationAvailable() || !layer.supportsReplacingErasurePreview()) {
            return false;
        }

        return true;
    }

    /**
     * Asks the layer to get ready for drawing; false means there is no layer yet or the layer's
     * preparation failed.
     */
    public boolean prepareAccelerationForDrawing() {
        MSAccelerateDrawLayer layer = getCurrentAccelerateLayer();

        if (layer == null || !layer.prepareAccelerationForDrawing()) {
            return false;
        }

        return true;
    }

    public boolean isAccelerationAvailable() {
        MSAccelerateDrawLayer layer = getCurrentAccelerateLayer();

        if (layer == null || !layer.isAccelerationAvailable()) {
            return false;
        }

        return true;
    }

    /**
     * Lets the global settings decide on overlay erasure, telling them whether acceleration is
     * currently available.
     */
    public boolean shouldUseOverlayErasurePreview() {
        return GlobalDataManager.getInstance().shouldUseOverlayErasureMode(this.isAccelerationAvailable());
    }

    public boolean shouldUseAccelerateCanvasErasurePreview() {
        // Short-circuits on availability, so the global setting is only consulted, with true, when
        // a usable layer exists.
        return this.isAccelerationAvailable() && GlobalDataManager.getInstance().shouldUseAccelerateCanvasErasureMode(true);
    }

    public void switchAccelerateLayer() {
        //do nothing.
    }

    /**
     * Always 0 here, because no method of this class changes currentAccelerateLayer.
     */
    public int getCurrentLayerNumber() {
        return this.currentAccelerateLayer;
    }

    @Override
    protected void initMessageQueue() {
        // Replaces the base queue with a simple queue bound to this drawer.
        messageQueue = new MSSimpleMessageQueue(this);
    }

    /**
     * icount is not used; this returns the base class's locked canvas.
     */
    public Canvas lockSurfaceCanvasWithFlag(int icount) {
        return getLockedCanvas();
    }

    /**
     * Delegates to the base lock, which receives dirtyRects; icount is not used.
     */
    public Canvas lockSurfaceCanvasWithFlag(int icount, List<RectF> dirtyRects) {
        return lockCanvasAndReplaceDirtyRects(dirtyRects);
    }

    @Override
    protected boolean onDoingMessage(MSWBDrawerMessage msg) {
        // The base class always handles the message first, and its result is returned unless the
        // message is foreground or background.
        boolean result = super.onDoingMessage(msg);

        if (msg.getType() == MSWBDrawerMessageType.RESIZE_LAYER) {
            int[] loc = new int[2];
            loc[1] = loc[0] = 0;
            // Without a surface view the offset stays (0, 0).
            if (getSurfaceView() != null) {
                getSurfaceView().getLocationOnScreen(loc);
            }

            if (accelerateDrawLayers != null) {
                for (int i = 0; i < accelerateDrawLayers.length; i++) {
                    if (accelerateDrawLayers[i] != null) {
                        // Uses the current drawer size and the view's on-screen position; for
                        // example, a view at (0, 120) gives the layer offset (0, 120).
                        accelerateDrawLayers[i].resizeLayer(drawerWidth, drawerHeight);
                        accelerateDrawLayers[i].setOffSet(loc[0], loc[1]);
                    }
                }
            }
        }

        // Resumes every layer and reports the message handled, even if the base did not handle it.
        if (msg.getType() == MSWBDrawerMessageType.ENTER_FOREGROUND) {
            MSWBLogger.d(MSWBLogType.WB_RENDER, TAG, "accelerate_enter_foreground", "enter foreground start");

            if (accelerateDrawLayers.length > 0) {
                for (MSAccelerateDrawLayer layer : accelerateDrawLayers) {
                    MSWBLogger.d(MSWBLogType.WB_RENDER, TAG, "accelerate_enter_foreground", "resume accelerate layer");
                    if (layer != null) {
                        layer.resume();
                    }
                }
            }
            return true;
        }

        // Pauses every layer and reports the message handled, whatever the base result.
        if (msg.getType() == MSWBDrawerMessageType.ENTER_BACKGROUND) {
            Log.i(TAG, "accelerate_enter_background");
            MSWBLogger.d(MSWBLogType.WB_RENDER, TAG, "accelerate_enter_background", "enter background start");

            if (accelerateDrawLayers.length > 0) {
                for (MSAccelerateDrawLayer layer : accelerateDrawLayers) {
                    MSWBLogger.d(MSWBLogType.WB_RENDER, TAG, "accelerate_enter_background", "pause accelerate layer");
                    if (layer != null) {
                        layer.pause();
                    }
                }
            }
            return true;
        }

        return result;
    }

    @Override
    public void onStart() {
        // An existing layer means start already ran, so the method returns before building another
        // layer or calling super.onStart again.
        synchronized (lockObject) {
            if (accelerateDrawLayers[0] != null) {
                return;
            }

            MSAccelerateDrawLayer newLayer = accelerateDrawLayers[0];
            if (newLayer == null) {
                newLayer = new MSAccelerateDrawLayer(LAYER_START_NUMBER);
                accelerateDrawLayers[0] = newLayer;
                // Init failures are logged and swallowed; the layer stays in slot 0, and the
                // offset and resize steps below still run on it.
                try {
                    accelerateDrawLayers[0].init(getWidth(), getHeight());
                } catch (Throwable e) {
                    MSWBLogger.e(MSWBLogType.WB_ERROR, TAG, "accelerate_layer_init_fail", "accelerate layer init failed", e, null);
                }

            }

            // loc[1] starts at 0 as a new int array element, so both offsets are 0 when no surface
            // view is attached.
            int[] loc = new int[2];
            loc[0] = 0;
            if (getSurfaceView() != null) {
                getSurfaceView().getLocationOnScreen(loc);
            }
            accelerateDrawLayers[0].setOffSet(loc[0], loc[1]);
            // Sizes the layer to the view's current width and height, after init used getWidth and
            // getHeight.
            if (getSurfaceView() != null) {
                accelerateDrawLayers[0].resizeLayer(getSurfaceView().getWidth(), getSurfaceView().getHeight());
            }
            // The base drawer starts only after the layer is set up, still inside the lock.
            super.onStart();
        }
    }

    @Override
    public void onStop() {
        // Stops the base drawer before releasing layers, then empties slot 0 so the next onStart
        // creates a new layer instead of returning early.
        super.onStop();
        for (MSAccelerateDrawLayer layer : accelerateDrawLayers) {
            if (layer != null) {
                MSWBLogger.d(MSWBLogType.WB_RENDER, TAG, "accelerate_layer_release_try", "try releasing accelerate layer");
                layer.release();
            }
        }
        accelerateDrawLayers[0] = null;
    }

    @Override
    public void onStopImmediately() {
        super.onStopImmediately();
    }

    public void release() {
    }

    @Override
    public void setMatrixMode(Matrix MatrixMode) {
    }

    @Override
    public void setOffSet(int x, int y) {
        // Before onStart or after onStop there is no layer, and the offset is dropped.
        MSAccelerateDrawLayer layer = accelerateDrawLayers[0];
        if (layer != null) {
            layer.setOffSet(x, y);
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // After the base handles the destroyed surface, the layer's preview is cleared as well.
        super.surfaceDestroyed(holder);
        MSAccelerateDrawLayer layer = accelerateDrawLayers[0];
        if (layer != null) {
            layer.clearPreview();
        }
    }

    @Override
    public void onSurfaceDrawerDestroyed() {
        // Clears the preview in the same way as surfaceDestroyed, for the drawer-level destroy
        // callback.
        super.onSurfaceDrawerDestroyed();
        MSAccelerateDrawLayer layer = accelerateDrawLayers[0];
        if (layer != null) {
            layer.clearPreview();
        }
    }
}
