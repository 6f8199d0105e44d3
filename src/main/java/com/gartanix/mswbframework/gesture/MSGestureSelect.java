/*
 * Lets the user select graphics on a page by dragging, then move, scale or rotate the selection
 * through its handles, while a second finger hands control to a whole-page transform child
 * gesture. onTouchEvent routes each event by the outer gestureState. On ACTION_DOWN it tries the
 * selected-state processor first when a selection exists, and falls back to the unselected
 * processor; later events go to whichever processor holds an active transform. Both inner
 * processors share the outer selectAction field and the page: the unselected one creates the
 * MSActionSelect, and selectedGraphics turns its result into an MSGraphicSelected box; the
 * selected one creates one MSActionTransformGraphic per drag and feeds it matrices. Registered
 * listeners are told when the selection appears, disappears, hides, shows, moves or acts.
 */
package com.gartanix.mswbframework.gesture;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;

import com.gartanix.mswbframework.action.MSActionSelect;
import com.gartanix.mswbframework.action.MSActionTransformGraphic;
import com.gartanix.mswbframework.action.MSActionType;
import com.gartanix.mswbframework.generator.MSActionAppGenerator;
import com.gartanix.mswbframework.graphic.MSGraphic;
import com.gartanix.mswbframework.graphic.MSGraphicPic;
import com.gartanix.mswbframework.graphic.MSGraphicSelected;
import com.gartanix.mswbframework.graphic.MSGraphicType;
import com.gartanix.mswbframework.log.MSWBLogType;
import com.gartanix.mswbframework.log.MSWBLogger;
import com.gartanix.mswbframework.wbdrawer.MSAbstraceSurfaceViewDrawer;
import com.gartanix.mswbframework.wbdrawer.MSSelectionOverlaySession;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MSGestureSelect extends MSGesture {
    private static final String TAG = "MSGestureEdit";
    /**
     * Handle size values; the constructor fixes them at 30 and 5, and selectedGraphics copies them
     * into each new selection box.
     */
    private float circleLength;
    private float circleRadius;
    private Context context;
    private float angleDelta = 0f;
    private float newRot = 0f;
    private MSActionSelect selectAction = null;
    /**
     * Bound to the main looper, so callbacks posted after an overlay transform finishes rebuild
     * the box and notify listeners on the UI thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Outer state machine: EDIT is the resting state, TRANSFORMALL lasts from a second finger
     * landing until UP or CANCEL, and the three button states swallow events from a button press
     * until UP.
     */
    private final static int GESTURESTATE_EDIT = 0;

    private final static int GESTURESTATE_SELECTEDGRAPHIC = 1;

    private final static int GESTURESTATE_SELECTEDANDTRNASFORM = 2;
    private final static int GESTURESTATE_TRANSFORMALL = 3;
    private final static int GESTURESTATE_DELETEDGRAPHIC = 4;   // 在删除按钮上点击down
    private final static int GESTURESTATE_COPYEDGRAPHIC = 5;    // 在复制按钮上点击down
    private final static int GESTURESTATE_OTHER = 6;
    /**
     * Reset to EDIT on every ACTION_DOWN that reaches the DOWN branch and by stop().
     */
    private int gestureState = GESTURESTATE_EDIT;
    /**
     * Whole-page transform gesture; onTouchEvent enables it only for the TRANSFORMALL phase and
     * disables it on each fresh DOWN.
     */
    private MSGestureTransformAll gestureTransformAll;

    private MSSelectedTouchProcess selectedTouchProcess = new MSSelectedTouchProcess();
    private MSUnSelectedTouchProcess unSelectedTouchProcess = new MSUnSelectedTouchProcess();
    /**
     * Kept free of duplicates and nulls by setSelectedListener; each selection change is broadcast
     * to every entry in insertion order.
     */
    private List<MSGestureSelectListener> gestureSelectListener = new ArrayList<>();
    /**
     * Set by the edge-midpoint handles (7, 8, 11, 12) during scaling and cleared only in
     * finishActionVisualState, so it stays true for the rest of that drag.
     */
    boolean isMidpoint = false;

    public float getCircleLength() {
        return circleLength;
    }

    public float getCircleRadius() {
        return circleRadius;
    }

    public MSGestureSelect(Context context) {
        gestureTransformAll = new MSGestureTransformAll();
        gestureTransformAll.setEnable(true);
        this.context = context;
        this.circleLength = 30;
        this.circleRadius = 5;

        // Registers the whole-page transform gesture as a child of this gesture; its enabled flag
        // is what onTouchEvent toggles.
        addChildGesture(gestureTransformAll);

    }

    /**
     * Returns the box's tilt by measuring, at corner 6, the signed angle between a vertical
     * reference point 10 px above it and corner 0. The scale code rotates by this value to bring
     * the box back to an axis-aligned frame before measuring the drag, and rotates by its negation
     * afterwards.
     */
    private double calculateGraphicRotateAngle() {
        MSGraphicSelected selectedUI = (MSGraphicSelected) selectAction.getSelectUI();
        PointF p1 = selectedUI.getCornerPoint(0);
        PointF p2 = selectedUI.getCornerPoint(6);
        PointF p3 = new PointF(p2.x, p2.y - 10);
        return -getRotateAngle(p3, p1, p2);
    }

    /**
     * Sums getMemSize of picture graphics only and accepts the copy when the sum fits the page's
     * remaining bitmap budget. Example: max 100, current 60, pictures 30 gives 30 <= 40, so true;
     * pictures 50 gives false. An empty list sums to 0.
     */
    private boolean checkCopyIsOK(List<MSGraphic> list) {
        long totalMemSize = 0;
        for (int i = 0; i < list.size(); i++) {
            MSGraphic graphic = list.get(i);
            if (graphic.getType() == MSGraphicType.TYPE_PIC) {
                totalMemSize += ((MSGraphicPic) graphic).getMemSize();
            }
        }

        MSWBLogger.d(MSWBLogType.WB_CORE, TAG, "legacy_log_d", "total mem:::::::::" + totalMemSize);

        return (totalMemSize <= ((page.getMaxBitmapMemSize() - page.getCurrentBitmapMemSize())));
    }

    /**
     * Returns the current selection or null; onTouchEvent uses it to decide whether the selected
     * processor sees the DOWN.
     */
    private MSActionSelect checkHasSelectAction() {
        if (selectAction == null) {
            return null;
        }

        return selectAction;
    }

    private float distance4PointF(PointF p1, PointF p2) {
        float disX = p2.x - p1.x;
        float disY = p2.y - p1.y;
        return (float) Math.sqrt(disX * disX + disY * disY);
    }

    /**
     * Angle in degrees of the line from pointer 1 to pointer 0, via atan2; the event must carry at
     * least two pointers.
     */
    private float getDegree(MotionEvent event) {
        double delta_x = (event.getX(0) - event.getX(1));
        double delta_y = (event.getY(0) - event.getY(1));
        double radians = Math.atan2(delta_y, delta_x);
        return (float) Math.toDegrees(radians);
    }

    /**
     * Example: Math.PI / 2 gives 90.
     */
    public static double radianToDegree(double angle) {
        return angle * 180.0 / Math.PI;
    }

    /**
     * Recomputes the union of all non-null graphic bounds into the existing box without creating a
     * new one or notifying listeners. An empty list leaves the box untouched; if every bound is
     * null, a null rect is set.
     */
    private void updateSelectedGraphics() {
        if (selectAction == null) {
            return;
        }

        if (selectAction.getSelectUI() == null) {
            return;
        }

        List<MSGraphic> list = selectAction.getSelectedGraphics();

        RectF selectedRect = null;
        if (list.size() > 0) {
            for (MSGraphic item : list) {
                if (item == null) {
                    continue;
                }

                RectF bound = item.getBound();
                if (bound == null) {
                    continue;
                }

                if (selectedRect == null) {
                    selectedRect = new RectF(bound);
                } else {
                    selectedRect.union(bound);
                }
            }

            MSGraphicSelected msGraphicSelected = (MSGraphicSelected) selectAction.getSelectUI();
            msGraphicSelected.setSelectedRect(selectedRect);

        }
    }

    /**
     * Runs when a selection drag ends. With at least one graphic it builds a new box around the
     * union of bounds, attaches it to the action, adds it to the graphic manager so it is drawn,
     * and fires onSelected. With none it drops the action and fires onUnSelect with null.
     */
    private void selectedGraphics() {
        if (selectAction == null) {
            return;
        }

        List<MSGraphic> list = selectAction.getSelectedGraphics();

        RectF selectedRect = null;
        if (list.size() > 0) {
            for (MSGraphic item : list) {
                if (item == null) {
                    continue;
                }

                RectF bound = item.getBound();
                if (bound == null) {
                    continue;
                }

                if (selectedRect == null) {
                    selectedRect = new RectF(bound);
                } else {
                    selectedRect.union(bound);
                }
            }

            MSGraphicSelected selectedUI = new MSGraphicSelected();
            selectedUI.setCircleRadius(circleRadius);
            selectedUI.setCircleLength(circleLength);
            selectedUI.setSelectedRect(selectedRect);

            selectAction.setSelectedUI(selectedUI);
            // Called only after the box is attached, so the action already has its UI when it
            // enters the selected state.
            selectAction.selected();

            // 添加到UI层对象管理器
            page.getGraphicManager().addGraphic(selectedUI);

            // 通知监听者
            for (MSGestureSelectListener l : gestureSelectListener) {
                l.onSelected(selectAction, this);
            }

        } else {
            // Clearing the field makes the next DOWN skip the selected processor and start a fresh
            // selection.
            selectAction = null;
            for (MSGestureSelectListener l : gestureSelectListener) {
                l.onUnSelect(null, this);
            }
        }
    }

    /**
     * Removes the box from the graphic manager, ends and unselects the action, and notifies
     * listeners before the field is cleared, so listeners still receive the old action. Does
     * nothing when nothing is selected.
     */
    public void unSelectedAll() {
        if (selectAction != null) {
            // 删除ui
            if (selectAction.getSelectUI() != null) {
                page.getGraphicManager().removeGraphic(selectAction.getSelectUI());
            }

            selectAction.end(null);
            selectAction.unSelect();

            for (MSGestureSelectListener l : gestureSelectListener) {
                l.onUnSelect(selectAction, this);
            }

            selectAction = null;
        }
    }

    /**
     * Unlike unSelectedAll, it neither ends nor unselects the action; it only removes the box,
     * notifies listeners and drops the reference.
     */
    public void clearSelectionAfterOverlayDelete() {
        if (selectAction != null) {
            if (selectAction.getSelectUI() != null) {
                page.getGraphicManager().removeGraphic(selectAction.getSelectUI());
            }

            for (MSGestureSelectListener l : gestureSelectListener) {
                l.onUnSelect(selectAction, this);
            }

            selectAction = null;
        }
    }

    /**
     * Returns the graphic only when exactly one graphic is selected, it is TYPE_NEWNOTE and the
     * point hits it, tested as a zero-length segment from the point to itself. A non-null
     * selectAction is required.
     */
    public MSGraphic checkClickGraphicNote(float x, float y) {
        List<MSGraphic> graphicList = selectAction.getSelectedGraphics();
        if (graphicList.size() == 1) {
            MSGraphic graphic = graphicList.get(0);
            if (graphic.getType() == MSGraphicType.TYPE_NEWNOTE) {
                if (graphic.intersect(new PointF(x, y), new PointF(x, y))) {
                    return graphic;
                } else {
                    MSWBLogger.e(MSWBLogType.WB_ERROR, "dev", "legacy_log_e", "failed intersect point:::::::::::::::::::::::::");
                }
            }
        }
        return null;
    }

    /**
     * Returns false, so the grid check in the selected processor's DOWN never short-circuits and
     * the button checks always run.
     */
    public boolean checkClickGridAddOrDelete(float x, float y) {
        return false;
    }


    /**
     * Signed angle at o from p1 to p2 in degrees. The size comes from the law of cosines; the sign
     * comes from the cross product of (p1 - o) and (p2 - o). Example: o=(0,0), p1=(10,0),
     * p2=(0,10) gives l1=l3=10 and l2²=200, so cos=0 and the angle is 90; the cross product 100 is
     * positive, so the result is +90, the same direction Matrix.setRotate turns on screen. A
     * zero-length arm returns 0.
     */
    public double getRotateAngle(PointF p1, PointF p2, PointF o) {
        double cos;
        float angle;
        // 计算出余弦值
        double l1 = distance4PointF(o, p1);// o到p1的距离
        double l2 = distance4PointF(p1, p2);// p1到p2的距离
        double l3 = distance4PointF(o, p2);// o到p2的距离
        if (l1 == 0 || l3 == 0) {
            return 0;
        }
        cos = (l1 * l1 + l3 * l3 - l2 * l2) / (2 * l1 * l3);// 已经计算得到余弦值
        // Rounding can push cos just outside [-1, 1], where acos would return NaN.
        if (cos >= 1) {
            cos = 1f;
        } else if (cos <= -1) {
            cos = -1f;
        }

        // 余弦值转换为角度
        angle = (float) radianToDegree(Math.acos(cos));
        // 判断正负
        PointF p1_o = new PointF(p1.x - o.x, p1.y - o.y);
        PointF p2_o = new PointF(p2.x - o.x, p2.y - o.y);

        // A negative cross product means p2 lies on the other side of the o-p1 line, so the angle
        // is negated.
        float zero = p1_o.x * p2_o.y - p1_o.y * p2_o.x;
        if (zero < 0f) {
            angle = -angle;
        }

        return angle;
    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {


        final int action = event.getActionMasked();

        // During a whole-page transform every event is returned unhandled so the child gesture
        // takes it; UP or CANCEL returns to EDIT and disables the child.
        if (gestureState == GESTURESTATE_TRANSFORMALL) {
            if (action != MotionEvent.ACTION_UP && action != MotionEvent.ACTION_CANCEL) {
                return false;
            }

            gestureState = GESTURESTATE_EDIT;
            gestureTransformAll.setEnable(false);
            return false;
        } else if (gestureState == GESTURESTATE_DELETEDGRAPHIC || gestureState == GESTURESTATE_COPYEDGRAPHIC || gestureState == GESTURESTATE_OTHER) {
            if (action == MotionEvent.ACTION_UP) {
                gestureState = GESTURESTATE_EDIT;
            }

            return true;
        } else if (gestureState == GESTURESTATE_TRANSFORMALL) {
            if (action == MotionEvent.ACTION_UP) {
                gestureState = GESTURESTATE_EDIT;
            }

            return false;
        } else if ((action == MotionEvent.ACTION_POINTER_DOWN) && (gestureState == GESTURESTATE_EDIT || gestureState == GESTURESTATE_SELECTEDGRAPHIC)) {
            gestureState = GESTURESTATE_TRANSFORMALL;
            gestureTransformAll.setEnable(true);
            unSelectedAll();

            if (selectedTouchProcess != null) {
                selectedTouchProcess.stop();
            }

            if (unSelectedTouchProcess != null) {
                unSelectedTouchProcess.stop();
            }

            return false;
        } else if (action == MotionEvent.ACTION_DOWN) {
            gestureTransformAll.setEnable(false);
            gestureState = GESTURESTATE_EDIT;

            boolean ret = false;
            if (checkHasSelectAction() != null) {
                ret = selectedTouchProcess.onTouchEvent(event);
            }

            if (!ret) {
                ret = unSelectedTouchProcess.onTouchEvent(event);
            }

            return ret;
        } else {
            if (selectedTouchProcess.isInTransformAction()) {
                return selectedTouchProcess.onTouchEvent(event);
            } else { // 非选中状态
                return unSelectedTouchProcess.onTouchEvent(event);
            }
        }
    }


    /**
     * Null and already-registered listeners are ignored, so each listener is called at most once
     * per event.
     */
    public void setSelectedListener(MSGestureSelectListener l) {
        if (l != null) {
            if (!gestureSelectListener.contains(l)) {
                gestureSelectListener.add(l);
            }
        }
    }


    public void removeSelectedListener(MSGestureSelectListener l) {
        gestureSelectListener.remove(l);
    }

    /**
     * Replaces the reference only; no box is added or removed and no listener is notified.
     */
    public void setSelectAction(MSActionSelect selectAction) {
        this.selectAction = selectAction;
    }

    /**
     * Removes the old box and restores the old graphics through the graphic manager before
     * switching to the new action; the new action's box is not added here.
     */
    public void replaceSelectActionWithoutSurfaceFlush(MSActionSelect newSelectAction) {
        if (selectAction != null) {
            page.getGraphicManager().removeGraphic(selectAction.getSelectUI());
            page.getGraphicManager().restoreFromFront(selectAction.getSelectedGraphics());
        }

        selectAction = newSelectAction;
    }

    /**
     * Called on every rotate move, so beginRotate and onHide repeat for each MOVE event;
     * selectAction must be non-null.
     */
    public void startAction() {
        MSGraphicSelected graphicSelected = (MSGraphicSelected) selectAction.getSelectUI();
        if (graphicSelected != null) {
            graphicSelected.beginRotate();
        }
        for (MSGestureSelectListener l : gestureSelectListener) {
            l.onHide(selectAction, this);
        }
    }

    /**
     * Clears the drag's visual state first, then shows the controls for the current selection.
     */
    public void endAction() {
        finishActionVisualState();
        showActionControls(selectAction);
    }

    /**
     * isMidpoint is cleared before the box check, so it resets even when there is no box.
     */
    private void finishActionVisualState() {
        if (selectAction == null) {
            return;
        }

        MSGraphicSelected graphicSelected = (MSGraphicSelected) selectAction.getSelectUI();
        isMidpoint = false;
        if (graphicSelected == null) {
            return;
        }
        graphicSelected.endRotate();
    }

    /**
     * Also used from a deferred callback, so it shows controls only if the selection captured at
     * that time is still the current one.
     */
    private void showActionControls(MSActionSelect expectedSelectAction) {
        if (selectAction == null || selectAction != expectedSelectAction) {
            return;
        }

        for (MSGestureSelectListener l : gestureSelectListener) {
            l.onShow(selectAction, this);
        }
    }

    /**
     * Fired on every MOVE while a transform is active, before the transform itself is applied.
     */
    public void onAction() {
        for (MSGestureSelectListener l : gestureSelectListener) {
            l.onAction(selectAction, this);
        }
    }

    @Override
    public void start() {
    }

    /**
     * Unselecting first means the selected processor's stop only has the transform action left to
     * end.
     */
    @Override
    public void stop() {
        super.stop();
        unSelectedAll();

        if (selectedTouchProcess != null) {
            selectedTouchProcess.stop();
        }

        if (unSelectedTouchProcess != null) {
            unSelectedTouchProcess.stop();
        }

        gestureTransformAll.setEnable(false);
        gestureState = GESTURESTATE_EDIT;
    }

    /**
     * 处理选中状态下的手势
     */
    class MSSelectedTouchProcess {
        private static final float SCALE_MIN_DELTA = 5;
        private static final float SCALE_MAX_DELTA = 30;
        private static final float MAX_TRANSFORM_ANGLE = 45f;

        private float SCALE_DELTA = SCALE_MAX_DELTA;

        /**
         * Non-null from a DOWN on a handle until UP, CANCEL or rotate-finger lift; the outer
         * onTouchEvent routes non-DOWN events here only while it is set.
         */
        private MSActionTransformGraphic activeAction = null;  // 移动、缩放、旋转Action
        /**
         * Last known position per pointer id; initPoints rebuilds it after each move, so each MOVE
         * computes a delta from the previous event rather than from the DOWN.
         */
        private Map<Integer, PointF> currentPointMap = new HashMap<Integer, PointF>();  // 缓存ACTION UP之前的点
        /**
         * Reused for each incremental transform and reset before every use.
         */
        private Matrix matrix = new Matrix();

        private PointF lastScalePoint1 = null;
        private PointF lastScalePoint2 = null;

        /**
         * Result of checkTransformState: -1 outside the box, 0 for the body (move), 1 to 12 for
         * scale handles and 16 for the rotate handle, as read below.
         */
        private int selectedGestureState = -1; // 当前手势状态
        private PointF unSelectFirstDownPoint = new PointF();
        private long firstDownPointId = -1;
        private long firstDownPointTime = -1;

        /**
         * Ids of the two pointers farthest apart, or -1 when fewer than two pointers are tracked.
         */
        private int usedPointFingerId1 = -1;
        private int usedPointFinterId2 = -1;

        /**
         * Pointer that pressed the rotate handle; rotation follows only this pointer.
         */
        private int rorateFinterId = -1;

        private MSSelectedTouchProcess() {

        }

        public void start() {

        }

        /**
         * Ends both the selection held by the outer gesture and any transform in progress, leaving
         * the matrix identity.
         */
        public void stop() {
            if (selectAction != null) {
                selectAction.end(null);
                selectAction.unSelect();
                selectAction = null;
            }

            if (activeAction != null) {
                selectedGestureState = -1;
                activeAction.end(null);
                activeAction = null;

                matrix.reset();
            }
        }

        /**
         * Compares each unordered pair once: the inner counter skips entries up to the outer one.
         * Example: fingers at (0,0), (3,4) and (10,0) give distances 5, 10 and about 8.06, so the
         * first and third are chosen. Both loops iterate the same unmodified map, so their orders
         * match.
         */
        private void calculateUsedPoint() {
            float maxDis = 0;
            int i = 0;
            int j = 0;
            PointF p1, p2;

            lastScalePoint1 = null;
            lastScalePoint2 = null;

            if (currentPointMap.size() <= 1) {
                usedPointFingerId1 = -1;
                usedPointFinterId2 = -1;
                return;
            }

            // 找出距离最远的两个手指
            for (Map.Entry<Integer, PointF> entry1 : currentPointMap.entrySet()) {
                p1 = entry1.getValue();
                j = 0;
                for (Map.Entry<Integer, PointF> entry2 : currentPointMap.entrySet()) {
                    if (j <= i) {
                        j++;
                        continue;
                    }

                    p2 = entry2.getValue();

                    p2 = new PointF((p1.x - p2.x), (p1.y - p2.y));
                    if (maxDis < p2.length()) {
                        maxDis = p2.length();

                        usedPointFingerId1 = entry1.getKey();
                        usedPointFinterId2 = entry2.getKey();
                    }

                    j++;
                }

                i++;
            }
        }

        /**
         * Drops the lifted pointer and, if it was part of the tracked pair, picks a new pair from
         * the remaining pointers.
         */
        private void doPointUp(MotionEvent event) {
            int fingerId = event.getPointerId(event.getActionIndex());
            currentPointMap.remove(fingerId);

            if (fingerId == usedPointFingerId1 || fingerId == usedPointFinterId2) {
                calculateUsedPoint();

                SCALE_DELTA = 30;
            }
        }

        private void doingWithCopyClick() {

        }

        /**
         * Replaces the map with a snapshot of every pointer in the event, keyed by pointer id.
         */
        private void initPoints(MotionEvent event) {
            currentPointMap.clear();

            int count = event.getPointerCount();
            int fingerId;
            for (int i = 0; i < count; i++) {
                fingerId = event.getPointerId(i);
                currentPointMap.put(fingerId, new PointF(event.getX(i), event.getY(i)));
            }
        }

        public boolean isInTransformAction() {
            return (activeAction != null);
        }

        /**
         * The box is read before the switch, so selectAction must be non-null on entry.
         */
        public boolean onTouchEvent(MotionEvent event) {
            int action = (event.getAction() & MotionEvent.ACTION_MASK);
            int pointerCount = 0;
            float currentX = 0;
            float currentY = 0;
            int fingerId = -1;
            PointF lastPoint, currentPoint;
            MSGraphicSelected graphicSelected = (MSGraphicSelected) selectAction.getSelectUI();
            switch (action) {
                // Order matters: grid check, then buttons (0 delete, 1 copy, 2 other), then the
                // transform hit test. A button press sets an outer state that swallows the rest of
                // the touch.
                case MotionEvent.ACTION_DOWN: {
                    currentPoint = new PointF(event.getX(), event.getY());
                    firstDownPointId = event.getPointerId(event.getActionIndex());
                    firstDownPointTime = System.currentTimeMillis();
                    unSelectFirstDownPoint = new PointF(event.getX(), event.getY());

                    if (selectAction != null) {
                        boolean isClickGridAdd_Delete = checkClickGridAddOrDelete(event.getX(), event.getY());
                        if (isClickGridAdd_Delete) {
                            return true;
                        }

                        int clickedState = selectAction.checkButtonClick(currentPoint);

                        // The selection is dropped immediately; the state keeps the lift from
                        // reaching anything else.
                        if (clickedState == 0) { // 点击在删除按钮上
                            unSelectedAll();
                            gestureState = GESTURESTATE_DELETEDGRAPHIC;
                            return true;
                        } else if (clickedState == 1) { // 复制
                            doingWithCopyClick();
                            gestureState = GESTURESTATE_COPYEDGRAPHIC;
                            return true;
                        } else if (clickedState == 2) { // 防止穿透
                            gestureState = GESTURESTATE_OTHER;
                            return true;
                        }

                        selectedGestureState = selectAction.checkTransformState(currentPoint);

                        // Outside the box: the selection is dropped and false is returned, so the
                        // outer gesture passes this DOWN to the unselected processor.
                        if (selectedGestureState == -1) {
                            gestureState = GESTURESTATE_EDIT;
                            unSelectedAll();
                            return false;
                        } else {
                            lastScalePoint1 = null;
                            lastScalePoint2 = null;

                            currentPointMap.clear();

                            usedPointFingerId1 = -1;
                            usedPointFinterId2 = -1;
                            // One transform action per drag, typed NONE until a MOVE picks
                            // translate, scale or rotate; it shares the selection's graphics and
                            // box.
                            activeAction = (MSActionTransformGraphic) MSActionAppGenerator.generateAction(page, MSActionType.ACTION_TRANSFORMGRAPHIC, getUserInfo());
                            activeAction.setTransformType(MSActionTransformGraphic.TransformType.NONE);
                            activeAction.setSelectedGraphics(selectAction.getSelectedGraphics());
                            activeAction.setSelectedUI(selectAction.getSelectUI());
                            activeAction.start(null);

                            // Seeds the previous-position map so the first MOVE has a reference
                            // point.
                            initPoints(event);

                            rorateFinterId = event.getPointerId(event.getActionIndex());
                            return true;
                        }
                    } else {
                        return false;
                    }
                }
                // With a surface-view drawer the overlay session may defer completion; when it
                // does, the visual state is finished now and rebuilding the box and showing the
                // controls happen in the posted callback. Otherwise endAction shows the controls
                // immediately.
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL: {
                    int fid = event.getPointerId(event.getActionIndex());
                    selectedGestureState = -1;
                    if (activeAction != null) {
                        boolean finishOverlayTransform = runAfterOverlayTransformFinished();
                        if (finishOverlayTransform) {
                            finishActionVisualState();
                        }
                        activeAction.end(null);
                        activeAction = null;

                        matrix.reset();
                        if (!finishOverlayTransform) {
                            endAction();
                        }
                    } else {
                        endAction();
                    }
                    return true;
                }
                // Refreshes the snapshot and the farthest-apart pair when another finger lands.
                case MotionEvent.ACTION_POINTER_DOWN: {
                    initPoints(event);
                    calculateUsedPoint();
                    return true;
                }
                // Lifting any extra finger re-shows the controls; lifting the rotating finger also
                // ends the rotation, so later moves are ignored.
                case MotionEvent.ACTION_POINTER_UP: {
                    fingerId = event.getPointerId(event.getActionIndex());
                    doPointUp(event);

                    endAction();
                    // 旋转的手指抬起时结束旋转
                    if (selectedGestureState == 16 && fingerId == rorateFinterId) {
                        selectedGestureState = -1; // 当前手势状态
                        if (activeAction != null) {
                            activeAction.end(null);
                            activeAction = null;
                        }
                    }

                    doPointUp(event);
                    return true;
                }
                // Without a transform action the MOVE is not claimed.
                case MotionEvent.ACTION_MOVE: {
                    pointerCount = event.getPointerCount();

                    if (activeAction == null) {
                        return false;
                    }

                    onAction();


                    // 旋转
                    if (selectedGestureState == 16) {
                        for (int i = 0; i < pointerCount; i++) {
                            int pointerID = event.getPointerId(i);
                            if (pointerID == rorateFinterId && currentPointMap.containsKey(pointerID)) {
                                lastPoint = currentPointMap.get(rorateFinterId);

                                currentPoint = new PointF(event.getX(i), event.getY(i));

                                PointF center = activeAction.getCenter();

                                float curAuge = (float) getRotateAngle(lastPoint, currentPoint, center);
                                matrix.reset();
                                matrix.setRotate(curAuge, center.x, center.y);
                                activeAction.setTransformType(MSActionTransformGraphic.TransformType.ROTATE);
                                activeAction.doing(matrix);
                                previewOverlayTransform(matrix);
                                break;
                            }

                        }

                        initPoints(event);

                        startAction();

                        return true;
                    }

                    // Single-finger moves translate or scale; multi-finger moves fall through to
                    // the end and only claim the event.
                    if (pointerCount == 1) {
                        currentX = event.getX();
                        currentY = event.getY();

                        int currentPointID = event.getActionIndex();
                        lastPoint = currentPointMap.get(currentPointID);

                        if (lastPoint == null) {
                            return true;
                        }

                        currentPoint = new PointF(currentX, currentY);

                        // Translates by the finger's delta since the previous event.
                        if (selectedGestureState == 0) { // 移动
                            matrix.reset();
                            matrix.setTranslate(currentX - lastPoint.x, currentY - lastPoint.y);

                            activeAction.setTransformType(MSActionTransformGraphic.TransformType.TRANSLATE);
                            activeAction.doing(matrix);
                            previewOverlayTransform(matrix);
                            for (MSGestureSelectListener l : gestureSelectListener) {
                                l.onMove(selectAction, MSGestureSelect.this);
                            }
                        } else if ((selectedGestureState > 0) && (selectedGestureState < 16)) { // 缩放
                            PointF center = activeAction.getCenter();
                            float curAngle = (float) calculateGraphicRotateAngle();


                            PointF targetPoint = null;

                            MSGraphicSelected selectedUI = (MSGraphicSelected) selectAction.getSelectUI();
                            float mid_x = center.x;
                            float mid_y = center.y;
                            switch (selectedGestureState) {
                                case 1:
                                    targetPoint = selectedUI.getCornerPoint(3);
                                    break;
                                case 2:
                                    targetPoint = selectedUI.getCornerPoint(7);
                                    break;
                                case 10:
                                    targetPoint = selectedUI.getCornerPoint(0);
                                    break;
                                case 9:
                                    targetPoint = selectedUI.getCornerPoint(2);
                                    break;
                                case 6:
                                    targetPoint = selectedUI.getCornerPoint(6);
                                    break;
                                case 5:
                                    targetPoint = selectedUI.getCornerPoint(4);
                                    break;
                                case 7:
                                    isMidpoint = true;
                                    mid_x = (selectedUI.getCornerPoint(0).x + selectedUI.getCornerPoint(4).x) / 2;
                                    mid_y = selectedUI.getCornerPoint(5).y;
                                    targetPoint = selectedUI.getCornerPoint(1);
                                    break;
                                case 8:
                                    isMidpoint = true;
                                    mid_x = selectedUI.getCornerPoint(0).x;
                                    mid_y = (selectedUI.getCornerPoint(0).y + selectedUI.getCornerPoint(2).y) / 2;
                                    targetPoint = selectedUI.getCornerPoint(3);
                                    break;
                                case 12:
                                    isMidpoint = true;
                                    mid_x = selectedUI.getCornerPoint(3).x;
                                    mid_y = (selectedUI.getCornerPoint(0).y + selectedUI.getCornerPoint(2).y) / 2;
                                    targetPoint = selectedUI.getCornerPoint(7);
                                    break;
                                case 11:
                                    isMidpoint = true;
                                    mid_y = selectedUI.getCornerPoint(0).y;
                                    mid_x = (selectedUI.getCornerPoint(0).x + selectedUI.getCornerPoint(4).x) / 2;
                                    targetPoint = selectedUI.getCornerPoint(5);
                                    break;
                            }

                            if (targetPoint != null) {
                                float[] preTarget = {targetPoint.x, targetPoint.y};
                                float[] cuttarget = {currentPoint.x, currentPoint.y};
                                float[] lastT = {lastPoint.x, lastPoint.y};

                                // 回正
                                matrix.reset();
                                matrix.postRotate(curAngle, center.x, center.y);
                                matrix.mapPoints(preTarget);
                                matrix.mapPoints(cuttarget);
                                matrix.mapPoints(lastT);

                                float scaleXOffset = 0f;
                                float scaleYOffset = 0f;
                                float preHeight = selectedUI.getHeight();
                                float preWidth = selectedUI.getWidth();
                                // Offsets are drag distance relative to box size. Example: width
                                // 200 and a 20 px rightward drag give 0.1, so scaleX becomes 1.1.
                                scaleXOffset = (cuttarget[0] - lastT[0]) / preWidth;
                                scaleYOffset = (cuttarget[1] - lastT[1]) / preHeight;

                                // Edge handles scale along one axis: 7 scales Y with an inverted
                                // sign, 12 scales X inverted and falls into 8, which zeroes Y, and
                                // 11 zeroes X and keeps Y as measured.
                                if (isMidpoint) {
                                    switch (selectedGestureState) {
                                        case 7: {
                                            scaleYOffset = (lastT[1] - cuttarget[1]) / preHeight;
                                            scaleXOffset = 0;
                                            break;
                                        }
                                        case 12:
                                            scaleXOffset = (lastT[0] - cuttarget[0]) / preWidth;
                                            // 继续执行，纵向不缩放
                                        case 8: {
                                            scaleYOffset = 0;
                                            break;
                                        }
                                        case 11: {
                                            scaleXOffset = 0;
                                            break;
                                        }
                                    }

                                } else {
                                    // Corner handles decode axes from bits: bit 1 inverts X, bit 4
                                    // inverts Y, bit 8 keeps Y, and without either Y is zeroed.
                                    // Example: 5 inverts both, 10 keeps both, 2 scales X only.
                                    if ((selectedGestureState & 1) == 1) {
                                        scaleXOffset = -scaleXOffset;
                                    }

                                    if ((selectedGestureState & 4) == 4) {
                                        scaleYOffset = -scaleYOffset;
                                    } else if ((selectedGestureState & 8) == 8) {
                                        // scaleYOffset 不变
                                    } else {
                                        scaleYOffset = 0;
                                    }
                                }

                                float scaleX = scaleXOffset + 1f;
                                float scaleY = scaleYOffset + 1f;

                                // A box narrower or shorter than 10 px may grow but not shrink on
                                // that axis.
                                if (preWidth < 10) {
                                    if (scaleX < 1) {
                                        scaleX = 1;
                                    }
                                }

                                if (preHeight < 10) {
                                    if (scaleY < 1) {
                                        scaleY = 1;
                                    }
                                }

                                // Handles 10, 6, 9 and 5 scale uniformly by averaging the two
                                // factors. Example: 1.2 and 1.0 both become 1.1. Handles 1 and 2
                                // keep their single-axis factor.
                                if (!isMidpoint) {  // 中点不需要按照比例改变宽高
                                    if (selectedGestureState == 10 ||
                                            selectedGestureState == 6 ||
                                            selectedGestureState == 9 ||
                                            selectedGestureState == 5) {
                                        float lastScale = 0;
                                        lastScale = (scaleX + scaleY) / 2.f;
                                        scaleX = lastScale;
                                        scaleY = lastScale;
                                    }
                                }

                                matrix.reset();


                                // Scales about the edge midpoint or the straightened anchor, then
                                // rotates by the negated tilt.
                                if (isMidpoint) {
                                    matrix.reset();
                                    matrix.postScale(scaleX, scaleY, mid_x, mid_y);
                                } else {
                                    matrix.reset();
                                    matrix.postScale(scaleX, scaleY, preTarget[0], preTarget[1]);
                                }

                                // 矫正
                                matrix.postRotate(-curAngle, center.x, center.y);

                                activeAction.setTransformType(MSActionTransformGraphic.TransformType.SCALE);
                                activeAction.doing(matrix);
                                previewOverlayTransform(matrix);
                            }
                        }
                        // Updates the cached point in place before initPoints replaces the whole
                        // map with the event's positions.
                        lastPoint.x = currentX;
                        lastPoint.y = currentY;

                        initPoints(event);

                        return true;
                    }

                    if (usedPointFinterId2 != -1 && usedPointFingerId1 != -1) {
                        PointF currentPoint1 = currentPointMap.get(usedPointFingerId1);
                        PointF currentPoint2 = currentPointMap.get(usedPointFinterId2);
                    }

                    return true;
                }
            }
            return false;
        }

        /**
         * Only a surface-view drawer has a selection overlay; any other drawer skips the preview.
         */
        private void previewOverlayTransform(Matrix transformMatrix) {
            if (page == null || !(page.getDrawer() instanceof MSAbstraceSurfaceViewDrawer)) {
                return;
            }

            ((MSAbstraceSurfaceViewDrawer) page.getDrawer()).getSelectionOverlaySession().previewTransform(transformMatrix);
        }

        /**
         * Captures the current selection and transform before the UP handler clears them. The
         * posted callback rebuilds the box from the captured transform's graphics, then shows the
         * controls only if that selection is still current. Returns false without a surface-view
         * drawer.
         */
        private boolean runAfterOverlayTransformFinished() {
            if (page == null || !(page.getDrawer() instanceof MSAbstraceSurfaceViewDrawer)) {
                return false;
            }

            MSSelectionOverlaySession session = ((MSAbstraceSurfaceViewDrawer) page.getDrawer()).getSelectionOverlaySession();
            MSActionSelect expectedSelectAction = selectAction;
            MSActionTransformGraphic expectedActiveAction = activeAction;
            return session.runAfterTransformFinished(activeAction.getSelectedGraphics(), () -> mainHandler.post(() -> {
                if (expectedActiveAction != null) {
                    expectedActiveAction.rebuildSelectedUIFromGraphics();
                }
                showActionControls(expectedSelectAction);
            }));
        }

    }

    /**
     * 处理未选中状态下的手势
     */
    class MSUnSelectedTouchProcess {
        /**
         * Down position per pointer id, used to measure how far the selecting finger has moved.
         */
        private final Map<Integer, PointF> downPoints = new HashMap<>();
        /**
         * Becomes true once the selecting finger moves more than 5 px from its down point.
         */
        private boolean isInSelectedState = false;
        private int selectedActionFingerId = -1;


        private MSUnSelectedTouchProcess() {

        }


        public boolean onTouchEvent(MotionEvent e) {
            int action = (e.getAction() & MotionEvent.ACTION_MASK);
            switch (action) {
                // Each DOWN replaces selectAction with a fresh select action, set to run without
                // async, that starts at the touch point.
                case MotionEvent.ACTION_DOWN: {
                    isInSelectedState = false;
                    selectedActionFingerId = e.getPointerId(e.getActionIndex());
                    downPoints.put(selectedActionFingerId, new PointF(e.getX(), e.getY()));
                    selectAction = (MSActionSelect) MSActionAppGenerator.generateAction(page, MSActionType.ACTION_SELECT, getUserInfo());
                    selectAction.setNeedAsync(false);
                    selectAction.start(new PointF(e.getX(), e.getY()));
                    return false;
                }
                // Only the finger that started the selection feeds the action. Example: a move
                // from (0,0) to (3,4) is exactly 5 px and does not count; (3,5) is about 5.83 px
                // and does.
                case MotionEvent.ACTION_MOVE: {
                    int pointerCount = e.getPointerCount();
                    for (int i = 0; i < pointerCount; i++) {
                        int pointerId = e.getPointerId(i);
                        if (pointerId == selectedActionFingerId && selectAction != null) {
                            PointF currentPoint = new PointF(e.getX(i), e.getY(i));
                            selectAction.doing(currentPoint);

                            PointF downPoint = downPoints.get(pointerId);
                            if (downPoint != null) {
                                double distance = Math.hypot(downPoint.x - currentPoint.x, downPoint.y - currentPoint.y);
                                if (distance > 5.0) {
                                    isInSelectedState = true;
                                }
                            }
                            break;
                        }
                    }
                    return true;
                }
                // A second finger is claimed when graphics are already selected or the drag has
                // passed the movement threshold.
                case MotionEvent.ACTION_POINTER_DOWN: {
                    if (selectAction != null && selectAction.getSelectedGraphics().size() > 0) {
                        return true;
                    }
                    return isInSelectedState;
                }
                case MotionEvent.ACTION_POINTER_UP:
                    return true;
                // Ends the select action, then selectedGraphics builds the box or clears the
                // selection if nothing was caught.
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL: {
                    if (selectAction != null) {
                        selectAction.end(null);
                        selectedGraphics();
                    }
                    return true;
                }
            }

            return false;
        }


        /**
         * Resets only the movement flag; down points and the tracked finger id are left as they
         * are.
         */
        public void start() {
            isInSelectedState = false;
        }

        public void stop() {
            isInSelectedState = false;
        }
    }


}
