/*
 * Turns a one-finger drag into a capsule rectangle graphic on the page and passes multi-finger or
 * back-hand touches to two child gestures. ACTION_DOWN creates a draw action and a capsule graphic
 * at the touch point. Moves of the first finger then send its position to the action as the end
 * point. Lifting that finger ends the shape, unless its bound is under 40 pixels wide or tall, in
 * which case it is invalidated. A second finger that arrives before the first one has moved 10
 * pixels switches the sequence to transform and discards the shape.
 */
package com.gartanix.mswbframework.gesture;

import android.graphics.PointF;
import android.graphics.RectF;
import android.view.MotionEvent;

import com.gartanix.mswbframework.action.MSActionDrawCapsuleRect;
import com.gartanix.mswbframework.action.MSActionType;
import com.gartanix.mswbframework.generator.MSActionAppGenerator;
import com.gartanix.mswbframework.generator.MSGraphicAppGenerator;
import com.gartanix.mswbframework.graphic.MSGraphicCapsuleRect;
import com.gartanix.mswbframework.graphic.MSGraphicType;

import java.util.HashMap;
import java.util.Map;

public class MSGestureDrawCapsuleRect extends MSGestureDrawShape {
    private final static String TAG = "FGestureDrawCapsuleRect";

    private final static int STATE_NONE = 0;

    private final static int STATE_CAPSULERECT = 1;

    private final static int STATE_TRANSFORM = 2;

    private final static int STATE_BACKHANDERASURE = 3;

    /**
     * Distance in pixels the first finger must move from its down point before the shape counts as
     * drawn and extra fingers stop switching to transform.
     */
    private final static float TOTRACESTATE_MINLENGTH = 10.0f;

    /**
     * 当前行为的状态
     */
    private int actionState = STATE_NONE;

    /**
     * Pending draw action, created on ACTION_DOWN and cleared once the sequence ends or a
     * transform takes over.
     */
    private MSActionDrawCapsuleRect actionDrawCapsuleRect;

    /**
     * Pointer id of the finger drawing the shape; -1 means none is tracked, so moves and
     * pointer-ups match nothing.
     */
    private int firstDownFingerId = -1;

    private PointF firstDownPoint = null;

    /**
     * Shared across every shape this gesture creates; alpha and type are overwritten on each start
     * before being passed to modify.
     */
    private Map<String, Object> propsMap = new HashMap<String, Object>();

    private MSGestureErasureByBackHand gestureErasureByBackHand;

    private MSGestureTransformAll gestureTransformAll;

    /**
     * 0：移动起点；1：移动终点；
     */
    private int toMovePointIndex = 0;

    public MSGestureDrawCapsuleRect() {

        // Both children start disabled; at most one is enabled at a time, according to
        // actionState.
        gestureErasureByBackHand = new MSGestureErasureByBackHand();
        gestureErasureByBackHand.setEnable(false);
        gestureTransformAll = new MSGestureTransformAll();
        gestureTransformAll.setEnable(false);

        addChildGesture(gestureErasureByBackHand);
        addChildGesture(gestureTransformAll);

    }

    @Override
    public void start() {
        // Ends any shape left from an earlier run and returns the gesture and both children to the
        // idle, disabled state.
        if (actionDrawCapsuleRect != null) {
            actionDrawCapsuleRect.end(null);
        }
        actionState = STATE_NONE;
        gestureErasureByBackHand.setEnable(false);
        gestureTransformAll.setEnable(false);
    }

