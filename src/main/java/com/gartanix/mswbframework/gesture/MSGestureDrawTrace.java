/*
 * Turns touch events into pen strokes on the page, and hands the touch off to two child gestures
 * for whole-page transform and back-of-hand erasure. A state machine in actionState drives it. A
 * first finger down creates a tentative trace in tempDrawActionMap and moves feed it. Once any
 * tracked finger travels at least TOTRACESTATE_MINLENGTH from its start point, the active finger's
 * trace moves to drawActionMap and later moves go only to it. A second finger before that switches
 * to transform, and a wide-contact check can switch to erasure while idle or tracing. Up or cancel
 * ends committed traces and clears all maps; start and stop reset the same state.
 */
package com.gartanix.mswbframework.gesture;

import android.graphics.PointF;
import android.view.MotionEvent;

import com.gartanix.mswbframework.action.MSAction;
import com.gartanix.mswbframework.action.MSActionDrawTrace;
import com.gartanix.mswbframework.action.MSActionType;
import com.gartanix.mswbframework.generator.MSActionAppGenerator;
import com.gartanix.mswbframework.generator.MSGraphicAppGenerator;
import com.gartanix.mswbframework.graphic.MSGraphicTrace;
import com.gartanix.mswbframework.graphic.MSGraphicType;
import com.gartanix.mswbframework.graphic.PenPoint;
import com.gartanix.mswbframework.log.MSWBLogType;
import com.gartanix.mswbframework.log.MSWBLogger;
import com.gartanix.mswbframework.wbdrawer.MSSurfaceViewAccelerateDrawer;

import java.util.HashMap;
import java.util.Map;

/**
 * 手势 画笔书写
 */
public class MSGestureDrawTrace extends MSGestureTrace {
    /**
     * Values of actionState: NONE means a finger is down but not yet committed to a stroke (or
     * nothing is down), TRACE means the active finger's stroke is live, and TRANSFORM hands the
     * touch to the transform child gesture.
     */
    private static final String TAG = "MSGestureDrawTrace";
    private static final int STATE_NONE = 0;
    private static final int STATE_TRACE = 1;
    private static final int STATE_TRANSFORM = 2;

    /**
     * 手背擦除
     */
    private static final int STATE_BACKHANDERASURE = 3;

    /**
     * Every ACTION_UP, ACTION_CANCEL and ACTION_DOWN returns this to STATE_NONE, as do start and
     * stop.
     */
    private int actionState = STATE_NONE;
    /**
     * Child gestures stay disabled until onTouchEvent switches state; at most one of them is
     * enabled at a time.
     */
    private MSGestureErasureByBackHand gestureErasureByBackHand;
    private MSGestureTransformAll gestureTransformAll;


    /**
     * Stored by setPaintColor; the stroke colour itself is taken from the small or big pen getters
     * in configurePenAttributes.
     */
    private int paintColor = -1; // 画笔颜色
    private int paintStrokeSize = 20; // 画笔的宽度
    /**
     * Committed strokes, keyed by pointer id; in the shown code only activePointerId is ever put
     * here, by enterDrawPathMode.
     */
    private Map<Integer, MSAction> drawActionMap = new HashMap<Integer, MSAction>(); // 存储手指id对应的绘图Action

    /**
     * Tentative strokes started on down while the state is still NONE; they are invalidated if the
     * gesture turns into a transform or erasure.
     */
    private Map<Integer, MSAction> tempDrawActionMap = new HashMap<Integer, MSAction>(); // 存储手指id对应的历史绘图Action
    /**
     * Start points used by the ACTION_MOVE distance check that decides when a tentative stroke
     * becomes a committed one.
     */
    private Map<Integer, PointF> firstDownPointMap = new HashMap<Integer, PointF>(); // 手指可能画的轨迹。存储手指id对应的起始点

    /**
     * 1 selects the brush pen and 2 the plain pen, as set by setOpenBrush.
     */
    private int penBrushType = 1;// 刷子笔的类型

    /**
     * Reused across strokes; configurePenAttributes overwrites the "alpha" entry each time before
     * passing the map to the graphic's modify call.
     */
    private Map<String, Object> penProps = new HashMap<String, Object>();
    /**
     * Minimum travel, in event coordinates, from the down point before a tentative stroke is
     * committed.
     */
    private static final float TOTRACESTATE_MINLENGTH = 3;
    /**
     * Set from pointer index 0 on ACTION_DOWN and not changed by later pointers, so only the first
     * finger's strokes are extended.
     */
    private int activePointerId = -1;// 活动的手指id

