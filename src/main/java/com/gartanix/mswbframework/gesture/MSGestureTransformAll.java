/*
 * Turns two-finger touches into a pan or zoom of the page viewport and records it as a
 * translate-all action. A second finger going down starts the transform state, creates and starts
 * the action once, snapshots every pointer and picks the two farthest apart as the drivers. Each
 * move compares the drivers' old and new positions. When MathUtils.getAngle of their displacements
 * falls in [0, MAX_TRANSFORM_ANGLE), the page pans by the average displacement; otherwise it zooms
 * about their midpoint in steps limited by SCALE_DELTA and the page-scale range. Lifting a driver
 * re-picks the pair, and UP or CANCEL ends the action and clears all state.
 */
package com.gartanix.mswbframework.gesture;

import android.graphics.Matrix;
import android.graphics.PointF;
import android.view.MotionEvent;

import com.gartanix.mswbframework.action.MSActionTranslateAll;
import com.gartanix.mswbframework.action.MSActionType;
import com.gartanix.mswbframework.generator.MSActionAppGenerator;
import com.gartanix.mswbframework.utils.MathUtils;
import com.gartanix.mswbframework.wbdrawer.MSAbstraceSurfaceViewDrawer;

import java.util.HashMap;
import java.util.Map;

public class MSGestureTransformAll extends MSGesture {
    private static final float MAX_SCALE = 3f;
    private static final float MAX_TRANSFORM_ANGLE = 45;
    private static final float MIN_SCALE = 0.3f;
    /**
     * SCALE_DELTA starts at SCALE_MAX_DELTA and is halved after each applied scale step, down to
     * SCALE_MIN_DELTA. It is static, so its current value is shared by all instances.
     */
    private static final float SCALE_MAX_DELTA = 30f;
    private static final float SCALE_MIN_DELTA = 5f;
    private static final int GESTURESTATE_NONE = 0;
    private static final int GESTURESTATE_TRANSFORM = 1;
    private static final String TAG = "MSGestureTransformAll";

    private MSActionTranslateAll actionTransformAll;
    /**
     * Holds the latest position of every pointer, keyed by pointer id. initPoints replaces its
     * contents on each POINTER_DOWN and MOVE.
     */
    private Map<Integer, PointF> currentPointMap = new HashMap<>();
    private static float SCALE_DELTA = SCALE_MAX_DELTA;
    private PointF lastTransPoint1, lastTransPoint2;
    /**
     * Reference pair for scaling. Distance changes are measured against these points until a scale
     * step is applied, so a slow pinch adds up until it passes SCALE_DELTA.
     */
    private PointF lastScalePoint1, lastScalePoint2;
    private int state = GESTURESTATE_NONE;
    /**
     * Reused on each move and reset first, so it holds only this event's delta, not a running
     * total.
     */
    private Matrix transformedMatrix = new Matrix();

    /**
     * Ids of the two pointers that drive the transform, or -1 when fewer than two are down.
     */
    private int usedPointFingerId1 = -1, usedPointFingerId2 = -1;

    /**
     * Clears the scale and translate references, then tries every pair and keeps the farthest one.
     * On a tie, the first pair found is kept.
     */
    private void calculateUsedPoint() {
        lastTransPoint1 = null;
        lastTransPoint2 = null;
        lastScalePoint1 = null;
        lastScalePoint2 = null;

        if (currentPointMap.size() <= 1) {
            usedPointFingerId1 = usedPointFingerId2 = -1;
            return;
        }

        // pick the two fingers that are farthest apart
        float maxDist = 0;
        Object[] fingerIdArray = currentPointMap.keySet().toArray();
        for (int i = 0; i < fingerIdArray.length; i++) {
            for (int j = i + 1; j < fingerIdArray.length; j++) {
                int fingerId1 = (int) fingerIdArray[i];
                int fingerId2 = (int) fingerIdArray[j];
                PointF p1 = currentPointMap.get(fingerId1);
                PointF p2 = currentPointMap.get(fingerId2);
                if (p1 == null || p2 == null) {
                    continue;
                }
                float dx = p1.x - p2.x;
                float dy = p1.y - p2.y;
                float dist = (float) Math.sqrt(dx * dx + dy * dy);
                if (dist > maxDist) {
                    maxDist = dist;
                    this.usedPointFingerId1 = fingerId1;
                    this.usedPointFingerId2 = fingerId2;
                }
            }
        }
    }

