/*
 * Turns a one-finger drag into an arrow line on the page and hands multi-finger or back-hand
 * touches to two child gestures. On ACTION_DOWN a draw action and its graphic are created at the
 * touch point. Each move then sends the tracked finger's position to the action as the line's end.
 * On lift the line is ended, or discarded if it is shorter than the graphic's invalidate length.
 * actionState records who owns the current touch sequence: while a child owns it, only up and
 * cancel are processed, and both reset the state to STATE_NONE.
 */
package com.gartanix.mswbframework.gesture;

import android.graphics.PointF;
import android.view.MotionEvent;

import com.gartanix.mswbframework.action.MSActionDrawArrowLine;
import com.gartanix.mswbframework.action.MSActionType;
import com.gartanix.mswbframework.generator.MSActionAppGenerator;
import com.gartanix.mswbframework.generator.MSGraphicAppGenerator;
import com.gartanix.mswbframework.graphic.MSGraphicArrowLine;
import com.gartanix.mswbframework.graphic.MSGraphicType;

import java.util.HashMap;
import java.util.Map;

public class MSGestureDrawArrowLine extends MSGestureTrace {
    private final static String TAG = "MSGestureDrawArrowLine";

    private final static int STATE_NONE = 0;

    private final static int STATE_ARROWLINE = 1;

    private final static int STATE_TRANSFORM = 2;

    private final static int STATE_BACKHANDERASURE = 3;

    /**
     * Distance in pixels the first finger must travel from its down point before the line counts
     * as drawn; until then a second finger can still switch the sequence to a transform.
     */
    private final static float TOTRACESTATE_MINLENGTH = 10.0f;

    /**
     * 当前行为的状态
     */
    private int actionState = STATE_NONE;

    /**
     * Pending draw action, set by startDrawLineAction and cleared when the touch sequence finishes
     * or a second finger takes over.
     */
    private MSActionDrawArrowLine actionDrawArrowLine;

    /**
     * Pointer id of the finger that started the line; -1 means no finger is tracked, so move
     * events match no pointer and update nothing.
     */
    private int firstDownFingerId = -1;

    private PointF firstDownPoint = null;

    /**
     * Reused for every graphic this gesture creates; each start overwrites its alpha and lineType
     * entries before passing it to modify.
     */
    private Map<String, Object> propsMap = new HashMap<String, Object>();

    private MSGestureErasureByBackHand gestureErasureByBackHand;

    private MSGestureTransformAll gestureTransformAll;

    private LineType lineType = LineType.LINE;

    /**
     * 0：移动起点；1：移动终点；
     */
    private int toMovePointIndex = 0;

