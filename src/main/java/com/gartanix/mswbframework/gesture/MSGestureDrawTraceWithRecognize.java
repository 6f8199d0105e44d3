/*
 * Turns touch input into hand-drawn trace strokes on the page. Finished strokes are collected into
 * a batch, and one second after the last stroke ends the batch goes to an attached handwriting
 * recognizer. onTouchEvent sends down, move and up events to helpers that start, extend and end a
 * draw action. A second pointer drops the current stroke and hands control to a child transform
 * gesture until the final up. In local mode a before-recognize action records the batch, and it is
 * removed when a result arrives and a recognize-text action is ended with that result. The touch
 * handlers, the main-looper Handler and the recognizer callbacks all read and write
 * recognitionInProgress, handWriteTraceList and submittedTraceList.
 */
package com.gartanix.mswbframework.gesture;

import android.graphics.PointF;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;

import com.gartanix.mswbframework.GlobalDataManager;
import com.gartanix.mswbframework.action.MSActionDrawTraceBeforeRecognize;
import com.gartanix.mswbframework.action.MSActionDrawTraceWithRecognize;
import com.gartanix.mswbframework.action.MSActionRecognizeText;
import com.gartanix.mswbframework.action.MSActionType;
import com.gartanix.mswbframework.generator.MSActionAppGenerator;
import com.gartanix.mswbframework.generator.MSGraphicAppGenerator;
import com.gartanix.mswbframework.graphic.MSGraphic;
import com.gartanix.mswbframework.graphic.MSGraphicTrace;
import com.gartanix.mswbframework.graphic.MSGraphicType;
import com.gartanix.mswbframework.graphic.PenPoint;
import com.gartanix.mswbframework.log.MSWBLogType;
import com.gartanix.mswbframework.log.MSWBLogger;
import com.gartanix.mswbframework.ocr.IHandWriteRecognizer;
import com.gartanix.mswbframework.ocr.RecognizeResult;
import com.gartanix.mswbframework.wbdrawer.MSSurfaceViewAccelerateDrawer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 带识别功能的画笔绘制手势
 *
 * - 支持手绘轨迹绘制
 * - 支持后续识别动作（延迟触发）
 *
 * 多指手势支持：
 * - 多指手势（第二根手指落下）退出当前轨迹绘制，交由转换手势处理
 */
public class MSGestureDrawTraceWithRecognize extends MSGestureTrace {
    private static final String TAG = "MSGestureDrawTraceWithRecognize";
    /**
     * Delay in milliseconds, as taken by Handler.postDelayed. It restarts at each stroke end and
     * is cancelled at each new stroke down, so strokes that begin within 1000 ms of the previous
     * one's end join the same batch.
     */
    private static final long RECONGNIZE_DELAYTIME = 1000;

    /**
     * Mode flag. currentModel becomes MODEL_TRANSFORM when a second pointer goes down, and returns
     * to MODEL_MULTIFINGER on the final up or cancel, or in stop.
     */
    private static final int MODEL_MULTIFINGER = 0;
    private static final int MODEL_TRANSFORM = 3;

