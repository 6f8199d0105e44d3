/*
 * Turns a one-finger drag on the page into a circle graphic. A second finger or a detected palm
 * instead hands the touch stream to a child transform gesture or a back-hand erasure gesture.
 * Touch down creates the draw action and its styled circle, and moves feed the tracked finger's
 * position to that action. Lifting that finger commits the circle only when its radius reaches the
 * minimum. actionState, firstDownFingerId and actionDrawCircle are shared by the touch handler and
 * the start/stop hooks, and each path that ends a touch returns them to the idle values.
 */
package com.gartanix.mswbframework.gesture;

import android.graphics.PointF;
import android.view.MotionEvent;

import com.gartanix.mswbframework.action.MSActionDrawCircle;
import com.gartanix.mswbframework.action.MSActionType;
import com.gartanix.mswbframework.generator.MSActionAppGenerator;
import com.gartanix.mswbframework.generator.MSGraphicAppGenerator;
import com.gartanix.mswbframework.graphic.MSGraphicCircle;
import com.gartanix.mswbframework.graphic.MSGraphicType;

import java.util.HashMap;
import java.util.Map;

public class MSGestureDrawCircle extends MSGestureDrawShape {
    private final static String TAG="FGestureDrawCircle";

    /**
     * Gesture states: NONE from touch down until the finger has moved far enough, CIRCLE while
     * drawing, TRANSFORM after a second finger arrives in NONE, and BACKHANDERASURE after a palm
     * touch; the last two enable the matching child gesture.
     */
    private static final int STATE_NONE=0;
    private static final int STATE_CIRCLE=1;
    private static final int STATE_TRANSFORM=2;
    private static final int STATE_BACKHANDERASURE=3;

    /**
     * Used twice: as the drag distance from the first down point that switches NONE to CIRCLE, and
     * as the smallest radius a circle may have and still be kept.
     */
    private static final float TOTRACESTATE_MINLENGTH=10;
    private MSActionDrawCircle actionDrawCircle;
    private int actionState=STATE_NONE;

    /**
     * Pointer id of the finger that started the circle; -1 means no finger is tracked, so no
     * pointer in a move event can match it.
     */
    private int firstDownFingerId=-1;
    private PointF firstDownPoint=null;

    private MSGestureTransformAll gestureTransformAll;
    private MSGestureErasureByBackHand gestureErasureByBackHand;
    /**
     * Both child gestures start disabled, and onTouchEvent turns on at most one of them when it
     * leaves the drawing path.
     */
    public MSGestureDrawCircle(){
        gestureErasureByBackHand=new MSGestureErasureByBackHand();
        gestureErasureByBackHand.setEnable(false);
        gestureTransformAll=new MSGestureTransformAll();
        gestureTransformAll.setEnable(false);
        addChildGesture(gestureErasureByBackHand);
        addChildGesture(gestureTransformAll);
    }

    /**
     * Reused for every new circle; the alpha and type keys are overwritten on each call, so values
     * from an earlier pen setting do not carry over.
     */
    private Map<String, Object> propsMap = new HashMap<>();
    private int toMovePointIndex = 0;

    /**
     * Runs on touch down. The circle is added to the page's graphic manager and attached to the
     * action before start, and start and end are both the touch point, giving a zero-size circle
     * that later moves grow.
     */
    private void startDrawCircleAction(MotionEvent paramMotionEvent) {
        toMovePointIndex = 0;
        // 打开了新的动作
        actionDrawCircle = (MSActionDrawCircle) MSActionAppGenerator.generateAction(page, MSActionType.ACTION_DRAWCIRCLE, getUserInfo().clone());
        // 设置 图像属性
        MSGraphicCircle circle = (MSGraphicCircle) MSGraphicAppGenerator.generateGraphic(MSGraphicType.TYPE_CIRCLE);
        circle.setUserInfo(getUserInfo().clone());
        propsMap.put("alpha", getBigPenAlpha());
        propsMap.put("type", getMsShapeTransparentType().getValue());
        circle.setStrokeColor(getBigPenColor());
        circle.setStrokeSize(getBigPenSize());
        circle.setStrokeSizeOrigin(getBigPenSizeOrigin());
        circle.modify(propsMap);
        page.getGraphicManager().addGraphic(circle);
        actionDrawCircle.setGraphic(circle);

        Map<String, Object> props = new HashMap<>();
        PointF startPoint = new PointF(paramMotionEvent.getX(), paramMotionEvent.getY());

        circle.setNameLabelStartPointF(startPoint.x, startPoint.y);
        props.put("start", startPoint);
        props.put("end", new PointF(paramMotionEvent.getX(), paramMotionEvent.getY()));
        actionDrawCircle.start(props);

        // Recorded so that the move threshold and the pointer matching in onTouchEvent measure
        // from this touch.
        firstDownPoint = new PointF(paramMotionEvent.getX(), paramMotionEvent.getY());
        firstDownFingerId = paramMotionEvent.getPointerId(paramMotionEvent.getActionIndex());
    }

