/*
 * Drives erasing with one finger. The first finger down creates and starts an erase action, and
 * only moves of that same pointer id feed it, until that pointer lifts or the gesture stops. Every
 * sample passes through syncOverlay, which sizes the eraser through the sizing policy and, for
 * surface-view drawers, shows or hides a circular preview at the finger. Global settings choose
 * segment erasure and circle collision at each down. The overlay mode is queried on every sample.
 */
package com.gartanix.mswbframework.gesture;

import android.content.Context;
import android.graphics.PointF;
import android.view.MotionEvent;

import com.gartanix.mswbframework.GlobalDataManager;
import com.gartanix.mswbframework.action.MSActionRectErasure;
import com.gartanix.mswbframework.action.MSActionType;
import com.gartanix.mswbframework.generator.MSActionAppGenerator;
import com.gartanix.mswbframework.wbdrawer.MSAbstraceSurfaceViewDrawer;
import com.gartanix.mswbframework.wbdrawer.MSSurfaceViewAccelerateDrawer;

/**
 * 矩形擦除 手势
 */

public class MSGestureRectErasure extends MSGesture {
    /** 日志 打印标签 */
    private static final String TAG = "MSGestureRectErasure";

    /**
     * Non-null only between a down and either the tracked finger's lift or stop. A down that
     * arrives while an action is still open ends that action first, with no end points.
     */
    private MSActionRectErasure activeAction;
    private Context context = null;
    /**
     * Pointer id of the finger that started the erase. Moves and lifts from any other finger never
     * reach the action.
     */
    private int fingerId = -1;
    /**
     * Passed to the sizing policy on every valid sample. It is reset whenever an erase begins,
     * ends or stops, so nothing carries over from one erase to the next.
     */
    private final MSErasureSizingPolicy.PalmState palmState = new MSErasureSizingPolicy.PalmState();

    public MSGestureRectErasure(Context context) {
        this.context = context;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        int eventIndex = event.getActionIndex();
        switch (action) {
            case MotionEvent.ACTION_DOWN:

                //结束上一次尚未结束的擦除
                if (activeAction != null) {
                    activeAction.end(null);
                    activeAction = null;
                }

                palmState.reset();
                activeAction = (MSActionRectErasure) MSActionAppGenerator.generateAction(page, MSActionType.ACTION_RECTERASURE, this.getUserInfo().clone());
                activeAction.getBlockGraphic().setUserInfo(this.getUserInfo().clone());
                activeAction.getErasureGraphic().setUserInfo(this.getUserInfo().clone());
                //开始位置
                if (activeAction != null) {
                    // 通过对外方法来直接设置
                    activeAction.setSegmentErasureEnabled(!GlobalDataManager.getInstance().isCoarseRectEraseEnabled());
                    activeAction.setCircleCollisionEnabled(shouldUseModernErasureMode());
                    // The finger is recorded and the overlay synced before start, so the action
                    // already has its size when the first point arrives.
                    fingerId = event.getPointerId(eventIndex);
                    PointF pf = new PointF(event.getX(eventIndex), event.getY(eventIndex));
                    syncOverlay(event, eventIndex, pf);
                    activeAction.start(pf);
                }
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
                // A POINTER_UP from another finger fails this check and the erase continues. The
                // palm state is still reset and the preview hidden, and the next move's sync shows
                // the preview again.
                if (activeAction != null && event.getPointerId(eventIndex) == fingerId) {// cust end point index
                    // The end point comes from the lifted pointer's index, not pointer 0.
                    PointF[] endPs = {new PointF(event.getX(eventIndex), event.getY(eventIndex)), };
                    activeAction.end(endPs);
                    activeAction = null;
                }
                palmState.reset();
                hideErasureOverlay();
                return true;
            case MotionEvent.ACTION_MOVE:
                if (activeAction == null) {
                    return true;
                }
                final int size = event.getHistorySize();
                final int pSize = event.getPointerCount();
                // check drawer to match acc. mode.
                if (page.getDrawer() instanceof MSSurfaceViewAccelerateDrawer) {// acc drawer
                    // step0: set up points
                    for (int h = 0; h < size; h++) {
                        for (int p = 0; p < pSize; p++) {// pointers
                            // check move target trace is current action's trace
                            int pointId = event.getPointerId(p);
                            // Historical samples are replayed only for the accelerated drawer, and
                            // each one resizes the eraser and moves the preview before doing. The
                            // action therefore receives every batched position, not just the
                            // latest.
                            if (pointId == fingerId) {
                                PointF pf = new PointF(event.getHistoricalX(p, h), event.getHistoricalY(p, h));
                                syncOverlay(event, p, pf);
                                activeAction.doing(pf);
                            }
                        }
                    }
                }
                // step1: exec current points
                for (int p = 0; p < pSize; p++) {
                    // check move target trace is current action's trace
                    int pointId = event.getPointerId(p);
                    // For every drawer type, the current position comes after any history.
                    if (pointId == fingerId) {
                        PointF pf = new PointF(event.getX(p), event.getY(p));
                        syncOverlay(event, p, pf);
                        activeAction.doing(pf);
                    }
                }
                return true;
            default:
                return true;
        }
        return true;
    }

