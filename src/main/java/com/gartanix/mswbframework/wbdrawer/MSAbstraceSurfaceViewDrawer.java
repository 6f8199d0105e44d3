/*
 * Drives whiteboard drawing onto either a SurfaceView or a TextureView. Callers enqueue drawer
 * messages through requestDraw, and onMessage passes each one first to the registered action
 * drawers and then to the built-in page, graphic and gesture handlers. Surface lifecycle
 * callbacks, from SurfaceHolder or from the inner DrawingSurfaceController, set the drawing size,
 * start or suspend the message queue and set isReady, which every canvas lock and post checks.
 * Dirty areas go through getCurrentDirtyRects, which merges the last four requests and can force
 * full-area frames after seeding, into lockCanvasForDirtyRects, whose strategy picks the rects to
 * redraw; each successful lock must be followed by postCanvas. Optional diagnostics time locks and
 * posts in windows and log summaries.
 */
package com.gartanix.mswbframework.wbdrawer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.os.SystemClock;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;

import com.gartanix.mswbframework.GlobalDataManager;
import com.gartanix.mswbframework.MSWhiteboard;
import com.gartanix.mswbframework.action.MSAction;
import com.gartanix.mswbframework.gesture.MSGestureDispatcher;
import com.gartanix.mswbframework.gesture.MSGestureSelect;
import com.gartanix.mswbframework.graphic.MSGraphic;
import com.gartanix.mswbframework.graphic.MSGraphicManager;
import com.gartanix.mswbframework.log.MSWBLogType;
import com.gartanix.mswbframework.log.MSWBLogger;
import com.gartanix.mswbframework.page.MSPage;
import com.gartanix.mswbframework.page.MSPageManager;
import com.gartanix.mswbframework.utils.MathUtils;
import com.gartanix.mswbframework.wbdrawer.actiondrawer.MSActionDrawer;
import com.gartanix.mswbframework.wbdrawer.message.MSWBDrawerSendActionData;
import com.gartanix.mswbframework.wbdrawer.messsagequeue.IRPMessageQueue;
import com.gartanix.mswbframework.wbdrawer.messsagequeue.MSSimpleMessageQueue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

// 提供所有drawer都需要的函数与数据
public abstract class MSAbstraceSurfaceViewDrawer implements MSWhiteboardDrawer, SurfaceHolder.Callback {
    private static final String TAG = "FAbsSurfaceViewDrawer+aidan";
    /**
     * Number of getCurrentDirtyRects calls after seedFullDirtyRects that return the whole drawing
     * area instead of the merged dirty rects.
     */
    private static final int SURFACE_DIRTY_STABILIZE_FRAME_COUNT = 8;
    // 存在actiondrawer
    protected List<MSActionDrawer> actionDrawers = new ArrayList<MSActionDrawer>();
    // 白板对象
    protected MSWhiteboard whiteboard;

    // 当前surfacecontainer
    private SurfaceView surfaceView;

    // 绘图区域的宽度，高度
    protected int drawerWidth, drawerHeight;

    // 是否可以开始绘图
    protected AtomicBoolean isReady = new AtomicBoolean(false);

    // 脏区域
    protected List<RectF> firstDirtyRects = null;
    /**
     * The four slots fill in order from first to fourth, one per getCurrentDirtyRects call. Once
     * all are set, each call shifts them down, so firstDirtyRects holds the oldest of the last
     * four requests. A null slot is unfilled, and clearDirtyRects nulls all four.
     */
    protected List<RectF> secondDirtyRects = null;
    protected List<RectF> thirdDirtyRects = null;
    protected List<RectF> fourthDirtyRects = null;
    /**
     * Remaining full-area frames. seedFullDirtyRects sets it to
     * SURFACE_DIRTY_STABILIZE_FRAME_COUNT, getCurrentDirtyRects decrements it and clearDirtyRects
     * zeroes it.
     */
    private int fullDirtyFrameCount = 0;

    /**
     * These flags are volatile, so a value set on one thread is seen by readers on another without
     * locking.
     */
    private volatile boolean huanglongSurfaceTimingDiagnosticsEnabled = false;
    private volatile boolean huanglongDisableFullDirtyConvergenceExperiment = false;
    private volatile boolean huanglongDirtyRectLockExperimentEnabled = false;
    /**
     * Decides how lockCanvasForDirtyRects acquires the canvas and which rects must be redrawn.
     * setHuanglongDirtyRectLockExperimentEnabled swaps it.
     */
    private volatile MSCanvasLockStrategy canvasLockStrategy = MSLegacyCanvasLockStrategy.INSTANCE;
    /**
     * Guards every huanglongTiming counter below. Together they form one measurement window that
     * is summarized and reset as a unit.
     */
    private final Object huanglongSurfaceTimingLock = new Object();
    /**
     * Zero means no window is open. ensureHuanglongSurfaceTimingWindowLocked opens one at the
     * first recorded lock or post.
     */
    private long huanglongTimingWindowStartedAtMs = 0L;
    private long huanglongTimingLockCount = 0L;
    private long huanglongTimingLockTotalNs = 0L;
    private long huanglongTimingLockMaxNs = 0L;
    private long huanglongTimingLockNullCount = 0L;
    private long huanglongTimingDirtyLockCount = 0L;
    private long huanglongTimingPostCount = 0L;
    private long huanglongTimingPostTotalNs = 0L;
    private long huanglongTimingPostMaxNs = 0L;
    private long huanglongTimingPostFailedCount = 0L;

    /**
     * Wraps the view given to attachDrawingSurfaceView. It is null before that and again after
     * releaseResources, and every canvas operation returns early while it is null.
     */
    private DrawingSurfaceController drawingSurfaceController = null;
    /**
     * Advanced from DrawingSurfaceController callbacks. They are atomic so getters and diagnostics
     * can read them from any thread.
     */
    private final AtomicLong presentedSurfaceFrameCount = new AtomicLong(0L);
    private final AtomicLong submittedSurfaceFrameCount = new AtomicLong(0L);
    /**
     * Bumped on each surface create, size change and destroy, so two reads show whether the
     * surface changed in between.
     */
    private final AtomicLong drawingSurfaceGeneration = new AtomicLong(0L);

    // 消息队列
    protected IRPMessageQueue messageQueue;
    private MSDirtyRectsManager msDirtyRectsManager = new MSDirtyRectsManager();
    /**
     * The overlay sessions are created once per drawer and bound to the drawing view in
     * attachDrawingSurfaceView.
     */
    private final MSSelectionOverlaySession selectionOverlaySession = new MSSelectionOverlaySession();
    private final MSErasureOverlaySession erasureOverlaySession = new MSErasureOverlaySession();
    // 构造函数
    public MSAbstraceSurfaceViewDrawer() {
        // initMessageQueue is overridable and runs from this constructor, so a subclass override
        // executes before the subclass's own field initializers.
        initMessageQueue();
    }

