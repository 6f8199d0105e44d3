/*
 * Turns a one-finger drag into a quadrilateral shape on the page. A touch-down creates a draw
 * action and a zero-size quadrilateral graphic, moves of the first finger reshape it, and lifting
 * commits it unless its perimeter is under 40. A second finger before the drag covers 40 units
 * discards the shape and enables the whole-page transform child gesture. A touch-down that
 * checkIsHandRectErasure accepts enables the back-hand erasure child instead. actionState,
 * firstDownFingerId and firstDownPoint persist between onTouchEvent calls, and both child states
 * ignore every event except the final up or cancel.
 */
package com.gartanix.mswbframework.gesture;

import android.graphics.PointF;
import android.view.MotionEvent;

import com.gartanix.mswbframework.action.MSActionDrawRect;
import com.gartanix.mswbframework.action.MSActionType;
import com.gartanix.mswbframework.generator.MSActionAppGenerator;
import com.gartanix.mswbframework.generator.MSGraphicAppGenerator;
import com.gartanix.mswbframework.graphic.MSGraphicQuadrilateral;
import com.gartanix.mswbframework.graphic.MSGraphicType;

import java.util.HashMap;
import java.util.Map;

public class MSGestureDrawRect extends MSGestureDrawShape {
    private static final String TAG = "FGestureDrawRect";
    /**
     * STATE_NONE means a shape exists but the first finger has not yet moved 40 units, and
     * STATE_RECT means it has. The last two states mean a child gesture was enabled and this class
     * skips events until up or cancel.
     */
    private static final int STATE_NONE = 0;
    private static final int STATE_RECT = 1;
    private static final int STATE_TRANSFORM = 2;
    private static final int STATE_BACKHANDERASURE = 3;
    /**
     * Used twice: as the drag distance from the down point needed to enter STATE_RECT, and as the
     * minimum perimeter a finished shape must reach to be kept.
     */
    private static final float TOTRACESTATE_MINLENGTH = 40;
    private MSActionDrawRect actionDrawRect;
    private int actionState = STATE_NONE;
    /**
     * Pointer id of the finger that started the shape. -1 means no pointer matches, so moves
     * change nothing.
     */
    private int firstDownFingerId = -1;
    private PointF firstDownPoint = null;

    /**
     * Reused for every new shape; each start overwrites its "alpha" and "type" keys before passing
     * it to modify.
     */
    private Map<String, Object> propsMap = new HashMap<>();
    /**
     * Picks the key a move sends: 0 sends "start" and any other value sends "end". This class only
     * ever sets it to 0.
     */
    private int toMovePointIndex = 0;

    private MSGestureErasureByBackHand gestureErasureByBackHand;
    private MSGestureTransformAll gestureTransformAll;

    /**
     * Both children begin disabled, and onTouchEvent enables at most one of them at a time.
     */
    public MSGestureDrawRect() {
        gestureErasureByBackHand = new MSGestureErasureByBackHand();
        gestureErasureByBackHand.setEnable(false);
        gestureTransformAll = new MSGestureTransformAll();
        gestureTransformAll.setEnable(false);
        addChildGesture(gestureErasureByBackHand);
        addChildGesture(gestureTransformAll);
    }

    //如果形状过小 会自动失效
    private boolean checkToInvalidateAction(){
        // Returns true when nothing is left to commit: either no shape exists, or its perimeter
        // (the sum of the four side lengths) is under 40, in which case the action is invalidated
        // and dropped. Example: a 5 by 5 square gives 20 and is dropped, while a 10 by 10 square
        // gives exactly 40 and is kept. It reads the first four points returned by getPoints.
        if(actionDrawRect == null)
            return true;

        final PointF[] pp = actionDrawRect.getGraphic().getPoints();
        PointF l0 = new PointF(pp[0].x - pp[1].x, pp[0].y - pp[1].y);
        PointF l1 = new PointF(pp[1].x - pp[2].x, pp[1].y - pp[2].y);
        PointF l2 = new PointF(pp[2].x - pp[3].x, pp[2].y - pp[3].y);
        PointF l3 = new PointF(pp[3].x - pp[0].x, pp[3].y - pp[0].y);
        final float length = l0.length() + l1.length() + l2.length() + l3.length();
        if(length < TOTRACESTATE_MINLENGTH){
            actionDrawRect.invalidate(null);
            actionDrawRect = null;
            return true;
        }

        return false;
    }

