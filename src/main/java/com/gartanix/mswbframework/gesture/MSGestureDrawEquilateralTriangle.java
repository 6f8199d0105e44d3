/*
 * Turns a one-finger drag into an equilateral triangle on the page, and hands multi-finger and
 * back-hand touches to two child gestures. A down event creates a draw action plus a triangle
 * graphic anchored at the touch point, and moves of that same pointer feed the action its new
 * corner. Up, cancel, the first pointer lifting, or stop() either commit the action or, when the
 * perimeter is under 30, invalidate it. actionState selects the branch. Once it is transform or
 * back-hand erasure, every event except up and cancel is answered with false, and inside
 * onTouchEvent only up or cancel resets it.
 */
package com.gartanix.mswbframework.gesture;

import android.graphics.PointF;
import android.view.MotionEvent;

import com.gartanix.mswbframework.action.MSActionDrawEquilateralTriangle;
import com.gartanix.mswbframework.action.MSActionType;
import com.gartanix.mswbframework.generator.MSActionAppGenerator;
import com.gartanix.mswbframework.generator.MSGraphicAppGenerator;
import com.gartanix.mswbframework.graphic.MSGraphicTriangle;
import com.gartanix.mswbframework.graphic.MSGraphicType;

import java.util.HashMap;
import java.util.Map;

public class MSGestureDrawEquilateralTriangle extends MSGestureDrawShape {
    private static final String TAG = "FGestureDrawOblong";
    /**
     * Used as two thresholds, in touch coordinate units: the down-to-move distance at which the
     * state becomes STATE_EQUILATERALTRIANGLE, and the perimeter below which a finished triangle
     * is discarded.
     */
    private static final float TOTRACESTATE_MINLENGTH = 30.0f;
    private static final int STATE_NONE = 0;  //未绘制,监听降级手势
    private static final int STATE_EQUILATERALTRIANGLE = 1; //绘制等边三角形,
    private static final int STATE_TRANSFORM = 2; //变换
    private static final int STATE_BACKHANDERASURE = 3;
    /**
     * Both child gestures start disabled, and onTouchEvent enables at most one of them at a time.
     */
    private MSGestureErasureByBackHand gestureErasureByBackHand;
    private MSGestureTransformAll gestureTransformAll;
    private int actionState = STATE_NONE;
    /**
     * Id of the pointer that started the triangle. -1 means no pointer is tracked, so move events
     * match nothing and the triangle stops changing.
     */
    private int firstDownFingerId = -1;
    private PointF firstDownPoint = null;
    /**
     * Reused for every new triangle; alpha and type are overwritten on each down before modify
     * applies them.
     */
    private Map<String, Object> propsMap;
    private MSActionDrawEquilateralTriangle msActionDrawEquilateralTriangle;
    /**
     * Chooses the props key a move writes: 0 sends the point as "start", anything else as "end".
     */
    private int toMovePointIndex = 0;

    public MSGestureDrawEquilateralTriangle() {
        propsMap = new HashMap<>();
        gestureErasureByBackHand = new MSGestureErasureByBackHand();
        gestureErasureByBackHand.setEnable(false);
        gestureTransformAll = new MSGestureTransformAll();
        gestureTransformAll.setEnable(false);
        addChildGesture(gestureErasureByBackHand);
        addChildGesture(gestureTransformAll);
    }

    /**
     * Returns true when there is nothing worth keeping: either no action exists, or the triangle's
     * perimeter is below TOTRACESTATE_MINLENGTH, in which case it is invalidated and dropped here.
     * Corners (0,0), (10,0), (5,8.66) give three sides of 10 and a perimeter of 30, so that
     * triangle survives; sides of 9 give 27 and it is discarded. Callers treat false as permission
     * to commit.
     */
    private boolean checkToInvalidateAction() {
        //判断是否够满足拖动的最小距离
        if (msActionDrawEquilateralTriangle == null) {
            return true;
        }
        // Indexes corners 0 to 2, so the graphic must hold at least three points.
        PointF[] arrayPoints = msActionDrawEquilateralTriangle.getGraphic().getPoints();
        PointF sideAB = new PointF(arrayPoints[0].x - arrayPoints[1].x, arrayPoints[0].y - arrayPoints[1].y);
        PointF sideBC = new PointF(arrayPoints[1].x - arrayPoints[2].x, arrayPoints[1].y - arrayPoints[2].y);
        PointF sideCA = new PointF(arrayPoints[2].x - arrayPoints[0].x, arrayPoints[2].y - arrayPoints[0].y);
        float perimeter = sideAB.length() + sideBC.length() + sideCA.length();
        if (perimeter < TOTRACESTATE_MINLENGTH) {
            msActionDrawEquilateralTriangle.invalidate(null);
            msActionDrawEquilateralTriangle = null;
            return true;
        }
        return false;
    }