    // 添加actiondrawer
    public void addActionDrawer(MSActionDrawer actionDrawer) {
        // Order matters: onDoingMessage offers each message to the action drawers in list order
        // and stops at the first that accepts it.
        actionDrawers.add(actionDrawer);
    }

    // 在最前面添加actiondrawer
    public void addActionDrawerAtFront(MSActionDrawer actionDrawer) {
        // Placing the drawer first means it sees each message before every drawer added earlier.
        actionDrawers.add(0, actionDrawer);
    }

    public void attachSurfaceView(SurfaceView surfaceView) {
        this.surfaceView = surfaceView;
    }

    public void attachDrawingSurfaceView(View drawingView) {
        // The controller picks a SurfaceView or TextureView wrapper from the runtime type of the
        // view and routes the surface callbacks back into this drawer's counters and lifecycle
        // methods.
        drawingSurfaceController = new DrawingSurfaceController(drawingView);
        selectionOverlaySession.attachToDrawingView(drawingView);
        erasureOverlaySession.attachToDrawingView(drawingView);
    }

    /**
     * True between a size-change callback and a destroy or releaseResources. It is independent of
     * isDrawerReady, which asks the message queue instead.
     */
    public boolean isCanvasReady() {
        return isReady.get();
    }

    public long getPresentedSurfaceFrameCount() {
        return presentedSurfaceFrameCount.get();
    }

    public long getSubmittedSurfaceFrameCount() {
        return submittedSurfaceFrameCount.get();
    }

    public long getDrawingSurfaceGeneration() {
        return drawingSurfaceGeneration.get();
    }

    /**
     * The window is reset on both enable and disable, so a later summary never mixes in
     * measurements from an earlier session.
     */
    public void setHuanglongSurfaceTimingDiagnosticsEnabled(boolean enabled) {
        huanglongSurfaceTimingDiagnosticsEnabled = enabled;
        synchronized (huanglongSurfaceTimingLock) {
            resetHuanglongSurfaceTimingWindowLocked();
        }
        if (enabled) {
            MSWBLogger.i(MSWBLogType.WB_RENDER, TAG, "huanglong_surface_timing_enabled",
                    "surface timing diagnostics enabled");
        }
    }

    /**
     * Enabling drops all dirty slots and remaining full-area frames at once, and
     * seedFullDirtyRects then skips seeding. Disabling does not reseed, so full-area frames come
     * back only at the next seed.
     */
    public void setHuanglongDisableFullDirtyConvergenceExperiment(boolean enabled) {
        huanglongDisableFullDirtyConvergenceExperiment = enabled;
        if (enabled) {
            clearDirtyRects();
            MSWBLogger.i(MSWBLogType.WB_RENDER, TAG, "huanglong_full_dirty_convergence_disabled",
                    "diagnostic experiment enabled; startup dirty rects will remain partial");
        }
    }

    public void setHuanglongDirtyRectLockExperimentEnabled(boolean enabled) {
        huanglongDirtyRectLockExperimentEnabled = enabled;
        // The field is volatile, so the next lockCanvasForDirtyRects call on any thread uses the
        // new strategy.
        canvasLockStrategy = enabled
                ? MSHuanglongDirtyCanvasLockStrategy.INSTANCE
                : MSLegacyCanvasLockStrategy.INSTANCE;
        if (enabled) {
            MSWBLogger.i(MSWBLogType.WB_RENDER, TAG, "huanglong_dirty_rect_lock_enabled",
                    "migrated drawing actions will acquire Surface canvas with lockCanvas(dirtyRect)");
        }
    }

    public boolean isHuanglongDirtyRectLockExperimentEnabled() {
        return huanglongDirtyRectLockExperimentEnabled;
    }

    /**
     * Diagnostic only: it returns at once unless timing diagnostics are on. It logs the pages,
     * manager indexes, dirty slot sizes, queue state, frame counters and gestures, with -1
     * standing for a missing page manager.
     */
    public void logHuanglongPageTransitionState(String stage, MSPage fromPage, MSPage toPage) {
        if (!huanglongSurfaceTimingDiagnosticsEnabled) {
            return;
        }
        MSPageManager manager = whiteboard == null ? null : whiteboard.getPageManager();
        MSPage selected = manager == null ? null : manager.getSelectedPage();
        // Builds one entry per dispatcher, such as 0:idle|1:MSGestureSelect. A missing dispatcher
        // shows as null and an active gesture shows as its simple class name.
        StringBuilder gestureState = new StringBuilder();
        if (whiteboard != null) {
            List<MSGestureDispatcher> dispatchers = whiteboard.getGestureDispatchers();
            for (int index = 0; index < dispatchers.size(); index++) {
                MSGestureDispatcher dispatcher = dispatchers.get(index);
                if (index > 0) {
                    gestureState.append('|');
                }
                gestureState.append(index).append(':');
                if (dispatcher == null) {
                    gestureState.append("null");
                } else if (dispatcher.getActiveGesture() == null) {
                    gestureState.append("idle");
                } else {
                    gestureState.append(dispatcher.getActiveGesture().getClass().getSimpleName());
                }
            }
        }
        MSWBLogger.i(MSWBLogType.WB_PAGE, TAG, "huanglong_page_transition_state",
                "stage=" + stage
                        + ", from=" + describePage(fromPage)
                        + ", to=" + describePage(toPage)
                        + ", selected=" + describePage(selected)
                        + ", activePageIndex=" + (manager == null ? -1 : manager.getActivePageIndex())
                        + ", pageCount=" + (manager == null ? -1 : manager.getPageCount())
                        + ", dirtySlots=" + dirtySlotSize(firstDirtyRects)
                        + "/" + dirtySlotSize(secondDirtyRects)
                        + "/" + dirtySlotSize(thirdDirtyRects)
                        + "/" + dirtySlotSize(fourthDirtyRects)
                        + ", remainingFullDirtyFrames=" + fullDirtyFrameCount
                        + ", queue=" + (messageQueue == null ? "null" : messageQueue.getPendingMessageDebugSummary())
                        + ", submittedFrames=" + submittedSurfaceFrameCount.get()
                        + ", surfaceGeneration=" + drawingSurfaceGeneration.get()
                        + ", gestures=" + gestureState);
    }

    /**
     * Formats a page as id@identityHash(graphics=n,operating=m,drawer=hash). The identity hashes
     * help tell apart page and drawer objects that share an id. Both counts are -1 when the page
     * has no graphic manager.
     */
    private String describePage(MSPage page) {
        if (page == null) {
            return "null";
        }
        int graphicCount = page.getGraphicManager() == null
                ? -1 : page.getGraphicManager().getGraphics().size();
        int operatingCount = page.getGraphicManager() == null
                ? -1 : page.getGraphicManager().getIsOperationRunningGraphics().size();
        return page.getId()
                + "@" + Integer.toHexString(System.identityHashCode(page))
                + "(graphics=" + graphicCount
                + ",operating=" + operatingCount
                + ",drawer=" + Integer.toHexString(System.identityHashCode(page.getDrawer()))
                + ")";
    }