    /**
     * Returns true when there is nothing to commit: either there is no action, or the circle's
     * radius is under 10, in which case the circle is invalidated and dropped. For example, a
     * radius of 7 discards the circle, while a radius of 12 leaves the action for the caller to
     * end.
     */
    private boolean checkToInvalidateAction() {
        // 没有修改的可能直接不存贮该修改了
        if ( actionDrawCircle== null) {
            return true;
        } else {
            if (actionDrawCircle.getGraphic().getRadius() < TOTRACESTATE_MINLENGTH) {
                actionDrawCircle.invalidate(null);
                actionDrawCircle = null;
                return true;
            }
        }
        return false;
    }

    /**
     * Discards the in-progress circle through invalidate, where finishAllAction ends it and keeps
     * it.
     */
    private void clearHistory() {
        if ( actionDrawCircle!= null) {
            actionDrawCircle.invalidate(null);
        }
        actionDrawCircle = null;
        firstDownFingerId=-1;
    }

    /**
     * Commits the circle by ending its action, then forgets both the action and the tracked
     * finger.
     */
    private void finishAllAction() {
        if (actionDrawCircle != null) {
            actionDrawCircle.end(null);
        }
        actionDrawCircle = null;
        firstDownFingerId=-1;
    }

    @Override
    public void start() {
        if (actionDrawCircle!= null) {
            actionDrawCircle.end(null);
        }
        actionState=STATE_NONE;
        gestureErasureByBackHand.setEnable(false);
        gestureTransformAll.setEnable(false);
    }

