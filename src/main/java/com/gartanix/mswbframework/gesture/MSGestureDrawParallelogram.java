/*
 * Turns a single-finger drag into a quadrilateral drawn as a parallelogram on the page, while a
 * second finger or a back-of-hand touch hands the sequence to a child transform or erasure
 * gesture. onTouchEvent runs a small state machine in actionState. ACTION_DOWN creates the graphic
 * and action through startDrawParallelogramAction. Moves of the first finger past
 * TOTRACESTATE_MINLENGTH switch to drawing and feed points to the action, and lifting or
 * cancelling commits the action with end or discards it with invalidate. checkToInvalidateAction,
 * clearHistory and finishAllAction share actionDrawParallelogram and firstDownFingerId, and each
 * leaves the action null once it is ended or dropped. start and stop reset the same state and
 * disable both child gestures.
 */
package com.gartanix.mswbframework.gesture;

import android.graphics.PointF;
import android.view.MotionEvent;

import com.gartanix.mswbframework.action.MSActionDrawParallelogram;
import com.gartanix.mswbframework.action.MSActionType;
import com.gartanix.mswbframework.generator.MSActionAppGenerator;
import com.gartanix.mswbframework.generator.MSGraphicAppGenerator;
import com.gartanix.mswbframework.graphic.MSGraphicQuadrilateral;
import com.gartanix.mswbframework.graphic.MSGraphicType;

import java.util.HashMap;
import java.util.Map;

public class MSGestureDrawParallelogram extends MSGestureDrawShape{
    /**
     * Distance in touch coordinates used for two tests: how far the first finger must travel from
     * its down point before drawing begins, and the smallest perimeter a finished shape needs to
     * be kept.
     */
    private static final float TOTRACESTATE_MINLENGTH = 40.0f;

    /**
     * Values for actionState: NONE after a down with no qualifying drag yet, PARALLELOGRAM while
     * drawing, TRANSFORM after a second finger came down before drawing began, and BACKHANDERASURE
     * after a down accepted by checkIsHandRectErasure.
     */
    private static final int STATE_NONE = 0;
    private static final int STATE_PARALLELOGRAM = 1;
    private static final int STATE_TRANSFORM = 2;
    private static final int STATE_BACKHANDERASURE = 3;

    private int actionState = STATE_NONE;
    private MSActionDrawParallelogram actionDrawParallelogram;
    /**
     * Pointer id of the finger that started the shape, or -1 when no finger owns it; only that
     * pointer's coordinates drive the shape.
     */
    private int firstDownFingerId = -1;
    private PointF firstDownPoint = null;
    /**
     * Reused for every new graphic; each start overwrites the alpha and type entries before the
     * map is passed to modify.
     */
    private Map<String, Object> propsMap = new HashMap<>();

    private MSGestureErasureByBackHand gestureErasureByBackHand = new MSGestureErasureByBackHand();
    private MSGestureTransformAll gestureTransformAll;

    /**
     * Selects the key under which a move point is passed to doing: 0 sends "start" and any other
     * value sends "end"; startDrawParallelogramAction resets it to 0.
     */
    private int toMovePointIndex = 0;

    public MSGestureDrawParallelogram() {
        // Both children begin disabled; onTouchEvent enables one of them only when the touch
        // sequence turns into an erasure or a transform.
        gestureErasureByBackHand.setEnable(false);

        gestureTransformAll = new MSGestureTransformAll();
        gestureTransformAll.setEnable(false);

        addChildGesture(gestureErasureByBackHand);
        addChildGesture(gestureTransformAll);
    }

    /**
     * Returns true when there is no usable action: either none exists, or the perimeter A-B-C-D-A
     * is under TOTRACESTATE_MINLENGTH, in which case the action is also invalidated and dropped.
     * For example, corners (0,0), (10,0), (10,5), (0,5) give 10+5+10+5 = 30, which is below 40, so
     * the shape is discarded; a plain tap leaves all corners on one point, with perimeter 0.
     */
    private boolean checkToInvalidateAction() {
        if (actionDrawParallelogram == null) {
            return true;
        }
        PointF[] points = actionDrawParallelogram.getGraphic().getPoints();
        float ab = (new PointF(points[0].x - points[1].x, points[0].y - points[1].y)).length();
        float bc = (new PointF(points[1].x - points[2].x, points[1].y - points[2].y)).length();
        float cd = (new PointF(points[2].x - points[3].x, points[2].y - points[3].y)).length();
        float da = (new PointF(points[3].x - points[0].x, points[3].y - points[0].y)).length();
        float length = ab + bc + cd + da;
        if (length < TOTRACESTATE_MINLENGTH) {
            actionDrawParallelogram.invalidate(null);
            actionDrawParallelogram = null;
            return true;
        } else {
            return false;
        }
    }