    /**
     * Returns -1 for an unfilled slot so the log can tell it apart from a filled but empty one.
     */
    private int dirtySlotSize(List<RectF> dirtyRects) {
        return dirtyRects == null ? -1 : dirtyRects.size();
    }

    public boolean isTextureDrawingSurface() {
        return drawingSurfaceController != null
                && drawingSurfaceController.getView() instanceof TextureView;
    }

    /**
     * Each list is emptied in place before it is dropped, so a caller still holding the list
     * returned on a first-slot call sees it become empty. Any remaining full-area frames are
     * cancelled too.
     */
    public void clearDirtyRects() {
        if (firstDirtyRects != null) {
            firstDirtyRects.clear();
            firstDirtyRects = null;
        }
        if (secondDirtyRects != null) {
            secondDirtyRects.clear();
            secondDirtyRects = null;
        }
        if (thirdDirtyRects != null) {
            thirdDirtyRects.clear();
            thirdDirtyRects = null;
        }
        if (fourthDirtyRects != null) {
            fourthDirtyRects.clear();
            fourthDirtyRects = null;
        }
        fullDirtyFrameCount = 0;
    }

    public void beginNewSurfaceDirtyGeneration() {
        seedFullDirtyRects();
    }

    /**
     * Starts a fresh history by clearing all slots. When the size is known and the convergence
     * experiment is off, it then stores one full-area rect in the first slot and arms eight
     * full-area frames. With a zero size, or with the experiment on, everything stays cleared.
     */
    protected void seedFullDirtyRects() {
        clearDirtyRects();
        if (drawerWidth <= 0 || drawerHeight <= 0) {
            return;
        }
        if (huanglongDisableFullDirtyConvergenceExperiment) {
            if (huanglongSurfaceTimingDiagnosticsEnabled) {
                MSWBLogger.i(MSWBLogType.WB_RENDER, TAG, "huanglong_dirty_convergence_seed_bypassed",
                        "remainingFullDirtyFrames=" + fullDirtyFrameCount
                                + ", submittedFrames=" + submittedSurfaceFrameCount.get()
                                + ", surfaceGeneration=" + drawingSurfaceGeneration.get());
            }
            return;
        }
        List<RectF> dirtyRects = new ArrayList<RectF>();
        dirtyRects.add(new RectF(0, 0, drawerWidth, drawerHeight));
        firstDirtyRects = dirtyRects;
        fullDirtyFrameCount = SURFACE_DIRTY_STABILIZE_FRAME_COUNT;
        if (huanglongSurfaceTimingDiagnosticsEnabled) {
            MSWBLogger.i(MSWBLogType.WB_RENDER, TAG, "huanglong_dirty_convergence_seed",
                    "remainingFullDirtyFrames=" + fullDirtyFrameCount
                            + ", submittedFrames=" + submittedSurfaceFrameCount.get()
                            + ", surfaceGeneration=" + drawingSurfaceGeneration.get());
        }
    }

    /**
     * Copies each input rect and tries to merge it into the first earlier result that
     * MathUtils.isRectCross reports as crossing. That result is replaced by the union only when
     * the union's area is below the two areas summed. The union is not checked again against the
     * other results, so returned rects may still overlap. Input rects are not mutated, and empty
     * input returns an empty list.
     */
    public List<RectF> combileSingleRects(List<RectF> dirtyRectList) {
        List<RectF> resultRectList = new ArrayList<RectF>();
        // Areas of result rects, added the first time the inner loop reaches each index.
        List<Float> areaList = new ArrayList<Float>();
        for (int curRectIndex = 0; curRectIndex < dirtyRectList.size(); curRectIndex++) {
            RectF sourceRect = new RectF(dirtyRectList.get(curRectIndex));
            float sourceArea = sourceRect.width() * sourceRect.height();
            RectF newRect = new RectF(sourceRect);
            for (int resultRectIndex = 0; resultRectIndex < resultRectList.size(); resultRectIndex++) {
                RectF resultRect = resultRectList.get(resultRectIndex);
                float resultArea = 0;
                if (areaList.size() <= resultRectIndex) {
                    resultArea = resultRect.width() * resultRect.height();
                    areaList.add(resultArea);
                } else {
                    resultArea = areaList.get(resultRectIndex);
                }
                if (MathUtils.isRectCross(sourceRect, resultRect)) {
                    RectF unionRect = new RectF(sourceRect);
                    unionRect.union(resultRect);

                    // Example: (0,0,10,10) and (0,5,10,15), each of area 100, unite to (0,0,10,15)
                    // of area 150, which is below 200, so they merge. (0,0,10,10) and (5,5,15,15)
                    // unite to area 225, which is above 200, so they stay separate.
                    float newArea = unionRect.width() * unionRect.height();
                    // 合并后面积更小时才替换原有区域
                    if (newArea < (sourceArea + resultArea)) {
                        // The merged rect is appended at the end instead of being put back at this
                        // index, and break ends the scan at the first merge.
                        resultRectList.remove(resultRectIndex);
                        areaList.remove(resultRectIndex);
                        areaList.add(newArea);
                        newRect = unionRect;
                        break;
                    }
                }
            }
            // Appends either the untouched copy or the union built above.
            resultRectList.add(newRect);
        }
        return resultRectList;
    }

    /**
     * Stores this request's merged rects in the next free slot. When all four slots are full, it
     * first drops the oldest. It returns the merge of every filled slot. Example: on the third
     * call the result merges slots one to three, covering areas changed in the last three
     * requests. On the first call the returned list is the stored firstDirtyRects object itself.
     */
    private List<RectF> updateCurrentDirtyRects(List<RectF> dirtyRects) {
        List<RectF> result = null;
        if (firstDirtyRects == null) {
            firstDirtyRects = combileSingleRects(dirtyRects);
            result = firstDirtyRects;
        } else if (secondDirtyRects == null) {
            secondDirtyRects = combileSingleRects(dirtyRects);
            // A new list is needed because calling addAll on firstDirtyRects itself would add the
            // other slots into the stored slot.
            List<RectF> allRects = new ArrayList<RectF>(firstDirtyRects);
            allRects.addAll(secondDirtyRects);
            result = combileSingleRects(allRects);
        } else if (thirdDirtyRects == null) {
            thirdDirtyRects = combileSingleRects(dirtyRects);
            List<RectF> allRects = new ArrayList<RectF>(firstDirtyRects);
            allRects.addAll(secondDirtyRects);
            allRects.addAll(thirdDirtyRects);
            result = combileSingleRects(allRects);
        } else if (fourthDirtyRects == null) {
            fourthDirtyRects = combileSingleRects(dirtyRects);
            List<RectF> allRects = new ArrayList<RectF>(firstDirtyRects);
            allRects.addAll(secondDirtyRects);
            allRects.addAll(thirdDirtyRects);
            allRects.addAll(fourthDirtyRects);
            result = combileSingleRects(allRects);
        } else {
            // Window full: each slot moves down one place, discarding the oldest, and the new
            // request goes into the fourth.
            firstDirtyRects = secondDirtyRects;
            secondDirtyRects = thirdDirtyRects;
            thirdDirtyRects = fourthDirtyRects;
            fourthDirtyRects = combileSingleRects(dirtyRects);
            List<RectF> allRects = new ArrayList<RectF>(firstDirtyRects);
            allRects.addAll(secondDirtyRects);
            allRects.addAll(thirdDirtyRects);
            allRects.addAll(fourthDirtyRects);
            result = combileSingleRects(allRects);
        }
        return result;
    }

