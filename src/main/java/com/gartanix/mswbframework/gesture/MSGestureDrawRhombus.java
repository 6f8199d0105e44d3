/*
 * Lets one finger draw a rhombus-type action backed by a quadrilateral graphic. A touch-down
 * creates the action and a zero-size graphic. Only after the first finger moves 40 units from its
 * down point does the shape follow it, receiving that finger's position as "end". Lifting commits
 * the shape if its perimeter reaches 40. A second finger before the threshold discards it and
 * enables the transform child, while a touch-down accepted by checkIsHandRectErasure enables the
 * back-hand erasure child. actionState and the first finger's id and point persist between calls,
 * and both child states skip all events except the closing up or cancel.
 */
package com.gartanix.mswbframework.gesture;

import android.graphics.PointF;
import android.view.MotionEvent;

import com.gartanix.mswbframework.action.MSActionDrawRhombus;
import com.gartanix.mswbframework.action.MSActionType;
import com.gartanix.mswbframework.generator.MSActionAppGenerator;
import com.gartanix.mswbframework.generator.MSGraphicAppGenerator;
import com.gartanix.mswbframework.graphic.MSGraphicQuadrilateral;
import com.gartanix.mswbframework.graphic.MSGraphicType;

import java.util.HashMap;
import java.util.Map;

public class MSGestureDrawRhombus extends MSGestureDrawShape {
    /**
     * STATE_NONE means the shape exists but is not yet following the finger, and STATE_RHOMBUS
     * means the 40-unit drag was reached. The last two states hand the sequence to a child
     * gesture.
     */
    private static final int STATE_NONE = 0;
    private static final int STATE_RHOMBUS = 1;
    private static final int STATE_TRANSFORM = 2;
    private static final int STATE_BACKHANDERASURE = 3;
    /**
     * Serves both as the drag distance that enters STATE_RHOMBUS and as the minimum perimeter a
     * shape needs to be kept.
     */
    private static final float TOTRACESTATE_MINLENGTH = 40;
    private MSActionDrawRhombus actionDrawRhombus;
    private int actionState = STATE_NONE;
    private int firstDownFingerId = -1;
    private PointF firstDownPoint = null;

    /**
     * Shared across shapes; each start overwrites its "alpha" and "type" keys.
     */
    private Map<String, Object> propsMap = new HashMap<>();
    /**
     * 0 sends "start" and any other value sends "end". It is set to 1 once STATE_RHOMBUS is
     * reached and reset to 0 by each new shape.
     */
    private int toMovePointIndex = 0;
    private MSGestureErasureByBackHand gestureErasureByBackHand = new MSGestureErasureByBackHand();
    private MSGestureTransformAll gestureTransformAll;

    /**
     * Both children begin disabled; onTouchEvent enables at most one of them at a time.
     */
    public MSGestureDrawRhombus(){
        gestureErasureByBackHand.setEnable(false);
        gestureTransformAll = new MSGestureTransformAll();
        gestureTransformAll.setEnable(false);
        addChildGesture(gestureErasureByBackHand);
        addChildGesture(gestureTransformAll);
    }

    //如果形状过小 会自动失效
    private boolean checkToInvalidateAction(){
        // Returns true when there is no shape, or when the sum of its four side lengths is under
        // 40; in that case the action is invalidated and dropped. Example: four sides of 9 give 36
        // and the shape is dropped, while sides of 10 give 40 and it is kept.
        if(actionDrawRhombus == null)
            return true;

        final PointF[] pp = actionDrawRhombus.getGraphic().getPoints();
        float length = 0;
        PointF l = null;
        l = new PointF(pp[0].x - pp[1].x, pp[0].y - pp[1].y);
        length += l.length();
        l = new PointF(pp[1].x - pp[2].x, pp[1].y - pp[2].y);
        length += l.length();
        l = new PointF(pp[2].x - pp[3].x, pp[2].y - pp[3].y);
        length += l.length();
        l = new PointF(pp[3].x - pp[0].x, pp[3].y - pp[0].y);
        length += l.length();
        if(length < TOTRACESTATE_MINLENGTH){
            actionDrawRhombus.invalidate(null);
            actionDrawRhombus = null;
            return true;
        }

        return false;
    }

