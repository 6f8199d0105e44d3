/*
 * Turns one-finger touches into handwriting strokes and collects the finished strokes into a
 * batch. After 2000 ms pass with no new stroke, it sends a copy of the batch to the attached
 * recognizer, and the result replaces the strokes with a picture action. onTouchEvent routes each
 * event by currentModel: a single pointer draws through handlePointerDown/Move/Up, and a second
 * finger abandons the open stroke and hands events to the child MSGestureTransformAll until
 * ACTION_UP or ACTION_CANCEL. Several methods share handWriteTraceList,
 * msActionDrawTraceBeforeRecognize and recognitionInProgress, and they must stay consistent. The
 * recognizer listener is installed only by attachRecognizer, and without a recognizer the delayed
 * task logs and skips.
 */
package com.gartanix.mswbframework.gesture;

import android.graphics.PointF;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;

import com.gartanix.mswbframework.GlobalDataManager;
import com.gartanix.mswbframework.action.MSActionDrawPic;
import com.gartanix.mswbframework.action.MSActionDrawTraceBeforeRecognize;
import com.gartanix.mswbframework.action.MSActionDrawTraceWithRecognize;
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
import com.gartanix.mswbframework.page.MSPage;
import com.gartanix.mswbframework.wbdrawer.MSSurfaceViewAccelerateDrawer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MSGestureDrawTraceWithAiPic extends MSGestureTrace {

    private static final String TAG = "MSGestureDrawTraceWithAiPic";
    /**
     * Delay in ms between the latest pen-up and the recognition trigger. Pen-down cancels the
     * pending task and every pen-up restarts it, so recognition fires only after a full 2000 ms
     * with no new stroke.
     */
    private static final long RECONGNIZE_DELAYTIME = 2000;
    /**
     * Action that holds the batch as plain strokes before recognition. ensurePendingSourceAction
     * creates it lazily, the result handler removes it from the action manager, and resets drop
     * the reference.
     */
    MSActionDrawTraceBeforeRecognize msActionDrawTraceBeforeRecognize;

    /**
     * The delayed task consults this with a snapshot of the batch. When canStart returns false,
     * onBlocked is called and nothing is sent, and the batch stays in handWriteTraceList for the
     * next trigger.
     */
    public interface AiPicStartInterceptor {
        boolean canStart(MSPage page, List<MSGraphic> selectedGraphics);

        void onBlocked(MSPage page, List<MSGraphic> selectedGraphics);
    }

    /** 当前正在画的笔迹（手写识别笔迹） */
    private MSActionDrawTraceWithRecognize currentActionDrawTrace = null;

    /** 锁定本轮触控的手指 ID，scribble 期间保持 */
    private int activePointerId = -1;

    // ---- 模式追踪 ----
    private static final int MODEL_MULTIFINGER = 0;   // 待命 / 多指触（进入变换模式）
    private static final int MODEL_HANDRECTERASURE = 1; // 手掌擦除（本手势不处理）
    private static final int MODEL_RULER = 2;           // 尺规模式（本手势不处理）
    private static final int MODEL_TRANSFORM = 3;       // 正在变换（多指缩放/旋转/移动）

    /**
     * Set to MODEL_TRANSFORM only by enterTransformMode. Pen-up, action-up and stop set it back to
     * MODEL_MULTIFINGER.
     */
    private int currentModel = MODEL_MULTIFINGER;

    /**
     * Finished strokes waiting for recognition. The requested strokes leave it when a result is
     * applied; it is cleared when a batch is reset, in start(), and in non-local stop().
     */
    private List<MSGraphic> handWriteTraceList = new ArrayList<MSGraphic>(); // 本局手写笔迹列表
    /** 内部变换手势（多指缩放/旋转/移动） */
    private MSGestureTransformAll gestureTransformAll;

    /**
     * One map reused for every stroke: configurePenAttributes overwrites its "alpha" entry and
     * then passes it to modify.
     */
    private Map<String, Object> penProps = new HashMap<String, Object>();

    /**
     * Bound to the main looper, so the delayed recognition runs on the main thread. Posting and
     * removing must use this same handler and runnable instance.
     */
    private final Handler recognizeHandler = new Handler(Looper.getMainLooper());
    private IHandWriteRecognizer recognizer;
    /**
     * Set to true only after the batch is handed to the recognizer. The result listener ignores
     * callbacks while it is false, so results that arrive after a cancel or an error are dropped.
     */
    private boolean recognitionInProgress;
    private AiPicStartInterceptor aiPicStartInterceptor;
    private final Runnable recognizeRunnable = new Runnable() {
        @Override
        public void run() {
            if (recognizer == null) {
                MSWBLogger.w(MSWBLogType.WB_GESTURE, TAG, "recognize_skip",
                        "recognizer is null, skip recognize", null);
                return;
            }
            try {
                MSWBLogger.d(MSWBLogType.WB_GESTURE, TAG, "recognize_trigger",
                        "trigger recognize runnable");
                // A copy is taken so that strokes finished while the request runs do not change
                // the list that the interceptor and recognizer received.
                List<MSGraphic> requestGraphics = new ArrayList<MSGraphic>(handWriteTraceList);
                if (aiPicStartInterceptor != null && !aiPicStartInterceptor.canStart(page, requestGraphics)) {
                    aiPicStartInterceptor.onBlocked(page, requestGraphics);
                    return;
                }
                // Builds or extends the pre-recognition action from the current batch before the
                // request goes out, so the result handler has that action to remove.
                ensurePendingSourceAction();
                recognitionInProgress = true;
                recognizer.addStrokeGraphics(requestGraphics);
            } catch (Exception e) {
                finishRecognitionWithoutReplacement();
                MSWBLogger.e(MSWBLogType.WB_ERROR, TAG, "recognize_trigger_fail",
                        "recognize callback exception", e, null);
            }
        }
    };

    /** 构造函数：注册内部子手势（多指变换） */
    public MSGestureDrawTraceWithAiPic() {
        super();
        // The transform child stays disabled until a second finger goes down, so single-finger
        // input is not also treated as a move.
        gestureTransformAll = new MSGestureTransformAll();
        gestureTransformAll.setEnable(false);
        addChildGesture(gestureTransformAll);
    }

    /**
     * Installs a new listener on each call. Passing null leaves the delayed task logging and
     * skipping.
     */
    public void attachRecognizer(IHandWriteRecognizer recognizer) {
        this.recognizer = recognizer;
        if (recognizer != null) {
            recognizer.setRecognizeListener(new IHandWriteRecognizer.OnRecognizeListener() {
                @Override
                public void onRecognizeResult(RecognizeResult result) {
                    if (!recognitionInProgress) {
                        return;
                    }
                    recognitionInProgress = false;
                    MSWBLogger.i(MSWBLogType.WB_GESTURE, TAG, "recognize_result",
                            "recognize result received");
                    // If the page cannot accept one more runtime picture, the whole batch is
                    // dropped without drawing. The strokes stay on the page because the source
                    // action is not removed.
                    if (!page.canAddRuntimeNormalPics(1)) {
                        finishRecognitionWithoutReplacement();
                        MSWBLogger.w(MSWBLogType.WB_GESTURE, TAG, "recognize_result_limit_reached",
                                "skip draw pic because page runtime normal pic limit reached before result apply", null);
                        return;
                    }

                    //将识别前的笔迹动作移除
                    page.getActionManager().removeAction(msActionDrawTraceBeforeRecognize);
                    msActionDrawTraceBeforeRecognize = null;
                    // Removes only the strokes that the result was built from. Strokes finished
                    // during the request stay in the batch for the next round.
                    handWriteTraceList.removeAll(result.sourceGraphics);

                    MSActionDrawPic msActionDrawPic = (MSActionDrawPic) MSActionAppGenerator
                            .generateAction(page, MSActionType.ACTION_DRAWPIC, getUserInfo().clone());
                    // The new picture action is marked for selection, and end(result) completes it
                    // with the recognition result.
                    msActionDrawPic.isNeedSelected = true;
                    msActionDrawPic.end(result);
                    // In local mode, pen-ups during the request skipped the source action. Strokes
                    // left in the batch therefore get a new pending action right away.
                    if (GlobalDataManager.getInstance().isLocalMode()) {
                        ensurePendingSourceAction();
                    }

                }

                @Override
                public void onRecognizeError(Exception e) {
                    finishRecognitionWithoutReplacement();
                    MSWBLogger.e(MSWBLogType.WB_ERROR, TAG, "recognize_fail",
                            "recognize failed", e, null);
                }
            });
        }
    }

    public void setAiPicStartInterceptor(AiPicStartInterceptor interceptor) {
        this.aiPicStartInterceptor = interceptor;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        int actionIndex = event.getActionIndex();
        int pointerId = event.getPointerId(actionIndex);

        // 如果当前处于变换模式，交由子手势（MSGestureTransformAll）处理多指手势
        if (currentModel == MODEL_TRANSFORM) {
            // 但如果所有手指都抬起了，结束变换
            if (action != MotionEvent.ACTION_UP && action != MotionEvent.ACTION_CANCEL) {
                return false;
            }
        }

        // 通用：忽略橡皮擦、尺规交互
        if (currentModel == MODEL_HANDRECTERASURE || currentModel == MODEL_RULER) {
            if (action != MotionEvent.ACTION_UP && action != MotionEvent.ACTION_CANCEL) {
                return false;
            }
        }

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                handlePointerDown(event, actionIndex, pointerId);
                break;

            case MotionEvent.ACTION_MOVE:
                handlePointerMove(event);
                break;

            case MotionEvent.ACTION_POINTER_DOWN:
                // A second finger abandons the stroke and switches to transform. Returning false
                // passes this event on to the enabled child gesture.
                if (event.getPointerCount() > 1) {
                    // 多指按下：进入变换模式，取消画笔
                    enterTransformMode();
                    return false; // 转交给子手势处理
                }
                break;

            case MotionEvent.ACTION_POINTER_UP:
                // Only the lift of the finger that is drawing ends the stroke. Lifts of other
                // fingers are ignored.
                if (pointerId == activePointerId) {
                    // 画笔手指抬起
                    handlePointerUp(event, actionIndex, pointerId);
                }
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                handleActionUp(event);
                break;

            // Unlisted actions return false. Every handled case falls through to return true.
            default:
                return false;
        }
        return true;
    }

    /**
     * 进入多点变换模式：取消滞留延时、结束当前画笔
     */
    private void enterTransformMode() {
        cancelRecognizeDelay();
        // 结束当前画笔动作（不提交）
        if (currentActionDrawTrace != null) {
            // The open stroke is invalidated rather than ended, so it never joins the recognition
            // batch.
            currentActionDrawTrace.invalidate(null);
            currentActionDrawTrace = null;
        }
        activePointerId = -1;
        gestureTransformAll.setEnable(true);
        currentModel = MODEL_TRANSFORM;
    }

    /**
     * 画笔第一个手指按下
     */
    private void handlePointerDown(MotionEvent event, int actionIndex, int pointerId) {
        // If a stroke is still open, a new down only cancels the delay, and the existing stroke
        // keeps receiving moves.
        if (currentActionDrawTrace != null){
            cancelRecognizeDelay();
            return;
        }
        if (page == null) {
            MSWBLogger.e(MSWBLogType.WB_ERROR, TAG, "gesture_down_skip",
                    "handlePointerDown skipped because page is null", null, null);
            return;
        }

        activePointerId = pointerId;
        // 取消搁笔延时
        cancelRecognizeDelay();

        //创建相关的action和graphic
        MSActionDrawTraceWithRecognize curactionDrawTrace = (MSActionDrawTraceWithRecognize) MSActionAppGenerator
                .generateAction(page, MSActionType.ACTION_RECOGNIZE_DRAWTRACE, getUserInfo().clone());
        MSGraphicTrace graphic = (MSGraphicTrace) MSGraphicAppGenerator.generateGraphic(MSGraphicType.TYPE_TRACE);

        //区分笔头笔尾
        graphic.setUserInfo(getUserInfo().clone());
        configurePenAttributes(graphic, event, actionIndex);
        graphic.setLayer(2);

        // The graphic index is set to one less than the value returned by addGraphic.
        graphic.setIndex(page.getGraphicManager().addGraphic(graphic) - 1);

        //设置绘图的graphic
        curactionDrawTrace.setGraphic(graphic);

        //设置起点
        float sx = event.findPointerIndex(activePointerId) >= 0
                ? event.getX(event.findPointerIndex(activePointerId)) : event.getX(actionIndex);
        float sy = event.findPointerIndex(activePointerId) >= 0
                ? event.getY(event.findPointerIndex(activePointerId)) : event.getY(actionIndex);
        PointF pointStart = new PointF(sx, sy);
        graphic.setNameLabelStartPointF(pointStart.x, pointStart.y);

        // Assigned before start so that the following ACTION_MOVE events find the stroke.
        currentActionDrawTrace = curactionDrawTrace;

        PenPoint penP = new PenPoint();
        penP.point = pointStart;
        penP.eventTime = event.getEventTime();
        penP.pressure = event.findPointerIndex(activePointerId) >= 0
                ? event.getPressure(event.findPointerIndex(activePointerId)) : event.getPressure(actionIndex);

        curactionDrawTrace.start(penP);
    }

    /**
     * 画笔手指移动
     */
    private void handlePointerMove(MotionEvent event) {
        if (currentActionDrawTrace == null) return;

        //获取画笔手指的移动坐标
        int index = event.findPointerIndex(activePointerId);
        if (index < 0) return;

        // 补充历史点（加速渲染模式）
        int historySize = event.getHistorySize();
        // Batched intermediate samples are replayed only with the accelerated drawer. With other
        // drawers only the newest sample of each move event reaches the stroke.
        if (page.getDrawer() instanceof MSSurfaceViewAccelerateDrawer) {
            for (int h = 0; h < historySize; h++) {
                PointF hp = new PointF(event.getHistoricalX(index, h), event.getHistoricalY(index, h));
                PenPoint hpp = new PenPoint();
                hpp.point = hp;
                hpp.eventTime = event.getHistoricalEventTime(h);
                hpp.pressure = event.getHistoricalPressure(index, h);
                currentActionDrawTrace.doing(hpp);
            }
        }

        // 当前点坐标
        PointF pointNow = new PointF(event.getX(index), event.getY(index));

        PenPoint pp = new PenPoint();
        pp.point = pointNow;
        pp.eventTime = event.getEventTime();
        pp.pressure = event.getPressure(index);

        currentActionDrawTrace.doing(pp);
    }

    /**
     * 画笔手指抬起
     */
    private void handlePointerUp(MotionEvent event, int actionIndex, int pointerId) {
        // The lifted pointer is found by ID, falling back to the event's action index if the ID is
        // not present.
        int index = event.findPointerIndex(pointerId);
        float fx = index >= 0 ? event.getX(index) : event.getX(actionIndex);
        float fy = index >= 0 ? event.getY(index) : event.getY(actionIndex);
        float pressure = index >= 0 ? event.getPressure(index) : event.getPressure(actionIndex);

        PointF fPoint = new PointF(fx, fy);

        PenPoint fp = new PenPoint();
        fp.point = fPoint;
        fp.eventTime = event.getEventTime();
        fp.pressure = pressure;

        if (currentActionDrawTrace != null) {
            currentActionDrawTrace.end(fp);
            if (currentActionDrawTrace.getGraphic() != null) {
                // The finished stroke joins the batch only if its action still has a graphic.
                handWriteTraceList.add(currentActionDrawTrace.getGraphic());
            }
            currentActionDrawTrace = null;
        }
        activePointerId = -1;
        currentModel = MODEL_MULTIFINGER;
        // In local mode the source action is created or extended on every pen-up while no request
        // is running, not only when recognition fires.
        if (GlobalDataManager.getInstance().isLocalMode() && !recognitionInProgress) {
            // In local mode the batch is pushed into the source action on each pen-up, but only
            // while no request is running.
            ensurePendingSourceAction();
        }
        // 启动搁笔延时
        startRecognizeDelay();
    }

    /**
     * 单指抬起 — 末笔笔迹结束，启动搁笔延时
     */
    private void handleActionUp(MotionEvent event) {
        // In transform mode, the final lift disables the child gesture and returns to idle without
        // touching strokes.
        if (currentModel == MODEL_TRANSFORM) {
            // 变换模式下所有手指抬起，恢复模式
            gestureTransformAll.setEnable(false);
            currentModel = MODEL_MULTIFINGER;
            return;
        }

        // With no open stroke there is nothing to finish. Only the pointer lock is cleared, and no
        // recognition delay is started.
        if (currentActionDrawTrace == null) {
            activePointerId = -1;
            return;
        }

        int index = event.findPointerIndex(activePointerId);
        // If the drawing pointer ID is missing, the coordinates of the event's action pointer are
        // used instead.
        if (index < 0) index = event.getActionIndex();

        float fx = event.getX(index);
        float fy = event.getY(index);
        float pressure = event.getPressure(index);

        PointF fPoint = new PointF(fx, fy);
        PenPoint fp = new PenPoint();
        fp.point = fPoint;
        fp.eventTime = event.getEventTime();
        fp.pressure = pressure;

        currentActionDrawTrace.end(fp);
        if (currentActionDrawTrace.getGraphic() != null) {
            handWriteTraceList.add(currentActionDrawTrace.getGraphic());
        }
        currentActionDrawTrace = null;
        activePointerId = -1;
        currentModel = MODEL_MULTIFINGER;
        if (GlobalDataManager.getInstance().isLocalMode() && !recognitionInProgress) {
            ensurePendingSourceAction();
        }
        // 启动搁笔延时
        startRecognizeDelay();
    }

    /** 根据笔类型配置笔属性 */
    private void configurePenAttributes(MSGraphicTrace msGraphicTrace, MotionEvent event, int actionIndex) {
        // A stylus with pressure below 1 always gets the big-pen brush, and checkIsBigPen picks
        // only the color, size and alpha. Other input lets checkIsBigPen pick the brush too. All
        // four branches use the big-pen origin size.
        if (event.getToolType(actionIndex) == MotionEvent.TOOL_TYPE_STYLUS && event.getPressure(actionIndex) < 1) {
            msGraphicTrace.setPen(getBigPenBrush());
            if (checkIsBigPen(event)) {
                penProps.put("alpha", getBigPenAlpha());
                msGraphicTrace.setPenColor(getBigPenColor());
                msGraphicTrace.setPenSize(getBigPenSize());
            } else {
                penProps.put("alpha", getSmallPenAlpha());
                msGraphicTrace.setPenColor(getSmallPenColor());
                msGraphicTrace.setPenSize(getSmallPenSize());
            }
            msGraphicTrace.setStrokeSizeOrigin(getBigPenSizeOrigin());
        } else {
            if (checkIsBigPen(event)) {
                penProps.put("alpha", getBigPenAlpha());
                msGraphicTrace.setPen(getBigPenBrush());
                msGraphicTrace.setPenColor(getBigPenColor());
                msGraphicTrace.setPenSize(getBigPenSize());
                msGraphicTrace.setStrokeSizeOrigin(getBigPenSizeOrigin());
            } else {
                penProps.put("alpha", getSmallPenAlpha());
                msGraphicTrace.setPen(getSmallPenBrush());
                msGraphicTrace.setPenColor(getSmallPenColor());
                msGraphicTrace.setPenSize(getSmallPenSize());
                msGraphicTrace.setStrokeSizeOrigin(getBigPenSizeOrigin());
            }
        }
        msGraphicTrace.modify(penProps);
    }

    /** 启动/重置搁笔延时 Handler */
    private void startRecognizeDelay() {
        // Cancelling first means each call restarts the full wait. For example, pen-ups at t=0 and
        // t=1500 ms trigger recognition at t=3500 ms.
        cancelRecognizeDelay();
        MSWBLogger.d(MSWBLogType.WB_GESTURE, TAG, "recognize_delay_start",
                "start recognize delayed task " + RECONGNIZE_DELAYTIME + "ms");
        recognizeHandler.postDelayed(recognizeRunnable, RECONGNIZE_DELAYTIME);
    }

    private void cancelRecognizeDelay() {
        recognizeHandler.removeCallbacks(recognizeRunnable);
    }

    private void ensurePendingSourceAction() {
        // Does nothing without a page or with an empty batch.
        if (page == null || handWriteTraceList.isEmpty()) {
            return;
        }
        if (msActionDrawTraceBeforeRecognize == null) {
            // The first call creates the action with a snapshot of the batch and ends it at once.
            // Later calls pass the whole current batch to addSelectedGraphic again.
            msActionDrawTraceBeforeRecognize = (MSActionDrawTraceBeforeRecognize) MSActionAppGenerator.generateAction(
                    page,
                    MSActionType.ACTION_DRAWTRACE_BEFORERECOGNIZE,
                    getUserInfo().clone());
            msActionDrawTraceBeforeRecognize.addSelectedGraphic(new ArrayList<MSGraphic>(handWriteTraceList));
            msActionDrawTraceBeforeRecognize.end(null);
            return;
        }
        msActionDrawTraceBeforeRecognize.addSelectedGraphic(new ArrayList<MSGraphic>(handWriteTraceList));
    }

    /**
     * Resets the batch state but does not remove the source action from the action manager, so the
     * strokes remain drawn on the page.
     */
    private void finishRecognitionWithoutReplacement() {
        recognitionInProgress = false;
        handWriteTraceList.clear();
        msActionDrawTraceBeforeRecognize = null;
    }

    /**
     * Returns true if anything was pending and got cleared, false if there was nothing to cancel.
     * An open stroke is first ended and added to the batch.
     */
    public boolean cancelPendingRecognition() {
        if (currentActionDrawTrace != null) {
            currentActionDrawTrace.end(null);
            if (currentActionDrawTrace.getGraphic() != null) {
                handWriteTraceList.add(currentActionDrawTrace.getGraphic());
            }
            currentActionDrawTrace = null;
        }

        boolean cleared = recognitionInProgress || msActionDrawTraceBeforeRecognize != null || !handWriteTraceList.isEmpty();
        if (!cleared) {
            return false;
        }

        // The batch is written into the source action before the reset drops the references, so
        // the pending strokes are kept as ordinary traces.
        ensurePendingSourceAction();
        cancelRecognizeDelay();
        if (recognizer != null) {
            recognizer.cancelRecognition();
        }
        finishRecognitionWithoutReplacement();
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
        // 内部变换手势禁用
        gestureTransformAll.setEnable(false);
    }

    @Override
    public void stop() {
        super.stop();
        // Local mode goes through cancelPendingRecognition, which keeps the strokes in the source
        // action. Otherwise the batch is discarded and only the delayed trigger is cancelled, not
        // a request already sent.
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
        currentModel = MODEL_MULTIFINGER;
        activePointerId = -1;
        gestureTransformAll.setEnable(false);
    }
}