    /**
     * Drops the lifted pointer and re-picks the pair only if it was one of the two drivers,
     * resetting SCALE_DELTA for the new pair. With one pointer left, the ids become -1 and moves
     * are ignored until another finger goes down.
     */
    private void doPointUp(MotionEvent event) {
        int removePointActionIndex = event.getActionIndex();
        int removeFingerId = event.getPointerId(removePointActionIndex);
        currentPointMap.remove(removeFingerId);
        if (removeFingerId == usedPointFingerId1 || removeFingerId == usedPointFingerId2) {
            calculateUsedPoint();
            SCALE_DELTA = SCALE_MAX_DELTA;
        }
    }

    private void initPoints(MotionEvent event) {
        currentPointMap.clear();
        int fingureCount = event.getPointerCount();
        for (int i = 0; i < fingureCount; i++) {
            int fingerId = event.getPointerId(i);
            currentPointMap.put(fingerId, new PointF(event.getX(i), event.getY(i)));
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                // A new touch sequence clears all state. The event is not consumed, because the
                // break reaches return false.
                resetGesture();
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                if (state == GESTURESTATE_NONE) {
                    state = GESTURESTATE_TRANSFORM;
                }
                // The action is created and started once per gesture, and later fingers reuse it.
                // If generation yields null, points are still tracked but nothing is applied.
                if (actionTransformAll == null) {
                    actionTransformAll = (MSActionTranslateAll) MSActionAppGenerator.generateAction(page, MSActionType.ACTION_TRANSLATEALL, getUserInfo());
                    if (actionTransformAll != null) {
                        actionTransformAll.start(null);
                    }
                }
                initPoints(event);
                calculateUsedPoint();
                return true;
            case MotionEvent.ACTION_MOVE:
                if (state == GESTURESTATE_NONE) {
                    return true;
                }
                if (usedPointFingerId1 == -1 || usedPointFingerId2 == -1) {
                    return true;
                }
                if (event.getPointerCount() <= 1) {
                    return true;
                }
                // Old positions must be read before initPoints overwrites the map with this
                // event's positions.
                PointF oldP1 = currentPointMap.get(usedPointFingerId1);
                PointF oldP2 = currentPointMap.get(usedPointFingerId2);
                if (oldP1 == null || oldP2 == null) {
                    return true;
                }
                initPoints(event);
                PointF newP1 = currentPointMap.get(usedPointFingerId1);
                PointF newP2 = currentPointMap.get(usedPointFingerId2);
                if (newP1 == null || newP2 == null) {
                    return true;
                }
                // Displacement of each driver since the previous event.
                PointF pm1 = new PointF(newP1.x - oldP1.x, newP1.y - oldP1.y);
                PointF pm2 = new PointF(newP2.x - oldP2.x, newP2.y - oldP2.y);

                // fingers moving in roughly the same direction translate, otherwise scale
                double angle = MathUtils.getAngle(pm1, pm2);
                transformedMatrix.reset();
                // Example: displacements (10,4) and (6,0) translate by their average, (8,2).
                if (angle >= 0 && angle < MAX_TRANSFORM_ANGLE) {
                    SCALE_DELTA = SCALE_MAX_DELTA;
                    transformedMatrix.postTranslate((pm1.x + pm2.x) / 2, (pm1.y + pm2.y) / 2);
                } else {
                    // The first scale-branch move takes the pre-move positions as its reference.
                    if (lastScalePoint1 == null || lastScalePoint2 == null) {
                        lastScalePoint1 = oldP1;
                        lastScalePoint2 = oldP2;
                    }
                    float lastDist = MathUtils.getDistance(lastScalePoint1, lastScalePoint2);
                    float currentDist = MathUtils.getDistance(newP1, newP2);
                    if (lastDist == 0) {
                        return true;
                    }
                    if (currentDist == 0) {
                        return true;
                    }
                    // Example with SCALE_DELTA 30: lastDist 200 and currentDist 250 differ by 50,
                    // so SCALE_DELTA becomes 15 and scale = 250/215 ≈ 1.163, clamped to 1.15.
                    // Pinching to 150 instead gives 150/(200-15) ≈ 0.81, clamped to 0.9. Below the
                    // threshold the matrix stays identity.
                    if (Math.abs(lastDist - currentDist) > SCALE_DELTA) {
                        SCALE_DELTA /= 2;
                        if (SCALE_DELTA < SCALE_MIN_DELTA) {
                            SCALE_DELTA = SCALE_MIN_DELTA;
                        }
                        float scale;
                        if (currentDist < lastDist) {
                            float negative = lastDist - SCALE_DELTA;
                            scale = negative <= 0 ? 1 : currentDist / negative;
                        } else {
                            scale = currentDist / (lastDist + SCALE_DELTA);
                        }
                        if (scale > 1.15f) {
                            scale = 1.15f;
                        } else if (scale < 0.9f) {
                            scale = 0.9f;
                        }
                        // Keeps the page scale within MIN_SCALE..MAX_SCALE. At a current scale of
                        // 2.8, 2.8*1.15 = 3.22, so scale becomes 3/2.8 ≈ 1.071.
                        float multiplySacle = page.getCurrentScale() * scale;
                        if (multiplySacle > MAX_SCALE) {
                            scale = MAX_SCALE / page.getCurrentScale();
                        } else if (multiplySacle < MIN_SCALE) {
                            scale = MIN_SCALE / page.getCurrentScale();
                        }
                        transformedMatrix.setScale(scale, scale, (newP1.x + newP2.x) / 2, (newP1.y + newP2.y) / 2);

                        lastScalePoint1 = newP1;
                        lastScalePoint2 = newP2;
                    }
                }
                // The same delta matrix goes to the page viewport, the recorded action and the
                // overlay preview. In the below-threshold scale case it is identity.
                if (actionTransformAll != null) {
                    page.concatViewportTransform(transformedMatrix);
                    actionTransformAll.doing(transformedMatrix);
                    previewOverlayTransform(transformedMatrix);
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Ends the recorded action and clears all gesture state.
                stop();
                return true;
            case MotionEvent.ACTION_POINTER_UP:
                doPointUp(event);
                return true;
        }
        return false;
    }

    /**
     * Leaves actionTransformAll alone; stop() ends and drops it before calling this.
     */
    private void resetGesture() {
        state = GESTURESTATE_NONE;
        lastScalePoint1 = null;
        lastScalePoint2 = null;
        lastTransPoint1 = null;
        lastTransPoint2 = null;
        currentPointMap.clear();
        transformedMatrix.reset();
        usedPointFingerId1 = usedPointFingerId2 = -1;
    }

    @Override
    public void start() {

    }

    @Override
    public void stop() {
        if (actionTransformAll != null) {
            actionTransformAll.end(null);
            actionTransformAll = null;
        }
        resetGesture();
    }

    /**
     * Only surface-view drawers offer a selection overlay to preview on; other drawers are
     * skipped.
     */
    private void previewOverlayTransform(Matrix transformMatrix) {
        if (page == null || !(page.getDrawer() instanceof MSAbstraceSurfaceViewDrawer)) {
            return;
        }
        ((MSAbstraceSurfaceViewDrawer) page.getDrawer()).getSelectionOverlaySession().previewCanvasTransform(transformMatrix);
    }

}