    /**
     * Child gesture that stays disabled except while currentModel is MODEL_TRANSFORM.
     */
    private MSGestureTransformAll gestureTransformAll;
    /**
     * Draw action for the stroke under the finger right now. It is null between strokes, and most
     * handlers return early when it is null.
     */
    private MSActionDrawTraceWithRecognize currentActionDrawTrace = null;
    /** 当前正在绘制的笔迹对应的 pointerId，-1 表示无活跃触点 */
    private int activePointerId = -1;
    private int currentModel = MODEL_MULTIFINGER;
    /**
     * Finished strokes waiting for recognition. A batch only removes the strokes in
     * submittedTraceList, so strokes drawn while recognition runs stay queued for the next batch.
     */
    private List<MSGraphic> handWriteTraceList = new ArrayList<>();
    /**
     * Reused for every stroke. Only the "alpha" key is written, and it is then applied through
     * modify.
     */
    private Map<String, Object> penProps = new HashMap<String, Object>();
    private IHandWriteRecognizer recognizer;
    /**
     * Posting to the main looper runs recognizeRunnable on the same thread as touch handling, so
     * the shared lists are not touched from two threads by this class.
     */
    private final Handler recognizeHandler = new Handler(Looper.getMainLooper());
    /**
     * Local-mode action that records the current batch. It is removed from the page's action
     * manager when a recognition result arrives.
     */
    private MSActionDrawTraceBeforeRecognize pendingSourceAction;
    /**
     * True from submission until a result, an error or a cancellation. It blocks a second
     * submission and makes late callbacks return early.
     */
    private boolean recognitionInProgress;
    /** Strokes handed to the recognizer in the batch that is being recognized now. */
    private List<MSGraphic> submittedTraceList = new ArrayList<>();
    private final Runnable recognizeRunnable = new Runnable() {
        @Override
        public void run() {
            // With no recognizer, an empty batch or a batch already in flight, the run does
            // nothing and waits for the next scheduled run.
            if (recognizer == null || handWriteTraceList.isEmpty() || recognitionInProgress) {
                return;
            }
            try {
                // Snapshot taken first, so strokes added during recognition are not removed when
                // this batch finishes.
                submittedTraceList = new ArrayList<>(handWriteTraceList);
                // Called before the flag is set, because ensurePendingSourceAction returns early
                // while recognitionInProgress is true.
                ensurePendingSourceAction();
                recognitionInProgress = true;
                recognizer.addStrokeGraphics(new ArrayList<>(handWriteTraceList));
            } catch (Exception e) {
                // Resets the flag and drops the submitted strokes from the queue, so later strokes
                // can start a new batch.
                finishRecognitionWithoutReplacement();
                MSWBLogger.e(MSWBLogType.WB_ERROR, TAG, "recognize_trigger_fail",
                        "recognize callback exception", e, null);
            }
        }
    };

    public MSGestureDrawTraceWithRecognize() {
        gestureTransformAll = new MSGestureTransformAll();
        gestureTransformAll.setEnable(false);
        addChildGesture(gestureTransformAll);
    }

    /**
     * Registers the callbacks on the new recognizer. A null argument leaves recognizer null, and
     * recognizeRunnable then never submits.
     */
    public void attachRecognizer(IHandWriteRecognizer handWriteRecognizer) {
        recognizer = handWriteRecognizer;
        if (recognizer != null) {
            recognizer.setRecognizeListener(new IHandWriteRecognizer.OnRecognizeListener() {
                @Override
                public void onRecognizeResult(RecognizeResult result) {
                    // A result that arrives after cancelPendingRecognition or an error has cleared
                    // the flag is ignored.
                    if (!recognitionInProgress) {
                        return;
                    }
                    recognitionInProgress = false;
                    if (pendingSourceAction != null) {
                        page.getActionManager().removeAction(pendingSourceAction);
                    }
                    pendingSourceAction = null;
                    // Only the submitted strokes are removed. Strokes drawn in the meantime stay
                    // queued.
                    handWriteTraceList.removeAll(submittedTraceList);
                    MSActionRecognizeText recognizeTextAction = (MSActionRecognizeText) MSActionAppGenerator
                            .generateAction(page, MSActionType.ACTION_RECOGNIZE_TEXT, getUserInfo().clone());
                    recognizeTextAction.end(result);
                    // Schedules any strokes that were queued during recognition as the next batch.
                    resumeQueuedStrokes();
                }

                @Override
                public void onRecognizeError(Exception e) {
                    finishRecognitionWithoutReplacement();
                    resumeQueuedStrokes();
                    MSWBLogger.e(MSWBLogType.WB_ERROR, TAG, "recognize_fail",
                            "recognize failed", e, null);
                }
            });
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {
        int action = motionEvent.getActionMasked();
        int index = motionEvent.getActionIndex();
        int pointerId = motionEvent.getPointerId(index);

        // In transform mode only up and cancel get through, and handleActionUp then leaves the
        // mode. Every other event returns false.
        if (currentModel == MODEL_TRANSFORM) {
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                // 让事件继续穿透到 gestureTransformAll 完成转换手势的正常结束
            } else {
                return false;
            }
        }

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                handlePointerDown(motionEvent);
                break;
            case MotionEvent.ACTION_MOVE:
                handlePointerMove(motionEvent);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                handleActionUp(motionEvent);
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                if (motionEvent.getPointerCount() > 1) {
                    // 多指手势按下，退出当前轨迹绘制，交由转换手势
                    enterTransformMode();
                    return false;
                }
                return true;
            case MotionEvent.ACTION_POINTER_UP:
                // Lifting any other pointer does not end the stroke.
                if (pointerId == activePointerId) {
                    handlePointerUp(motionEvent);
                }
                break;
            default:
                return false;
        }
        return true;
    }

