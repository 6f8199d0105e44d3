/*
 * Turns a one-finger drag on the page into an equilateral hexagon graphic. A second finger or a
 * detected palm instead hands the touch stream to a child transform gesture or a back-hand erasure
 * gesture. Touch down builds the action and its styled hexagon with start and end at the touch
 * point, and each move sends the tracked finger's position as the new end. Lifting that finger
 * commits the hexagon only when its perimeter reaches the minimum. actionState, firstDownFingerId
 * and the action are shared by the touch handler and the start/stop hooks, and each path that ends
 * a touch returns them to the idle values.
 */
package com.gartanix.mswbframework.gesture;

import android.graphics.PointF;
import android.view.MotionEvent;

import com.gartanix.mswbframework.action.MSActionDrawEquilateralHexagon;
import com.gartanix.mswbframework.action.MSActionType;
import com.gartanix.mswbframework.generator.MSActionAppGenerator;
import com.gartanix.mswbframework.generator.MSGraphicAppGenerator;
import com.gartanix.mswbframework.graphic.MSGraphicHexagon;
import com.gartanix.mswbframework.graphic.MSGraphicType;

import java.util.HashMap;
import java.util.Map;

public class MSGestureDrawEquilateralHexagon extends MSGestureDrawShape {

    private final static String TAG = "MSGestureDrawEquilateralHexagon";

    /**
     * Gesture states: NONE from touch down until the finger has moved far enough,
     * EQUILATERALHEXAGON while drawing, TRANSFORM after a second finger arrives in NONE, and
     * BACKHANDERASURE after a palm touch; the last two enable the matching child gesture.
     */
    private static final int STATE_NONE = 0;
    private static final int STATE_EQUILATERALHEXAGON = 1;
    private static final int STATE_TRANSFORM = 2;
    private static final int STATE_BACKHANDERASURE = 3;

    /**
     * Used twice: as the drag distance from the first down point that switches NONE to drawing,
     * and as the smallest total perimeter a hexagon may have and still be kept.
     */
    private static final float TOTRACESTATE_MINLENGTH = 60;

    private MSActionDrawEquilateralHexagon actionDrawEquilateralHexagon;

    private int actionState = STATE_NONE;

    /**
     * Pointer id of the finger that started the hexagon; -1 means no finger is tracked, so no
     * pointer in a move event can match it.
     */
    private int firstDownFingerId = -1;
    private PointF firstDownPoint = null;

    private MSGestureTransformAll gestureTransformAll;

    private MSGestureErasureByBackHand gestureErasureByBackHand;

    /**
     * Both child gestures start disabled, and onTouchEvent turns on at most one of them when it
     * leaves the drawing path.
     */
    public MSGestureDrawEquilateralHexagon() {
        this.gestureErasureByBackHand = new MSGestureErasureByBackHand();
        this.gestureErasureByBackHand.setEnable(false);
        this.gestureTransformAll = new MSGestureTransformAll();
        this.gestureTransformAll.setEnable(false);

        this.addChildGesture(this.gestureErasureByBackHand);
        this.addChildGesture(this.gestureTransformAll);
    }

    /**
     * Reused for every new hexagon; the alpha and type keys are overwritten on each call.
     */
    private Map<String, Object> propsMap = new HashMap<>();
    /**
     * Set to 0 at touch down and to 1 on every move, so moves replace the end point while the
     * start stays at the down point.
     */
    private int toMovePointIndex = 0;

    /**
     * Runs on touch down. The hexagon is added to the page's graphic manager and attached to the
     * action before start, with start and end both at the touch point, so it begins at zero size
     * and grows as the finger moves.
     */
    private void startDrawHexagonAction(MotionEvent paramMotionEvent) {
        toMovePointIndex = 0;
        this.actionDrawEquilateralHexagon = (MSActionDrawEquilateralHexagon) MSActionAppGenerator.generateAction(this.page, MSActionType.ACTION_DRAWEQUILATERALHEXAGON, this.getUserInfo().clone());

        // 设置 图像属性
        MSGraphicHexagon hexagon = (MSGraphicHexagon) MSGraphicAppGenerator.generateGraphic(MSGraphicType.TYPE_HEXAGON);
        hexagon.setUserInfo(getUserInfo().clone());
        propsMap.put("alpha", getBigPenAlpha());
        propsMap.put("type", getMsShapeTransparentType().getValue());
        hexagon.setStrokeColor(getBigPenColor());
        hexagon.setStrokeSize(getBigPenSize());
        hexagon.setStrokeSizeOrigin(getBigPenSizeOrigin());
        hexagon.modify(propsMap);
        this.page.getGraphicManager().addGraphic(hexagon);

        this.actionDrawEquilateralHexagon.setGraphic(hexagon);

        Map<String, Object> props = new HashMap<>();
        PointF startPoint = new PointF(paramMotionEvent.getX(), paramMotionEvent.getY());

        hexagon.setNameLabelStartPointF(startPoint.x, startPoint.y);
        props.put("start", startPoint);
        props.put("end", new PointF(paramMotionEvent.getX(), paramMotionEvent.getY()));
        this.actionDrawEquilateralHexagon.start(props);

        // Recorded so that the move threshold and the pointer matching in onTouchEvent measure
        // from this touch.
        this.firstDownPoint = new PointF(paramMotionEvent.getX(), paramMotionEvent.getY());
        this.firstDownFingerId = paramMotionEvent.getPointerId(paramMotionEvent.getActionIndex());
    }