    /**
     * Discards the pending action with invalidate, unlike finishAllAction, which commits it with
     * end.
     */
    private void clearHistory() {
        if (actionDrawParallelogram != null) {
            actionDrawParallelogram.invalidate(null);
            actionDrawParallelogram = null;
        }
        firstDownFingerId = -1;
    }

    private void finishAllAction() {
        if (actionDrawParallelogram != null) {
            actionDrawParallelogram.end(null);
            actionDrawParallelogram = null;
        }
        firstDownFingerId = -1;
    }

    private void startDrawParallelogramAction(MotionEvent event) {
        toMovePointIndex = 0;

        // The action and the graphic each get their own clone of the user info.
        actionDrawParallelogram = (MSActionDrawParallelogram) MSActionAppGenerator.generateAction(page, MSActionType.ACTION_DRAWPARALLELOGRAM, getUserInfo().clone());
        MSGraphicQuadrilateral graphic = (MSGraphicQuadrilateral) MSGraphicAppGenerator.generateGraphic(MSGraphicType.TYPE_QUADRILATERAL);
        propsMap.put("alpha", getBigPenAlpha());
        propsMap.put("type", getMsShapeTransparentType().getValue());
        graphic.setStrokeColor(getBigPenColor());
        graphic.setStrokeSizeOrigin(getBigPenSizeOrigin());
        graphic.setStrokeSize(getBigPenSize());
        graphic.setUserInfo(getUserInfo().clone());
        graphic.modify(propsMap);
        page.getGraphicManager().addGraphic(graphic);

        actionDrawParallelogram.setGraphic(graphic);

        HashMap<Object, Object> inputs = new HashMap<>();

        PointF start = new PointF(event.getX(), event.getY());
        graphic.setNameLabelStartPointF(start.x, start.y);
        inputs.put("start" , start);
        // Start and end are the same touch point, so the shape begins with zero size and changes
        // only once moves are fed to doing.
        inputs.put("end", new PointF(event.getX(), event.getY()));
        actionDrawParallelogram.start(inputs);

        firstDownPoint = start;
        // On ACTION_DOWN the action index is 0, so this records the first pointer's id.
        firstDownFingerId = event.getPointerId(event.getActionIndex());
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        int actionId = event.getPointerId(event.getActionIndex());

        // While a transform or back-of-hand erasure holds the sequence, every event except the
        // final up or cancel returns false here, so this gesture draws nothing until the sequence
        // ends.
        if (actionState == STATE_TRANSFORM || actionState == STATE_BACKHANDERASURE) {
            if (action != MotionEvent.ACTION_UP && action != MotionEvent.ACTION_CANCEL) {
                return false;
            }
        }

        boolean canGoResult = true;
        // A down that checkIsHandRectErasure accepts starts no shape; the erasure child is enabled
        // instead, and the state check above then rejects the later events.
        if (action == MotionEvent.ACTION_DOWN && checkIsHandRectErasure(event)) {

            gestureTransformAll.setEnable(false);
            gestureErasureByBackHand.setEnable(true);
            actionState = STATE_BACKHANDERASURE;

            return false;
        }
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                gestureErasureByBackHand.setEnable(false);
                gestureTransformAll.setEnable(false);
                actionState = STATE_NONE;

                // Clears the previous sequence's finger and point before
                // startDrawParallelogramAction records the new ones.
                firstDownFingerId = -1;
                firstDownPoint = null;

                startDrawParallelogramAction(event);

                return false;

            case MotionEvent.ACTION_POINTER_DOWN:
                // A second finger before the first has dragged past the threshold means a
                // transform: the pending shape is invalidated and the transform child enabled. In
                // the else branch the state can only be PARALLELOGRAM, because TRANSFORM and
                // BACKHANDERASURE returned early, so drawing continues.
                if (actionState == STATE_NONE) {

                    actionState = STATE_TRANSFORM;
                    gestureTransformAll.setEnable(true);
                    gestureErasureByBackHand.setEnable(false);
                    clearHistory();
                    canGoResult = false;

                } else {
                    canGoResult = true;
                }

                break;
            case MotionEvent.ACTION_POINTER_UP:
                // In NONE, lifting the drawing finger before it moved far enough discards the
                // shape. In PARALLELOGRAM the shape is committed if its perimeter is long enough
                // and dropped otherwise, and with firstDownFingerId reset the remaining fingers no
                // longer move it.
                if (actionState == STATE_NONE) {

                    if (actionId == firstDownFingerId) {
                        clearHistory();
                    }

                } else {
                    if (actionId == firstDownFingerId) {

                        if (checkToInvalidateAction()) {
                            firstDownFingerId = -1;
                        } else {
                            finishAllAction();
                        }
                    }

                    canGoResult = true;

                }
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                canGoResult = true;

                // checkToInvalidateAction runs first, so a too-short shape is invalidated whatever
                // the state; only a long-enough shape in NONE or PARALLELOGRAM is committed. The
                // fields are cleared afterwards in every case.
                if (!checkToInvalidateAction() && (actionState == STATE_NONE || actionState == STATE_PARALLELOGRAM)) {
                    finishAllAction();
                }

                actionDrawParallelogram = null;
                firstDownFingerId = -1;
                firstDownPoint = null;

                // Ending a transform or erasure sequence returns false, while an ordinary drawing
                // ends with true.
                if (actionState == STATE_TRANSFORM || actionState == STATE_BACKHANDERASURE) {
                    canGoResult = false;
                }
                actionState = STATE_NONE;
                break;

            case MotionEvent.ACTION_MOVE:
                // Only the first finger counts. With the down point at (100,100), a move to
                // (130,130) is about 42.4 away, which is at least 40, so drawing starts; the same
                // event then falls through to the block below and updates the shape.
                if (actionState == STATE_NONE && actionDrawParallelogram != null) {
                    int count = event.getPointerCount();
                    for (int index = 0; index < count; ++index) {
                        int id = event.getPointerId(index);
                        if (id == firstDownFingerId) {

                            PointF p = new PointF(event.getX(index), event.getY(index));
                            double tmpTotalLength = Math.hypot(p.x - firstDownPoint.x, p.y - firstDownPoint.y);

                            if (tmpTotalLength >= TOTRACESTATE_MINLENGTH) {
                                actionState = STATE_PARALLELOGRAM;
                            }

                            break;
                        }
                    }
                }
                // Moves before the threshold leave the shape as it was started.
                if (actionState == STATE_PARALLELOGRAM && actionDrawParallelogram != null) {
                    int count = event.getPointerCount();
                    for (int index = 0; index < count; ++index) {
                        int id = event.getPointerId(index);
                        if (id == firstDownFingerId) {
                            PointF p = new PointF(event.getX(index), event.getY(index));
                            Map<String, Object> points = new HashMap<>();
                            if (toMovePointIndex == 0) {
                                points.put("start", p);
                            } else {
                                points.put("end", p);
                            }

                            actionDrawParallelogram.doing(points);
                            break;
                        }
                    }
                }

                break;
        }
        return canGoResult;
    }

    @Override
    public void start() {
        // A leftover action from an earlier sequence is committed as it is, without the perimeter
        // check.
        if (actionDrawParallelogram != null) {
            actionDrawParallelogram.end(null);
        } 

        actionState = STATE_NONE;

        gestureErasureByBackHand.setEnable(false);
        gestureTransformAll.setEnable(false);
    }

    @Override
    public void stop() {
        // checkToInvalidateAction itself drops a too-short action, so only a kept one reaches end;
        // the reference is cleared below either way.
        super.stop();

        // 如果当前action不为空，且不需要rollback，则直接提交

        if (!checkToInvalidateAction()) {
            if (actionDrawParallelogram != null) {
                actionDrawParallelogram.end(null);
            }
        }
        actionDrawParallelogram = null;
        actionState = STATE_NONE;
        firstDownFingerId = -1;
        firstDownPoint = null;

        gestureErasureByBackHand.setEnable(false);
        gestureTransformAll.setEnable(false);

    }
}