    @Override
    public void stop() {
        // A pending shape is ended only if its bound passes the 40-pixel test; otherwise it has
        // already been invalidated. Tracking is then reset and both children are disabled.
        super.stop();

        // 当前有手势再生效，才结束
        if (checkToInvalidateAction()) {

        } else {
            if (actionDrawCapsuleRect != null) {
                actionDrawCapsuleRect.end(null);
            }
        }
        actionDrawCapsuleRect =  null;
        actionState = STATE_NONE;
        firstDownFingerId = -1;
        firstDownPoint = null;

        actionState = STATE_NONE;
        gestureErasureByBackHand.setEnable(false);
        gestureTransformAll.setEnable(false);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        int pointerIndex = event.getActionIndex();
        // Computed for every event but only read by ACTION_POINTER_UP, where the action index
        // names the lifted finger.
        int fingerId = event.getPointerId(pointerIndex);

        // 当前已交给子手势处理时，除抬起和取消外不处理
        if ((actionState == STATE_TRANSFORM || actionState == STATE_BACKHANDERASURE)
                && !(action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)) {
            return false;

        }
        // 1、判断是否需要手绘擦除手势。一个手指下来，并且满足手绘手势条件
        else if (action == MotionEvent.ACTION_DOWN && checkIsHandRectErasure(event)) {

            gestureTransformAll.setEnable(false);
            // No shape is started here; the back-hand erasure child owns the sequence until up or
            // cancel.
            gestureErasureByBackHand.setEnable(true);

            actionState = STATE_BACKHANDERASURE;

            return false;
        }

        switch (action) {
            // 1、一个手指下来
            case MotionEvent.ACTION_DOWN:
                // 设置移动手势不生效
                gestureErasureByBackHand.setEnable(false);
                gestureTransformAll.setEnable(false);

                // State is reset before the new shape starts, whatever the previous sequence left
                // behind.
                actionState = STATE_NONE;
                firstDownFingerId = -1;
                firstDownPoint = null;

                startDrawCapsuleRectAction(event);

                return false;

            //2、第二个手指下来
            case MotionEvent.ACTION_POINTER_DOWN:
                // Only a second finger that arrives before the threshold is crossed switches to
                // transform; in STATE_CAPSULERECT extra fingers are ignored.
                if (actionState == STATE_NONE) {
                    // 设置手势可以生效
                    gestureErasureByBackHand.setEnable(false);
                    gestureTransformAll.setEnable(true);

                    // 设置手势状态
                    actionState = STATE_TRANSFORM;

                    // Invalidates the half-started shape so it is not kept once the sequence
                    // becomes a transform.
                    clearHistory();

                    return false;
                } else {
                    return true;
                }

            case MotionEvent.ACTION_MOVE:
                // Raised before either block below, so both send the finger position as the end
                // point.
                toMovePointIndex = 1;
                // 满足最小移动距离，划线
                if (actionState == STATE_NONE) {
                    int count = event.getPointerCount();
                    for (int p = 0; p < count; p++) {
                        if (event.getPointerId(p) == firstDownFingerId) {
                            PointF movePoint = new PointF(event.getX(p), event.getY(p));

                            if (firstDownPoint != null) {
                                float length = PointF.length(firstDownPoint.x - movePoint.x, firstDownPoint.y - movePoint.y);
                                
                                // Example: a down at (200,200) and a move to (208,206) give a
                                // length of 10, which meets the threshold and switches to
                                // STATE_CAPSULERECT.
                                if (length >= TOTRACESTATE_MINLENGTH) {
                                    actionState = STATE_CAPSULERECT;
                                }
                            }
                            if (actionDrawCapsuleRect != null) {
                                Map<String, Object> data = new HashMap<String, Object>();
                                if (toMovePointIndex == 0) {
                                    data.put("start", movePoint);
                                } else {
                                    data.put("end", movePoint);
                                }
                                actionDrawCapsuleRect.doing(data);
                            }

                        }
                    }
                }
                // Also runs on the very move that crossed the threshold above, so that event
                // reaches doing from both blocks with the same point.
                if (actionState == STATE_CAPSULERECT) {
                    if (actionDrawCapsuleRect != null) {
                        int count = event.getPointerCount();
                        for (int p = 0; p < count; p++) {
                            if (event.getPointerId(p) == firstDownFingerId) {
                                PointF movePoint = new PointF(event.getX(p), event.getY(p));
                                Map<String, Object> data = new HashMap<String, Object>();
                                if (toMovePointIndex == 0) {
                                    data.put("start", movePoint);
                                } else {
                                    data.put("end", movePoint);
                                }
                                actionDrawCapsuleRect.doing(data);
                            }
                        }

                    }
                }

                // Falls through to the final return true, so moves are always reported as handled.
                break;

            // 3、取消，一般都是接收到其他事件时调用
            case MotionEvent.ACTION_CANCEL:
                // 当前有手势再生效，才结束
                if (checkToInvalidateAction()) {

                } else {
                    // Reached only when the bound passes the 40-pixel test; a smaller shape was
                    // already invalidated inside checkToInvalidateAction.
                    if (actionState == STATE_NONE || actionState == STATE_CAPSULERECT) {
                        finishAllAction();
                    }
                }

                actionDrawCapsuleRect = null;
                firstDownFingerId = -1;
                firstDownPoint = null;

                // Returns false when a child gesture handled the sequence and true when this
                // gesture drew the shape.
                if (actionState == STATE_TRANSFORM || actionState == STATE_BACKHANDERASURE) {
                    actionState = STATE_NONE;
                    return false;
                } else {
                    actionState = STATE_NONE;
                    return true;
                }

            // 5、手指放开，当前屏幕手指都结束
            case MotionEvent.ACTION_UP:

                // 当前有手势再生效，才结束
                if (checkToInvalidateAction()) {

                } else {
                    // As on cancel, a large enough shape is ended here and a smaller one has
                    // already been discarded.
                    if (actionState == STATE_NONE || actionState == STATE_CAPSULERECT) {
                        finishAllAction();
                    }

                }

                actionDrawCapsuleRect = null;
                firstDownFingerId = -1;
                firstDownPoint = null;

                if (actionState == STATE_TRANSFORM || actionState == STATE_BACKHANDERASURE) {
                    actionState = STATE_NONE;
                    return false;
                } else {
                    actionState = STATE_NONE;
                    return true;
                }

            // 4、一个手指抬起
            case MotionEvent.ACTION_POINTER_UP:


                // In STATE_NONE, lifting the drawing finger discards the shape; in
                // STATE_CAPSULERECT, the same lift ends it or drops it by size. Lifts of any other
                // finger change nothing.
                if (actionState == STATE_NONE) {
                    if (fingerId == firstDownFingerId) {
                        clearHistory();
                    }
                } else {
                    if (fingerId == firstDownFingerId) {
                        // 如果当前绘制的图形已经失效，则不用结束
                        if (checkToInvalidateAction()) {
                            firstDownFingerId = -1;
                        } else {
                            finishAllAction();
                        }
                    }
                }
                return true;
        }

        return true;
    }

