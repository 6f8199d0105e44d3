/*
 * Draws a pentagon graphic from a single-finger drag, while a second finger or a back-of-hand
 * touch switches the sequence to a child transform or erasure gesture. onTouchEvent keeps the
 * phase in actionState. ACTION_DOWN builds the graphic and action in startDrawPentagonAction. Each
 * move of the first finger reshapes the pentagon through doing and marks drawing once the finger
 * is TOTRACESTATE_MINLENGTH from its down point, and lifting or cancelling either commits the
 * action with end or discards it with invalidate. checkToInvalidateAction, clearHistory and
 * finishAllAction share actionDrawPentagon and firstDownFingerId, and start and stop reset this
 * state and disable both child gestures.
 */
package com.gartanix.mswbframework.gesture;

import android.graphics.PointF;
import android.view.MotionEvent;

import com.gartanix.mswbframework.action.MSActionDrawPentagon;
import com.gartanix.mswbframework.action.MSActionType;
import com.gartanix.mswbframework.generator.MSActionAppGenerator;
import com.gartanix.mswbframework.generator.MSGraphicAppGenerator;
import com.gartanix.mswbframework.graphic.MSGraphicPentagon;
import com.gartanix.mswbframework.graphic.MSGraphicType;

import java.util.HashMap;
import java.util.Map;

public class MSGestureDrawPentagon extends MSGestureDrawShape{
    /**
     * Threshold used both for the first finger's travel from its down point and for the smallest
     * perimeter a pentagon needs to be kept.
     */
    private static final float TOTRACESTATE_MINLENGTH = 60f;

    /**
     * actionState values: NONE until the drag qualifies, PENTAGON while drawing, TRANSFORM after
     * an early second finger, and BACKHANDERASURE after a down accepted by checkIsHandRectErasure.
     */
    private static final int STATE_NONE = 0;
    private static final int STATE_PENTAGON = 1;
    private static final int STATE_TRANSFORM = 2;
    private static final int STATE_BACKHANDERASURE = 3;

    private int actionState = STATE_NONE;

    private MSActionDrawPentagon actionDrawPentagon;
    /**
     * Id of the pointer that started the pentagon, or -1 when there is none; only its coordinates
     * reshape the graphic.
     */
    private int firstDownFingerId = -1;
    private PointF firstDownPoint = null;
    /**
     * Shared across pentagons; each start overwrites its alpha and type entries.
     */
    private Map<String, Object> propsMap = new HashMap<>();

    private MSGestureErasureByBackHand gestureErasureByBackHand = new MSGestureErasureByBackHand();
    private MSGestureTransformAll gestureTransformAll;

    /**
     * Chooses the doing key: 0 means "start" and anything else means "end". It is reset to 0 on
     * down and set to 1 by every qualifying move.
     */
    private int toMovePointIndex = 0;

    public MSGestureDrawPentagon() {

        gestureErasureByBackHand.setEnable(false);

        gestureTransformAll = new MSGestureTransformAll();
        gestureTransformAll.setEnable(false);

        addChildGesture(gestureErasureByBackHand);
        addChildGesture(gestureTransformAll);
    }

    /**
     * Returns true when there is nothing to keep: no action, fewer than five points (which leaves
     * the action in place), or a perimeter below TOTRACESTATE_MINLENGTH, in which case the action
     * is invalidated and dropped. The modulo closes the loop, so i = 4 measures points[4] to
     * points[0]. Five sides of 10 give 50, under 60, and are discarded, while sides of 15 give 75
     * and are kept.
     */
    private boolean checkToInvalidateAction() {
        if (actionDrawPentagon == null) {
            return true;
        }
        PointF[] points = actionDrawPentagon.getGraphic().getPoints();
        if (points == null || points.length < 5) {
            return true;
        }
        float totalLength = 0;
        for (int i = 0; i < 5; ++i) {
            PointF p1 = points[i];
            PointF p2 = points[(i + 1) % 5];
            totalLength += PointF.length(p1.x - p2.x, p1.y - p2.y);
        }
        if (totalLength < TOTRACESTATE_MINLENGTH) {
            actionDrawPentagon.invalidate(null);
            actionDrawPentagon = null;
            return true;
        } else {
            return false;
        }
    }

    /**
     * Discards with invalidate, whereas finishAllAction commits with end; both clear the action
     * and the finger id even when no action exists.
     */
    private void clearHistory() {
        if (actionDrawPentagon != null) {
            actionDrawPentagon.invalidate(null);
        }
        actionDrawPentagon = null;
        firstDownFingerId = -1;
    }

    private void finishAllAction() {
        if (actionDrawPentagon != null) {
            actionDrawPentagon.end(null);
        }
        actionDrawPentagon = null;
        firstDownFingerId = -1;
    }