    /**
     * Returns true when there is nothing to commit: either there is no action, or the hexagon's
     * perimeter is too short, in which case it is invalidated and dropped. The perimeter is the
     * sum of the six edge lengths from point i to point i+1, with point 5 wrapping back to point
     * 0. This indexes points 0 to 5, so the graphic's point array must hold at least six entries.
     */
    private boolean checkToInvalidateAction() {
        // 没有修改的可能直接不存贮该修改了
        if (this.actionDrawEquilateralHexagon == null) {
            return true;
        } else {
            // 周长过短则视为无效图形
            PointF[] Points = actionDrawEquilateralHexagon.getGraphic().getPoints();
            PointF a = new PointF(Points[0].x - Points[1].x, Points[0].y - Points[1].y);
            PointF b = new PointF(Points[1].x - Points[2].x, Points[1].y - Points[2].y);
            PointF c = new PointF(Points[2].x - Points[3].x, Points[2].y - Points[3].y);
            PointF d = new PointF(Points[3].x - Points[4].x, Points[3].y - Points[4].y);
            PointF e = new PointF(Points[4].x - Points[5].x, Points[4].y - Points[5].y);
            PointF f = new PointF(Points[5].x - Points[0].x, Points[5].y - Points[0].y);
            float length = a.length() + b.length() + c.length() + d.length() + e.length() + f.length();
            // Example: a regular hexagon with side 9 has a perimeter of 54, which is under 60, so
            // it is discarded; with side 10 the perimeter is exactly 60 and the hexagon is kept.
            if (length < TOTRACESTATE_MINLENGTH) {
                actionDrawEquilateralHexagon.invalidate(null);
                actionDrawEquilateralHexagon = null;
                return true;
            }
        }
        return false;
    }

    /**
     * Discards the in-progress hexagon through invalidate, where finishAllAction ends it and keeps
     * it.
     */
    private void clearHistory() {
        if (this.actionDrawEquilateralHexagon != null) {
            this.actionDrawEquilateralHexagon.invalidate(null);
        }
        this.actionDrawEquilateralHexagon = null;

        this.firstDownFingerId = -1;
    }