    public MSGestureDrawArrowLine() {

        // Both children start disabled; onTouchEvent enables at most one of them at a time,
        // depending on actionState.
        gestureErasureByBackHand = new MSGestureErasureByBackHand();
        gestureErasureByBackHand.setEnable(false);
        gestureTransformAll = new MSGestureTransformAll();
        gestureTransformAll.setEnable(false);

        addChildGesture(gestureErasureByBackHand);
        addChildGesture(gestureTransformAll);

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Masking drops the pointer-index bits, so a pointer down or up compares equal whichever
        // finger caused it.
        int action = event.getAction() & MotionEvent.ACTION_MASK;

        // 当前已交给子手势处理时，除抬起和取消外不处理
        if ((actionState == STATE_TRANSFORM || actionState == STATE_BACKHANDERASURE)
                && !(action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)) {
            return false;

        }
        // 1、判断是否需要手绘擦除手势。一个手指下来，并且满足手绘手势条件
        else if (action == MotionEvent.ACTION_DOWN && checkIsHandRectErasure(event)) {

            gestureTransformAll.setEnable(false);
            // No line action is started in this branch; the back-hand erasure child takes the
            // whole touch sequence.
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

                // State is reset before the new line starts, whatever the previous sequence left
                // behind.
                actionState = STATE_NONE;
                firstDownFingerId = -1;
                firstDownPoint = null;

                startDrawLineAction(event);

                return false;

            // 2、第二个手指下来
            case MotionEvent.ACTION_POINTER_DOWN:
                // Only a second finger that arrives while the line is still under the 10-pixel
                // threshold switches to transform; once STATE_ARROWLINE is reached, extra fingers
                // are ignored and the line keeps being drawn.
                if (actionState == STATE_NONE) {
                    // 设置手势可以生效
                    gestureErasureByBackHand.setEnable(false);
                    gestureTransformAll.setEnable(true);

                    // 设置手势状态
                    actionState = STATE_TRANSFORM;

                    // Invalidates the half-started line so it is not kept once the sequence
                    // becomes a transform.
                    clearHistory();

                    return false;
                } else {
                    return true;
                }

            case MotionEvent.ACTION_MOVE:
                // 满足最小移动距离，划线
                if (actionState == STATE_NONE) {
                    int count = event.getPointerCount();
                    // Pointer indices are not stable across events, so the first finger is looked
                    // up by id.
                    for (int p = 0; p < count; p++) {
                        if (event.getPointerId(p) == firstDownFingerId) {
                            PointF movePoint = new PointF(event.getX(p), event.getY(p));
                            PointF difPointF = new PointF(firstDownPoint.x - movePoint.x, firstDownPoint.y - movePoint.y);
                            // Example: a down at (100,100) and a move to (106,108) give a distance
                            // of 10, which meets the threshold and switches to STATE_ARROWLINE;
                            // the point is sent to the action either way.
                            if (difPointF.length() >= TOTRACESTATE_MINLENGTH) {
                                actionState = STATE_ARROWLINE;
                            }

                            if (actionDrawArrowLine != null) {
                                HashMap<Object, Object> data = new HashMap<>();
                                if (toMovePointIndex == 0) {
                                    data.put("start", movePoint);
                                } else {
                                    data.put("end", movePoint);
                                }
                                actionDrawArrowLine.doing(data);
                            }
                        }
                    }
                    return true;
                } else if (actionDrawArrowLine != null) {
                    HashMap<Object, Object> data = new HashMap<>();
                    data.put("end", new PointF(event.getX(), event.getY()));
                    actionDrawArrowLine.doing(data);
                }

                return true;

            // 3、取消，一般都是接收到其他事件时调用
            case MotionEvent.ACTION_CANCEL:
                // 当前有手势再生效，才结束
                if (checkToInvalidateAction()) {

                } else {
                    // Reached only when the line meets its invalidate length; a shorter line was
                    // already invalidated inside checkToInvalidateAction.
                    if (actionState == STATE_NONE || actionState == STATE_ARROWLINE) {
                        finishAllAction();
                    }
                }

                // Cleared even after ending, so the next ACTION_DOWN starts from a fresh action.
                actionDrawArrowLine = null;
                firstDownFingerId = -1;
                firstDownPoint = null;

                // Returns false when a child gesture handled the sequence and true when this
                // gesture drew the line.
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
                    // As on cancel, a line long enough is ended here, while a short one has
                    // already been discarded.
                    if (actionState == STATE_NONE || actionState == STATE_ARROWLINE) {
                        finishAllAction();
                    }

                }

                actionDrawArrowLine = null;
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
                // getActionIndex gives the index of the lifted finger; it is turned into an id to
                // compare with firstDownFingerId.
                int pointerId = event.getPointerId(event.getActionIndex());
                if (actionState == STATE_NONE) {
                    if (pointerId == firstDownFingerId) {
                        // Lifting the tracking finger before the threshold is reached discards the
                        // line.
                        clearHistory();
                    }
                } else {
                    // Only STATE_ARROWLINE reaches this branch, because the child-owned states
                    // returned early; the line is ended or discarded as soon as its finger lifts,
                    // even if other fingers stay down.
                    if (pointerId == firstDownFingerId) {
                        // 如果当前绘制的图形已经失效，则不用结束
                        if (checkToInvalidateAction()) {
                            firstDownFingerId = -1;
                        } else {
                            actionDrawArrowLine.end(null);

                            actionDrawArrowLine = null;
                            firstDownFingerId = -1;
                        }
                    }
                }
                return true;
        }