    /**
     * Returns true when nothing is left to end: no pending action, or a bound narrower or shorter
     * than 40. In that case it also invalidates the action and clears the field. Example: a bound
     * 200 wide and 30 tall fails the height test and is discarded, while 200 by 40 passes.
     */
    private boolean checkToInvalidateAction() {
        if (actionDrawCapsuleRect == null) {
            return true;
        }

        RectF rectF = actionDrawCapsuleRect.getGraphic().getBound();
        if (rectF.width() < 40 || rectF.height() < 40) {
            actionDrawCapsuleRect.invalidate(null);
            actionDrawCapsuleRect = null;
            return true;
        } else {
            return false;
        }
    }

    /**
     * Discards the pending shape with invalidate, unlike finishAllAction, which ends it and so
     * keeps it.
     */
    private void clearHistory() {
        if (actionDrawCapsuleRect != null) {
            actionDrawCapsuleRect.invalidate(null);
        }
        actionDrawCapsuleRect = null;
        firstDownFingerId = -1;

    }

    /**
     * Ends the pending shape so it is kept, then forgets the action and the tracked finger.
     */
    private void finishAllAction() {

        if (actionDrawCapsuleRect != null) {
            actionDrawCapsuleRect.end(null);
        }
        actionDrawCapsuleRect = null;
        firstDownFingerId = -1;
    }

    /**
     * Builds the action and a capsule graphic from the current user info, pen settings and
     * transparency type. The graphic is added to the page before the action starts, and start and
     * end are the same touch point, so the shape has zero size until moves extend it.
     */
    private void startDrawCapsuleRectAction(MotionEvent event) {
        toMovePointIndex = 0;

        actionDrawCapsuleRect = (MSActionDrawCapsuleRect) MSActionAppGenerator
                .generateAction(page, MSActionType.ACTION_DRAWCAPSULERECT, getUserInfo().clone());

        MSGraphicCapsuleRect graphic = (MSGraphicCapsuleRect) MSGraphicAppGenerator
                .generateGraphic(MSGraphicType.TYPE_CAPSULERECT);
        graphic.setUserInfo(getUserInfo().clone());
        propsMap.put("alpha", getBigPenAlpha());
        // The transparency setting is stored as its numeric value under the key type.
        propsMap.put("type", getMsShapeTransparentType().getValue());
        graphic.setStrokeColor(getBigPenColor());
        graphic.setStrokeSize(getBigPenSize());
        graphic.setStrokeSizeOrigin(getBigPenSizeOrigin());
        graphic.modify(propsMap);

        page.getGraphicManager().addGraphic(graphic);

        actionDrawCapsuleRect.setGraphic(graphic);
        HashMap<String, Object> data = new HashMap<>();

        // 设置图形的起点和终点
        PointF startPointF = new PointF(event.getX(), event.getY());
        graphic.setNameLabelStartPointF(startPointF.x, startPointF.y);

        data.put("start", startPointF);

        data.put("end", new PointF(event.getX(), event.getY()));

        actionDrawCapsuleRect.start(data);

        firstDownPoint = new PointF(event.getX(), event.getY());
        // ACTION_DOWN carries a single pointer, so this records the id of the finger whose moves
        // will resize the shape.
        firstDownFingerId = event.getPointerId(event.getActionIndex());
    }

}
