/*
 * Turns single-finger touch input into handwriting strokes and sends batches of finished strokes
 * to an attached handwriting recognizer, whose result replaces them with a recognized shape. A
 * DOWN opens a draw action and a trace graphic, and MOVE feeds points into it. UP, or the active
 * pointer's POINTER_UP, ends the stroke, appends its graphic to the pending list and restarts a
 * one-second timer on a main-looper handler. When the timer fires, a snapshot of the list is
 * submitted, and the listener set in attachRecognizer removes the pre-recognition action and draws
 * the result. A second finger hands input to the transform child gesture until the final UP, while
 * recognitionInProgress, pendingSourceAction and submittedSourceAction tie the timer, listener and
 * cancellation together.
 */
package com.gartanix.mswbframework.gesture;

import android.graphics.PointF;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;

import com.gartanix.mswbframework.GlobalDataManager;
import com.gartanix.mswbframework.action.MSActionDrawShape4Recognizer;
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
import com.gartanix.mswbframework.wbdrawer.MSSurfaceViewAccelerateDrawer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/*这个类是手写识别手势的核心类，负责：
        1.
        接收触屏事件：通过onTouchEvent方法接收用户的触屏事件，包括按下、移动和抬起等。
        2.
        绘制笔迹：当用户开始绘制时，创建一个MSGraphicTrace对象来表示笔迹，并将其添加到页面中。
        3.
        启动识别：当用户结束绘制时，将MSGraphicTrace添加到待识别笔迹列表中，延时后调用识别接口。
        4.
        处理识别结果：当识别接口返回结果时，使用识别结果替换原始笔迹。
*/
public class MSGestureDrawTraceWithShape extends MSGestureTrace {
    private static final String TAG = "MSGestureDrawTraceWithShape";
    /**
     * Milliseconds, since it is passed to Handler.postDelayed; each finished stroke restarts this
     * wait, so a stroke begun within the second joins the same batch.
     */
    private static final long RECONGNIZE_DELAYTIME = 1000;

    /**
     * Non-null only while a stroke is being drawn; a DOWN arriving while it is set is treated as a
     * repeat and does not open another stroke.
     */
    private MSActionDrawTraceWithRecognize currentActionDrawTrace = null;//用来记录当前笔迹
    /**
     * -1 means no stroke owns a pointer; set on DOWN and reset whenever a stroke ends, is
     * cancelled or transform mode begins.
     */
    private int activePointerId = -1;//多点触控id
    /**
     * Checked at the top of onTouchEvent: with the transform, ruler or hand-eraser value, only UP
     * and CANCEL get through.
     */
    private int currentModel = 0;//用来记录当前状态，比如是多指状态
    private MSGestureTransformAll gestureTransformAll; //主要用来控制旋转、平移和缩放的相应手势