    /**
     * Discards the pending triangle with invalidate rather than end, and stops tracking the
     * pointer; firstDownPoint is left as it is.
     */
    private void clearHistory() {
        if (msActionDrawEquilateralTriangle != null) {
            msActionDrawEquilateralTriangle.invalidate(null);
        }
        msActionDrawEquilateralTriangle = null;
        firstDownFingerId = -1;
    }

    /**
     * Commits the pending triangle with end, then stops tracking the pointer.
     */
    private void finishAllAction() {
        if (msActionDrawEquilateralTriangle != null) {
            msActionDrawEquilateralTriangle.end(null);
        }
        msActionDrawEquilateralTriangle = null;
        firstDownFingerId = -1;
    }

    /**
     * Builds the action and its triangle graphic, styles the graphic from the big-pen settings,
     * and adds it to the page's graphic manager. start() is then called with start and end both at
     * the touch point, so the triangle begins with zero size. The method also records the down
     * point and pointer id that later moves are measured against and matched to.
     */
    private void startDrawTriangleAction(MotionEvent event) {
        toMovePointIndex = 0;
        msActionDrawEquilateralTriangle = (MSActionDrawEquilateralTriangle) MSActionAppGenerator.generateAction(page, MSActionType.ACTION_DRAWEQUILATERALTRIANGLE, getUserInfo().clone());
        MSGraphicTriangle msGraphicTriangle = (MSGraphicTriangle) MSGraphicAppGenerator.generateGraphic(MSGraphicType.TYPE_TRIANGLE);
        msGraphicTriangle.setUserInfo(getUserInfo().clone());
        propsMap.put("alpha", getBigPenAlpha());
        propsMap.put("type", getMsShapeTransparentType().getValue());
        msGraphicTriangle.setStrokeColor(getBigPenColor());
        msGraphicTriangle.setStrokeSize(getBigPenSize());
        msGraphicTriangle.setStrokeSizeOrigin(getBigPenSizeOrigin());
        msGraphicTriangle.modify(propsMap);
        page.getGraphicManager().addGraphic(msGraphicTriangle);
        msActionDrawEquilateralTriangle.setGraphic(msGraphicTriangle);
        HashMap<Object, Object> props = new HashMap<>();
        PointF start = new PointF(event.getX(), event.getY());
        msGraphicTriangle.setNameLabelStartPointF(start.x, start.y);
        props.put("start", new PointF(event.getX(), event.getY()));
        props.put("end", new PointF(event.getX(), event.getY()));
        msActionDrawEquilateralTriangle.start(props);
        firstDownPoint = new PointF(event.getX(), event.getY());
        firstDownFingerId = event.getPointerId(event.getActionIndex());

    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        // While a child gesture owns the touch, every event except up or cancel returns false and
        // none of the drawing logic below runs.
        if (actionState == STATE_TRANSFORM || actionState == STATE_BACKHANDERASURE) {
            if (action != MotionEvent.ACTION_UP && action != MotionEvent.ACTION_CANCEL) {
                return false;
            }
        }
        // 最先控制 拇指擦除
        if (action == MotionEvent.ACTION_DOWN) {
            // Back-hand erasure is checked before any drawing starts, so no triangle action is
            // created for such a touch.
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
                startDrawTriangleAction(event);
                return false;
            // A second finger that arrives before the drag reaches the threshold switches to
            // transform and discards the small triangle. Once drawing has begun, extra fingers
            // only return true and the triangle keeps following the first finger.
            case MotionEvent.ACTION_POINTER_DOWN: {
                if (actionState == STATE_NONE) {
                    actionState = STATE_TRANSFORM;
                    gestureTransformAll.setEnable(true); // 此处对于变换的开启,只要出现多个手势,则开启,范围小于实际的范围
                    gestureErasureByBackHand.setEnable(false);
                    clearHistory();
                    return false;
                }
                return true;
            }
            case MotionEvent.ACTION_MOVE:

                // Set before either branch, so every move sends its point as "end" and the start
                // corner from the down stays fixed.
                toMovePointIndex = 1;
                if (actionState == STATE_NONE) {
                    int size = event.getPointerCount();
                    for (int i = 0; i < size; ++i) {
                        if (event.getPointerId(i) != firstDownFingerId) {
                            continue;
                        }
                        PointF pointF = new PointF(event.getX(i), event.getY(i));

                        // A down at (0,0) and a move to (18,24) give a distance of 30, which
                        // reaches the threshold and moves the state to STATE_EQUILATERALTRIANGLE.
                        // The triangle is updated whether or not the threshold is met.
                        float distance = distance(firstDownPoint, pointF);
                        if (distance >= TOTRACESTATE_MINLENGTH) {
                            actionState = STATE_EQUILATERALTRIANGLE;
                        }
                        if (msActionDrawEquilateralTriangle != null) {
                            HashMap<Object, Object> props = new HashMap<>();
                            if (toMovePointIndex == 0) {
                                props.put("start", pointF);
                            } else {
                                props.put("end", pointF);
                            }
                            msActionDrawEquilateralTriangle.doing(props);
                        }
                        break;
                    }
                    return true;
                }

                // In STATE_EQUILATERALTRIANGLE the same update is sent for the tracked pointer,
                // with no distance check.
                int size = event.getPointerCount();
                for (int i = 0; i < size; ++i) {
                    if (event.getPointerId(i) != firstDownFingerId) {
                        continue;
                    }
                    PointF pointF = new PointF(event.getX(i), event.getY(i));
                    if (msActionDrawEquilateralTriangle != null) {
                        HashMap<Object, Object> props = new HashMap<>();
                        if (toMovePointIndex == 0) {
                            props.put("start", pointF);
                        } else {
                            props.put("end", pointF);
                        }
                        msActionDrawEquilateralTriangle.doing(props);
                    }
                }
                return true;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // A triangle that passes the perimeter check is committed only in the none or
                // drawing states. In transform the action was already cleared by clearHistory, and
                // in erasure none was created. The tracking fields are reset in every case.
                if (!checkToInvalidateAction()) {
                    if (actionState == STATE_NONE || actionState == STATE_EQUILATERALTRIANGLE) {
                        finishAllAction();
                    }
                }
                msActionDrawEquilateralTriangle = null;
                firstDownFingerId = -1;
                firstDownPoint = null;
                // Only the transform and erasure states return false here.
                if (actionState == STATE_TRANSFORM || actionState == STATE_BACKHANDERASURE) {
                    actionState = STATE_NONE;
                    return false;
                } else {
                    actionState = STATE_NONE;
                    return true;
                }
            case MotionEvent.ACTION_POINTER_UP: {
                int upFingerId = event.getPointerId(event.getActionIndex());
                // In the none state, lifting the first finger discards the triangle. In the other
                // states it commits the triangle if it meets the perimeter rule. Either way
                // firstDownFingerId becomes -1, so moves of the remaining fingers no longer update
                // it.
                if (actionState == STATE_NONE) {
                    if (upFingerId == firstDownFingerId) {
                        clearHistory();
                    }
                } else {
                    if (upFingerId == firstDownFingerId) {
                        if (checkToInvalidateAction()) {
                            firstDownFingerId = -1;
                        } else {
                            if (msActionDrawEquilateralTriangle != null) {
                                finishAllAction();
                            }
                        }
                    }
                }
                return true;
            }
            default:
                return false;
        }
    }

