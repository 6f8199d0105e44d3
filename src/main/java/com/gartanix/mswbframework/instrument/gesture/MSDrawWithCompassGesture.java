/*
 * Draws an arc by turning the compass about its centre as the finger circles it. Each MOVE takes
 * the finger's angle about the centre, adds the shortest signed step to a running sweep, and
 * tracks the largest clockwise and counter-clockwise extents. The rotation action receives the
 * initial rotation plus the sweep, and the preview controller receives both extents and the
 * current sweep. On UP the arc session is ended with both extents, the rotation is recorded or
 * dropped, and the preview is cleared. CANCEL cancels all three instead. A null bridge means no
 * arc session is opened, but the compass still turns.
 */
package com.gartanix.mswbframework.instrument.gesture;

import android.graphics.PointF;
import android.view.MotionEvent;

import com.gartanix.mswbframework.instrument.action.MSInstrumentActionManager;
import com.gartanix.mswbframework.instrument.action.MSRotateInstrumentAction;
import com.gartanix.mswbframework.instrument.bridge.MSConstrainedArcSession;
import com.gartanix.mswbframework.instrument.bridge.MSInstrumentWhiteboardBridge;
import com.gartanix.mswbframework.instrument.bridge.MSLineStyleProfile;
import com.gartanix.mswbframework.instrument.compass.MSCompassGraphic;
import com.gartanix.mswbframework.instrument.draw.MSInstrumentPreviewController;

/**
 * 绕圆规中心拖动画弧：按指尖相对圆心的角度增量旋转圆规，并记录顺/逆时针最大扫过角度。
 *
 * <p>每次 MOVE 增量都走 {@link MSRotateInstrumentAction}：更新圆规 rotation + 即时 invalidate。
 */
public class MSDrawWithCompassGesture extends MSInstrumentGesture {
    private final MSInstrumentWhiteboardBridge bridge;
    private final MSInstrumentActionManager actionManager;
    private final MSInstrumentPreviewController previewController;
    private final Runnable invalidateCallback;

    private MSCompassGraphic compass;
    private MSRotateInstrumentAction rotationAction;
    private MSConstrainedArcSession session;
    private PointF center;
    private PointF start;
    private float lastAngle;
    private float initialRotation;
    private float currentSweep;
    private float maximumClockwiseSweep;
    private float maximumCounterClockwiseSweep;

    /**
     * 构造函数，初始化设置
     */
    public MSDrawWithCompassGesture(MSInstrumentWhiteboardBridge bridge,
                                    MSInstrumentActionManager actionManager,
                                    MSInstrumentPreviewController previewController,
                                    Runnable invalidateCallback) {
        this.bridge = bridge;
        this.actionManager = actionManager;
        // A null preview controller is replaced by NO_OP, so preview calls need no null checks.
        this.previewController = previewController == null ? MSInstrumentPreviewController.NO_OP
                : previewController;
        this.invalidateCallback = invalidateCallback;
    }

    /**
     * 手势开始回调
     *
     * @param event 手势事件
     */
    @Override
    protected void onStart(MotionEvent event) {
        compass = (MSCompassGraphic) initialHit.getInstrument();
        // Centre and start are fixed at touch down; start is the local point (radius, 0) mapped to
        // the overlay, a point on the circle.
        center = compass.localToOverlay(new PointF(0f, 0f));
        start = compass.localToOverlay(new PointF(compass.getRadiusPx(), 0f));
        // Seeding from the down position means the first MOVE measures only the change since touch
        // down.
        lastAngle = angle(event.getX(), event.getY());
        initialRotation = compass.getRotation();
        currentSweep = 0f;
        maximumClockwiseSweep = 0f;
        maximumCounterClockwiseSweep = 0f;
        // The same pen style is used for both the arc session and the preview.
        MSLineStyleProfile penStyle = bridge == null ? null : bridge.getSmallPenStyle();
        session = bridge == null ? null : bridge.beginArc(center, start, penStyle);
        rotationAction = new MSRotateInstrumentAction(compass, invalidateCallback);
        rotationAction.start();
        previewController.beginCompassPreview(compass, penStyle, initialRotation);
        invalidate();
    }