    /**
     * The unfinished stroke is invalidated and is not added to the batch. The delay is cancelled
     * here, and leaving the transform does not restart it, so queued strokes wait for the next
     * stroke to end.
     */
    private void enterTransformMode() {
        cancelRecognizeDelay();
        // 取消当前正在进行的绘制 action
        if (currentActionDrawTrace != null) {
            currentActionDrawTrace.invalidate(null);
            currentActionDrawTrace = null;
        }
        activePointerId = -1;
        gestureTransformAll.setEnable(true);
        currentModel = MODEL_TRANSFORM;
    }

    private void handlePointerDown(MotionEvent motionEvent) {
        if (page == null) return;

        // Stops a scheduled recognition from firing while a new stroke is being drawn. The stroke
        // then joins the batch when it ends.
        cancelRecognizeDelay();

        // On ACTION_DOWN the only pointer is at index 0. Its id is kept because pointer indices
        // can shift once more pointers are down.
        activePointerId = motionEvent.getPointerId(0);

        MSActionDrawTraceWithRecognize actionDrawTrace = (MSActionDrawTraceWithRecognize) MSActionAppGenerator
                .generateAction(page, MSActionType.ACTION_RECOGNIZE_DRAWTRACE, getUserInfo().clone());

        MSGraphicTrace graphicTrace = (MSGraphicTrace) MSGraphicAppGenerator.generateGraphic(MSGraphicType.TYPE_TRACE);
        graphicTrace.setUserInfo(getUserInfo().clone());
        configurePenAttributes(graphicTrace, motionEvent, 0);
        graphicTrace.setLayer(2);
        graphicTrace.setIndex(page.getGraphicManager().addGraphic(graphicTrace) - 1);

        actionDrawTrace.setGraphic(graphicTrace);
        PointF pointF = new PointF(motionEvent.getX(), motionEvent.getY());
        // The name label is anchored at the stroke's first point.
        graphicTrace.setNameLabelStartPointF(pointF.x, pointF.y);
        currentActionDrawTrace = actionDrawTrace;

        PenPoint penPoint = new PenPoint();
        penPoint.point = pointF;
        penPoint.eventTime = motionEvent.getEventTime();
        penPoint.pressure = motionEvent.getPressure();
        actionDrawTrace.start(penPoint);
    }

    private void handlePointerMove(MotionEvent motionEvent) {
        if (currentActionDrawTrace == null) return;

        // The stroke pointer is looked up by id on every move. A result of -1, meaning the pointer
        // is absent from this event, skips the event.
        int moveIndex = motionEvent.findPointerIndex(activePointerId);
        if (moveIndex < 0) return;

        int historySize = motionEvent.getHistorySize();
        // Batched historical samples are replayed only for the accelerated drawer. Other drawers
        // receive one point per move event.
        if (page.getDrawer() instanceof MSSurfaceViewAccelerateDrawer) {
            for (int i = 0; i < historySize; i++) {
                PointF pointF = new PointF(motionEvent.getHistoricalX(moveIndex, i),
                        motionEvent.getHistoricalY(moveIndex, i));
                PenPoint penPoint = new PenPoint();
                penPoint.point = pointF;
                penPoint.eventTime = motionEvent.getHistoricalEventTime(i);
                penPoint.pressure = motionEvent.getHistoricalPressure(moveIndex, i);
                currentActionDrawTrace.doing(penPoint);
            }
        }

        PointF pointF = new PointF(motionEvent.getX(moveIndex), motionEvent.getY(moveIndex));
        PenPoint penPoint = new PenPoint();
        penPoint.point = pointF;
        penPoint.eventTime = motionEvent.getEventTime();
        penPoint.pressure = motionEvent.getPressure(moveIndex);
        currentActionDrawTrace.doing(penPoint);
    }

