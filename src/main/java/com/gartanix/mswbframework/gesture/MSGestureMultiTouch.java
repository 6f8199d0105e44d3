/*
 * Turns touch events into one drawn stroke per finger, and hands control to a child palm-erasure
 * gesture when the inherited palm check passes. The shared state is a map from pointer id to its
 * trace action: pointer-down creates and starts a trace with its own graphic, move feeds points to
 * every mapped trace, and a finger's lift ends that trace and removes its entry. currentModel
 * decides routing. While it holds the erasure or ruler value, only up and cancel get through, and
 * the final up or cancel either finishes the child's erase or ends all strokes and resets the
 * mode.
 */
package com.gartanix.mswbframework.gesture;

import android.graphics.PointF;
import android.view.MotionEvent;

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

public class MSGestureMultiTouch extends MSGestureTrace {
    private static final String TAG = "FMultiFingerTraceGesture";
    /**
     * Keyed by pointer id rather than pointer index, because indices shift as other fingers lift
     * while an id stays with its finger. A finger has no entry when its down was skipped for lack
     * of a page, or after the map was cleared, and then its moves and lift are ignored.
     */
    private Map<Integer, MSActionDrawTrace> actionDrawTraceMap = new HashMap<>();
    //标记当前状态
    private int currentModel = 0;
    private static final int MODEL_MULTIFINGER = 0;// 多点书写
    private static final int MODEL_HANDRECTERASURE = 1;// 手势擦除
    private static final int MODEL_RULER = 2;// 尺子移动
    /**
     * Reused for every new stroke. Each branch of configurePenAttributes writes the alpha entry
     * before modify is called, so the value passed always belongs to the stroke being configured.
     */
    private Map<String, Object> penProps = new HashMap<>();

    /**
     * Added as a child gesture at construction. This class enables it when palm erasure begins and
     * disables it on each pointer down, at the final up, and after an erase finishes.
     */
    private MSGestureErasureByBackHand handRectErasureGesture = new MSGestureErasureByBackHand();

    public MSGestureMultiTouch() {
        addChildGesture(handRectErasureGesture);
    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Masking strips the pointer-index bits so ACTION_POINTER_DOWN and ACTION_POINTER_UP match
        // whichever finger caused them; the action index then identifies that finger.
        int action = event.getAction() & MotionEvent.ACTION_MASK;
        int index = event.getActionIndex();
        int pointerId = event.getPointerId(index);

        // 如果处于手掌擦除或尺子状态下（抬起和取消除外），直接返回
        if ((currentModel == MODEL_HANDRECTERASURE || currentModel == MODEL_RULER) && action != MotionEvent.ACTION_UP && action != MotionEvent.ACTION_CANCEL) {
            return false;
        }

        // 手掌擦除
        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE) {
            // The palm check runs on every DOWN and MOVE before any stroke work. A palm detected
            // mid-stroke therefore drops the strokes in progress, and this event draws nothing.
            // From then on the guard above rejects everything until up or cancel.
            if (tryEnterHandRectErasure(event)) {
                return false;
            }
        }