    /**
     * 手势事件处理回调方法
     *
     * @param event 手势事件
     * @return 是否处理了事件
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                float cur = angle(event.getX(), event.getY());
                // The shortest step avoids a jump at atan2's ±180 seam; for example, last 170 and
                // current -170 give a raw -340, which normalises to +20.
                float delta = normalize(cur - lastAngle);
                // The running sweep is unbounded and can pass 360 after full turns.
                currentSweep += delta;
                // Extents only grow, and positive is clockwise on screen because canvas y grows
                // downward; a sweep to +40 and then back to -25 leaves 40 clockwise and 25
                // counter-clockwise.
                maximumClockwiseSweep = Math.max(maximumClockwiseSweep, currentSweep);
                maximumCounterClockwiseSweep = Math.max(maximumCounterClockwiseSweep, -currentSweep);
                lastAngle = cur;
                // The absolute rotation is derived from the initial value each time, so per-move
                // steps are not compounded on the compass itself.
                rotationAction.update(initialRotation + currentSweep);
                previewController.updateCompassPreview(
                        maximumClockwiseSweep, maximumCounterClockwiseSweep, currentSweep);
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
                if (session != null) {
                    // The session receives the extents rather than the final sweep, so the arc
                    // covers every angle reached in either direction.
                    session.end(maximumClockwiseSweep, maximumCounterClockwiseSweep);
                }
                finishRotationAction();
                previewController.clearCompassPreview();
                session = null;
                compass = null;
                invalidate();
                return true;
            case MotionEvent.ACTION_CANCEL:
                cancel();
                return true;
            default:
                return true;
        }
    }

    /**
     * 根据坐标点计算当前点与圆心的夹角
     *
     * @param x x坐标
     * @param y y坐标
     * @return 角度
     */
    private float angle(float x, float y) {
        // atan2 gives degrees in the range (-180, 180], measured from the centre with y pointing
        // down.
        return (float) Math.toDegrees(Math.atan2(y - center.y, x - center.x));
    }

    /**
     * 角度标准化处理（规范到 -180 到 180 度之间）
     *
     * @param degree 角度
     * @return 标准化后的角度
     */
    private static float normalize(float degree) {
        // The difference of two atan2 angles lies within (-360, 360), so one pass of either loop
        // is enough; the loops also accept larger values.
        while (degree > 180f) {
            degree -= 360f;
        }
        while (degree < -180f) {
            degree += 360f;
        }
        return degree;
    }

    /**
     * 触发view onDraw方法
     */
    private void invalidate() {
        if (invalidateCallback != null) {
            invalidateCallback.run();
        }
    }

    /**
     * 操作完毕，取消操作状态或者最终赋值
     */
    private void finishRotationAction() {
        if (rotationAction == null) {
            return;
        }
        // A net sweep under 0.001 degrees, including a drag that returns exactly to the start,
        // cancels the action and records nothing with the manager.
        if (Math.abs(currentSweep) < 0.001f) {
            rotationAction.cancel();
        } else {
            rotationAction.end();
            if (actionManager != null) {
                actionManager.complete(rotationAction);
            }
        }
        rotationAction = null;
    }

    /**
     * 圆规画线，取消重置画线的一些状态量
     */
    @Override
    public void cancel() {
        // Unlike UP, both the session and the rotation action are cancelled rather than ended, and
        // nothing is handed to the action manager.
        if (session != null) {
            session.cancel();
        }
        session = null;
        if (rotationAction != null) {
            rotationAction.cancel();
        }
        rotationAction = null;
        previewController.clearCompassPreview();
        compass = null;
        invalidate();
    }
}