    /**
     * Discards the current shape without committing it and unlinks the first finger.
     */
    private void clearHistory(){
        if(actionDrawRhombus != null){
            actionDrawRhombus.invalidate(null);
            actionDrawRhombus = null;
        }

        firstDownFingerId = -1;
    }

    /**
     * Commits the shape by ending its action, then forgets it and the first finger.
     */
    private void finishAllAction() {
        if (actionDrawRhombus != null) {
            actionDrawRhombus.end(null);
            actionDrawRhombus = null;
        }

        firstDownFingerId = -1;
    }

    /**
     * Pairs a rhombus action with a quadrilateral graphic that takes its stroke, alpha and
     * transparency type from the current pen settings.
     */
    private void startDrawRhombusAction(MotionEvent event){
        toMovePointIndex = 0;
        actionDrawRhombus = (MSActionDrawRhombus) MSActionAppGenerator.generateAction(page, MSActionType.ACTION_DRAWRHOMBUS, getUserInfo().clone());
        MSGraphicQuadrilateral rect = (MSGraphicQuadrilateral) MSGraphicAppGenerator.generateGraphic(MSGraphicType.TYPE_QUADRILATERAL);

        propsMap.put("alpha", getBigPenAlpha());
        propsMap.put("type", getMsShapeTransparentType().getValue());
        rect.setStrokeColor(getBigPenColor());
        rect.setStrokeSizeOrigin(getBigPenSizeOrigin());
        rect.setStrokeSize(getBigPenSize());
        rect.setUserInfo(getUserInfo().clone());
        rect.modify(propsMap);
        // The graphic is added to the page at touch-down, before any drag happens.
        page.getGraphicManager().addGraphic(rect);
        actionDrawRhombus.setGraphic(rect);
        HashMap<Object, Object> propsMap = new HashMap<>();
        PointF points = new PointF(event.getX(), event.getY());
        rect.setNameLabelStartPointF(points.x, points.y);
        propsMap.put("start", points);
        // start and end are equal, so the shape begins with zero size.
        propsMap.put("end", new PointF(event.getX(), event.getY()));
        actionDrawRhombus.start(propsMap);
        // firstDownPoint is the same PointF object that was passed as "start".
        firstDownPoint = points;
        firstDownFingerId = event.getPointerId(event.getActionIndex());
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {


        final int action = event.getActionMasked();
        final int index = event.getActionIndex();
        final int pointId = event.getPointerId(index);

        // While a child gesture is active, every event except up or cancel returns false
        // immediately.
        if(actionState == STATE_TRANSFORM || actionState == STATE_BACKHANDERASURE){
            if(action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL){

            }else{
                return false;
            }
        }

        if(action == MotionEvent.ACTION_DOWN){
            // A touch-down accepted by checkIsHandRectErasure goes to the erasure child, and no
            // shape is started.
            if(checkIsHandRectErasure(event)){
                gestureTransformAll.setEnable(false);
                gestureErasureByBackHand.setEnable(true);
                actionState = STATE_BACKHANDERASURE;
                return false;
            }
        }

        switch (action){
            case MotionEvent.ACTION_DOWN:
                // A plain touch-down resets leftover state before starting a new shape.
                gestureTransformAll.setEnable(false);
                gestureErasureByBackHand.setEnable(false);
                actionState = STATE_NONE;
                firstDownFingerId = -1;
                firstDownPoint = null;

                startDrawRhombusAction(event);
                return false;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // A large enough shape is committed from STATE_NONE or STATE_RHOMBUS; a small one
                // was already invalidated by the check.
                if(!checkToInvalidateAction()){
                    if(actionState == STATE_NONE){
                        finishAllAction();
                    }else if(actionState == STATE_RHOMBUS){
                        finishAllAction();
                    }
                }

                // Tracking fields are cleared whatever the branch above did.
                actionDrawRhombus = null;
                firstDownFingerId = -1;
                firstDownPoint = null;
                // Sequences handled by a child gesture end by returning false, with the state
                // reset to STATE_NONE.
                if(actionState == STATE_TRANSFORM || actionState == STATE_BACKHANDERASURE){
                    actionState = STATE_NONE;
                    return false;
                }

                actionState = STATE_NONE;
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                // A second finger before the threshold discards the shape and enables the
                // transform child. In STATE_RHOMBUS, extra fingers are ignored.
                if(actionState == STATE_NONE){
                    actionState = STATE_TRANSFORM;
                    gestureTransformAll.setEnable(true);
                    gestureErasureByBackHand.setEnable(false);

                    //清除历史
                    clearHistory();
                    return false;
                }
                return true;
            case MotionEvent.ACTION_POINTER_UP:
                // When the first finger lifts early, the shape is discarded. After the threshold
                // it is committed only if its perimeter reaches 40. Afterwards no pointer matches,
                // so moves do nothing.
                if(actionState == STATE_NONE){
                    if(pointId == firstDownFingerId){
                        //清除历史
                        clearHistory();
                    }
                }else{
                    if(pointId == firstDownFingerId){
                        if(checkToInvalidateAction()){
                            firstDownFingerId = -1;
                        }else{
                            finishAllAction();
                        }
                    }
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                // Before the threshold the shape does not move; this step only measures the first
                // finger's distance from its down point. Example: after a down at (50,50), a move
                // to (80,70) is about 36.1 away, while (80,80) is about 42.4 away and switches to
                // STATE_RHOMBUS.
                if(actionState == STATE_NONE && actionDrawRhombus != null){
                    final int pointerCount = event.getPointerCount();
                    for(int i = 0; i < pointerCount; i++){
                        final int id = event.getPointerId(i);
                        if(id == firstDownFingerId){
                            PointF currentPoint = new PointF(event.getX(i), event.getY(i));
                            final double length = Math.hypot(currentPoint.x - firstDownPoint.x, currentPoint.y - firstDownPoint.y);
                            if(length >= TOTRACESTATE_MINLENGTH){
                                actionState = STATE_RHOMBUS;
                            }
                            break;
                        }
                    }
                }

                // Also runs in the same event that crossed the threshold, so the shape jumps
                // straight to the finger. From then on, each move sends the first finger's
                // position as "end".
                if(actionState == STATE_RHOMBUS && actionDrawRhombus != null){
                    toMovePointIndex = 1;
                    final int cnt = event.getPointerCount();
                    for(int i = 0; i < cnt; i++){
                        final int id = event.getPointerId(i);
                        if(id == firstDownFingerId){
                            PointF currentPoint = new PointF(event.getX(i), event.getY(i));
                            //移动菱形
                            if(actionDrawRhombus != null){
                                Map<String, Object> propsMap = new HashMap<>();
                                if(toMovePointIndex == 0){
                                    propsMap.put("start", currentPoint);
                                }else{
                                    propsMap.put("end", currentPoint);
                                }
                                actionDrawRhombus.doing(propsMap);
                            }
                            break;
                        }
                    }
                }
                break;
        }

        return true;
    }

    @Override
    public void start() {
        // Ends any pending shape, returns to STATE_NONE and disables both children.
        if(actionDrawRhombus != null){
            actionDrawRhombus.end(null);
        }
        actionState = STATE_NONE;
        gestureErasureByBackHand.setEnable(false);
        gestureTransformAll.setEnable(false);
    }

    @Override
    public void stop() {
        // Commits a pending shape only if it passes the perimeter check, then resets all tracking
        // fields and disables both children.
        super.stop();

        if(!checkToInvalidateAction())
            if(actionDrawRhombus != null){
                actionDrawRhombus.end(null);
            }
        actionDrawRhombus = null;
        actionState = STATE_NONE;
        firstDownFingerId = -1;
        firstDownPoint = null;
        gestureErasureByBackHand.setEnable(false);
        gestureTransformAll.setEnable(false);
    }
}