    private void startDrawPentagonAction(MotionEvent event) {
        toMovePointIndex = 0;

        // The action and the graphic each receive their own clone of the user info; the graphic is
        // styled from the big pen settings and added to the page before the action starts.
        actionDrawPentagon = (MSActionDrawPentagon) MSActionAppGenerator.generateAction(page, MSActionType.ACTION_DRAWPENTAGON, getUserInfo().clone());
        MSGraphicPentagon pentagon = (MSGraphicPentagon) MSGraphicAppGenerator.generateGraphic(MSGraphicType.TYPE_PENTAGON);
        propsMap.put("alpha", getBigPenAlpha());
        propsMap.put("type", getMsShapeTransparentType().getValue());
        pentagon.setStrokeColor(getBigPenColor());
        pentagon.setStrokeSize(getBigPenSize());
        pentagon.setStrokeSizeOrigin(getBigPenSizeOrigin());
        pentagon.modify(propsMap);
        pentagon.setUserInfo(getUserInfo().clone());
        page.getGraphicManager().addGraphic(pentagon);
        actionDrawPentagon.setGraphic(pentagon);

        HashMap<Object, Object> inputs = new HashMap<>();

        PointF start = new PointF(event.getX(), event.getY());
        pentagon.setNameLabelStartPointF(start.x, start.y);
        inputs.put("start" , start);
        // Start and end coincide, so the pentagon begins with zero size.
        inputs.put("end", new PointF(event.getX(), event.getY()));
        actionDrawPentagon.start(inputs);

        firstDownPoint = start;
        // For ACTION_DOWN the action index is 0, so this is the first pointer's id.
        firstDownFingerId = event.getPointerId(event.getActionIndex());
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        int actionIndex = event.getActionIndex();
        int actionId = event.getPointerId(actionIndex);

        // During a transform or erasure only up or cancel gets past here; every other event
        // returns false.
        if (actionState == STATE_TRANSFORM || actionState == STATE_BACKHANDERASURE) {
            if (action != MotionEvent.ACTION_UP && action != MotionEvent.ACTION_CANCEL) {
                return false;
            }
        }

        boolean canGoResult = true;
        // A back-of-hand down starts no pentagon and enables only the erasure child.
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

                // Clears the last sequence's finger and point before new ones are recorded.
                firstDownFingerId = -1;
                firstDownPoint = null;

                startDrawPentagonAction(event);
                return false;
            case MotionEvent.ACTION_POINTER_DOWN:
                // A second finger while still in NONE, before the drag passed the threshold,
                // invalidates the pending pentagon and enables the transform child. Otherwise the
                // state is PENTAGON, since the other states returned earlier, and drawing goes on.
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
                // Lifting the drawing finger discards the shape while still in NONE; during
                // PENTAGON the shape is committed when long enough and dropped otherwise.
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

                // checkToInvalidateAction runs first, so a too-short pentagon is dropped in any
                // state; a long-enough one is committed only in NONE or PENTAGON.
                if (!checkToInvalidateAction() && (actionState == STATE_NONE || actionState == STATE_PENTAGON)) {
                    finishAllAction();
                }

                actionDrawPentagon = null;
                firstDownFingerId = -1;
                firstDownPoint = null;

                // Closing a transform or erasure sequence returns false, while a normal drawing
                // ends with true.
                if (actionState == STATE_TRANSFORM || actionState == STATE_BACKHANDERASURE) {
                    canGoResult = false;
                }

                actionState = STATE_NONE;
                break;
            case MotionEvent.ACTION_MOVE:
                // Reshaping does not wait for the threshold: every move of the first finger is
                // sent to doing under "end". With the down point at (0,0), a move to (36,48) is 60
                // away and switches the state to PENTAGON, while a move to (30,40), 50 away, only
                // reshapes it.
                if ((actionState == STATE_NONE || actionState == STATE_PENTAGON)) {
                    toMovePointIndex = 1;

                    int count = event.getPointerCount();
                    for (int index = 0; index < count; ++index) {
                        int id = event.getPointerId(index);
                        if (id == firstDownFingerId) {
                            PointF p = new PointF(event.getX(index), event.getY(index));
                            if (actionState == STATE_NONE && firstDownPoint != null) {
                                if (PointF.length(firstDownPoint.x - p.x,firstDownPoint.y - p.y) >= TOTRACESTATE_MINLENGTH) {
                                    actionState = STATE_PENTAGON;
                                }
                            }
                            if (actionDrawPentagon != null) {
                                Map<String, Object> points = new HashMap<>();
                                if (toMovePointIndex == 0) {
                                    points.put("start", p);
                                } else {
                                    points.put("end", p);
                                }

                                actionDrawPentagon.doing(points);
                            }
                        }
                    }
                }
                break;
        }

        return canGoResult;
    }

    @Override
    public void start() {
        // A leftover action is committed without the perimeter check.
        if (actionDrawPentagon != null) {
            actionDrawPentagon.end(null);
        }

        actionState = STATE_NONE;

        gestureErasureByBackHand.setEnable(false);
        gestureTransformAll.setEnable(false);

    }

    @Override
    public void stop() {
        super.stop();

        // checkToInvalidateAction drops a too-short pentagon itself, so only a kept one reaches
        // end.
        if (!checkToInvalidateAction()) {
            if (actionDrawPentagon != null) {
                actionDrawPentagon.end(null);
            }
        }
        actionDrawPentagon = null;
        firstDownFingerId = -1;
        firstDownPoint = null;
        actionState = STATE_NONE;

        gestureErasureByBackHand.setEnable(false);
        gestureTransformAll.setEnable(false);
    }
}