    /**
     * Always records the request in the slot history, even while full-area frames remain. While
     * fullDirtyFrameCount is positive and the size is known, it decrements the count and returns
     * one rect covering the whole area instead. Example: right after seeding, the next eight calls
     * return full-area lists and the ninth returns the merged history.
     */
    public List<RectF> getCurrentDirtyRects(List<RectF> dirtyRects) {
        List<RectF> result = updateCurrentDirtyRects(dirtyRects);
        // The size check keeps a drawer with no known size from returning a zero-sized full rect.
        // In that case the count is left untouched.
        if (fullDirtyFrameCount > 0 && drawerWidth > 0 && drawerHeight > 0) {
            fullDirtyFrameCount--;
            if (huanglongSurfaceTimingDiagnosticsEnabled) {
                MSWBLogger.i(MSWBLogType.WB_RENDER, TAG, "huanglong_dirty_convergence_consume",
                        "remainingFullDirtyFrames=" + fullDirtyFrameCount
                                + ", submittedFrames=" + submittedSurfaceFrameCount.get()
                                + ", surfaceGeneration=" + drawingSurfaceGeneration.get());
            }
            result = new ArrayList<RectF>();
            result.add(new RectF(0, 0, drawerWidth, drawerHeight));
        }
        return result;
    }

    /**
     * Wraps one rect in a fresh list. The merge copies the RectF, so the caller's object is left
     * unchanged.
     */
    public List<RectF> getCurrentDirtyRectsByRect(RectF dirtyRect) {
        ArrayList<RectF> dirtyRects = new ArrayList<RectF>();
        dirtyRects.add(dirtyRect);
        return getCurrentDirtyRects(dirtyRects);
    }

    public List<RectF> getCurrentDirtyRects(List<RectF> dirtyRects, String mzNumber) {
        return getCurrentDirtyRects(dirtyRects);
    }

    public List<RectF> getCurrentDirtyRectsByRect(RectF dirtyRect, String mzNumber) {
        return getCurrentDirtyRectsByRect(dirtyRect);
    }

    @Override
    public int getHeight() {
        return drawerHeight;
    }

    @Override
    public Context getContext() {
        // Uses the context of the drawing view held by the controller, not of the view given to
        // attachSurfaceView. Returns null before attachDrawingSurfaceView is called.
        if (getSurfaceView() != null) {
            return getSurfaceView().getContext();
        }
        return null;
    }

    /**
     * Locks the whole canvas through the controller, bypassing the lock strategy and dirty rects.
     * Returns null when the drawer is not ready, not attached or the surface is unavailable. A
     * non-null canvas must be handed back through postCanvas.
     */
    public Canvas getLockedCanvas() {
        if (!isReady.get()) {
            return null;
        }
        if (drawingSurfaceController == null) {
            return null;
        }
        if (!drawingSurfaceController.isAvailable()) {
            return null;
        }
        // The timestamp is taken only when diagnostics are on, which keeps the clock call off the
        // normal path.
        long startedAt = huanglongSurfaceTimingDiagnosticsEnabled ? SystemClock.elapsedRealtimeNanos() : 0L;
        Canvas canvas = drawingSurfaceController.getCanvas();
        if (huanglongSurfaceTimingDiagnosticsEnabled) {
            recordHuanglongCanvasLockTiming(
                    SystemClock.elapsedRealtimeNanos() - startedAt,
                    canvas == null,
                    false);
        }
        return canvas;
    }

    /**
     * 按脏区域锁定canvas，由当前的锁定策略决定实际需要重绘的区域。
     */
    public MSLockedCanvas lockCanvasForDirtyRects(List<RectF> requestedDirtyRects) {
        // Returns null under the same three conditions as getLockedCanvas. The strategy receives
        // the raw drawing surface and the current size. In diagnostics, a null result or a result
        // without a canvas counts as a null lock.
        if (!isReady.get()) {
            return null;
        }
        if (drawingSurfaceController == null) {
            return null;
        }
        if (!drawingSurfaceController.isAvailable()) {
            return null;
        }
        long startedAt = huanglongSurfaceTimingDiagnosticsEnabled ? SystemClock.elapsedRealtimeNanos() : 0L;
        MSLockedCanvas lockedCanvas = canvasLockStrategy.lock(
                drawingSurfaceController.getDrawingSurface(),
                requestedDirtyRects,
                drawerWidth,
                drawerHeight);
        if (huanglongSurfaceTimingDiagnosticsEnabled) {
            // Locks that the MSLockedCanvas reports as system dirty-rect locks are also counted in
            // dirtyLockCount.
            recordHuanglongCanvasLockTiming(
                    SystemClock.elapsedRealtimeNanos() - startedAt,
                    lockedCanvas == null || lockedCanvas.getCanvas() == null,
                    lockedCanvas != null && lockedCanvas.isSystemDirtyRectLock());
        }
        return lockedCanvas;
    }

    /**
     * Locks through the strategy, then overwrites the caller's list with the rects the strategy
     * says must be redrawn, so the caller draws exactly those. Returns null without touching the
     * list when no lock is obtained.
     */
    public Canvas lockCanvasAndReplaceDirtyRects(List<RectF> cbOrDirtyRects) {
        MSLockedCanvas lockedCanvas = lockCanvasForDirtyRects(cbOrDirtyRects);
        if (lockedCanvas == null) {
            return null;
        }
        List<RectF> redrawRects = lockedCanvas.getRedrawRects();
        // Identity check: if the strategy hands back the caller's own list, calling clear would
        // wipe the source before addAll could copy it.
        if (redrawRects != cbOrDirtyRects) {
            cbOrDirtyRects.clear();
            cbOrDirtyRects.addAll(redrawRects);
        }
        return lockedCanvas.getCanvas();
    }