    private IHandWriteRecognizer recognizer; //手写识别接口-关键接口，识别的主要接口
    /**
     * Strokes finished since the last recognition; cleared on submission, an error, a cancel, start
     * and stop.
     */
    private List<MSGraphic> handWriteTraceList = new ArrayList<>(); //这个用来缓存多次笔迹的。
    /**
     * Scratch map reused for every stroke; configurePenAttributes overwrites its alpha entry
     * before passing it to modify.
     */
    private Map<String, Object> penProps = new HashMap<>();
    /**
     * Bound to the main looper, so the recognition runnable runs on the main thread.
     */
    private final Handler recognizeHandler = new Handler(Looper.getMainLooper());
    /**
     * Runs once the delay passes with no new DOWN; it hands the before-recognize action to
     * submittedSourceAction so the result callback can remove it, and submits a snapshot so
     * strokes drawn during recognition collect in the emptied list for the next batch.
     */
    private final Runnable recognizeRunnable = new Runnable() {
        @Override
        public void run() {
            // Skips while a batch is already out, so only one recognition runs at a time; strokes
            // stay queued and the result handler restarts the timer for them.
            if (recognizer != null && !recognitionInProgress && !handWriteTraceList.isEmpty()) {
                try {
                    MSWBLogger.d(MSWBLogType.WB_CORE, TAG, "legacy_log_d", "触发识别回调 recognizeRunnable.run()");
                    // Creates the before-recognize action if it is still missing, before it is
                    // moved to submittedSourceAction.
                    ensurePendingSourceAction();
                    submittedSourceAction = pendingSourceAction;
                    pendingSourceAction = null;
                    List<MSGraphic> batch = new ArrayList<MSGraphic>(handWriteTraceList);
                    handWriteTraceList.clear();
                    recognitionInProgress = true;
                    recognizer.addStrokeGraphics(batch);
                } catch (Exception e) {
                    // If submission throws, the batch is dropped and the flag cleared so the next
                    // stroke can start a new round.
                    finishRecognitionWithoutReplacement();
                    MSWBLogger.e(MSWBLogType.WB_ERROR, TAG, "legacy_log_e", "识别回调异常", e, null);
                }
            }
        }
    };
    /**
     * Local-mode action recording the raw strokes of the batch being collected; created lazily by
     * ensurePendingSourceAction.
     */
    private MSActionDrawTraceBeforeRecognize pendingSourceAction;
    /**
     * Before-recognize action of the batch now with the recognizer; removed from the action
     * manager when its result arrives.
     */
    private MSActionDrawTraceBeforeRecognize submittedSourceAction;
    /**
     * True from submission until a result, an error or a cancel; results that arrive while it is
     * false are ignored.
     */
    private boolean recognitionInProgress;

    private static final int MODEL_MULTIFINGER = 0; //多指手势
    private static final int MODEL_RULER = 2;//尺子手势
    private static final int MODEL_HANDRECTERASURE = 1;
    private static final int MODEL_TRANSFORM = 3; //旋转、平移和缩放的相应手势

    /**
     * The transform child starts disabled so single-finger input draws; only a second pointer
     * switches it on.
     */
    public MSGestureDrawTraceWithShape() {
        gestureTransformAll = new MSGestureTransformAll();
        gestureTransformAll.setEnable(false);
        addChildGesture(gestureTransformAll);
    }

