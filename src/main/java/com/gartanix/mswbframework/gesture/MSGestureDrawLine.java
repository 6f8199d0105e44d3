/*
 * Turns a one-finger drag into a straight line on the page, handing multi-finger and back-hand
 * touches to two child gestures. A down event creates a line draw action and graphic at the touch
 * point, then falls through into the move handling, so the down point is also sent to the action;
 * later moves of that pointer update the line. Up, cancel, the first pointer lifting, or stop()
 * commit the line when it is at least 10 long and invalidate it otherwise. actionState picks the
 * branch, and the transform or back-hand erasure state returns false for every event until up or
 * cancel.
 */
package com.gartanix.mswbframework.gesture;

import android.graphics.PointF;
import android.view.MotionEvent;

import com.gartanix.mswbframework.action.MSActionDrawLine;
import com.gartanix.mswbframework.action.MSActionType;
import com.gartanix.mswbframework.generator.MSActionAppGenerator;
import com.gartanix.mswbframework.generator.MSGraphicAppGenerator;
import com.gartanix.mswbframework.graphic.MSGraphicLine;
import com.gartanix.mswbframework.graphic.MSGraphicType;

import java.util.HashMap;
import java.util.Map;

public class MSGestureDrawLine extends MSGestureTrace {
    private static final String TAG = "MSGestureDrawLine";
    /**
     * Used both as the down-to-move distance that starts STATE_LINE and as the minimum length a
     * line needs to be kept.
     */
    private static final float TOTRACESTATE_MINLENGTH = 10.0f;
    private static final int STATE_NONE = 0;  //未绘制,监听降级手势
    private static final int STATE_LINE = 1; //绘制直线,
    private static final int STATE_TRANSFORM = 2; //变换
    private static final int STATE_BACKHANDERASURE = 3;
    private MSGestureErasureByBackHand gestureErasureByBackHand;
    private MSGestureTransformAll gestureTransformAll;
    private int actionState = STATE_NONE;
    /**
     * Id of the pointer that started the line; -1 means no pointer is tracked.
     */
    private int firstDownFingerId = -1;
    private PointF firstDownPoint = null;
    private Map<String, Object> propsMap;
    private MSActionDrawLine actionDrawLine;
    /**
     * Chooses the props key for tracked-pointer moves: 0 writes "start", anything else "end".
     * startDrawLineAction sets it to 0, and nothing in this class changes it.
     */
    private int toMovePointIndex = 0;

    public MSGestureDrawLine() {
        propsMap = new HashMap<>();
        gestureErasureByBackHand = new MSGestureErasureByBackHand();
        gestureErasureByBackHand.setEnable(false);
        gestureTransformAll = new MSGestureTransformAll();
        gestureTransformAll.setEnable(false);
        addChildGesture(gestureErasureByBackHand);
        addChildGesture(gestureTransformAll);
    }


    /**
     * Returns true when there is no line, or when the line is shorter than TOTRACESTATE_MINLENGTH,
     * in which case the short line is invalidated and dropped. A line from (0,0) to (6,8) has
     * length 10 and is kept; one from (0,0) to (3,4) has length 5 and is discarded.
     */
    private boolean checkToInvalidateAction() {
        if (actionDrawLine == null) {
            return true;
        }
        if (actionDrawLine.getGraphic().getLineLength() < TOTRACESTATE_MINLENGTH) {
            actionDrawLine.invalidate(null);
            actionDrawLine = null;
            return true;
        }
        return false;
    }

    /**
     * Discards the pending line with invalidate instead of end, and stops tracking the pointer.
     */
    private void clearHistory() {
        if (actionDrawLine != null) {
            actionDrawLine.invalidate(null);
        }
        actionDrawLine = null;
        firstDownFingerId = -1;
    }

    private void finishAllAction() {
        if (actionDrawLine!=null){
            actionDrawLine.end(null);}

        actionDrawLine = null;
        firstDownFingerId = -1;
    }