        switch (action) {
            case MotionEvent.ACTION_DOWN:
            // A second or later finger landing takes the same path as the first, so each finger
            // gets its own independent trace.
            case MotionEvent.ACTION_POINTER_DOWN:// 多点触摸下
                // 禁用手掌擦除子手势
                handRectErasureGesture.setEnable(false);
                // 处理逻辑
                handlePointerDown(event, index, pointerId);
                break;
            case MotionEvent.ACTION_MOVE:// 注意：只要有一根手指存活。MOVE事件就会一直触发
                handlePointerMove(event);
                break;
            case MotionEvent.ACTION_POINTER_UP:// 抬起非最后一根
                // Only the lifted finger's trace ends; the other fingers keep drawing.
                handlePointerUp(event, index, pointerId);
                break;
            case MotionEvent.ACTION_UP:// 最后一根
            case MotionEvent.ACTION_CANCEL:
                // 手掌擦除
                if (currentModel == MODEL_HANDRECTERASURE) {
                    // In erasure mode the final up or cancel goes to the child so it can complete
                    // the erase. No stroke handling follows, because the map was already emptied
                    // when erasure began.
                    finishHandRectErasure(event);
                    currentModel = MODEL_MULTIFINGER;
                    return true;
                }
                handleActionUp(event);
                break;
            default:
                return false;
        }
        return true;
    }

    /**
     * Returns true only when the palm check passes. Open strokes are invalidated and the map
     * emptied before the child is enabled and the mode switches, so later moves find no trace to
     * extend.
     */
    private boolean tryEnterHandRectErasure(MotionEvent event) {
        if (!checkIsHandRectErasure(event)) {
            return false;
        }

        // 如果之前还有手势书写，全部取消。
        if (!actionDrawTraceMap.isEmpty()) {
            invalidateActiveTraces();
        }

        handRectErasureGesture.setEnable(true);
        currentModel = MODEL_HANDRECTERASURE;
        return true;
    }

    private void invalidateActiveTraces() {

        for (MSActionDrawTrace trace : actionDrawTraceMap.values()) {
            if (trace != null) {
                trace.invalidate(null);
            }
        }
        actionDrawTraceMap.clear();
    }

    private void handlePointerUp(MotionEvent event, int index, int pointerId) {
        // Reads coordinates and pressure at the action index because only this finger lifted. A
        // pointer without a trace leaves the map untouched.
        PointF currentPointF = new PointF(event.getX(index), event.getY(index));
        MSActionDrawTrace trace = actionDrawTraceMap.get(pointerId);
        if (trace != null) {
            PenPoint pp = new PenPoint();
            pp.point = currentPointF;
            pp.eventTime = event.getEventTime();
            pp.pressure = event.getPressure(index);
            trace.end(pp);
            actionDrawTraceMap.remove(pointerId);
        }
    }

    private void handlePointerDown(MotionEvent event, int eventIndex, int pointerId) {
        // Without a page nothing is created or mapped, so this finger's later moves and lift are
        // skipped.
        if (page == null) {
            MSWBLogger.e(MSWBLogType.WB_ERROR, TAG, "legacy_log_e", "handlePointerDown -> page 为空 需要处理一下");
            return;
        }
        MSActionDrawTrace trace = (MSActionDrawTrace) MSActionAppGenerator.generateAction(page, MSActionType.ACTION_NORMAL_TRACE, this.getUserInfo().clone());
        MSGraphicTrace graphicTrace = (MSGraphicTrace) MSGraphicAppGenerator.generateGraphic(MSGraphicType.TYPE_TRACE);
        graphicTrace.setUserInfo(this.getUserInfo().clone());
        //读取设置笔相关属性
        configurePenAttributes(graphicTrace, event, eventIndex);
        graphicTrace.setLayer(2);
        // The returned value is treated as the new graphic count, so the stroke's index is the
        // last slot. For example, a return of 5 gives index 4.
        int count = page.getGraphicManager().addGraphic(graphicTrace);
        graphicTrace.setIndex(count - 1);
        trace.setGraphic(graphicTrace);
        //起点
        PointF currentPointF = new PointF(event.getX(eventIndex), event.getY(eventIndex));
        graphicTrace.setNameLabelStartPointF(event.getX(eventIndex), event.getY(eventIndex));
        // The trace is mapped before start so the next move finds it. The start point carries this
        // pointer's own pressure and the event time.
        actionDrawTraceMap.put(pointerId, trace);
        PenPoint pp = new PenPoint();
        pp.point = currentPointF;
        pp.eventTime = event.getEventTime();
        pp.pressure = event.getPressure(eventIndex);
        trace.start(pp);

    }

    private void handlePointerMove(MotionEvent event) {
        // history events:
        final int size = event.getHistorySize();
        // trace events:
        final int pSize = event.getPointerCount();


        // 审查Drawer
        if (page != null && page.getDrawer() instanceof MSSurfaceViewAccelerateDrawer) {
            // Historical samples are replayed only for the accelerated drawer; other drawers get
            // just the latest position per event. Time is the outer loop and pointer the inner
            // one, so all fingers advance one batched sample at a time, in time order.
            for (int h = 0; h < size; h++) {
                for (int p = 0; p < pSize; p++) {
                    int pointerId = event.getPointerId(p);
                    MSActionDrawTrace trace = actionDrawTraceMap.get(pointerId);

                    if (trace != null) {
                        PointF his = new PointF(event.getHistoricalX(p, h), event.getHistoricalY(p, h));
                        PenPoint pp = new PenPoint();
                        pp.point = his;
                        // getHistoricalEventTime takes no pointer, so every finger in a batch
                        // shares that sample's time.
                        pp.eventTime = event.getHistoricalEventTime(h);
                        pp.pressure = event.getHistoricalPressure(p, h);
                        trace.doing(pp);
                    }
                }
            }
        }
       // exec current points
        for (int p = 0; p < pSize; p++) {
            // Runs for every drawer type and after any history, so the current position is always
            // the last point a trace receives from this event.
            int pointerId = event.getPointerId(p);
            MSActionDrawTrace trace = actionDrawTraceMap.get(pointerId);

            if (trace != null) {// track index is valid
                PointF pf = new PointF(event.getX(p), event.getY(p));

                PenPoint pp = new PenPoint();
                pp.point = pf;
                pp.eventTime = event.getEventTime();
                pp.pressure = event.getPressure(p);
                trace.doing(pp);
            }
        }
    }

    private void handleActionUp(MotionEvent event) {
        // getX and getY without an index read pointer 0. On ACTION_UP that is the only finger
        // left, and the same PenPoint is passed to every remaining trace.
        PointF currentPointF = new PointF(event.getX(), event.getY());
        PenPoint pp = new PenPoint();
        pp.point = currentPointF;
        pp.eventTime = event.getEventTime();
        pp.pressure = event.getPressure();
        for (Map.Entry<Integer, MSActionDrawTrace> entry : actionDrawTraceMap.entrySet()) {
            entry.getValue().end(pp);
        }
        actionDrawTraceMap.clear();
        // The child and the mode are reset so the next gesture starts in multi-finger drawing.
        handRectErasureGesture.setEnable(false);
        currentModel = MODEL_MULTIFINGER;
    }

    private void finishHandRectErasure(MotionEvent event) {
        if (handRectErasureGesture == null) {
            return;
        }
        // The up or cancel is forwarded before the child is disabled, so the child sees the end of
        // its gesture while still enabled.
        handRectErasureGesture.dispatchEvent(event);
        handRectErasureGesture.setEnable(false);
    }

    private void configurePenAttributes(MSGraphicTrace graphicTrace, MotionEvent event, int pointerIndex) {
        // A stylus with pressure below 1 always gets the big-pen brush, with colour and size still
        // picked by checkIsBigPen. For other tools, or at pressure 1 or above, the brush is picked
        // the same way. Every branch takes the origin stroke size from the big pen.
        if (event.getToolType(pointerIndex) == MotionEvent.TOOL_TYPE_STYLUS && event.getPressure(pointerIndex) < 1) {  //手写笔使用大笔画刷
            graphicTrace.setPen(getBigPenBrush());
            if (checkIsBigPen(event, pointerIndex)) {
                penProps.put("alpha", getBigPenAlpha());
                graphicTrace.setPenColor(getBigPenColor());
                graphicTrace.setPenSize(getBigPenSize());
            } else {
                penProps.put("alpha", getSmallPenAlpha());
                graphicTrace.setPenColor(getSmallPenColor());
                graphicTrace.setPenSize(getSmallPenSize());
            }
            graphicTrace.setStrokeSizeOrigin(getBigPenSizeOrigin());
        } else {
            if (checkIsBigPen(event, pointerIndex)) {//大笔
                penProps.put("alpha", getBigPenAlpha());
                graphicTrace.setPen(getBigPenBrush());
                graphicTrace.setPenColor(getBigPenColor());
                graphicTrace.setPenSize(getBigPenSize());
                graphicTrace.setStrokeSizeOrigin(getBigPenSizeOrigin());
            } else {
                penProps.put("alpha", getSmallPenAlpha());
                graphicTrace.setPen(getSmallPenBrush());
                graphicTrace.setPenColor(getSmallPenColor());
                graphicTrace.setPenSize(getSmallPenSize());
                graphicTrace.setStrokeSizeOrigin(getBigPenSizeOrigin());
            }
        }
        graphicTrace.modify(penProps);
    }

    @Override
    public void start() {
        // Strokes left open are ended with no final point before the map is emptied; unlike stop,
        // the mode is left as it is.
        for (Map.Entry<Integer, MSActionDrawTrace> entry : actionDrawTraceMap.entrySet()) {
            entry.getValue().end(null);
        }
        actionDrawTraceMap.clear();
    }

    @Override
    public void stop() {
        super.stop();
        for (Map.Entry<Integer, MSActionDrawTrace> entry : actionDrawTraceMap.entrySet()) {
            entry.getValue().end(null);
        }
        actionDrawTraceMap.clear();
        // Returning to multi-finger mode here means an interrupted erase or ruler state cannot
        // block the next gesture.
        currentModel = MODEL_MULTIFINGER;
    }
}