    /**
     * Commits the hexagon by ending its action, then forgets both the action and the tracked
     * finger.
     */
    private void finishAllAction() {
        if (this.actionDrawEquilateralHexagon != null) {
            this.actionDrawEquilateralHexagon.end(null);
        }
        this.actionDrawEquilateralHexagon = null;
        this.firstDownFingerId = -1;
    }

    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {
        int action = motionEvent.getActionMasked();
        int nowFingerIndex = motionEvent.getActionIndex();
        final int nowFingerID = motionEvent.getPointerId(nowFingerIndex);

        // While a child gesture owns the touch, events other than UP and CANCEL skip the drawing
        // logic and return false; UP and CANCEL always get through, so the state is reset when the
        // touch ends.
        if (!(this.actionState == STATE_TRANSFORM || this.actionState == STATE_BACKHANDERASURE) || (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)) {

            // 按下时检测到手掌，切换为手背擦除
            if (action == MotionEvent.ACTION_DOWN && this.checkIsHandRectErasure(motionEvent)) {
                // No draw action is started for this touch, so UP later finds nothing to commit.
                this.gestureTransformAll.setEnable(false);
                this.gestureErasureByBackHand.setEnable(true);
                this.actionState = this.STATE_BACKHANDERASURE;
                return false;
            }

            switch (action) {
                case MotionEvent.ACTION_DOWN: {
                    // Clears whatever an earlier touch left behind before the new hexagon action
                    // is built.
                    this.gestureErasureByBackHand.setEnable(false);
                    this.gestureTransformAll.setEnable(false);
                    this.actionState = STATE_NONE;
                    this.firstDownFingerId = -1;
                    this.firstDownPoint = null;

                    this.startDrawHexagonAction(motionEvent);

                    return false;
                }
                case MotionEvent.ACTION_MOVE: {
                    // 初始状态下，移动超过最小距离后进入画六边形状态
                    toMovePointIndex = 1; // 移动时更新终点
                    // Even before the threshold, the tracked finger updates the end point, so the
                    // hexagon grows on screen before the drawing state begins.
                    if (this.actionState == STATE_NONE) {
                        int pointCount = motionEvent.getPointerCount();
                        // 寻找触发动作的手指，然后尝试画六边形
                        for (int ii = 0; ii < pointCount; ii++) {
                            int id = motionEvent.getPointerId(ii);
                            if (id == this.firstDownFingerId) {
                                PointF toMovePoint = new PointF(motionEvent.getX(ii), motionEvent.getY(ii));
                                // 判断是否可以开始画图了
                                if (this.firstDownPoint != null && PointF.length(this.firstDownPoint.x - toMovePoint.x, this.firstDownPoint.y - toMovePoint.y) >= this.TOTRACESTATE_MINLENGTH) {
                                    // Example: a down at (0,0) followed by a move to (36,48) gives
                                    // a distance of 60, which meets the threshold and switches to
                                    // drawing.
                                    this.actionState = STATE_EQUILATERALHEXAGON;
                                }
                                if (this.actionDrawEquilateralHexagon != null) {
                                    // 生成数据
                                    Map<String, Object> props = new HashMap<>();
                                    if (toMovePointIndex == 0) {
                                        props.put("start", toMovePoint);
                                    } else {
                                        props.put("end", toMovePoint);
                                    }
                                    this.actionDrawEquilateralHexagon.doing(props);
                                }
                            }
                        }
                    }
                    // 当状态是画六边形时，绘制数据
                    if (this.actionState == STATE_EQUILATERALHEXAGON && this.actionDrawEquilateralHexagon != null) {
                        // 绘制正确的部分
                        int pointCount = motionEvent.getPointerCount();
                        // Only the finger that started the hexagon drives it; other pointers in
                        // the same event are ignored.
                        for (int i = 0; i < pointCount; i++) {
                            if (motionEvent.getPointerId(i) == firstDownFingerId) {
                                PointF toMovePoint = new PointF(motionEvent.getX(i), motionEvent.getY(i));
                                Map<String, Object> n_props = new HashMap<>();
                                if (toMovePointIndex == 0) {
                                    n_props.put("start", toMovePoint);
                                } else {
                                    n_props.put("end", toMovePoint);
                                }
                                this.actionDrawEquilateralHexagon.doing(n_props);
                            }
                        }
                    }
                    // Falls through to the shared return true after the switch.
                    break;
                }
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL: {

                    // The size check runs before the state test. In TRANSFORM the action was
                    // already cleared and in BACKHANDERASURE it was never created, so in those
                    // states the check simply returns true.
                    if (!this.checkToInvalidateAction()) {
                        if (this.actionState == STATE_NONE || this.actionState == STATE_EQUILATERALHEXAGON) {
                            this.finishAllAction();
                        }
                    }
                    // Cleared in every case, because by now the action has been ended, invalidated
                    // or was never created.
                    this.actionDrawEquilateralHexagon = null;
                    this.firstDownFingerId = -1;
                    // Child-owned touches return false and leave firstDownPoint set; the next
                    // ACTION_DOWN resets it before it is used again.
                    if (this.actionState == STATE_TRANSFORM || this.actionState == STATE_BACKHANDERASURE) {

                        this.actionState = STATE_NONE;
                        return false;
                    }
                    this.actionState = STATE_NONE;
                    this.firstDownPoint = null;
                    return true;
                }
                case MotionEvent.ACTION_POINTER_DOWN: {
                    // A second finger before the drag threshold turns the touch into a whole-page
                    // transform and discards the barely started hexagon; once drawing has begun,
                    // extra fingers are ignored.
                    if (this.actionState == STATE_NONE) {
                        this.actionState = STATE_TRANSFORM;
                        this.gestureTransformAll.setEnable(true);
                        this.gestureErasureByBackHand.setEnable(false);
                        this.clearHistory();
                        return false;
                    }
                    return true;
                }
                case MotionEvent.ACTION_POINTER_UP: {
                    // When the tracked finger lifts while other fingers stay down, the hexagon is
                    // discarded if the threshold was not yet reached. Otherwise it is committed if
                    // its perimeter reaches 60 and dropped if not. In each case firstDownFingerId
                    // becomes -1, so moves of the remaining fingers draw nothing.
                    if (this.actionState == STATE_NONE && nowFingerID == this.firstDownFingerId) {
                        this.clearHistory();
                    } else if (nowFingerID == this.firstDownFingerId) {
                        if (this.checkToInvalidateAction()) {
                            this.firstDownFingerId = -1;
                        } else {
                            this.finishAllAction();
                        }
                    }
                    return true;
                }
            }
            return true;
        }
        return false;
    }

    @Override
    public void start() {
        // Ends any action still held, returns to STATE_NONE and turns both child gestures off.
        if (this.actionDrawEquilateralHexagon != null) {
            this.actionDrawEquilateralHexagon.end(null);
        }
        this.actionState = STATE_NONE;
        this.gestureErasureByBackHand.setEnable(false);
        this.gestureTransformAll.setEnable(false);
    }

    @Override
    public void stop() {
        // A hexagon still in progress when the gesture stops is kept only if its perimeter passes
        // checkToInvalidateAction; every field is then reset whichever way that check went.
        super.stop();
        if (!this.checkToInvalidateAction()) {
            if (this.actionDrawEquilateralHexagon != null) {
                this.actionDrawEquilateralHexagon.end(null);
            }
        }
        this.actionDrawEquilateralHexagon = null;
        this.firstDownFingerId = -1;
        this.firstDownPoint = null;
        this.actionState = STATE_NONE;
        this.gestureErasureByBackHand.setEnable(false);
        this.gestureTransformAll.setEnable(false);
    }
}