    private void handlePointerUp(MotionEvent motionEvent) {
        if (currentActionDrawTrace == null) return;

        int upIndex = motionEvent.findPointerIndex(activePointerId);
        // Falls back to index 0 when the tracked id is not in the event.
        if (upIndex < 0) upIndex = 0;

        PointF pointF = new PointF(motionEvent.getX(upIndex), motionEvent.getY(upIndex));
        PenPoint penPoint = new PenPoint();
        penPoint.point = pointF;
        penPoint.eventTime = motionEvent.getEventTime();
        penPoint.pressure = motionEvent.getPressure(upIndex);
        currentActionDrawTrace.end(penPoint);

        // A stroke whose action has no graphic is ended but not queued for recognition.
        if (currentActionDrawTrace.getGraphic() != null) {
            handWriteTraceList.add(currentActionDrawTrace.getGraphic());
        }
        currentActionDrawTrace = null;
        activePointerId = -1;
        // Records or refreshes the before-recognize action, then restarts the one-second
        // countdown.
        ensurePendingSourceAction();
        startRecognizeDelay();
    }

    /**
     * Ends the stroke on the final up or on cancel, in the same way as handlePointerUp.
     */
    private void handleActionUp(MotionEvent motionEvent) {
        // The final up of a multi-finger gesture only disables the transform child and resets the
        // mode. No stroke is ended.
        if (currentModel == MODEL_TRANSFORM) {
            gestureTransformAll.setEnable(false);
            currentModel = MODEL_MULTIFINGER;
            return;
        }

        if (currentActionDrawTrace == null) return;

        int actionIndex = motionEvent.findPointerIndex(activePointerId);
        if (actionIndex < 0) actionIndex = 0;

        PointF pointF = new PointF(motionEvent.getX(actionIndex), motionEvent.getY(actionIndex));
        PenPoint penPoint = new PenPoint();
        penPoint.point = pointF;
        penPoint.eventTime = motionEvent.getEventTime();
        penPoint.pressure = motionEvent.getPressure(actionIndex);
        currentActionDrawTrace.end(penPoint);

        if (currentActionDrawTrace.getGraphic() != null) {
            handWriteTraceList.add(currentActionDrawTrace.getGraphic());
        }
        currentActionDrawTrace = null;
        activePointerId = -1;
        ensurePendingSourceAction();
        startRecognizeDelay();
    }