    /**
     * 设置识别接口
     */
/*
    recognizer：是一个IHandWriteRecognizer接口，用于手写识别。
*/
    public void attachRecognizer(IHandWriteRecognizer recognizer) {
        // Registers a fresh listener on the new recognizer; passing null just detaches it, and the
        // timer runnable then does nothing.
        this.recognizer = recognizer;
        if (recognizer != null) {
            recognizer.setRecognizeListener(new IHandWriteRecognizer.OnRecognizeListener() {
                @Override
                public void onRecognizeResult(RecognizeResult data) {
                    //用识别结果替换原来的笔迹
                    if (!recognitionInProgress) {
                        // A result arriving after cancelPendingRecognition or an error finds the
                        // flag false and is dropped, so strokes are not replaced.
                        return;
                    }
                    recognitionInProgress = false;
                    if (submittedSourceAction != null) {
                        // Removes the raw-stroke action so the recognized shape takes its place.
                        page.getActionManager().removeAction(submittedSourceAction);
                    }
                    submittedSourceAction = null;
                    MSWBLogger.i(MSWBLogType.WB_CORE, TAG, "legacy_log_i", "识别结果过来了");

                    MSActionDrawShape4Recognizer actionDrawShape4Recognizer = (MSActionDrawShape4Recognizer) MSActionAppGenerator.generateAction(page, MSActionType.ACTION_RECOGNIZE_SHAPE, getUserInfo().clone());
                    //将结果传过去
                    actionDrawShape4Recognizer.end(data);
                    // Strokes finished while recognition ran were kept in the list; their delay
                    // starts now that the recognizer is free.
                    if (!handWriteTraceList.isEmpty()) {
                        startRecognizeDelay();
                    }
                }

                //识别失败
                @Override
                public void onRecognizeError(Exception e) {
                    // Also clears the list, so strokes drawn during the failed recognition are not
                    // submitted.
                    finishRecognitionWithoutReplacement();
                    MSWBLogger.e(MSWBLogType.WB_ERROR, TAG, "legacy_log_e", "识别失败", e, null);
                }
            });
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        final int action = ev.getActionMasked();
        final int pointerIndex = ev.getActionIndex();//获取当前操作的触点的索引
        final int pointerId = ev.getPointerId(pointerIndex);//获取当前操作的触点的id
        // While another mode owns the input, only UP and CANCEL are handled so that mode can be
        // left; everything else returns false.
        if ((currentModel == MODEL_HANDRECTERASURE || currentModel == MODEL_RULER) && action != MotionEvent.ACTION_UP && action != MotionEvent.ACTION_CANCEL) {
            return false;
        }
        //变换模式下只处理抬起和取消事件
        if ((currentModel == MODEL_TRANSFORM) && action != MotionEvent.ACTION_UP && action != MotionEvent.ACTION_CANCEL) {
            return false;
        }
        switch (action) {//这是一个switch语句，用于根据不同的触摸动作类型，执行相应的操作。
            case MotionEvent.ACTION_DOWN://按下手指 开始画线
                handlePointerDown(ev, pointerIndex, pointerId);
                return true;
            case MotionEvent.ACTION_POINTER_DOWN://多指 切换旋转 平移缩放
                //如果同时按下才算多点触控模式
                if (ev.getPointerCount() > 1) {
                    enterTransformMode();
                    // Returns false so this gesture does not consume the event once the transform
                    // child has taken over.
                    return false;
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                handlePointerMove(ev);
                return true;
            case MotionEvent.ACTION_POINTER_UP:
                // Only the stroke's own pointer ends it; lifting any other finger is consumed and
                // ignored.
                if (pointerId == activePointerId) {
                    handlePointerUp(ev, pointerIndex, pointerId);
                    return true;
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                handleActionUp(ev);
                return true;
        }
        return false;
    }

    /**
     * Discards the unfinished stroke through invalidate rather than ending it, so it never enters
     * the pending list; strokes already finished stay queued, but their timer stays off until the
     * final UP.
     */
    private void enterTransformMode() {
        cancelRecognizeDelay();
        if (currentActionDrawTrace != null) {
            // 进入变换模式说明当前输入已被多点手势接管，未完成的手写不再参与识别。
            currentActionDrawTrace.invalidate(null);
            currentActionDrawTrace = null;
        }
        activePointerId = -1;
        //激活旋转、平移、缩放手势
        gestureTransformAll.setEnable(true);
        currentModel = MODEL_TRANSFORM;
    }

    private void handlePointerDown(MotionEvent ev, int pointerIndex, int pointerId) {
        // 已有笔迹进行中：本次是重复 DOWN，取消待识别等待（不响应新笔迹）
        if (currentActionDrawTrace != null) {
            // Keeps the timer off while the current stroke continues.
            cancelRecognizeDelay();
            return;
        }
        if (page == null) {
            MSWBLogger.e(MSWBLogType.WB_ERROR, TAG, "legacy_log_e", "handlePointerDown -> page 为空");
            return;
        }
        activePointerId = pointerId;
        // A new stroke stops the countdown; it restarts when this stroke ends.
        cancelRecognizeDelay();
        //生成绘画action
        MSActionDrawTraceWithRecognize action = (MSActionDrawTraceWithRecognize) MSActionAppGenerator.generateAction(page, MSActionType.ACTION_RECOGNIZE_DRAWTRACE, getUserInfo().clone());
        //生成笔迹图形
        MSGraphicTrace maraphicTrace = (MSGraphicTrace) MSGraphicAppGenerator.generateGraphic(MSGraphicType.TYPE_TRACE);
        maraphicTrace.setUserInfo(getUserInfo().clone());
        configurePenAttributes(maraphicTrace, ev, pointerIndex);

        maraphicTrace.setLayer(2);
        int index = page.getGraphicManager().addGraphic(maraphicTrace);
        maraphicTrace.setIndex(index - 1);

        action.setGraphic(maraphicTrace);
        //生成点的事件
        float x = (activePointerId >= 0 ? ev.findPointerIndex(activePointerId) >= 0 ? ev.getX(ev.findPointerIndex(activePointerId)) : ev.getX(pointerIndex) : ev.getX(pointerIndex));
        float y = activePointerId >= 0 ? ev.findPointerIndex(activePointerId) >= 0 ? ev.getY(ev.findPointerIndex(activePointerId)) : ev.getY(pointerIndex) : ev.getY(pointerIndex);
        PointF point = new PointF(x, y);
        maraphicTrace.setNameLabelStartPointF(point.x, point.y);

        currentActionDrawTrace = action;

        PenPoint p = new PenPoint();
        p.point = point;
        p.eventTime = ev.getEventTime();
        p.pressure = (activePointerId >= 0 ? ev.findPointerIndex(activePointerId) >= 0 ? ev.getPressure(ev.findPointerIndex(activePointerId)) : ev.getPressure(pointerIndex) : ev.getPressure(pointerIndex));
        action.start(p);
    }

    private void handlePointerMove(MotionEvent ev) {//处理移动事件
        if (currentActionDrawTrace == null) {
            return;
        }
        // Despite its name this holds the index of the stroke's pointer; a MOVE that lacks that
        // pointer is ignored.
        int pointerId = ev.findPointerIndex(activePointerId);
        if(pointerId < 0){
            return;
        }
        int historySize = ev.getHistorySize();
        // Only the accelerated drawer gets the batched historical samples; other drawers receive
        // just the newest one. Example: a MOVE carrying three historical samples yields four doing
        // calls here, and one with other drawers.
        if(page.getDrawer() instanceof MSSurfaceViewAccelerateDrawer){
            for (int h = 0; h < historySize; h++) {
                PointF point = new PointF(ev.getHistoricalX(pointerId, h), ev.getHistoricalY(pointerId, h));
                PenPoint penPoint = new PenPoint();
                penPoint.point = point;
                penPoint.eventTime = ev.getHistoricalEventTime(h);
                penPoint.pressure = ev.getHistoricalPressure(pointerId, h);
                currentActionDrawTrace.doing(penPoint);
            }
        }

        PointF point = new PointF(ev.getX(pointerId), ev.getY(pointerId));
        PenPoint penPoint = new PenPoint();
        penPoint.point = point;
        penPoint.eventTime = ev.getEventTime();
        penPoint.pressure = ev.getPressure(pointerId);
        currentActionDrawTrace.doing(penPoint);
    }

    /**
     * Reached only for the active pointer's POINTER_UP; it also resets the mode, and later MOVEs
     * from the remaining fingers are ignored because no stroke is active.
     */
    private void handlePointerUp(MotionEvent ev, int pointerIndex, int pointerId) {
        int upPointerId = ev.findPointerIndex(pointerId);
        float x = (upPointerId >= 0 ? ev.getX(upPointerId) : ev.getX(pointerIndex));
        float y = (upPointerId >= 0 ? ev.getY(upPointerId) : ev.getY(pointerIndex));
        float pressure = (upPointerId >= 0 ? ev.getPressure(upPointerId) : ev.getPressure(pointerIndex));
        PointF point = new PointF(x, y);
        PenPoint penPoint = new PenPoint();
        penPoint.point = point;
        penPoint.eventTime = ev.getEventTime();
        penPoint.pressure = pressure;
        if (currentActionDrawTrace != null) {
            currentActionDrawTrace.end(penPoint);
            if (currentActionDrawTrace.getGraphic() != null) {
                handWriteTraceList.add(currentActionDrawTrace.getGraphic());
            }
            currentActionDrawTrace = null;
        }
        activePointerId = -1;
        currentModel = MODEL_MULTIFINGER;
        //添加到待识别list中
        ensurePendingSourceAction();
        startRecognizeDelay();
    }

    private void handleActionUp(MotionEvent ev) {
        // An UP that ends a transform turns the transform child off again and restarts any
        // pending recognition delay; it never touches any stroke.
        if (currentModel == MODEL_TRANSFORM) {
            gestureTransformAll.setEnable(false);
            currentModel = MODEL_MULTIFINGER;
            if (!handWriteTraceList.isEmpty()) {
                startRecognizeDelay();
            }
            return;
        }
        // An UP with no stroke, for example after the active pointer already lifted, only clears
        // the pointer.
        if (currentActionDrawTrace == null) {
            activePointerId = -1;
            return;
        }
        int upPointerId = ev.findPointerIndex(activePointerId);
        int actionIndex = ev.getActionIndex();
        // Falls back to the action index when the active pointer is absent from the event.
        if(upPointerId < 0){
            upPointerId = actionIndex;
        }
        PointF point = new PointF(ev.getX(upPointerId), ev.getY(upPointerId));
        PenPoint penPoint = new PenPoint();
        penPoint.point = point;
        penPoint.eventTime = ev.getEventTime();
        penPoint.pressure = ev.getPressure(upPointerId);
        currentActionDrawTrace.end(penPoint);
        if (currentActionDrawTrace.getGraphic() != null) {
            handWriteTraceList.add(currentActionDrawTrace.getGraphic());
        }
        currentActionDrawTrace = null;
        activePointerId = -1;
        //添加到待识别list中
        ensurePendingSourceAction();
        startRecognizeDelay();
    }

    /**
     * 配置笔的相关属性
     *
     * @param g          生成的MSGraphicTrace对象
     * @param ev         触摸事件对象
     * @param pointIndex 触点索引值
     */
    private void configurePenAttributes(MSGraphicTrace g, MotionEvent ev, int pointIndex) {
        // A stylus with pressure below 1 always gets the big brush, with colour and size chosen by
        // checkIsBigPen; in every other case brush, colour and size all come from the same pen.
        // Each branch takes the stroke origin size from the big pen.
        int tType = ev.getToolType(pointIndex);
        if (tType == MotionEvent.TOOL_TYPE_STYLUS) {
            if (ev.getPressure(pointIndex) < 1) {
                g.setPen(this.getBigPenBrush());
                if (checkIsBigPen(ev)) {
                    penProps.put("alpha", this.getBigPenAlpha());
                    g.setPenColor(this.getBigPenColor());
                    g.setPenSize(this.getBigPenSize());
                } else {
                    penProps.put("alpha", this.getSmallPenAlpha());
                    g.setPenColor(this.getSmallPenColor());
                    g.setPenSize(this.getSmallPenSize());
                }
                g.setStrokeSizeOrigin(this.getBigPenSizeOrigin());
            } else {
                if (this.checkIsBigPen(ev)) {
                    penProps.put("alpha", this.getBigPenAlpha());
                    g.setPen(this.getBigPenBrush());
                    g.setPenColor(this.getBigPenColor());
                    g.setPenSize(this.getBigPenSize());
                    g.setStrokeSizeOrigin(this.getBigPenSizeOrigin());
                } else {
                    penProps.put("alpha", this.getSmallPenAlpha());
                    g.setPen(this.getSmallPenBrush());
                    g.setPenColor(this.getSmallPenColor());
                    g.setPenSize(this.getSmallPenSize());
                    g.setStrokeSizeOrigin(this.getBigPenSizeOrigin());
                }
            }
        } else {
            if (this.checkIsBigPen(ev)) {
                penProps.put("alpha", this.getBigPenAlpha());
                g.setPen(this.getBigPenBrush());
                g.setPenColor(this.getBigPenColor());
                g.setPenSize(this.getBigPenSize());
                g.setStrokeSizeOrigin(this.getBigPenSizeOrigin());
            } else {
                penProps.put("alpha", this.getSmallPenAlpha());
                g.setPen(this.getSmallPenBrush());
                g.setPenColor(this.getSmallPenColor());
                g.setPenSize(this.getSmallPenSize());
                g.setStrokeSizeOrigin(this.getBigPenSizeOrigin());
            }
        }
        // Applies the alpha chosen above through the shared map.
        g.modify(penProps);
    }

    private void startRecognizeDelay() {
        cancelRecognizeDelay();
        // Removing before posting keeps at most one timer queued, so each call pushes the deadline
        // back: strokes lifted at 0 ms and 600 ms are submitted together at 1600 ms.
        recognizeHandler.postDelayed(recognizeRunnable, RECONGNIZE_DELAYTIME);
    }

    private void cancelRecognizeDelay() {
        recognizeHandler.removeCallbacks(recognizeRunnable);
    }

    private void ensurePendingSourceAction() {
        // Acts only in local mode with a page and queued strokes; each call passes a copy of the
        // whole current list, creating and ending the action on the first call and adding to it
        // afterwards.
        if (!GlobalDataManager.getInstance().isLocalMode() || page == null || handWriteTraceList.isEmpty()) {
            return;
        }
        if (pendingSourceAction == null) {
            pendingSourceAction = (MSActionDrawTraceBeforeRecognize) MSActionAppGenerator.generateAction(page, MSActionType.ACTION_DRAWTRACE_BEFORERECOGNIZE, getUserInfo().clone());
            pendingSourceAction.addSelectedGraphic(new ArrayList<MSGraphic>(handWriteTraceList));
            pendingSourceAction.end(null);
        } else {
            pendingSourceAction.addSelectedGraphic(new ArrayList<MSGraphic>(handWriteTraceList));
        }
    }

    private void finishRecognitionWithoutReplacement() {
        // Resets the batch state after a failed submission or recognition without removing any
        // action from the page.
        recognitionInProgress = false;
        handWriteTraceList.clear();
        pendingSourceAction = null;
    }

    /**
     * Returns false when nothing is being drawn, queued or recognized; otherwise it records queued
     * strokes as a before-recognize action in local mode, stops the timer and the recognizer, and
     * resets the batch state.
     */
    public boolean cancelPendingRecognition() {
        // 绘制中取消时先结束当前笔迹，并加入待识别列表。
        if (currentActionDrawTrace != null) {
            currentActionDrawTrace.end(null);
            if (currentActionDrawTrace.getGraphic() != null) {
                handWriteTraceList.add(currentActionDrawTrace.getGraphic());
            }
            currentActionDrawTrace = null;
        }
        boolean hasPending = recognitionInProgress || pendingSourceAction != null || !handWriteTraceList.isEmpty();
        if (!hasPending) {
            return false;
        }
        // 已存在待识别笔迹时创建“识别前”动作。
        ensurePendingSourceAction();
        cancelRecognizeDelay();
        if (recognizer != null) {
            recognizer.cancelRecognition();
        }
        // With the flag cleared, a late callback makes onRecognizeResult return early.
        recognitionInProgress = false;
        handWriteTraceList.clear();
        pendingSourceAction = null;
        activePointerId = -1;
        return true;
    }

    @Override
    public void start() {
        // Ends a stroke left open but, unlike cancelPendingRecognition, does not queue it, and
        // queued strokes are dropped without being recognized.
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
        // In local mode queued strokes are kept as a before-recognize action through
        // cancelPendingRecognition; otherwise they are simply dropped.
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
        // Resetting the mode keeps the next session from ignoring every event but UP and CANCEL.
        currentModel = MODEL_MULTIFINGER;
    }
}