    /**
     * Nothing to prepare here, because all per-erase state is set up on ACTION_DOWN.
     */
    @Override
    public void start() {
    }

    @Override
    public void stop() {
        // Ends an unfinished erase with no end points, then clears the sizing state and the
        // preview just as a lift does.
        if (activeAction != null) {
            activeAction.end(null);
            activeAction = null;
        }
        palmState.reset();
        hideErasureOverlay();
    }

    private void syncOverlay(MotionEvent event, int eventIndex, PointF pf) {
        // Width and height both take the diameter, and the preview radius is half of it. For
        // example, a diameter of 40 gives a 40 by 40 erase size and a circle of radius 20.
        float size = resolveDiameter(event, eventIndex);
        activeAction.setErasureSize(size, size);
        // Drawers that are not surface-view drawers still get the resized action but no preview.
        if (!(page.getDrawer() instanceof MSAbstraceSurfaceViewDrawer)) {
            return;
        }
        MSAbstraceSurfaceViewDrawer drawer = (MSAbstraceSurfaceViewDrawer) page.getDrawer();
        if (shouldUseOverlayErasureMode()) {
            drawer.getErasureOverlaySession().showCircle(pf.x, pf.y, size / 2f);
        } else {
            drawer.getErasureOverlaySession().hide();
        }
    }

    private void hideErasureOverlay() {
        if (page == null || !(page.getDrawer() instanceof MSAbstraceSurfaceViewDrawer)) {
            return;
        }
        MSAbstraceSurfaceViewDrawer drawer = (MSAbstraceSurfaceViewDrawer) page.getDrawer();
        drawer.getErasureOverlaySession().hide();
    }

    private float resolveDiameter(MotionEvent event, int eventIndex) {
        // A null event or an out-of-range index falls back to the base diameter and clears the
        // palm history, so a later valid sample starts fresh.
        if (event == null || eventIndex < 0 || eventIndex >= event.getPointerCount()) {
            palmState.reset();
            return MSErasureSizingPolicy.resolveBaseDiameter();
        }
        return MSErasureSizingPolicy.resolveDiameter(event, eventIndex, true, palmState);
    }

    private boolean shouldUseOverlayErasureMode() {
        // Inside this branch isAcceleratedDrawer() is always false, so the global setting is asked
        // for the non-accelerated case; an accelerated drawer answers for itself below.
        if (page == null || !(page.getDrawer() instanceof MSSurfaceViewAccelerateDrawer)) {
            return GlobalDataManager.getInstance().shouldUseOverlayErasureMode(isAcceleratedDrawer());
        }
        return ((MSSurfaceViewAccelerateDrawer) page.getDrawer()).shouldUseOverlayErasurePreview();
    }

    private boolean shouldUseModernErasureMode() {
        return GlobalDataManager.getInstance().shouldUseModernErasureMode(isAcceleratedDrawer());
    }

    private boolean isAcceleratedDrawer() {
        return page != null && page.getDrawer() instanceof MSSurfaceViewAccelerateDrawer;
    }
}
