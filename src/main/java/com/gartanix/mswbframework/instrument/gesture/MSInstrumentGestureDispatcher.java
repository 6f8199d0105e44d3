/*
 * Routes overlay touches to instrument gestures. On ACTION_DOWN it hit-tests the scene, turns down
 * misses and drawing touches the whiteboard bridge refuses, brings the hit instrument to the
 * front, builds a gesture for the hit zone and marks ruler or compass buttons as pressed. Later
 * events go to that one active gesture until ACTION_UP or ACTION_CANCEL drops it and clears the
 * pressed state. Button taps return through onButtonClick, which runs the matching action at once.
 */
package com.gartanix.mswbframework.instrument.gesture;

import android.view.MotionEvent;

import com.gartanix.mswbframework.instrument.MSInstrumentConfig;
import com.gartanix.mswbframework.instrument.action.MSInstrumentActionManager;
import com.gartanix.mswbframework.instrument.action.MSRemoveInstrumentAction;
import com.gartanix.mswbframework.instrument.action.MSSwapCompassFeetAction;
import com.gartanix.mswbframework.instrument.action.MSToggleRulerScaleAction;
import com.gartanix.mswbframework.instrument.bridge.MSInstrumentTouchData;
import com.gartanix.mswbframework.instrument.bridge.MSInstrumentWhiteboardBridge;
import com.gartanix.mswbframework.instrument.compass.MSCompassGraphic;
import com.gartanix.mswbframework.instrument.draw.MSInstrumentPreviewController;
import com.gartanix.mswbframework.instrument.graphic.MSInstrumentGraphic;
import com.gartanix.mswbframework.instrument.graphic.MSInstrumentHitResult;
import com.gartanix.mswbframework.instrument.graphic.MSInstrumentHitZone;
import com.gartanix.mswbframework.instrument.ruler.MSResizableRuler;
import com.gartanix.mswbframework.instrument.ruler.MSRulerEdgeGraphic;
import com.gartanix.mswbframework.instrument.ruler.MSStraightRulerGraphic;
import com.gartanix.mswbframework.instrument.scene.MSInstrumentScene;

/**
 * 文档覆盖层触控分发器：负责 hit-test、创建手势以及把事件转发给活动手势。
 */
public class MSInstrumentGestureDispatcher implements MSTapInstrumentButtonGesture.Listener {
    private final MSInstrumentScene scene;
    private final MSInstrumentActionManager actionManager;
    private final MSInstrumentConfig config;
    private final MSInstrumentPreviewController previewController;
    private final Runnable invalidateCallback;
    /**
     * One rotate gesture is built here and reused for every ROTATE hit, so its last tap time
     * carries over from one touch to the next and two quick taps can count as a double tap.
     */
    private final MSRotateInstrumentGesture rotateGesture;
    /**
     * Not final, since setWhiteboardBridge replaces it. The constructor stores whatever it is
     * given, null included, while the setter swaps null for NO_OP, and onTouchEvent checks for
     * null before using it.
     */
    private MSInstrumentWhiteboardBridge whiteboardBridge;
    /**
     * Receives every event after the ACTION_DOWN that created it, and is null when no touch is
     * owned.
     */
    private MSInstrumentGesture activeGesture;
    private MSRulerEdgeGraphic pressedRuler;
    private MSCompassGraphic pressedCompass;

    public MSInstrumentGestureDispatcher(MSInstrumentScene scene,
                                         MSInstrumentActionManager actionManager,
                                         MSInstrumentConfig config,
                                         MSInstrumentWhiteboardBridge whiteboardBridge,
                                         MSInstrumentPreviewController previewController,
                                         Runnable invalidateCallback) {
        this.scene = scene;
        this.actionManager = actionManager;
        this.config = config;
        this.whiteboardBridge = whiteboardBridge;
        // A null preview controller becomes NO_OP, so the compass draw gesture always gets a
        // controller.
        this.previewController = previewController == null ? MSInstrumentPreviewController.NO_OP
                : previewController;
        this.invalidateCallback = invalidateCallback;
        this.rotateGesture = new MSRotateInstrumentGesture(actionManager, invalidateCallback,
                config.getTouchSlopPx());
    }