    /**
     * Creates the action and a line graphic styled from the big-pen settings, adds the graphic to
     * the page, and starts the action with start and end both at the touch point. It then records
     * the down point and pointer id that ACTION_MOVE measures against and matches.
     */
    private void startDrawLineAction(MotionEvent event) {
        toMovePointIndex = 0;
        actionDrawLine = (MSActionDrawLine) MSActionAppGenerator.generateAction(page, MSActionType.ACTION_DRAWLINE, getUserInfo().clone());
        MSGraphicLine msGraphicLine = (MSGraphicLine) MSGraphicAppGenerator.generateGraphic(MSGraphicType.TYPE_LINE);
        msGraphicLine.setUserInfo(getUserInfo().clone());
        propsMap.put("alpha", getBigPenAlpha());
        msGraphicLine.setStrokeColor(getBigPenColor());
        msGraphicLine.setStrokeSize(getBigPenSize());
        msGraphicLine.setStrokeSizeOrigin(getBigPenSizeOrigin());
        msGraphicLine.modify(propsMap);
        PointF start = new PointF(event.getX(), event.getY());
        msGraphicLine.setNameLabelStartPointF(start.x, start.y);
        page.getGraphicManager().addGraphic(msGraphicLine);
        actionDrawLine.setGraphic(msGraphicLine);
        HashMap<Object, Object> props = new HashMap<>();
        props.put("start", start);
        props.put("end", new PointF(event.getX(), event.getY()));
        actionDrawLine.start(props);
        firstDownPoint = new PointF(event.getX(), event.getY());
        firstDownFingerId = event.getPointerId(event.getActionIndex());
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Masking drops the pointer index bits, leaving the same value as getActionMasked.
        final int action = event.getAction() & MotionEvent.ACTION_MASK;
        if (actionState == STATE_TRANSFORM || actionState == STATE_BACKHANDERASURE) {
            if (action != MotionEvent.ACTION_UP && action != MotionEvent.ACTION_CANCEL) {
                return false;
            }
        }

        // 最先控制 拇指擦除
        if (action == MotionEvent.ACTION_DOWN) {
            // Checked before drawing starts, so no line action exists for a back-hand erasure
            // touch.
            if (checkIsHandRectErasure(event)) {
                gestureTransformAll.setEnable(false);
                gestureErasureByBackHand.setEnable(true);
                actionState = STATE_BACKHANDERASURE;
                return false;
            }
        }
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                // 如果接收到down事件,证明下降级手势都为false
                gestureErasureByBackHand.setEnable(false);// 下降级手势控制
                gestureTransformAll.setEnable(false); // 下降级手势控制
                actionState = STATE_NONE;
                firstDownFingerId = -1;
                firstDownPoint = null;
                // No return here: execution continues into ACTION_MOVE, which finds the
                // just-recorded pointer at distance 0, leaves the state at none, and sends the
                // down point to the action.
                startDrawLineAction(event);
                // down 之后按 move 处理当前点
            case MotionEvent.ACTION_MOVE:
                if (actionState == STATE_NONE) {
                    int size = event.getPointerCount();
                    for (int i = 0; i < size; i++) {
                        if (event.getPointerId(i) != firstDownFingerId) {
                            continue;
                        }
                        PointF pointF = new PointF(event.getX(i), event.getY(i));
                        // Distance from the down point. Reaching 10, for example from (0,0) to
                        // (6,8), switches to STATE_LINE, and the else branch handles all later
                        // moves.
                        if (new PointF(firstDownPoint.x - pointF.x, firstDownPoint.y - pointF.y).length() >= TOTRACESTATE_MINLENGTH) {
                            actionState = STATE_LINE;
                        }
                        if (actionDrawLine != null) {
                            HashMap<Object, Object> props = new HashMap<>();
                            if (toMovePointIndex == 0) {
                                props.put("start", pointF);
                            } else {
                                props.put("end", pointF);
                            }
                            if (actionDrawLine != null) {
                                actionDrawLine.doing(props);
                            }
                        }
                    }
                } else {
                    // Once drawing, the point of the pointer at index 0 is sent as "start" without
                    // matching firstDownFingerId.
                    HashMap<Object, Object> props = new HashMap<>();
                    props.put("start", new PointF(event.getX(), event.getY()));
                    if (actionDrawLine != null) {
                        actionDrawLine.doing(props);
                    }
                }
                return true;

            case MotionEvent.ACTION_UP:
                // A line that passes the length check is committed only in the none or line
                // states. The tracking fields are reset in every case.
                if (!checkToInvalidateAction()) {
                    if (actionState == STATE_NONE || actionState == STATE_LINE) {
                        finishAllAction();
                    }
                }
                actionDrawLine = null;
                firstDownFingerId = -1;
                firstDownPoint = null;
                if (actionState == STATE_TRANSFORM || actionState == STATE_BACKHANDERASURE) {
                    actionState = STATE_NONE;
                    return false;
                }
                actionState = STATE_NONE;
                return true;
            // Cancel differs from up: it commits a surviving line whatever the state, and it
            // leaves firstDownFingerId and firstDownPoint unchanged. Outside transform or erasure,
            // actionState is also left unchanged.
            case MotionEvent.ACTION_CANCEL:
                if (!checkToInvalidateAction()) {
                    if (actionDrawLine != null) {
                        actionDrawLine.end(null);
                    }
                }
                actionDrawLine = null;
                if (actionState == STATE_TRANSFORM || actionState == STATE_BACKHANDERASURE) {
                    actionState = STATE_NONE;
                    return false;
                }
                return true;
            // Outside the none state there is no return, so a second finger while drawing falls
            // into ACTION_POINTER_UP. There its pointer id differs from firstDownFingerId, so the
            // event just returns true.
            case MotionEvent.ACTION_POINTER_DOWN: {
                if (actionState == STATE_NONE) {
                    actionState = STATE_TRANSFORM;
                    gestureTransformAll.setEnable(true); // 此处对于变换的开启,只要出现多个手势,则开启,范围小于实际的范围
                    gestureErasureByBackHand.setEnable(false);
                    // 此处需要清除历史
                    clearHistory();
                    return false;
                }
            }
            // 已在绘制时按 pointer up 处理
            case MotionEvent.ACTION_POINTER_UP: {
                int upFingerId = event.getPointerId(event.getActionIndex());
                // In the none state, lifting the first finger discards the line. In a drawing
                // state it commits the line if it is long enough, and a short line was already
                // invalidated by the check. Either way later moves no longer match
                // firstDownFingerId.
                if (actionState == STATE_NONE) {
                    if (upFingerId == firstDownFingerId) {
                        // 直接抬起, 清除历史
                        clearHistory();
                    }
                } else {
                    if (upFingerId == firstDownFingerId) {
                        // 无效时,最后一个过程不做保留
                        if (!checkToInvalidateAction()) {
                            actionDrawLine.end(null);
                            actionDrawLine = null;
                        }
                        firstDownFingerId = -1;
                    }
                }
                return true;
            }
            default:
                return false;
        }
    }


    /**
     * Commits any pending line and resets to the none state with both child gestures disabled; the
     * action reference is kept.
     */
    @Override
    public void start() {
        if (actionDrawLine != null) {
            actionDrawLine.end(null);
        }
        actionState = STATE_NONE;
        gestureErasureByBackHand.setEnable(false);
        gestureTransformAll.setEnable(false);
    }

    @Override
    public void stop() {
        // A line meeting the length rule is committed; a shorter one is invalidated inside the
        // check. All tracking state is then cleared and both child gestures are disabled.
        super.stop();
        if (!checkToInvalidateAction()) {
            if (actionDrawLine != null) {
                actionDrawLine.end(null);
            }
        }
        actionDrawLine = null;
        firstDownFingerId = -1;
        firstDownPoint = null;
        actionState = STATE_NONE;
        gestureErasureByBackHand.setEnable(false);
        gestureTransformAll.setEnable(false);
    }
}