    // 锁定canvas,必须与postCanvas配套使用
    public Canvas lockCanvasForFullRedraw() {
        // Requests one rect of the current size so the strategy is asked for a full redraw. The
        // redraw rects it chooses are discarded and only the canvas is returned.
        List<RectF> fullRedrawRect = new ArrayList<RectF>(1);
        fullRedrawRect.add(new RectF(0, 0, drawerWidth, drawerHeight));
        MSLockedCanvas lockedCanvas = lockCanvasForDirtyRects(fullRedrawRect);
        if (lockedCanvas == null) {
            return null;
        }
        return lockedCanvas.getCanvas();
    }

    // 获取当前绘图view
    public View getSurfaceView() {
        if (drawingSurfaceController == null) {
            return null;
        }
        return drawingSurfaceController.getView();
    }

    /**
     * Drops the post without error when the canvas is null or when the drawer is no longer ready
     * or attached, for example after releaseResources has set isReady to false.
     */
    public void postCanvas(Canvas canvas) {
        if (canvas == null) {
            return;
        }
        if (!isReady.get()) {
            return;
        }
        if (drawingSurfaceController == null) {
            return;
        }
        if (!drawingSurfaceController.isAvailable()) {
            return;
        }
        // In diagnostics, a post counts as failed when the submitted-frame counter, advanced by
        // onSurfaceFrameSubmitted, has not moved by the time postCanvas returns.
        long submittedBefore = submittedSurfaceFrameCount.get();
        long startedAt = huanglongSurfaceTimingDiagnosticsEnabled ? SystemClock.elapsedRealtimeNanos() : 0L;
        drawingSurfaceController.postCanvas(canvas);
        if (huanglongSurfaceTimingDiagnosticsEnabled) {
            recordHuanglongCanvasPostTiming(
                    SystemClock.elapsedRealtimeNanos() - startedAt,
                    submittedSurfaceFrameCount.get() <= submittedBefore);
        }
    }

    /**
     * Adds one lock sample to the current window under the timing lock. It never closes the
     * window; only post samples do.
     */
    private void recordHuanglongCanvasLockTiming(long durationNs, boolean nullCanvas, boolean dirtyRectLock) {
        synchronized (huanglongSurfaceTimingLock) {
            ensureHuanglongSurfaceTimingWindowLocked();
            huanglongTimingLockCount++;
            huanglongTimingLockTotalNs += durationNs;
            huanglongTimingLockMaxNs = Math.max(huanglongTimingLockMaxNs, durationNs);
            if (nullCanvas) {
                huanglongTimingLockNullCount++;
            }
            if (dirtyRectLock) {
                huanglongTimingDirtyLockCount++;
            }
        }
    }

    /**
     * Adds one post sample and closes the window after eight posts, or once a second has passed
     * since the window opened. The summary string is built under the lock but logged after leaving
     * it, which keeps logging out of the critical section.
     */
    private void recordHuanglongCanvasPostTiming(long durationNs, boolean postFailed) {
        String summary = null;
        synchronized (huanglongSurfaceTimingLock) {
            ensureHuanglongSurfaceTimingWindowLocked();
            huanglongTimingPostCount++;
            huanglongTimingPostTotalNs += durationNs;
            huanglongTimingPostMaxNs = Math.max(huanglongTimingPostMaxNs, durationNs);
            if (postFailed) {
                huanglongTimingPostFailedCount++;
            }
            long now = SystemClock.elapsedRealtime();
            // Example: a window opened at 5000 ms closes on its eighth post, or on any post at
            // 6000 ms or later.
            if (huanglongTimingPostCount >= 8 || now - huanglongTimingWindowStartedAtMs >= 1000L) {
                summary = buildHuanglongSurfaceTimingSummaryLocked(now);
                resetHuanglongSurfaceTimingWindowLocked();
            }
        }
        if (summary != null) {
            MSWBLogger.i(MSWBLogType.WB_RENDER, TAG, "huanglong_surface_timing", summary);
        }
    }

    private void ensureHuanglongSurfaceTimingWindowLocked() {
        if (huanglongTimingWindowStartedAtMs == 0L) {
            huanglongTimingWindowStartedAtMs = SystemClock.elapsedRealtime();
        }
    }

    /**
     * Must run with the timing lock held. Averages convert total nanoseconds to milliseconds and
     * divide by the count, and a zero count gives 0.0. Example: three locks totalling 4,500,000 ns
     * give lockAvgMs=1.5. Maximum values are converted the same way.
     */
    private String buildHuanglongSurfaceTimingSummaryLocked(long now) {
        double lockAverageMs = huanglongTimingLockCount == 0L
                ? 0.0
                : (huanglongTimingLockTotalNs / 1_000_000.0) / huanglongTimingLockCount;
        double postAverageMs = huanglongTimingPostCount == 0L
                ? 0.0
                : (huanglongTimingPostTotalNs / 1_000_000.0) / huanglongTimingPostCount;
        return "windowMs=" + Math.max(0L, now - huanglongTimingWindowStartedAtMs)
                + ", lockCount=" + huanglongTimingLockCount
                + ", lockAvgMs=" + lockAverageMs
                + ", lockMaxMs=" + (huanglongTimingLockMaxNs / 1_000_000.0)
                + ", lockNullCount=" + huanglongTimingLockNullCount
                + ", dirtyLockCount=" + huanglongTimingDirtyLockCount
                + ", postCount=" + huanglongTimingPostCount
                + ", postAvgMs=" + postAverageMs
                + ", postMaxMs=" + (huanglongTimingPostMaxNs / 1_000_000.0)
                + ", postFailedCount=" + huanglongTimingPostFailedCount
                + ", submittedFrames=" + submittedSurfaceFrameCount.get()
                + ", presentedFrames=" + presentedSurfaceFrameCount.get()
                + ", surfaceGeneration=" + drawingSurfaceGeneration.get()
                + ", remainingFullDirtyFrames=" + fullDirtyFrameCount;
    }

    /**
     * A zero start time marks the window closed, so the next sample opens a new one.
     */
    private void resetHuanglongSurfaceTimingWindowLocked() {
        huanglongTimingWindowStartedAtMs = 0L;
        huanglongTimingLockCount = 0L;
        huanglongTimingLockTotalNs = 0L;
        huanglongTimingLockMaxNs = 0L;
        huanglongTimingLockNullCount = 0L;
        huanglongTimingDirtyLockCount = 0L;
        huanglongTimingPostCount = 0L;
        huanglongTimingPostTotalNs = 0L;
        huanglongTimingPostMaxNs = 0L;
        huanglongTimingPostFailedCount = 0L;
    }

    // 返回whiteboard
    public MSWhiteboard getWhiteboard() {
        return whiteboard;
    }

    public MSSelectionOverlaySession getSelectionOverlaySession() {
        return selectionOverlaySession;
    }

    public MSErasureOverlaySession getErasureOverlaySession() {
        return erasureOverlaySession;
    }

    // 获取canvas宽度
    @Override
    public int getWidth() {
        return drawerWidth;
    }