    /**
     * Discards the current shape without committing it. Used when a second finger or an early lift
     * of the first finger aborts the drag.
     */
    private void clearHistory(){
        if(actionDrawRect != null){
            actionDrawRect.invalidate(null);
        }
        actionDrawRect = null;

        firstDownFingerId = -1;
    }

    /**
     * Commits the shape by ending its action, then forgets it. Callers run checkToInvalidateAction
     * first, so only shapes of sufficient size reach this.
     */
    private void finishAllAction(){
        if(actionDrawRect != null){
            actionDrawRect.end(null);
        }

        actionDrawRect = null;

        firstDownFingerId = -1;
    }

    /**
     * Begins a new shape at the touch point and records the finger that drives it.
     */
    private void startDrawRectAction(MotionEvent event){
        toMovePointIndex = 0;
        actionDrawRect = (MSActionDrawRect) MSActionAppGenerator.generateAction(page, MSActionType.ACTION_DRAWRECT, getUserInfo().clone());
        MSGraphicQuadrilateral rect = (MSGraphicQuadrilateral)MSGraphicAppGenerator.generateGraphic(MSGraphicType.TYPE_QUADRILATERAL);

        // Alpha and transparency type reach the graphic through modify; the stroke values use
        // direct setters.
        propsMap.put("alpha", getBigPenAlpha());
        propsMap.put("type", getMsShapeTransparentType().getValue());
        rect.setStrokeColor(getBigPenColor());
        rect.setStrokeSize(getBigPenSize());
        rect.setStrokeSizeOrigin(getBigPenSizeOrigin());
        rect.modify(propsMap);
        rect.setUserInfo(getUserInfo().clone());
        // The graphic is registered with the page at touch-down, before any drag happens.
        page.getGraphicManager().addGraphic(rect);

        actionDrawRect.setGraphic(rect);
        HashMap<Object, Object> propsMap = new HashMap<>();
        PointF points = new PointF(event.getX(), event.getY());
        rect.setNameLabelStartPointF(points.x, points.y);
        // start and end are the same point, so the shape begins with zero size and zero perimeter.
        propsMap.put("start", points);
        points = new PointF(event.getX(), event.getY());
        propsMap.put("end", points);
        actionDrawRect.start(propsMap);
        firstDownPoint = new PointF(event.getX(), event.getY());
        // getActionIndex gives the pointer that just went down; for ACTION_DOWN that is the only
        // pointer.
        firstDownFingerId = event.getPointerId(event.getActionIndex());

    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {
        final int action = event.getActionMasked();
        final int index = event.getActionIndex();
        final int pointId = event.getPointerId(index);

        // While a child gesture is active, only the closing up or cancel is processed; every other
        // event returns false at once.
        if(actionState == STATE_TRANSFORM || actionState == STATE_BACKHANDERASURE){
            if(action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL){

            }else{
                return false;
            }
        }

        if(action == MotionEvent.ACTION_DOWN){
            // A touch-down that checkIsHandRectErasure accepts goes to the erasure child, and no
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
                // A plain touch-down clears leftover state and child flags before starting a new
                // shape.
                gestureErasureByBackHand.setEnable(false);
                gestureTransformAll.setEnable(false);
                actionState = STATE_NONE;
                firstDownFingerId = -1;
                firstDownPoint = null;

                startDrawRectAction(event);
                return false;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // A large enough shape is committed from STATE_NONE or STATE_RECT. A small one has
                // already been invalidated inside checkToInvalidateAction. In the transform state,
                // clearHistory has already dropped the shape.
                if(!checkToInvalidateAction()){
                    if(actionState == STATE_NONE){
                        finishAllAction();
                    }else if(actionState == STATE_RECT){
                        finishAllAction();
                    }

                }

                // These fields are reset regardless of the branch above, so the next down starts
                // fresh.
                actionDrawRect = null;
                firstDownFingerId = -1;
                firstDownPoint = null;
                // A sequence that ran a child gesture ends by returning false, with this gesture
                // back in STATE_NONE.
                if(actionState == STATE_TRANSFORM || actionState == STATE_BACKHANDERASURE){
                    actionState = STATE_NONE;
                    return false;
                }

                actionState = STATE_NONE;
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                // A second finger before the 40-unit threshold discards the pending shape and
                // enables the transform child. Once in STATE_RECT, extra fingers are ignored and
                // the first finger keeps shaping.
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
                // Handles the first finger lifting while others stay down. Before the threshold
                // the shape is discarded; after it, the shape is committed only if its perimeter
                // reaches 40. Either way firstDownFingerId becomes -1, so later moves match no
                // pointer.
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
                            if(actionDrawRect != null){
                                actionDrawRect.end(null);
                                actionDrawRect = null;
                            }
                            firstDownFingerId = -1;
                        }
                    }
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                if(actionState == STATE_NONE){
                    // Only the first finger's pointer drives the shape. Example: after a down at
                    // (100,100), a move to (130,120) is about 36.1 away and stays in STATE_NONE,
                    // while a move to (130,130) is about 42.4 away and switches to STATE_RECT. The
                    // corner follows the finger in both cases.
                    final int pointerCount = event.getPointerCount();
                    for(int i = 0; i < pointerCount; i++) {
                        final int id = event.getPointerId(i);

                        if (id == firstDownFingerId) {
                            PointF currentPoint = new PointF(event.getX(i), event.getY(i));
                            double length = Math.hypot(currentPoint.x - firstDownPoint.x, currentPoint.y - firstDownPoint.y);
                            if(length >= TOTRACESTATE_MINLENGTH){
                                actionState = STATE_RECT;
                            }

                            //移动矩形
                            if(actionDrawRect != null){
                                Map<String, Object> propsMap = new HashMap<>();
                                // toMovePointIndex is 0 here, so the finger position is sent under
                                // "start".
                                if(toMovePointIndex == 0){
                                    propsMap.put("start", currentPoint);
                                }else{
                                    propsMap.put("end", currentPoint);
                                }
                                actionDrawRect.doing(propsMap);
                            }
                            break;
                        }
                    }
                }else{
                    // Reached only in STATE_RECT, because the child states returned earlier. The
                    // shape keeps following the first finger with no distance check.
                    final int pointerCount = event.getPointerCount();
                    for (int i = 0; i < pointerCount; i++) {
                        final int id = event.getPointerId(i);
                        if (id == firstDownFingerId) {
                            PointF currentPoint = new PointF(event.getX(i), event.getY(i));
                            //移动矩形
                            if(actionDrawRect != null){
                                Map<String, Object> propsMap = new HashMap<>();
                                if(toMovePointIndex == 0){
                                    propsMap.put("start", currentPoint);
                                }else{
                                    propsMap.put("end", currentPoint);
                                }
                                actionDrawRect.doing(propsMap);
                            }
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
        if(actionDrawRect != null){
            actionDrawRect.end(null);
        }
        actionState = STATE_NONE;
        gestureErasureByBackHand.setEnable(false);
        gestureTransformAll.setEnable(false);
    }

    @Override
    public void stop() {
        // Commits a pending shape only if it passes the perimeter check, then clears all tracking
        // fields and disables both children.
        super.stop();

        if(!checkToInvalidateAction())
            if(actionDrawRect != null){
                actionDrawRect.end(null);
            }
        actionDrawRect = null;
        firstDownFingerId = -1;
        firstDownPoint = null;
        actionState = STATE_NONE;
        gestureErasureByBackHand.setEnable(false);
        gestureTransformAll.setEnable(false);
    }
}