    /**
     * 处理触控事件，返回 true 表示覆盖层已消费事件。
     */
    public boolean onTouchEvent(MotionEvent event) {
        // Only ACTION_DOWN starts a gesture. Every other action goes to the gesture that is
        // already active.
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            MSInstrumentHitResult hit = scene.hitTest(event.getX(), event.getY());
            if (!hit.isHit()) {
                return false;
            }
            // Edge and compass drawing zones need a bridge that accepts this touch. With no
            // bridge, or when canStartDrawing refuses, the down is not consumed and no gesture
            // starts.
            if (isDrawingZone(hit.getZone()) && (whiteboardBridge == null
                    || !whiteboardBridge.canStartDrawing(MSInstrumentTouchData.from(event)))) {
                return false;
            }
            // The instrument is raised before the gesture is built, so it comes to the front even
            // when createGesture yields null and false is returned.
            scene.bringToFront(hit.getInstrument());
            activeGesture = createGesture(hit);
            if (activeGesture == null) {
                return false;
            }
            // A function-button hit on a ruler edge or a compass shows a pressed zone until
            // clearPressedRuler resets it on UP or CANCEL.
            if (hit.getInstrument() instanceof MSRulerEdgeGraphic && isFunctionButton(hit.getZone())) {
                pressedRuler = (MSRulerEdgeGraphic) hit.getInstrument();
                pressedRuler.setPressedZone(hit.getZone());
            } else if (hit.getInstrument() instanceof MSCompassGraphic && isFunctionButton(hit.getZone())) {
                pressedCompass = (MSCompassGraphic) hit.getInstrument();
                pressedCompass.setPressedZone(hit.getZone());
            }
            activeGesture.start(hit, event);
            invalidate();
            return true;
        }
        if (activeGesture == null) {
            return false;
        }
        boolean consumed = activeGesture.onTouchEvent(event);
        // UP and CANCEL end the touch. The gesture is dropped, so later events return false until
        // the next ACTION_DOWN hit.
        if (event.getActionMasked() == MotionEvent.ACTION_UP
                || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
            clearPressedRuler();
            activeGesture = null;
        }
        return consumed;
    }

    /**
     * Each call builds a fresh gesture, except ROTATE, which gets the shared rotateGesture. A zone
     * on the wrong instrument type yields null, for example STRETCH on a ruler that is not an
     * MSResizableRuler.
     */
    private MSInstrumentGesture createGesture(MSInstrumentHitResult hit) {
        switch (hit.getZone()) {
            case BODY_MOVE:
                return new MSMoveInstrumentGesture(actionManager, invalidateCallback);
            case ROTATE:
                return rotateGesture;
            case STRETCH:
                if (hit.getInstrument() instanceof MSResizableRuler) {
                    return new MSStretchRulerGesture(actionManager, invalidateCallback);
                }
                return null;
            case DRAW_EDGE_TOP:
            case DRAW_EDGE_BOTTOM:
            case DRAW_EDGE_LEFT:
            case DRAW_EDGE_DIAGONAL:
            case DRAW_EDGE_INNER_TOP:
            case DRAW_EDGE_INNER_LEFT:
            case DRAW_EDGE_INNER_DIAGONAL:
                if (hit.getInstrument() instanceof MSRulerEdgeGraphic) {
                    return new MSDrawAlongRulerGesture(whiteboardBridge, invalidateCallback,
                            config.getTouchSlopPx(), config.getMinimumDrawLengthPx());
                }
                return null;
            // All three zones become tap gestures that report back to this dispatcher.
            // onButtonClick decides which command runs.
            case FLIP_SCALE:
            case CLOSE:
            case COMPASS_SWAP_FEET:
                return new MSTapInstrumentButtonGesture(this, invalidateCallback);
            case COMPASS_ADJUST_RADIUS:
                if (hit.getInstrument() instanceof MSCompassGraphic) {
                    return new MSAdjustCompassGesture(actionManager, invalidateCallback);
                }
                return null;
            case COMPASS_DRAW:
                if (hit.getInstrument() instanceof MSCompassGraphic) {
                    return new MSDrawWithCompassGesture(whiteboardBridge, actionManager,
                            previewController, invalidateCallback);
                }
                return null;
            case NONE:
            default:
                return null;
        }
    }

    /** 按钮型手势放开且仍然命中原按钮时，执行对应工具命令。 */
    @Override
    public void onButtonClick(MSInstrumentHitResult hit) {
        // Each branch builds an action, runs start, the change and end together, then passes it to
        // actionManager.complete. CLOSE works on any instrument, FLIP_SCALE only on an
        // MSStraightRulerGraphic and COMPASS_SWAP_FEET only on an MSCompassGraphic. Any other
        // pairing runs nothing but still redraws.
        MSInstrumentGraphic instrument = hit.getInstrument();
        if (hit.getZone() == MSInstrumentHitZone.CLOSE) {
            MSRemoveInstrumentAction action = new MSRemoveInstrumentAction(scene, instrument,
                    invalidateCallback);
            action.start();
            action.end();
            actionManager.complete(action);
        } else if (hit.getZone() == MSInstrumentHitZone.FLIP_SCALE
                && instrument instanceof MSStraightRulerGraphic) {
            MSToggleRulerScaleAction action = new MSToggleRulerScaleAction(
                    (MSStraightRulerGraphic) instrument, invalidateCallback);
            action.start();
            action.toggle();
            action.end();
            actionManager.complete(action);
        } else if (hit.getZone() == MSInstrumentHitZone.COMPASS_SWAP_FEET
                && instrument instanceof MSCompassGraphic) {
            MSSwapCompassFeetAction action = new MSSwapCompassFeetAction(
                    (MSCompassGraphic) instrument, invalidateCallback);
            action.start();
            action.swap();
            action.end();
            actionManager.complete(action);
        }
        invalidate();
    }

    /** 取消当前活动手势并清理按钮按压态。 */
    public void cancelActiveGesture() {
        if (activeGesture != null) {
            activeGesture.cancel();
        }
        activeGesture = null;
        clearPressedRuler();
    }

    /** 取消活动手势并更新白板绘图桥；传入 null 时使用空实现。 */
    public void setWhiteboardBridge(MSInstrumentWhiteboardBridge whiteboardBridge) {
        // Draw gestures keep the bridge they were built with, so the active one is cancelled
        // before the bridge is swapped.
        cancelActiveGesture();
        this.whiteboardBridge = whiteboardBridge == null
                ? MSInstrumentWhiteboardBridge.NO_OP : whiteboardBridge;
    }

    private void invalidate() {
        if (invalidateCallback != null) {
            invalidateCallback.run();
        }
    }

    /**
     * These zones get a pressed look on ACTION_DOWN. BODY_MOVE and the drawing zones are not among
     * them.
     */
    private boolean isFunctionButton(MSInstrumentHitZone zone) {
        return zone == MSInstrumentHitZone.FLIP_SCALE
                || zone == MSInstrumentHitZone.CLOSE
                || zone == MSInstrumentHitZone.STRETCH
                || zone == MSInstrumentHitZone.ROTATE
                || zone == MSInstrumentHitZone.COMPASS_SWAP_FEET
                || zone == MSInstrumentHitZone.COMPASS_ADJUST_RADIUS;
    }

    /**
     * Zones that draw on the whiteboard and so need canStartDrawing to agree.
     * COMPASS_ADJUST_RADIUS is not one of them.
     */
    private boolean isDrawingZone(MSInstrumentHitZone zone) {
        switch (zone) {
            case DRAW_EDGE_TOP:
            case DRAW_EDGE_BOTTOM:
            case DRAW_EDGE_LEFT:
            case DRAW_EDGE_DIAGONAL:
            case DRAW_EDGE_INNER_TOP:
            case DRAW_EDGE_INNER_LEFT:
            case DRAW_EDGE_INNER_DIAGONAL:
            case COMPASS_DRAW:
                return true;
            default:
                return false;
        }
    }

    /**
     * Resets both pressed zones to NONE, forgets both instruments and asks for a redraw, even when
     * nothing was pressed.
     */
    private void clearPressedRuler() {
        if (pressedRuler != null) {
            pressedRuler.setPressedZone(MSInstrumentHitZone.NONE);
        }
        pressedRuler = null;
        if (pressedCompass != null) {
            pressedCompass.setPressedZone(MSInstrumentHitZone.NONE);
        }
        pressedCompass = null;
        invalidate();
    }
}