    // 创建消息队列
    protected void initMessageQueue() {
        // Overridable factory. The queue is bound to this drawer, and the surface callbacks below
        // start and suspend it.
        this.messageQueue = new MSSimpleMessageQueue(this);
    }

    @Override
    public boolean isDrawerReady() {
        // Reports the queue's readiness, independent of isReady, so it says nothing about whether
        // a canvas can be locked.
        return messageQueue.isMessageQueueReady();
    }

    public boolean isMessageQueueIdle() {
        // Returns false while no queue exists.
        return messageQueue != null && messageQueue.isIdle();
    }

    public String getPendingMessageDebugSummary() {
        // The field is read once so that the null check and the call use the same queue.
        IRPMessageQueue queue = messageQueue;
        return queue == null ? "messageQueue=null" : queue.getPendingMessageDebugSummary();
    }

    /**
     * True when every slot is unfilled or empty. Each slot reference is copied to a local first,
     * so its null check and isEmpty call see the same list even if the slots are swapped in
     * between.
     */
    public boolean isEmpty() {
        List<RectF> temFirstCache = firstDirtyRects;
        List<RectF> temSecondCache = secondDirtyRects;
        List<RectF> temthridCache = thirdDirtyRects;
        List<RectF> temfourthCache = fourthDirtyRects;
        if ((temFirstCache == null || temFirstCache.isEmpty())
                && (temSecondCache == null || temSecondCache.isEmpty())
                && (temthridCache == null || temthridCache.isEmpty())
                && (temfourthCache == null || temfourthCache.isEmpty())) {
            return true;
        } else {
            return false;
        }
    }

    // 处理绘图消息，子类可通过重写onDoingMessage 与 onEndMessage 处理各种绘图请求事件
    protected boolean onDoingMessage(MSWBDrawerMessage message) {
        // Action drawers take precedence over every built-in type below. The first drawer whose
        // isDealWithMessage accepts the message handles it alone.
        for (int drawerIndex = 0; drawerIndex < actionDrawers.size(); drawerIndex++) {
            if (actionDrawers.get(drawerIndex).isDealWithMessage(message)) {
                actionDrawers.get(drawerIndex).doingWithMessage(message);
                return true;
            }
        }

        if (message.getType() == MSWBDrawerMessageType.PAGEMANGER_CHANGE) {
            whiteboard.changePageManager((MSPageManager) message.getData());
            return true;
        }

        if (message.getType() == MSWBDrawerMessageType.PAGE_UNLOAD) {
            // The payload must be a HashMap holding the page under key p.
            HashMap<String, Object> pageUnloadData = (HashMap<String, Object>) message.getData();
            MSPage targetPage = (MSPage) pageUnloadData.get("p");
            targetPage.unload();
            return true;
        }

        if (message.getType() == MSWBDrawerMessageType.UPDATE_GRAPHIC) {
            // The payload holds the action list under actions and the page under p. Every action
            // is released before the page's graphics are updated.
            Map<String, Object> graphicUpdateData = (Map<String, Object>) message.getData();
            List<MSAction> actions = (List<MSAction>) graphicUpdateData.get("actions");
            for (int index = 0; index < actions.size(); index++) {
                actions.get(index).release();
            }
            MSPage graphicPage = (MSPage) graphicUpdateData.get("p");
            graphicPage.getGraphicManager().updateGraphics();
            return true;
        }

        if (message.getType() == MSWBDrawerMessageType.PAGE_RESET) {
            MSPage resetPage = (MSPage) message.getData();
            resetPage.reset();
            // The redraw is enqueued through requestDraw, so it is handled as its own message
            // rather than inside this one.
            MSSimpleDrawerMsg redrawMsg = new MSSimpleDrawerMsg(MSWBDrawerMessageType.REDRAW, null);
            requestDraw(redrawMsg);
            return true;
        }

        if (message.getType() == MSWBDrawerMessageType.SEND_REMOTE_ACTION) {
            // A payload of any other type is ignored, but the message still counts as handled.
            if (message.getData() instanceof MSWBDrawerSendActionData) {
                MSWBDrawerSendActionData sendActionData = (MSWBDrawerSendActionData) message.getData();
                whiteboard.getPageManager().getSelectedPage().getActionManager().
                        sendAction2Remote(sendActionData.msAction);
            }
            return true;
        }

        if (message.getType() == MSWBDrawerMessageType.UPDATE_CLEAR_ITEM_STATUS) {
            whiteboard.getPageManager().getSelectedPage().getActionManager().updateClearItemStatus();
            return true;
        }

        if (message.getType() == MSWBDrawerMessageType.UPDATE_UNDO_REDO_ITEM_STATUS) {
            // Without a current user the message is left unhandled. Otherwise the user's mzNumber
            // is passed as the id to updateActionStatus.
            if (GlobalDataManager.getInstance().getCurrentUserInfo() == null)
                return false;
            String userId = GlobalDataManager.getInstance().getCurrentUserInfo().getMzNumber();
            whiteboard.getPageManager().getSelectedPage().getActionManager().updateActionStatus(userId);
            return true;
        }

        if (message.getType() == MSWBDrawerMessageType.UPDATE_UNDO_REDO_ITEM_STATUS_BY_FORCE) {
            // This also requires a current user, although the forced update takes no user id.
            if (GlobalDataManager.getInstance().getCurrentUserInfo() == null)
                return false;
            whiteboard.getPageManager().getSelectedPage().getActionManager().forceUpdateActionStatus();
            return true;
        }

        if (message.getType() == MSWBDrawerMessageType.CLEAR_ALL_NAMELABEL_DATA) {
            if (GlobalDataManager.getInstance().getCurrentUserInfo() == null)
                return false;
            if (null == whiteboard) {
                return false;
            }
            if (null == whiteboard.getPageManager()) {
                return false;
            }
            List<MSPage> pages = whiteboard.getPageManager().getPages();
            // Clears name labels on every page of the current manager, not only on the selected
            // one.
            for (MSPage page : pages) {
                MSGraphicManager graphicManger = page.getGraphicManager();
                graphicManger.clearAllNameLabel();
            }
            return true;
        }

        if (message.getType() == MSWBDrawerMessageType.CANCEL_SELECT_STATUS) {
            if (null == whiteboard) return false;
            if (null == whiteboard.getGestureDispatchers()) return false;
            List<MSGestureDispatcher> gestureDispatchers = whiteboard.getGestureDispatchers();
            for (MSGestureDispatcher dispatcher : gestureDispatchers) {
                // Only active gestures of type MSGestureSelect are stopped; other active gestures
                // keep running.
                if (dispatcher.getActiveGesture() instanceof MSGestureSelect) {
                    dispatcher.getActiveGesture().stop();
                }
            }
            return true;
        }

        if (message.getType() == MSWBDrawerMessageType.CANCEL_SEND_REMOTE_ACTION) {
            // Returns true without doing anything, so the message counts as handled.
            return true;
        }

        // Types with no branch here, such as the resize, background, foreground and size requests
        // queued below, end here unhandled unless an action drawer or subclass takes them.
        return false;
    }