    /**
     * Wide-contact moves must be seen on this many consecutive idle ACTION_MOVE events before the
     * erasure check runs in big-pen mode.
     */
    private static final int BIG_PEN_ERASURE_CONFIRM_COUNT = 2;
    private int bigPenErasureCandidateCount = 0;
    private boolean waitingBigPenErasureConfirmation = false;

    /**
     * Both child gestures are created disabled, so drawing is the default until a state change
     * enables one of them.
     */
    public MSGestureDrawTrace() {
        gestureErasureByBackHand = new MSGestureErasureByBackHand();
        gestureErasureByBackHand.setEnable(false);

        gestureTransformAll = new MSGestureTransformAll();
        gestureTransformAll.setEnable(false);

        addChildGesture(gestureErasureByBackHand);
        addChildGesture(gestureTransformAll);
    }

    /**
     * Starts a tentative stroke for the pointer that just went down: builds the action and its
     * trace graphic, registers the graphic on the page, and calls start with the down point. The
     * stored start point comes from pointer index 0, not from the action index.
     */
    private void addHistoryDown(MotionEvent event) {
        int id = event.getPointerId(event.getActionIndex());
        PointF point = new PointF(event.getX(event.getActionIndex()), event.getY(event.getActionIndex()));
        PenPoint p = new PenPoint();
        p.point = point;
        MSActionDrawTrace actionDrawTrace = (MSActionDrawTrace) MSActionAppGenerator.generateAction(page, MSActionType.ACTION_DRAWTRACE, getUserInfo().clone());

        MSGraphicTrace graphicTrace = (MSGraphicTrace) MSGraphicAppGenerator.generateGraphic(MSGraphicType.TYPE_TRACE);
        graphicTrace.setUserInfo(getUserInfo().clone());

        configurePenAttributes(graphicTrace, event, activePointerId);

        // The graphic goes on layer 2, and its index is one less than the value addGraphic
        // returns.
        graphicTrace.setLayer(2);
        graphicTrace.setIndex(page.getGraphicManager().addGraphic(graphicTrace) - 1);

        actionDrawTrace.setGraphic(graphicTrace);
        tempDrawActionMap.put(id, actionDrawTrace);

        firstDownPointMap.put(id, new PointF(event.getX(), event.getY()));

        actionDrawTrace.start(p);
    }

    /**
     * Feeds the current position of every pointer that has a tentative stroke; pointers without
     * one are skipped, and historical samples are not used here.
     */
    private void addHistoryMove(MotionEvent event) {
        int count = event.getPointerCount();
        for (int i = 0; i < count; ++i) {
            int pointerId = event.getPointerId(i);
            MSActionDrawTrace actionDrawTrace = (MSActionDrawTrace) tempDrawActionMap.get(pointerId);
            if (actionDrawTrace != null) {
                PointF point = new PointF(event.getX(i), event.getY(i));
                PenPoint p = new PenPoint();
                p.point = point;
                p.eventTime = event.getEventTime();
                actionDrawTrace.doing(p);
            }
        }
    }