        return false;
    }

    /**
     * Returns true when nothing is left to end: either there is no pending action, or the line is
     * shorter than the graphic's invalidate length. In that second case it also invalidates the
     * action and clears the field. Callers read false as a line long enough to end.
     */
    private boolean checkToInvalidateAction() {
        if (actionDrawArrowLine == null) {
            return true;
        }
        float invalidateLength = actionDrawArrowLine.getGraphic().getInvalidateLength();
        if (actionDrawArrowLine.getGraphic().getLineLength() < invalidateLength) {
            actionDrawArrowLine.invalidate(null);
            actionDrawArrowLine = null;
            return true;
        } else {
            return false;
        }
    }

    /**
     * Discards the pending line with invalidate, unlike finishAllAction, which ends it and so
     * keeps it.
     */
    private void clearHistory() {
        if (actionDrawArrowLine != null) {
            actionDrawArrowLine.invalidate(null);
        }
        actionDrawArrowLine = null;
        firstDownFingerId = -1;

    }

    private void finishAllAction() {

        if (actionDrawArrowLine != null) {
            actionDrawArrowLine.end(null);
        }
        actionDrawArrowLine = null;
        firstDownFingerId = -1;
    }

    /**
     * Builds the action and an arrow-line graphic from the current user info, pen settings and
     * lineType. The graphic is added to the page before the action starts, and start and end are
     * the same touch point, a zero-length line that later moves extend.
     */
    private void startDrawLineAction(MotionEvent event) {
        toMovePointIndex = 1;

        actionDrawArrowLine = (MSActionDrawArrowLine) MSActionAppGenerator
                .generateAction(page, MSActionType.ACTION_DRAWARROWLINE, getUserInfo().clone());

        MSGraphicArrowLine graphic = (MSGraphicArrowLine) MSGraphicAppGenerator
                .generateGraphic(MSGraphicType.TYPE_ARROWLINE);
        graphic.setUserInfo(getUserInfo().clone());
        propsMap.put("alpha", getBigPenAlpha());
        propsMap.put("lineType", getLineType());

        graphic.setStrokeColor(getBigPenColor());
        graphic.setStrokeSize(getBigPenSize());
        graphic.setStrokeSizeOrigin(getBigPenSizeOrigin());
        graphic.modify(propsMap);

        page.getGraphicManager().addGraphic(graphic);

        actionDrawArrowLine.setGraphic(graphic);

        // 设置图形的起点和终点
        PointF startPointF = new PointF(event.getX(), event.getY());
        graphic.setNameLabelStartPointF(startPointF.x, startPointF.y);

        HashMap<Object, Object> data = new HashMap<>();
        data.put("start", startPointF);
        data.put("end", new PointF(event.getX(), event.getY()));

        actionDrawArrowLine.start(data);

        firstDownPoint = new PointF(event.getX(), event.getY());
        // Captured last, together with firstDownPoint; from here on, move events for this pointer
        // id update the line.
        firstDownFingerId = event.getPointerId(event.getActionIndex());
    }

    @Override
    public void start() {
        if (actionDrawArrowLine != null) {
            actionDrawArrowLine.end(null);
        }
        actionState = STATE_NONE;
        gestureErasureByBackHand.setEnable(false);
        gestureTransformAll.setEnable(false);
    }

    @Override
    public void stop() {
        super.stop();

        // 当前有手势再生效，才结束
        if (checkToInvalidateAction()) {

        } else {
            if (actionDrawArrowLine != null) {
                actionDrawArrowLine.end(null);
            }
        }
        actionDrawArrowLine = null;
        actionState = STATE_NONE;
        firstDownFingerId = -1;
        firstDownPoint = null;

        actionState = STATE_NONE;
        gestureErasureByBackHand.setEnable(false);
        gestureTransformAll.setEnable(false);
    }

    /**
     * Takes effect from the next line, because lineType is only read in startDrawLineAction.
     */
    public void setLineType(LineType lineType) {
        this.lineType = lineType;
    }

    public LineType getLineType() {
        return lineType;
    }

}