    private void configurePenAttributes(MSGraphicTrace graphicTrace, MotionEvent motionEvent, int index) {
        // A stylus with pressure below 1 always gets the big-pen brush, while its color and size
        // still depend on checkIsBigPen. All three branches set the stroke-size origin from the
        // big pen.
        if (motionEvent.getToolType(index) == MotionEvent.TOOL_TYPE_STYLUS &&
                motionEvent.getPressure(index) < 1) {
            graphicTrace.setPen(getBigPenBrush());
            if (checkIsBigPen(motionEvent)) {
                penProps.put("alpha", getBigPenAlpha());
                graphicTrace.setPenColor(getBigPenColor());
                graphicTrace.setPenSize(getBigPenSize());
            } else {
                penProps.put("alpha", getSmallPenAlpha());
                graphicTrace.setPenColor(getSmallPenColor());
                graphicTrace.setPenSize(getSmallPenSize());
            }
            graphicTrace.setStrokeSizeOrigin(getBigPenSizeOrigin());
        } else if (checkIsBigPen(motionEvent)) {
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
        // Applies the alpha chosen above, together with anything already in penProps.
        graphicTrace.modify(penProps);
    }

    private void startRecognizeDelay() {
        // Removing the pending post first keeps at most one queued run, and each call restarts the
        // full delay.
        cancelRecognizeDelay();
        recognizeHandler.postDelayed(recognizeRunnable, RECONGNIZE_DELAYTIME);
    }

    private void cancelRecognizeDelay() {
        recognizeHandler.removeCallbacks(recognizeRunnable);
    }

    /**
     * Only in local mode, only when there are strokes, and not while a batch is being recognized.
     * The first call creates the action and
     * ends it with a snapshot. Later calls pass the whole list again, not only the newest stroke.
     */
    private void ensurePendingSourceAction() {
        if (!GlobalDataManager.getInstance().isLocalMode() || page == null || handWriteTraceList.isEmpty()
                || recognitionInProgress) {
            return;
        }
        // The first call in a batch creates the action and ends it once. Later calls add the full
        // list again, not only the newest stroke.
        if (pendingSourceAction == null) {
            pendingSourceAction = (MSActionDrawTraceBeforeRecognize) MSActionAppGenerator
                    .generateAction(page, MSActionType.ACTION_DRAWTRACE_BEFORERECOGNIZE, getUserInfo().clone());
            pendingSourceAction.addSelectedGraphic(new ArrayList<>(handWriteTraceList));
            pendingSourceAction.end(null);
        } else {
            pendingSourceAction.addSelectedGraphic(new ArrayList<>(handWriteTraceList));
        }
    }

    /**
     * Used on a trigger exception or a recognizer error. The source action is forgotten but not
     * removed from the action manager.
     */
    private void finishRecognitionWithoutReplacement() {
        recognitionInProgress = false;
        handWriteTraceList.removeAll(submittedTraceList);
        pendingSourceAction = null;
    }

    private void resumeQueuedStrokes() {
        // Scheduling waits while a stroke is in progress. That stroke's end schedules the next
        // batch itself.
        if (!handWriteTraceList.isEmpty() && currentActionDrawTrace == null) {
            ensurePendingSourceAction();
            startRecognizeDelay();
        }
    }

    /**
     * Returns true when there was an in-progress stroke, a batch in flight, a pending source
     * action or queued strokes. For example, a stroke still being drawn is ended and queued, so
     * the result is true.
     */
    public boolean cancelPendingRecognition() {
        if (currentActionDrawTrace != null) {
            currentActionDrawTrace.end(null);
            if (currentActionDrawTrace.getGraphic() != null) {
                handWriteTraceList.add(currentActionDrawTrace.getGraphic());
            }
            currentActionDrawTrace = null;
        }

        boolean hadPendingState = recognitionInProgress || pendingSourceAction != null
                || !handWriteTraceList.isEmpty();
        if (!hadPendingState) {
            return false;
        }

        // The strokes are recorded as a source action before the batch is cleared. This keeps them
        // as ordinary traces instead of dropping them.
        // Clearing the flag makes any late recognizer result a no-op.
        recognitionInProgress = false;
        // Flag cleared first so that, in local mode, the queued strokes are recorded as a source
        // action before the queue is cleared.
        ensurePendingSourceAction();
        cancelRecognizeDelay();
        if (recognizer != null) {
            // Asks the recognizer to stop the batch in flight. Any result that still arrives hits
            // the cleared flag and is dropped.
            recognizer.cancelRecognition();
        }
        // Queue and source action are cleared after recording, so the next stroke starts a fresh
        // batch.
        handWriteTraceList.clear();
        pendingSourceAction = null;
        activePointerId = -1;
        return true;
    }

    @Override
    public void start() {
        if (currentActionDrawTrace != null) {
            currentActionDrawTrace.end(null);
            currentActionDrawTrace = null;
        }
        handWriteTraceList.clear();
        cancelRecognizeDelay();
        activePointerId = -1;
        gestureTransformAll.setEnable(false);
    }

    @Override
    public void stop() {
        super.stop();
        // Local mode keeps queued strokes as ordinary traces through cancelPendingRecognition.
        // Otherwise the strokes are simply dropped from the queue and the recognizer is not
        // called.
        if (GlobalDataManager.getInstance().isLocalMode()) {
            cancelPendingRecognition();
        } else {
            if (currentActionDrawTrace != null) {
                currentActionDrawTrace.end(null);
                currentActionDrawTrace = null;
            }
            handWriteTraceList.clear();
            cancelRecognizeDelay();
        }
        activePointerId = -1;
        gestureTransformAll.setEnable(false);
        // Returns to the default mode, so the next gesture starts by drawing.
        currentModel = MODEL_MULTIFINGER;
    }
}