    /**
     * Plain Euclidean distance: sqrt(dx² + dy²).
     */
    private float distance(PointF pointF, PointF pointF1) {
        float deltaX = pointF.x - pointF1.x;
        float deltaY = pointF.y - pointF1.y;
        return (float) Math.sqrt(deltaX * deltaX + deltaY * deltaY);
    }

    /**
     * Commits any triangle still pending and returns to the none state with both child gestures
     * disabled; the action reference itself is not cleared.
     */
    @Override
    public void start() {
        if (msActionDrawEquilateralTriangle != null) {
            msActionDrawEquilateralTriangle.end(null);
        }
        actionState = STATE_NONE;
        gestureErasureByBackHand.setEnable(false);
        gestureTransformAll.setEnable(false);
    }

    @Override
    public void stop() {
        // A triangle meeting the perimeter rule is committed; a shorter one is invalidated inside
        // the check. All tracking is then cleared so the next down starts fresh.
        super.stop();
        if (!checkToInvalidateAction()) {
            if (msActionDrawEquilateralTriangle != null) {
                msActionDrawEquilateralTriangle.end(null);
            }
        }
        msActionDrawEquilateralTriangle = null;
        firstDownFingerId = -1;
        firstDownPoint = null;
        actionState = STATE_NONE;
        gestureErasureByBackHand.setEnable(false);
        gestureTransformAll.setEnable(false);
    }
}