    protected void onEndMessage(MSWBDrawerMessage message) {
    }

    @Override
    public void onMessage(MSWBDrawerMessage message) {
        // onEndMessage runs after every message, whether or not onDoingMessage handled it.
        onDoingMessage(message);
        onEndMessage(message);
    }

    // 重新布局绘图层
    public void relayoutDrawer() {
        // This and the request methods below only enqueue a message through requestDraw; none of
        // them changes drawing state on the calling thread.
        MSSimpleDrawerMsg resizeMsg = new MSSimpleDrawerMsg(MSWBDrawerMessageType.RESIZE_LAYER, null);
        requestDraw(resizeMsg);
    }

    // 进入后台
    public void enterBackground() {
        MSSimpleDrawerMsg enterBackgroundMsg = new MSSimpleDrawerMsg(MSWBDrawerMessageType.ENTER_BACKGROUND, null);
        requestDraw(enterBackgroundMsg);
    }

    // 进入前台
    public void enterForeground() {
        MSWBLogger.d(MSWBLogType.WB_RENDER, TAG, "drawer_enter_foreground", "drawer enter foreground");
        MSSimpleDrawerMsg enterForegroundMsg = new MSSimpleDrawerMsg(MSWBDrawerMessageType.ENTER_FOREGROUND, null);
        requestDraw(enterForegroundMsg);
    }

    public void updateGraphicsFrame(int w, int h) {
        // Packs the new size as boxed Integers under keys w and h for whichever handler processes
        // UPDATE_GRAPHICS_FRAME.
        HashMap<String, Object> map = new HashMap<String, Object>();
        map.put("w", w);
        map.put("h", h);
        MSSimpleDrawerMsg backgroundMsg = new MSSimpleDrawerMsg(MSWBDrawerMessageType.UPDATE_GRAPHICS_FRAME, map);
        requestDraw(backgroundMsg);
    }

    // 更新画布
    public void updateCanvasSize() {
        MSSimpleDrawerMsg updateCanvasMsg = new MSSimpleDrawerMsg(MSWBDrawerMessageType.UPDATE_CANVAS_SIZE, null);
        requestDraw(updateCanvasMsg);
    }

    // 更新页面
    public void updatePageSize() {
        MSSimpleDrawerMsg updatePageSizeMsg = new MSSimpleDrawerMsg(MSWBDrawerMessageType.UPDATE_PAGE_SIZE, null);
        requestDraw(updatePageSizeMsg);
    }

    // 重新绘制
    public void reDrawer(Object data) {
        // data becomes the REDRAW payload unchanged and may be null.
        MSSimpleDrawerMsg redrawMsg = new MSSimpleDrawerMsg(MSWBDrawerMessageType.REDRAW, data);
        requestDraw(redrawMsg);
    }

    // 清除所有名字
    public void clearAllNameLabel() {
        MSSimpleDrawerMsg clearnamelabelMsg = new MSSimpleDrawerMsg(MSWBDrawerMessageType.CLEAR_ALL_NAMELABEL_DATA, null);
        requestDraw(clearnamelabelMsg);
    }

    // 更新清除按钮状态
    public void updateClearItemStatus() {
        MSSimpleDrawerMsg msg = new MSSimpleDrawerMsg(MSWBDrawerMessageType.UPDATE_CLEAR_ITEM_STATUS, null);
        requestDraw(msg);
    }

    // 更新undo/redo按钮状态
    public void updateUndoRedoItemStatus() {
        MSSimpleDrawerMsg msg = new MSSimpleDrawerMsg(MSWBDrawerMessageType.UPDATE_UNDO_REDO_ITEM_STATUS, null);
        requestDraw(msg);
    }

    // 强制更新undo/redo按钮状态
    public void updateUndoRedoItemStatusByForce() {
        MSSimpleDrawerMsg msg = new MSSimpleDrawerMsg(MSWBDrawerMessageType.UPDATE_UNDO_REDO_ITEM_STATUS_BY_FORCE, null);
        requestDraw(msg);
    }

    // 取消选择状态
    public void cancelSelectStatus() {
        MSSimpleDrawerMsg msg = new MSSimpleDrawerMsg(MSWBDrawerMessageType.CANCEL_SELECT_STATUS, null);
        requestDraw(msg);
    }

    // 请求绘图
    @Override
    public void requestDraw(MSWBDrawerMessage message) {
        // Only enqueues; nothing is drawn on the caller's thread.
        messageQueue.addMessage(message);
    }

    // 重新设置白板容器宽度与高度
    public void resizeDrawer(int x, int y, int w, int h) {
    }

    // 直接保存
    @Override
    public void saveAsBitmap(final Bitmap bitmap, final MSPage page) {
        // Canvas(Bitmap) requires a mutable bitmap. The page draws its own snapshot, and no
        // scaling is applied here.
        Canvas bitmapCanvas = new Canvas(bitmap);
        page.snapShotToBitmap(bitmapCanvas);
    }

    // 立即保存
    @Override
    public void saveAsBitmapImmediate(Bitmap bitmap, MSPage page) {
        // Draws the background unscaled, then every available graphic scaled from drawer size to
        // bitmap size.
        int bmpW = bitmap.getWidth();
        int bmpH = bitmap.getHeight();

        // Example: a 960x540 bitmap for a 1920x1080 drawer gives scaleX = scaleY = 0.5. A zero
        // drawer size makes the float division yield infinity instead of throwing, so a size must
        // be known first.
        float scaleX = (float) bmpW / drawerWidth;
        float scaleY = (float) bmpH / drawerHeight;

        // 缩放矩阵
        Matrix matrix = new Matrix();
        matrix.setScale(scaleX * 1.0f, scaleY * 1.0f);

        Canvas bitmapCanvas = new Canvas(bitmap);
        // 绘制背景
        if (null != page.getBackground()) {
            // The background is drawn before save and concat, so the matrix does not scale it.
            page.getBackground().draw(bitmapCanvas);
        }
        // 数组中的每一个图元保存在bitmap中
        int saveCount = bitmapCanvas.save();
        bitmapCanvas.concat(matrix);
        List<MSGraphic> graphics = page.getGraphicManager().getGraphics();
        for (int graphicIndex = 0; graphicIndex < graphics.size(); graphicIndex++) {
            MSGraphic graphic = graphics.get(graphicIndex);
            // Graphics whose isAvailable returns false are skipped.
            if (graphic.isAvailable()) {
                graphic.draw(bitmapCanvas);
            }
        }
        bitmapCanvas.restoreToCount(saveCount);
    }

    // 设置白板
    @Override
    public void setWhiteboard(MSWhiteboard whiteboard) {
        this.whiteboard = whiteboard;
    }