    @Override
    public void stop(){
        // A circle still in progress when the gesture stops is kept only if
        // checkToInvalidateAction finds it large enough; every field is then reset whichever way
        // that check went.
        super.stop();
        if (!checkToInvalidateAction()) {
            if ( actionDrawCircle!= null) {
                actionDrawCircle.end(null);
            }
        }
        actionDrawCircle=null;
        firstDownFingerId=-1;
        firstDownPoint=null;
        actionState=STATE_NONE;
        gestureErasureByBackHand.setEnable(false);
        gestureTransformAll.setEnable(false);

    }

    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {
        int action = motionEvent.getActionMasked();
        int nowFingerIndex = motionEvent.getActionIndex();
        final int nowFingerID = motionEvent.getPointerId(nowFingerIndex);

        // While a child gesture owns the touch, events other than UP and CANCEL skip the drawing
        // logic and return false; UP and CANCEL always get through, so the state is reset when the
        // touch ends.
        if (!(actionState == STATE_TRANSFORM || actionState == STATE_BACKHANDERASURE) || (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)) {
            // 按下时检测到手掌，切换为手背擦除
            if (action == MotionEvent.ACTION_DOWN && checkIsHandRectErasure(motionEvent)) {
                // No draw action is started for this touch, so UP later finds nothing to commit.
                gestureTransformAll.setEnable(false);
                gestureErasureByBackHand.setEnable(true);
                actionState = STATE_BACKHANDERASURE;
                return false;
            }

            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    // Clears whatever an earlier touch left behind before the new circle action is
                    // built.
                    gestureErasureByBackHand.setEnable(false);
                    gestureTransformAll.setEnable(false);
                    actionState = STATE_NONE;
                    firstDownFingerId = -1;
                    firstDownPoint = null;

                    this.startDrawCircleAction(motionEvent);

                    return false;
                case MotionEvent.ACTION_MOVE:
                    // 初始状态下，移动超过最小距离后进入画圆状态
                    if (actionState == STATE_NONE) {
                        int pointCount = motionEvent.getPointerCount();
                        // 寻找触发动作的手指，然后尝试画圆
                        for (int ii = 0; ii < pointCount; ii++) {
                            int id = motionEvent.getPointerId(ii);
                            if (id == firstDownFingerId) {
                                final PointF toMovePoint = new PointF(motionEvent.getX(ii), motionEvent.getY(ii));
                                // 判断是否可以开始画图了
                                if (firstDownPoint != null && PointF.length(firstDownPoint.x - toMovePoint.x, firstDownPoint.y - toMovePoint.y) >= TOTRACESTATE_MINLENGTH) {
                                    // Example: a down at (0,0) followed by a move to (6,8) gives a
                                    // distance of 10, which meets the threshold and switches to
                                    // drawing.
                                    actionState = STATE_CIRCLE;
                                }
                                if ( actionDrawCircle!= null) {
                                    // 生成数据
                                    Map<String, Object> props = new HashMap<>();
                                    if (toMovePointIndex == 0) {
                                        props.put("start", toMovePoint);
                                    } else {
                                        props.put("end", toMovePoint);
                                    }
                                    actionDrawCircle.doing(props);
                                }
                            }
                        }
                    }

                    // 当状态是画圆时，绘制数据
                    if (actionState == STATE_CIRCLE && actionDrawCircle != null) {
                        motionEvent.getHistorySize();
                        int pointCount = motionEvent.getPointerCount();

                        // Only the finger that started the circle drives it; other pointers in the
                        // same event are ignored.
                        for (int p= 0; p< pointCount; p++) {
                            if (motionEvent.getPointerId(p) == firstDownFingerId) {
                                PointF toMovePoint = new PointF(motionEvent.getX(p), motionEvent.getY(p));
                                Map<String, Object> n_props = new HashMap<>();
                                if (toMovePointIndex == 0) {
                                    n_props.put("start", toMovePoint);
                                } else {
                                    n_props.put("end", toMovePoint);
                                }
                                actionDrawCircle.doing(n_props);
                            }
                        }
                    }
                    return true;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    // A circle reaching UP in STATE_NONE or STATE_CIRCLE is committed only if its
                    // radius reaches 10. In the other two states the action was already discarded or never
                    // created.
                    if (actionState == STATE_NONE || actionState == STATE_CIRCLE) {
                        // checkToInvalidateAction both tests the circle and discards it when it is
                        // too small, so finishAllAction runs only for a circle that passed.
                        if (!checkToInvalidateAction()) {
                            this.finishAllAction();
                        }
                    }
                    // Cleared in every case, because by now the action has been ended, invalidated
                    // or was never created.
                    actionDrawCircle = null;
                    firstDownFingerId = -1;
                    firstDownPoint = null;
                    // Returns false when this touch belonged to a child gesture and true when it
                    // was a drawing touch.
                    if (actionState == STATE_TRANSFORM || actionState == STATE_BACKHANDERASURE) {

                        actionState = STATE_NONE;
                        return false;
                    }
                    actionState = STATE_NONE;
                    return true;
                case MotionEvent.ACTION_POINTER_DOWN:
                    // A second finger before the drag threshold turns the touch into a whole-page
                    // transform and discards the barely started circle; once drawing has begun,
                    // extra fingers are ignored.
                    if (actionState == STATE_NONE) {
                        actionState = STATE_TRANSFORM;
                        gestureTransformAll.setEnable(true);
                        gestureErasureByBackHand.setEnable(false);
                        clearHistory();

                        return false;
                    }

                    return true;
                case MotionEvent.ACTION_POINTER_UP:
                    // When the tracked finger lifts while other fingers stay down, the circle is
                    // discarded if the threshold was not yet reached. Otherwise it is committed if
                    // its radius reaches 10 and dropped if not. In each case firstDownFingerId
                    // becomes -1, so moves of the remaining fingers draw nothing.
                    if (actionState == STATE_NONE && nowFingerID == firstDownFingerId) {
                        this.clearHistory();
                    } else if(nowFingerID == firstDownFingerId) {
                        if (checkToInvalidateAction()) {
                            firstDownFingerId = -1;
                        } else {
                            this.finishAllAction();
                        }
                    }
                    return true;
                // Other action types are consumed without changing state.
                default:
                    return true;
            }
        }

        return false;
    }
}