    /**
     * 只有触发区域擦除才有返回true
     *
     * @return 是否触发区域擦除
     */
    private boolean checkIsInRectErasure(MotionEvent event) {
        // A null event also clears the debounce, so a later sequence starts counting from zero.
        if (event == null) {
            resetBigPenErasureConfirmation();
            return false;
        }

        int action = event.getActionMasked();
        // Down events never wait for confirmation; they run the erasure check in big-pen mode at
        // once.
        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_DOWN) {
            resetBigPenErasureConfirmation();
            return checkIsHandRectErasure(event, true);
        }
        // Debounce example with a confirm count of 2: the first wide move gives count 1, waiting
        // is true and false is returned. A second wide move in a row gives count 2, waiting is
        // false and the check runs. Any narrower idle move falls through below and resets the
        // count to 0.
        if (action == MotionEvent.ACTION_MOVE && actionState == STATE_NONE) {
            float touchMajor = getMaxTouchMajor(event);
            MSGestureUtils gestureUtils = MSGestureUtils.getInstance();
            if (gestureUtils.isBigPenErasureCandidate(touchMajor)) {
                bigPenErasureCandidateCount++;
                waitingBigPenErasureConfirmation = bigPenErasureCandidateCount < BIG_PEN_ERASURE_CONFIRM_COUNT;
                if (waitingBigPenErasureConfirmation) {
                    gestureUtils.logTouchMajorDecision(
                            "MSGestureDrawTrace.bigPenErasureDebounce.wait",
                            touchMajor,
                            event,
                            false);
                    MSWBLogger.d(
                            MSWBLogType.WB_CORE,
                            TAG,
                            "legacy_log_d",
                            "bigPenErasureDebounce candidateCount=" + bigPenErasureCandidateCount
                                    + " confirmCount=" + BIG_PEN_ERASURE_CONFIRM_COUNT
                                    + " touchMajor=" + touchMajor
                                    + " waiting=true");
                    return false;
                }
                waitingBigPenErasureConfirmation = false;
                return checkIsHandRectErasure(event, true);
            }
        }
        resetBigPenErasureConfirmation();
        return checkIsHandRectErasure(event, false);
    }

    /**
     * Returns the widest touch ellipse major axis among all pointers in the event, or 0 when there
     * are no pointers.
     */
    private float getMaxTouchMajor(MotionEvent event) {
        if (event == null || event.getPointerCount() <= 0) {
            return 0;
        }
        float max = 0;
        for (int i = 0; i < event.getPointerCount(); i++) {
            float touchMajor = event.getTouchMajor(i);
            if (touchMajor > max) {
                max = touchMajor;
            }
        }
        return max;
    }

    private void resetBigPenErasureConfirmation() {
        bigPenErasureCandidateCount = 0;
        waitingBigPenErasureConfirmation = false;
    }

    /**
     * Invalidates every tentative stroke so its graphic is dropped, then empties the map;
     * firstDownPointMap is left as it is.
     */
    private void clearHistory() {
        for (Map.Entry<Integer, MSAction> entry : tempDrawActionMap.entrySet()) {
            ((MSActionDrawTrace) entry.getValue()).invalidate(null);
        }
        tempDrawActionMap.clear();
    }

    /**
     * Builds a stroke like addHistoryDown does, but does not register it in any map or call start;
     * it also anchors the name label at the active pointer's position.
     */
    private MSAction createDrawAction(MotionEvent event) {
        MSActionDrawTrace actionDrawTrace = (MSActionDrawTrace) MSActionAppGenerator.generateAction(page, MSActionType.ACTION_DRAWTRACE, getUserInfo().clone());

        MSGraphicTrace graphicTrace = (MSGraphicTrace) MSGraphicAppGenerator.generateGraphic(MSGraphicType.TYPE_TRACE);
        graphicTrace.setUserInfo(getUserInfo().clone());

        configurePenAttributes(graphicTrace, event, activePointerId);

        graphicTrace.setLayer(2);
        graphicTrace.setIndex(page.getGraphicManager().addGraphic(graphicTrace) - 1);

        actionDrawTrace.setGraphic(graphicTrace);
        // findPointerIndex returns -1 when activePointerId is not in this event, so this line
        // needs the active pointer to be present.
        graphicTrace.setNameLabelStartPointF(event.getX(event.findPointerIndex(activePointerId)), event.getY(event.findPointerIndex(activePointerId)));
        return actionDrawTrace;
    }

    /**
     * 判断笔属性
     */
    private void configurePenAttributes(MSGraphicTrace graphicTrace, MotionEvent event, int id) {

        // The graphic keeps whatever pen values it had when the active pointer is missing from the
        // event, because the method returns before modify is called.
        int index = event.findPointerIndex(activePointerId);
        if (index < 0) {
            return;
        }
        // A stylus reporting pressure below 1.0 takes this branch; every other tool or pressure
        // falls through to the else branch. Each branch then picks the big or small pen by
        // checkIsBigPen.
        if ((event.getToolType(index) == MotionEvent.TOOL_TYPE_STYLUS) && (event.getPressure(index) < 1.0f)) {// 笔
            if (checkIsBigPen(event)) {
                // 大笔
                MSWBLogger.i(MSWBLogType.WB_CORE, TAG, "legacy_log_i", "打印 big1");
                penProps.put("alpha", getBigPenAlpha());
                graphicTrace.setPen(getBigPenBrush());
                graphicTrace.setPenColor(getBigPenColor());
                graphicTrace.setPenSize(getBigPenSize());
            } else {
                // 小笔
                MSWBLogger.i(MSWBLogType.WB_CORE, TAG, "legacy_log_i", "打印 small1");
                penProps.put("alpha", getSmallPenAlpha());
                graphicTrace.setPen(getSmallPenBrush());
                graphicTrace.setPenColor(getSmallPenColor());
                graphicTrace.setPenSize(getSmallPenSize());
            }
            // In both branches the stroke's origin size comes from the big-pen origin, whichever
            // pen was chosen.
            graphicTrace.setStrokeSizeOrigin(getBigPenSizeOrigin());
        } else {
            if (checkIsBigPen(event)) {
                // 大笔
                MSWBLogger.i(MSWBLogType.WB_CORE, TAG, "legacy_log_i", "打印 big");
                penProps.put("alpha", getBigPenAlpha());
                graphicTrace.setPen(getBigPenBrush());
                graphicTrace.setPenColor(getBigPenColor());
                graphicTrace.setPenSize(getBigPenSize());
                graphicTrace.setStrokeSizeOrigin(getBigPenSizeOrigin());
            } else {
                // 小笔
                MSWBLogger.i(MSWBLogType.WB_CORE, TAG, "legacy_log_i", "打印 small");
                penProps.put("alpha", getSmallPenAlpha());
                graphicTrace.setPen(getSmallPenBrush());
                graphicTrace.setPenColor(getSmallPenColor());
                graphicTrace.setPenSize(getSmallPenSize());
                graphicTrace.setStrokeSizeOrigin(getBigPenSizeOrigin());
            }
        }
        //白板绘制配置信息
        graphicTrace.modify(penProps);
    }

    /**
     * 进入书写状态：将当前活动手指的历史Action转为绘图Action
     */
    private void enterDrawPathMode(MotionEvent event) {
        // Set before the map lookup, so the state becomes TRACE even when the active pointer has
        // no tentative stroke to promote.
        actionState = STATE_TRACE;

        MSAction actionDrawTrace = tempDrawActionMap.get(activePointerId);
        if (actionDrawTrace != null) {
            drawActionMap.put(activePointerId, actionDrawTrace);
        }
        // Only the active pointer's stroke is kept; tentative strokes of other fingers are dropped
        // from the map without being invalidated.
        tempDrawActionMap.clear();
        firstDownPointMap.clear();
    }

    /**
     * Ends every committed stroke with no final point, so each keeps the points already given to
     * doing.
     */
    private void finishAllAction() {
        for (Map.Entry<Integer, MSAction> entry : drawActionMap.entrySet()) {
            entry.getValue().end(null);
        }
        drawActionMap.clear();
    }

    /**
     * 处理书写、多指变形与区域擦除的触摸事件
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // While a child gesture owns the touch, only UP and CANCEL get past the next check, so
        // that state can be torn down.
        int action = event.getAction() & MotionEvent.ACTION_MASK;

        if ((actionState == STATE_TRANSFORM || actionState == STATE_BACKHANDERASURE)
                && (action != MotionEvent.ACTION_UP && action != MotionEvent.ACTION_CANCEL)) {
            return false;
        }
        //非变形状态下触发了区域擦除，切换到手背擦除并返回 false
        if (actionState != STATE_TRANSFORM && checkIsInRectErasure(event)) {
            // A live stroke is ended and kept, while tentative strokes are invalidated and
            // discarded before erasure takes over.
            if (actionState == STATE_TRACE)//结束上一次轨迹操作
            {
                finishAllAction();
            }
            if (actionState == STATE_NONE)//清除历史笔迹
            {
                clearHistory();
            }
            gestureTransformAll.setEnable(false);
            gestureErasureByBackHand.setEnable(true);
            actionState = STATE_BACKHANDERASURE;
            return false;
        }
        switch (action) {
            // A new touch sequence first discards any maps left from an unfinished earlier
            // sequence, then starts a tentative stroke for the first finger.
            case MotionEvent.ACTION_DOWN:
                activePointerId = event.getPointerId(0);
                resetBigPenErasureConfirmation();

                gestureErasureByBackHand.setEnable(false);
                gestureTransformAll.setEnable(false);
                firstDownPointMap.clear();
                tempDrawActionMap.clear();
                drawActionMap.clear();
                actionState = STATE_NONE;
                //判断笔属性
                addHistoryDown(event);
                return false;
            // A second finger before the stroke is committed means a transform, so tentative
            // strokes are invalidated. Once tracing, extra fingers are ignored and never get
            // strokes.
            case MotionEvent.ACTION_POINTER_DOWN:
                if (actionState == STATE_NONE) {
                    actionState = STATE_TRANSFORM;
                    gestureTransformAll.setEnable(true);
                    gestureErasureByBackHand.setEnable(false);

                    clearHistory();
                    return false;
                } else {
                    return true;
                }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // The previous state is captured first, because the state is set back to NONE
                // before the return value is chosen.
                boolean isTransformChange = (actionState == STATE_TRANSFORM);
                boolean isErasure = (actionState == STATE_BACKHANDERASURE);

                resetBigPenErasureConfirmation();
                if (actionState == STATE_TRACE) {
                    finishAllAction();
                } else if (actionState == STATE_NONE) {
                    // A finger lifted before moving the minimum distance still commits its stroke.
                    // A tap becomes a single-point trace because the tentative action is promoted
                    // and then ended right away.
                    enterDrawPathMode(event);
                    finishAllAction();
                }

                firstDownPointMap.clear();
                tempDrawActionMap.clear();
                drawActionMap.clear();


                // Erasure forwards this final event to the erasure gesture and disables it;
                // transform simply returns false with its child left enabled until the next down.
                if (isErasure) {
                    actionState = STATE_NONE;
                    finishBackhandErasure(event);
                    return true;
                } else if (isTransformChange) {
                    actionState = STATE_NONE;
                    return false;
                } else {
                    actionState = STATE_NONE;
                    return true;
                }
            case MotionEvent.ACTION_POINTER_UP:
                // While idle, a lifted finger's tentative stroke is invalidated and removed. While
                // tracing, the lift position is added as a last point before the stroke ends.
                int pointUpIndex = event.getActionIndex();
                int pid = event.getPointerId(pointUpIndex);
                if (actionState == STATE_NONE) {
                    if (tempDrawActionMap.containsKey(pid)) {
                        MSAction onepenDrawAction = tempDrawActionMap.get(pid);
                        if (onepenDrawAction != null) {
                            onepenDrawAction.invalidate(null);
                        }
                        tempDrawActionMap.remove(pid);
                    }
                    firstDownPointMap.remove(pid);
                } else {
                    // Only the active pointer has a committed stroke; other fingers return true
                    // here with nothing done.
                    PointF point = new PointF(event.getX(pointUpIndex), event.getY(pointUpIndex));
                    MSAction actionDrawTrace = drawActionMap.get(pid);
                    if (actionDrawTrace == null) {
                        return true;
                    }
                    PenPoint p = new PenPoint();
                    p.point = point;
                    p.eventTime = event.getEventTime();
                    actionDrawTrace.doing(p);
                    actionDrawTrace.end(null);
                    drawActionMap.remove(pid);
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                // While idle, every tentative stroke is extended first, then the distance check
                // decides whether to commit the active finger's stroke.
                if (actionState == STATE_NONE) {
                    addHistoryMove(event);
                    // No stroke is committed while a wide-contact move is still awaiting
                    // confirmation, so a palm cannot start drawing during the debounce.
                    if (waitingBigPenErasureConfirmation) {
                        return true;
                    }
                    int pointerCount = event.getPointerCount();
                    for (int index = 0; index < pointerCount; ++index) {
                        pid = event.getPointerId(index);
                        if (firstDownPointMap.containsKey(pid)) {
                            PointF firstPoint = firstDownPointMap.get(pid);
                            PointF nowPoint = new PointF(event.getX(index), event.getY(index));
                            // Distance example: with a start of (100,100), a move to (102,102) is
                            // about 2.83 and stays tentative, while (102,103) is about 3.61 and
                            // commits the stroke. The check runs on every tracked finger, but
                            // enterDrawPathMode always promotes the active finger's stroke.
                            PointF vector = new PointF(firstPoint.x - nowPoint.x, firstPoint.y - nowPoint.y);
                            if (vector.length() >= TOTRACESTATE_MINLENGTH) {
                                enterDrawPathMode(event);
                                return true;
                            }

                        }
                    }
                    return true;
                } else {
                    // After the active finger lifts, its id is not reassigned, so moves from the
                    // remaining fingers are skipped here until the next down.
                    int moveIndex = event.findPointerIndex(activePointerId);
                    //当前活动手指不在本次事件中，直接跳过
                    if (moveIndex < 0) {
                        return true;
                    }

                    // The accelerated drawer also receives batched intermediate samples, oldest
                    // first, before the current one; other drawers receive only the latest
                    // position.
                    if (page.getDrawer() instanceof MSSurfaceViewAccelerateDrawer) {
                        //处理历史数据
                        int historicalSize = event.getHistorySize();
                        for (int i = 0; i < historicalSize; i++) {
                            PointF historicalPoint = new PointF(event.getHistoricalX(moveIndex, i), event.getHistoricalY(moveIndex, i));
                            PenPoint penPoint = new PenPoint();
                            penPoint.point = historicalPoint;
                            // Each historical sample takes the current sample's pressure and tool
                            // type.
                            penPoint.pressure = event.getPressure(moveIndex);
                            penPoint.toolType = event.getToolType(moveIndex);
                            long historicalEventTime;
                            try {
                                historicalEventTime = event.getHistoricalEventTime(i);
                            } catch (Exception e) {
                                // When the historical time cannot be read, the system wall-clock
                                // time is used instead.
                                historicalEventTime = System.currentTimeMillis();
                            }
                            penPoint.eventTime = historicalEventTime;
                            MSAction actionDrawTrace = drawActionMap.get(activePointerId);
                            if (actionDrawTrace != null) {
                                actionDrawTrace.doing(penPoint);
                            }
                        }
                    }

                    // The current sample is always fed last, after any historical ones, so points
                    // reach the stroke in time order.
                    PointF point = new PointF(event.getX(moveIndex), event.getY(moveIndex));
                    PenPoint penPoint = new PenPoint();
                    penPoint.point = point;
                    penPoint.pressure = event.getPressure(moveIndex);
                    penPoint.toolType = event.getToolType(moveIndex);
                    penPoint.eventTime = event.getEventTime();

                    MSAction actionDrawTrace = drawActionMap.get(activePointerId);
                    if (actionDrawTrace != null) {
                        actionDrawTrace.doing(penPoint);
                    }
                    return true;
                }
        }
        // Reached for action codes that no case handles, such as hover or outside events.
        return false;
    }

    /**
     * 设置画笔为刷子笔还是普通笔
     *
     * @param openBrush
     */
    public void setOpenBrush(boolean openBrush) {
        // true selects brush type 1 and false selects type 2.
        if (openBrush) {
            this.penBrushType = 1;
        } else {
            this.penBrushType = 2;
        }
    }

    /**
     * 设置画笔颜色
     *
     * @param color
     */
    public void setPaintColor(int color) {
        this.paintColor = color;
    }

    /**
     * 设置画笔的宽度
     *
     * @param size
     */
    public void setPaintStrokeSize(int size) {
        this.paintStrokeSize = size;
    }

    //设置画笔类型
    public void setPenBrushType(int type) {
        // Writes the type directly; values other than 1 and 2 are stored unchecked.
        this.penBrushType = type;
    }


    /**
     * Passes the ending event to the erasure gesture so it can finish its work, then disables it
     * for the next sequence.
     */
    private void finishBackhandErasure(MotionEvent event) {
        if (gestureErasureByBackHand == null) {
            return;
        }
        gestureErasureByBackHand.dispatchEvent(event);
        gestureErasureByBackHand.setEnable(false);
    }

    @Override
    public void start() {
        //进入时，清空一下数据
        clearHistory();
        // Tentative strokes are discarded here, but committed strokes in drawActionMap are left
        // untouched.
        actionState = STATE_NONE;
        resetBigPenErasureConfirmation();

        gestureErasureByBackHand.setEnable(false);
        gestureTransformAll.setEnable(false);
    }

    @Override
    public void stop() {
        // Unlike start, this also ends committed strokes, so a stroke in progress is kept while
        // tentative ones are discarded first.
        super.stop();
        resetBigPenErasureConfirmation();
        gestureErasureByBackHand.setEnable(false);
        gestureTransformAll.setEnable(false);
        clearHistory();
        finishAllAction();
        actionState = STATE_NONE;
    }
}