    // 设置宽度与高度
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // The size fields are written before isReady is set, so any code that sees isReady as true
        // also sees the new size.
        MSWBLogger.i(MSWBLogType.WB_RENDER, TAG, "surface_changed", "surface changed, width=" + width + ", height=" + height);
        drawerWidth = width;
        drawerHeight = height;
        messageQueue.start();
        isReady.set(true);
    }

    // Surface创建
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        MSWBLogger.i(MSWBLogType.WB_RENDER, TAG, "surface_created", "surface created");
        Surface surface = holder.getSurface();
        if (null == surface) {
            MSWBLogger.w(MSWBLogType.WB_RENDER, TAG, "surface_create_fail", "got null surface", null);
        } else {
            MSWBLogger.i(MSWBLogType.WB_RENDER, TAG, "surface_created", "surface created successfully");
        }
    }

    // Surface销毁
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Suspends the queue only. Unlike onSurfaceDrawerDestroyed, it leaves isReady unchanged.
        MSWBLogger.i(MSWBLogType.WB_RENDER, TAG, "surface_destroyed", "surface destroyed");
        messageQueue.suspend();
    }

    public void onSurfaceDrawerCreated() {
        MSWBLogger.i(MSWBLogType.WB_RENDER, TAG, "drawer_surface_created", "drawer surface created");
    }

    /**
     * Follows the same sequence as surfaceChanged for the controller's own callbacks: store the
     * size, start the queue, then mark ready. It does not reseed dirty rects.
     */
    public void onSurfaceDrawerSizeChanged(int width, int height) {
        MSWBLogger.i(MSWBLogType.WB_RENDER, TAG, "drawer_surface_size_changed",
                "drawer surface size changed, width=" + width + ", height=" + height);
        drawerWidth = width;
        drawerHeight = height;
        messageQueue.start();
        isReady.set(true);
    }

    /**
     * Suspends the queue and clears isReady, so lock and post calls return early until the next
     * size change.
     */
    public void onSurfaceDrawerDestroyed() {
        MSWBLogger.i(MSWBLogType.WB_RENDER, TAG, "drawer_surface_destroyed", "drawer surface destroyed");
        messageQueue.suspend();
        isReady.set(false);
    }

    /**
     * Adapts a SurfaceView or TextureView to one DrawingSurface and reports its lifecycle back to
     * the outer drawer. For any other view type the surface stays null, and every method returns
     * null or false, or does nothing.
     */
    class DrawingSurfaceController implements DrawingSurfaceCallback {
        private DrawingSurface surface = null;

        public DrawingSurfaceController(View view) {
            if (view instanceof SurfaceView) {
                surface = new SurfaceViewWrapper((SurfaceView) view, this);
            } else if (view instanceof TextureView) {
                surface = new TextureViewWrapper((TextureView) view, this);
            } else {
                MSWBLogger.e(MSWBLogType.WB_ERROR, TAG, "drawer_surface_init_fail", "drawing surface is not set",
                        null, null);
            }
        }

        public Canvas getCanvas() {
            if (surface == null) return null;
            return surface.getCanvas();
        }

        public Canvas getCanvas(Rect dirtyRect) {
            if (surface == null) return null;
            return surface.getCanvas(dirtyRect);
        }

        public DrawingSurface getDrawingSurface() {
            return surface;
        }

        public void postCanvas(Canvas canvas) {
            if (surface == null) return;
            surface.postCanvas(canvas);
        }

        public void init(int w, int h) {
            if (surface == null) return;
            surface.init(w, h);
        }

        public void release() {
            if (surface == null) return;
            surface.release();
        }

        public View getView() {
            if (surface == null) return null;
            return surface.getView();
        }

        public boolean isAvailable() {
            if (surface == null) return false;
            return surface.isAvailable();
        }

        @Override
        public void onSurfaceCreated() {
            // Each lifecycle callback bumps the generation before forwarding, so the count already
            // reflects the change when the outer handler runs.
            drawingSurfaceGeneration.incrementAndGet();
            MSAbstraceSurfaceViewDrawer.this.onSurfaceDrawerCreated();
        }

        @Override
        public void onSurfaceSizeChanged(int w, int h) {
            drawingSurfaceGeneration.incrementAndGet();
            MSAbstraceSurfaceViewDrawer.this.onSurfaceDrawerSizeChanged(w, h);
        }

        @Override
        public void onSurfaceFrameSubmitted() {
            // The frame counters feed the failure check in postCanvas and the diagnostics summary.
            submittedSurfaceFrameCount.incrementAndGet();
        }

        @Override
        public void onSurfaceFramePresented() {
            presentedSurfaceFrameCount.incrementAndGet();
        }

        @Override
        public void onSurfaceDestroyed() {
            drawingSurfaceGeneration.incrementAndGet();
            MSAbstraceSurfaceViewDrawer.this.onSurfaceDrawerDestroyed();
        }
    }

    // 释放资源
    @Override
    public void releaseResources() {
        MSWBLogger.i(MSWBLogType.WB_RENDER, TAG, "drawer_release_start", "drawer releaseResources invoked");
        String fkmodel = Build.MODEL;
        // The drawer is marked not ready first, so concurrent lock and post calls return early
        // while resources are torn down.
        isReady.set(false);
        MSWBLogger.i(MSWBLogType.WB_RENDER, TAG, "drawer_release_model", "release accelerate drawer, model=" + fkmodel);
        boolean queueStopped = true;
        if (messageQueue != null) {
            messageQueue.suspend();
            // For the device model equal to this string, the queue is stopped without waiting. For
            // all other models, stopAndAwaitIdle waits up to 300 ms, and its result decides
            // whether the action drawers are released.
            if (!"t982_ar301".equals(fkmodel)) {
                queueStopped = messageQueue.stopAndAwaitIdle(300L);
            } else {
                messageQueue.stop();
            }
        }
        if (!queueStopped) {
            MSWBLogger.w(MSWBLogType.WB_RENDER, TAG, "drawer_release_wait_timeout",
                    "queue still dispatching while releasing resources", null);
        }
        surfaceView = null;
        if (actionDrawers != null && queueStopped) {
            // The action drawers are released only once the queue has stopped; if the wait timed
            // out they are left in place.
            // Afterwards actionDrawers is null, so addActionDrawer and onDoingMessage must not be
            // called on this instance.
            for (MSActionDrawer actionDrawer : actionDrawers) {
                actionDrawer.releaseResources();
            }
            actionDrawers.clear();
            actionDrawers = null;
        }
        if (drawingSurfaceController != null) {
            // Releases the controller's surface and drops the reference, so later canvas calls
            // return null or do nothing.
            drawingSurfaceController.release();
            drawingSurfaceController = null;
        }
        // Releases the selection overlay session. clearDirtyRects then drops all dirty history and
        // any remaining full-area frames.
        selectionOverlaySession.release();
        clearDirtyRects();
    }
}
