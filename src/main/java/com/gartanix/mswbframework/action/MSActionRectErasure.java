/*
 * Drives a block-shaped eraser over a whiteboard page: each touch point becomes a rectangle, and
 * background tasks test that rectangle against the available traces and erasable shapes. Touch
 * callbacks (onStart, onDoing, onEnd) record rectangles and send drawer messages. The drawer-side
 * update methods then fold pending rectangles into the erasure path, submit more checks and report
 * dirty areas. A hit graphic is either hidden at once or, when segment erasure is on, collected as
 * a split candidate. updateRectErasure waits for all tasks, splits candidates and publishes
 * createGraphics and deleteGraphics, which undo and redo later toggle together with z-order
 * snapshots taken around the split.
 */
package com.gartanix.mswbframework.action;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;

import com.gartanix.mswbframework.GlobalDataManager;
import com.gartanix.mswbframework.bean.MSRoleType;
import com.gartanix.mswbframework.bean.MSUserInfo;
import com.gartanix.mswbframework.graphic.MSErasureIntersectsInterface;
import com.gartanix.mswbframework.graphic.MSGraphic;
import com.gartanix.mswbframework.graphic.MSGraphic4Shape;
import com.gartanix.mswbframework.graphic.MSGraphicPathRect;
import com.gartanix.mswbframework.graphic.MSGraphicPic;
import com.gartanix.mswbframework.graphic.MSGraphicRoundRect;
import com.gartanix.mswbframework.graphic.MSGraphicTrace;
import com.gartanix.mswbframework.graphic.MSGraphicType;
import com.gartanix.mswbframework.graphic.MSPicCategory;
import com.gartanix.mswbframework.graphic.MSShapeTransparentType;
import com.gartanix.mswbframework.graphic.PenPoint;
import com.gartanix.mswbframework.graphic.drawer.MSSimpleRectDrawer;
import com.gartanix.mswbframework.graphic.drawer.MSSinglePathDrawer;
import com.gartanix.mswbframework.log.MSWBLogType;
import com.gartanix.mswbframework.log.MSWBLogger;
import com.gartanix.mswbframework.page.MSPage;
import com.gartanix.mswbframework.wbdrawer.MSWBDrawerMessageType;
import com.gartanix.mswbframework.wbdrawer.MSWBRectErasureMsg;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * One instance covers one gesture: its result lists, order snapshots and finishDirtyRect describe
 * that gesture once updateRectErasure has run.
 */
public class MSActionRectErasure extends MSAction {

    private static final String TAG = "MSActionRectErasure";

    /**
     * Fragments produced by the gesture; in local mode updateRectErasure replaces this list with a
     * copy of asyncCreatedGraphics, and undo and redo toggle their availability.
     */
    private List<MSGraphic> createGraphics = new ArrayList<>();

    /**
     * Graphics removed by the gesture; in local mode updateRectErasure replaces this list with a
     * copy of asyncDeletedGraphics.
     */
    private List<MSGraphic> deleteGraphics = new ArrayList<>();

    /**
     * The visible eraser block; its rectangle follows the newest accepted touch point and is what
     * updateDoing and updateEnd pad to form dirty areas.
     */
    private MSGraphicRoundRect blockGraphic;

    /**
     * Block size in pixels, written under lockObject by setErasureSize.
     */
    private int blockHeight = MSActionRectErasure.DEFAULT_BLOCK_HEIGHT;

    private int blockWidth = MSActionRectErasure.DEFAULT_BLOCK_WIDTH;

    /**
     * With the defaults the half-extents are 35 and 25 by integer division, so a touch at
     * (100,100) gives the block (65,75,135,125).
     */
    public static final int DEFAULT_BLOCK_HEIGHT = 50;

    public static final int DEFAULT_BLOCK_WIDTH = 70;

    /**
     * Path of the block rectangles swept so far, filled with the paint set up in the constructor;
     * updateDoing appends drained rectangles to it.
     */
    private MSGraphicPathRect erasureRectGraphic = new MSGraphicPathRect();

    /**
     * Rectangles recorded since the last updateDoing; that method swaps in a new list and drains
     * the old one, all under lockObject.
     */
    private List<RectF> erasureRects = new ArrayList<>();


    // Candidate traces are distributed across three maps so they can be checked in parallel.
    private Map<MSGraphic, List<PenPoint>> need2ErasureGraphics1 = new HashMap<>();

    /**
     * Each trace key maps to a copy of its transformed point list made in constructGraphics, so
     * workers read points without touching the trace's own list.
     */
    private Map<MSGraphic, List<PenPoint>> need2ErasureGraphics2 = new HashMap<>();

    private Map<MSGraphic, List<PenPoint>> needErasureGraphics = new HashMap<>();

    /**
     * Non-trace erasable graphics are spread over three lists the same way, each checked by
     * processObjectListForRect in its own task.
     */
    private List<MSGraphic> needErasureGraphics4Object = new ArrayList<>();

    private List<MSGraphic> needErasureGraphics4Object1 = new ArrayList<>();

    private List<MSGraphic> needErasureGraphics4Object2 = new ArrayList<>();

    /**
     * Centers of blocks recorded since the last updateDoing; only the newest one is used, to move
     * the visible block.
     */
    private List<PointF> tracePoints = new ArrayList<>();

    /**
     * Union of every padded block rectangle over the gesture; updateRectErasure merges it into its
     * dirty area and then resets it to null.
     */
    private RectF finishDirtyRect = null;


    /**
     * Guards erasureRects, tracePoints and the block size between the touch callbacks and the
     * drawer update methods.
     */
    private final Object lockObject = new Object();

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final long UPDATE_INTERVAL_MS = 150;
    /**
     * At most one updateRunnable is pending at a time, posted 150 ms after the first hit that
     * finds no post scheduled.
     */
    private boolean updateScheduled = false;
    
    private final Runnable updateRunnable = new Runnable() {
        @Override
        public void run() {
            // Cleared before the message is sent, so hits found from here on schedule a fresh run.
            updateScheduled = false;
            if (page != null && page.getDrawer() != null) {
                MSWBRectErasureMsg mswbRectErasureMsg = new MSWBRectErasureMsg(MSWBDrawerMessageType.RECTERASURE_DOING_OBJECT_IMMEDIATELY, 
                        MSActionRectErasure.this);
                page.getDrawer().requestDraw(mswbRectErasureMsg);
            }
        }
    };

    // Coalesces redraw requests from worker threads into one delayed post on the main thread.
    private void requestUIUpdate() {
        // Later hits inside the same window rely on the run already posted; ten hits within 150 ms
        // lead to a single redraw request.
        if (!updateScheduled) {
            updateScheduled = true;
            mHandler.postDelayed(updateRunnable, UPDATE_INTERVAL_MS);
        }
    }

    /**
     * Three core threads serve up to six tasks per rectangle (three trace maps, three object
     * lists); with the unbounded LinkedBlockingQueue, ThreadPoolExecutor queues tasks beyond the
     * core threads rather than starting more.
     */
    private static final int CORE_POOL_SIZE = 3;
    private static final int MAX_POOL_SIZE = 15;
    private static final long KEEP_ALIVE_SEC = 30;

    private ThreadPoolExecutor erasureExecutor;
    /**
     * Futures of every submitted check, drained and awaited by updateRectErasure before its
     * results are read.
     */
    private final ConcurrentLinkedQueue<Future<?>> taskFutures = new ConcurrentLinkedQueue<>();

    /**
     * Shared across pool rebuilds, so worker names keep counting up.
     */
    private final AtomicInteger workerIndex = new AtomicInteger(1);

    /**
     * Creates the pool on first use and again after shutdownExecutor, so every caller can submit
     * without knowing whether the pool was closed.
     */
    private void ensureExecutor() {
        if (erasureExecutor == null || erasureExecutor.isShutdown()) {
            erasureExecutor = new ThreadPoolExecutor(
                    CORE_POOL_SIZE,
                    MAX_POOL_SIZE,
                    KEEP_ALIVE_SEC,
                    TimeUnit.SECONDS,
                    new LinkedBlockingQueue<>(),
                    new ThreadFactory() {
                    @Override
                    public Thread newThread(Runnable r) {
                        Thread t = new Thread(r, "ErasureWorker-" + workerIndex.getAndIncrement());
                        // Daemon threads do not keep the process alive when the pool is never shut
                        // down.
                        t.setDaemon(true);
                        return t;
                    }
                });
        }
    }

    /**
     * Graphics found to be erased, written by worker threads; a concurrent set lets parallel tasks
     * add the same graphic without duplicates or locking.
     */
    private final Set<MSGraphic> asyncDeletedGraphics = Collections.newSetFromMap(new ConcurrentHashMap<>());

    /**
     * Here it is only handed to ErasureSegmentUtils.splitCandidates, then copied into
     * createGraphics and cleared.
     */
    private final Set<MSGraphic> asyncCreatedGraphics = Collections.newSetFromMap(new ConcurrentHashMap<>());

    // Trace candidates that should be split by the erasure segment path.
    private final Set<MSGraphic> traceSegmentCandidates = Collections.newSetFromMap(new ConcurrentHashMap<>());

    // Object candidates that should be split by the erasure path.
    private final Set<MSGraphic> shapeSegmentCandidates = Collections.newSetFromMap(new ConcurrentHashMap<>());

    // All erasure rectangles generated from the current drag gesture.
    private final List<RectF> allErasureRects = Collections.synchronizedList(new ArrayList<>());

    // Maps a source graphic to the fragments created from it.
    private final Map<MSGraphic, List<MSGraphic>> splitCreatedBySource = new ConcurrentHashMap<>();

    // Z-order snapshot before erasure splitting is applied.
    private List<MSGraphic> graphicsOrderBeforeSplit = new ArrayList<>();

    // Z-order snapshot after erasure splitting is applied.
    private List<MSGraphic> graphicsOrderAfterSplit = new ArrayList<>();

    // Segment erasure can be turned off at runtime to fall back to whole-object deletion.
    private volatile boolean segmentErasureEnabled = true;

    private RectF lastBlockRect = new RectF();

    private MSGraphicPathRect lastErasureRectGraphic = new MSGraphicPathRect();

    /**
     * Last accepted touch point; onDoing measures its 5-pixel threshold from it, not from the
     * latest raw point.
     */
    private PointF lastPoint = null;

    // Use circle collision instead of the default rectangle collision when needed.
    private volatile boolean circleCollisionEnabled = false;

    /**
     * The block starts at the origin with the default size until the first touch moves it.
     */
    public MSActionRectErasure(MSPage msPage) {
        super(msPage);
        blockGraphic = new MSGraphicRoundRect(); 
        blockGraphic.setRect(new RectF(0, 0, DEFAULT_BLOCK_WIDTH, DEFAULT_BLOCK_HEIGHT));

        MSSinglePathDrawer msSinglePathDrawer = erasureRectGraphic.getDrawer();
        // The erasure path is filled in SRC transfer mode, so each covered pixel is replaced by
        // the paint color instead of being blended with what was drawn before.
        msSinglePathDrawer.getPaint().setColor(Color.parseColor("#00000000"));
        msSinglePathDrawer.getPaint().setStyle(Paint.Style.FILL);
        msSinglePathDrawer.getPaint().setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));

        MSSimpleRectDrawer msSimpleRectDrawer = blockGraphic.getDrawer();
        // The block itself is a gray filled rectangle with 8-pixel corner radii.
        msSimpleRectDrawer.getPaint().setColor(Color.parseColor("#969696"));
        msSimpleRectDrawer.getPaint().setStyle(Paint.Style.FILL);
        msSimpleRectDrawer.setRadius(8, 8, 8, 8);
    }

    /**
     * Decides which non-trace graphics may be erased: pictures unless their category is
     * COMPATIBLE, plus the listed vector and text types. Traces are not in the list and get false;
     * constructGraphics routes them before this check.
     */
    private boolean isCanBeErasureGraphic(MSGraphic msGraphic) {
        if (msGraphic.getType() == MSGraphicType.TYPE_PIC) {
            MSGraphicPic msGraphicPic = (MSGraphicPic) msGraphic;
            return msGraphicPic.getPicCategory() != MSPicCategory.COMPATIBLE;
        } else {
            boolean collision = msGraphic.getType() == MSGraphicType.TYPE_LINE
                    || msGraphic.getType() == MSGraphicType.TYPE_ARROWLINE
                    || msGraphic.getType() == MSGraphicType.TYPE_CIRCLE
                    || msGraphic.getType() == MSGraphicType.TYPE_ARC
                    || msGraphic.getType() == MSGraphicType.TYPE_CAPSULERECT
                    || msGraphic.getType() == MSGraphicType.TYPE_HEXAGON
                    || msGraphic.getType() == MSGraphicType.TYPE_TRIANGLE
                    || msGraphic.getType() == MSGraphicType.TYPE_QUADRILATERAL
                    || msGraphic.getType() == MSGraphicType.TYPE_TEXT
                    || msGraphic.getType() == MSGraphicType.TYPE_ELLIPSE
                    || msGraphic.getType() == MSGraphicType.TYPE_POLYGON
                    || msGraphic.getType() == MSGraphicType.TYPE_POLYLINE
                    || msGraphic.getType() == MSGraphicType.TYPE_PENTAGON;
            return collision;
        }
    }

    public MSGraphic getBlockGraphic() {
        return blockGraphic;
    }

    public List<MSGraphic> getCreateGraphics() {
        return createGraphics;
    }

    public List<MSGraphic> getDeleteGraphics() {
        return deleteGraphics;
    }

    /**
     * Returns a copy so callers can iterate while worker threads are still adding to the
     * concurrent set.
     */
    public List<MSGraphic> getPendingDeletedGraphicsSnapshot() {
        return new ArrayList<>(asyncDeletedGraphics);
    }

    public MSGraphic getErasureGraphic() {
        return erasureRectGraphic;
    }

    public RectF getLastBlockRect() {
        return lastBlockRect;
    }

    public MSGraphic getLastErasureGraphic() {
        return lastErasureRectGraphic;
    }

    @Override
    public int getType() {
        return MSActionType.ACTION_RECTERASURE;
    }

    /**
     * Flags the message as remote when the action's user is in remote mode or the message is
     * cached; nothing is sent when the page or its drawer is missing.
     */
    private void sendFWBDrawerMessage(int type) {
        MSWBRectErasureMsg drawMessage = new MSWBRectErasureMsg(type, this);
        if (getUserInfo() != null) {
            drawMessage.setRemoteDrawerMode(getUserInfo().isRemoteMode() || getUserInfo().isCacheMsg());
        }
        if (page != null && page.getDrawer() != null) {
            page.getDrawer().requestDraw(drawMessage);
        }
    }

    /**
     * Spreads available graphics round-robin by a counter that advances for every available
     * graphic, whether it is a trace, an erasable shape or neither. Counter value mod 3 of 0 picks
     * the ...2 bucket, 1 the un-numbered one and 2 the ...1 bucket, so four available graphics
     * land in buckets 2, plain, 1, 2.
     */
    private void constructGraphics() {
        List<MSGraphic> allGraphics = page.getGraphicManager().getGraphics();
        
        // Returning here adds no candidates; the buckets keep whatever they already held.
        if(allGraphics == null) {
            return;
        }

        int traceIndex = 0;
        for (MSGraphic graphic : allGraphics) {
            // Unavailable graphics, including ones already erased, are never candidates.
            if(graphic == null || !graphic.isAvailable()) {
                continue;
            }

            if (graphic.getType() == MSGraphicType.TYPE_TRACE) {
                // The copy is taken now, so points added to the trace later are not seen by the
                // workers.
                List<PenPoint> points = new ArrayList<>(((MSGraphicTrace) graphic).getTransformedPointList());
                
                switch (traceIndex % 3) {
                    case 1:
                        needErasureGraphics.put(graphic, points);
                        break;
                    case 2:
                        need2ErasureGraphics1.put(graphic, points);
                        break;
                    default:
                        need2ErasureGraphics2.put(graphic, points);
                        break;
                }
            } 

                else if (isCanBeErasureGraphic(graphic)) {
                switch (traceIndex % 3) {
                    case 1:
                        needErasureGraphics4Object.add(graphic);
                        break;
                    case 2:
                        needErasureGraphics4Object1.add(graphic);
                        break;
                    default:
                        needErasureGraphics4Object2.add(graphic);
                        break;
                }
            }
            // Advances for graphics that went into no bucket as well, which shifts the round-robin
            // for later ones.
            traceIndex++;
        }
    }

    @Override
    protected void onStart(Object obj) {
        // Only a PointF payload starts a gesture; any other payload sends no START message either.
        if (!(obj instanceof PointF)) {
            return;
        }

        synchronized (lockObject) {
            PointF point = (PointF) obj;
            // blockWidth / 2 is integer division, so an odd width of 71 gives a half-extent of 35
            // and a 70-pixel block.
            RectF rectF = new RectF(
                    point.x - blockWidth / 2,
                    point.y - blockHeight / 2,
                    point.x + blockWidth / 2,
                    point.y + blockHeight / 2);
            erasureRects.add(rectF);
            // erasureRects is drained by updateDoing, whereas allErasureRects keeps every
            // rectangle of the gesture for the split step in updateRectErasure.
            allErasureRects.add(new RectF(rectF));
            tracePoints.add(new PointF(point.x, point.y));
            blockGraphic.setRect(rectF);
            lastPoint = new PointF(point.x, point.y);
        }

        // Candidates must be in the buckets before tasks are submitted, otherwise
        // submitTasksForRect finds them empty and checks nothing.
        constructGraphics();

        ensureExecutor();

        synchronized(lockObject) {
            // Only check the most recently added block.
            if (!erasureRects.isEmpty()) {
                RectF lastRect = erasureRects.get(erasureRects.size() - 1);
                submitTasksForRect(lastRect);
            }
        }

        sendFWBDrawerMessage(MSWBDrawerMessageType.RECTERASURE_START);
    }

    @Override
    protected void onDoing(Object obj) {
        if (!(obj instanceof PointF)) {
            return;
        }
        PointF pointFCurrent = (PointF) obj;

        // A null here means no start point was recorded, so this point is accepted without a
        // distance test.
        if (lastPoint == null) {
            lastPoint = new PointF(pointFCurrent.x, pointFCurrent.y);
        } else {
            float dx = lastPoint.x - pointFCurrent.x;
            float dy = lastPoint.y - pointFCurrent.y;
            // From (100,100) to (103,103) the distance is about 4.24, so the move is dropped;
            // lastPoint stays put, so small moves add up until one lands 5 pixels from the last
            // accepted point.
            float distance = PointF.length(dx, dy);
            
            // Ignore moves shorter than 5 pixels.
            if (distance < 5.0f) {
                return;
            }
        }

        lastPoint.set(pointFCurrent.x, pointFCurrent.y);

        RectF rectF = new RectF(
                pointFCurrent.x - blockWidth / 2,
                pointFCurrent.y - blockHeight / 2,
                pointFCurrent.x + blockWidth / 2,
                pointFCurrent.y + blockHeight / 2);

        synchronized (lockObject) {
            // The rectangle stays in erasureRects so the next updateDoing adds it to the erasure
            // paths.
            erasureRects.add(rectF);
            allErasureRects.add(new RectF(rectF));
            tracePoints.add(new PointF(pointFCurrent.x, pointFCurrent.y));
        }

        ensureExecutor();

        // Checks start at once on this rectangle, using the buckets built at gesture start.
        submitTasksForRect(rectF);

        sendFWBDrawerMessage(MSWBDrawerMessageType.RECTERASURE_DOING);

    }

    @Override
    protected void onEnd(Object obj) {
        // END is requested before DRAWNECREAT, so the drawer receives the two requests in that
        // order.
        sendFWBDrawerMessage(MSWBDrawerMessageType.RECTERASURE_END);
        sendFWBDrawerMessage(MSWBDrawerMessageType.RECEERASURE_DRAWNECREAT);
    }

    @Override
    protected void onRedo(Object obj) {
        sendFWBDrawerMessage(MSWBDrawerMessageType.RECTERASURE_REDO);
    }

    @Override
    protected void onUndo(Object obj) {
        sendFWBDrawerMessage(MSWBDrawerMessageType.RECTERASURE_UNDO);
    }
    @Override
    protected void onAsync(Object obj) {
        // Asynchronous replay sends the same two end messages as a local finish.
        onEnd(obj);
    }

    public void setCreateGraphics(List<MSGraphic> createGraphics) {
        this.createGraphics = createGraphics;
    }

    public void setDeleteGraphics(List<MSGraphic> deleteGraphics) {
        this.deleteGraphics = deleteGraphics;
    }

    /**
     * Floats are truncated, so 69.9 by 49.5 becomes 69 by 49; the next rectangle built uses the
     * new size.
     */
    public void setErasureSize(float wdith, float height) {
        synchronized (lockObject) {
            blockWidth = (int) wdith;
            blockHeight = (int) height;
        }
    }

    public void setErasureBitmap(Bitmap bitmap) {
        blockGraphic.setBitmap(bitmap);
    }

    /**
     * Volatile because worker tasks and updateRectErasure read it on other threads.
     */
    public void setSegmentErasureEnabled(boolean enabled) {
        this.segmentErasureEnabled = enabled;
    }

    public boolean isSegmentErasureEnabled() {
        return segmentErasureEnabled;
    }

    /**
     * When on, block hits use a circle at the block center whose radius is half the larger side;
     * the default 70 by 50 block gives a radius of 35.
     */
    public void setCircleCollisionEnabled(boolean enabled) {
        this.circleCollisionEnabled = enabled;
    }

    public boolean isCircleCollisionEnabled() {
        return circleCollisionEnabled;
    }

    public List<RectF> getAllErasureRectsSnapshot() {
        // Copying a synchronizedList iterates it, so the list's own monitor must be held by hand.
        synchronized (allErasureRects) {
            return new ArrayList<>(allErasureRects);
        }
    }

    /**
     * The current path becomes the last path and keeps its rectangles; the new path copies that
     * paint so it erases the same way, then starts from only the current block bounds. Both paths
     * receive the block bounds, so the two outlines overlap where they meet.
     */
    public void switchErasureGraphic() {
        // Restart the erasure outline from the current block.
        lastErasureRectGraphic = erasureRectGraphic;
        erasureRectGraphic = new MSGraphicPathRect();
        erasureRectGraphic.getDrawer().getPaint().set(lastErasureRectGraphic.getDrawer().getPaint());

        erasureRectGraphic.reset();
        erasureRectGraphic.addRect(blockGraphic.getBound());

        lastErasureRectGraphic.addRect(blockGraphic.getBound());
    }

    /**
     * Submits one task per non-empty bucket, so at most six per rectangle; each task reads its
     * bucket field when it runs.
     */
    private void submitTasksForRect(final RectF rect) {
        if (rect == null) return;
        if (!need2ErasureGraphics1.isEmpty()) {
            Future<?> f = erasureExecutor.submit(() -> processTraceMapForRect(need2ErasureGraphics1, rect));
            taskFutures.add(f);
        }
        if (!need2ErasureGraphics2.isEmpty()) {
            Future<?> f = erasureExecutor.submit(() -> processTraceMapForRect(need2ErasureGraphics2, rect));
            taskFutures.add(f);
        }
        if (!needErasureGraphics.isEmpty()) {
            Future<?> f = erasureExecutor.submit(() -> processTraceMapForRect(needErasureGraphics, rect));
            taskFutures.add(f);
        }
        if (!needErasureGraphics4Object.isEmpty()) {
            Future<?> f = erasureExecutor.submit(() -> processObjectListForRect(needErasureGraphics4Object, rect));
            taskFutures.add(f);
        }
        if (!needErasureGraphics4Object1.isEmpty()) {
            Future<?> f = erasureExecutor.submit(() -> processObjectListForRect(needErasureGraphics4Object1, rect));
            taskFutures.add(f);
        }
        if (!needErasureGraphics4Object2.isEmpty()) {
            Future<?> f = erasureExecutor.submit(() -> processObjectListForRect(needErasureGraphics4Object2, rect));
            taskFutures.add(f);
        }
    }

    /**
     * Tests each candidate shape against one block and either hides it or queues it for splitting.
     * An exception is logged and ends this list's pass for this rectangle only; later rectangles
     * check the list again.
     */
    private void processObjectListForRect(List<MSGraphic> list, RectF rectF) {
        try {
            MSUserInfo currentUserInfo = GlobalDataManager.getInstance().getCurrentUserInfo();
            // Read once per task; a null user info skips the ownership test below.
            String mzNumber = currentUserInfo == null ? null : currentUserInfo.getMzNumber();
            for (MSGraphic graphic : list) {
                if (graphic == null) continue;
                if (!isCanBeErasureGraphic(graphic)) {
                    continue;
                }

                // Graphics with no owner info are never erased through this path.
                if(graphic.getUserInfo() == null){
                    continue;
                }

                // Participants may only erase their own graphics.
                if(currentUserInfo != null){
                    // A Participant with number N may erase a graphic owned by N, but not one
                    // whose owner number is empty or different; other roles skip this test.
                    if (currentUserInfo.getRoleType() == MSRoleType.Participant &&
                            (graphic.getUserInfo().getMzNumber() == null || graphic.getUserInfo().getMzNumber().isEmpty() ||
                                    !graphic.getUserInfo().getMzNumber().equals(mzNumber))) {
                        continue;
                    }
                }

                if (graphic instanceof MSErasureIntersectsInterface) {
                    MSErasureIntersectsInterface vectorGraphic = (MSErasureIntersectsInterface) graphic;
                    
                    // Graphics with their own collision test ignore circleCollisionEnabled; only
                    // the bounds fallback below honors it.
                    boolean intersects = vectorGraphic.isCollidingWith(rectF);
                    
                    if (intersects) {
                        // A split candidate is not hidden here; it stays visible until
                        // updateRectErasure splits it.
                        if (shouldSplitGraphic(graphic)) {
                            // Defer actual splitting to the update stage.
                            shapeSegmentCandidates.add(graphic);
                            continue;
                        }
                        // Hits that cannot be split, such as an arc or a filled shape, are hidden
                        // at once and a redraw is scheduled.
                        addDeletedGraphicWithNameLabel(graphic);
                        requestUIUpdate();
                    }
                } else {
                    // Fall back to the bounding rectangle.
                    RectF graphicRect = graphic.getBound();
                    boolean intersects;
                    // RectF.intersects counts only overlap with positive area, so bounds that
                    // merely touch the block edge are not hits; the contains tests cover full
                    // nesting either way.
                    if (circleCollisionEnabled) {
                        intersects = isBoundCircleColliding(graphicRect, rectF);
                    } else if((graphicRect!=null
                        &&(graphicRect.contains(rectF)
                            || graphicRect.intersects(rectF.left, rectF.top, rectF.right, rectF.bottom)
                            || rectF.contains(graphicRect)))){
                        intersects = true;
                    }else
                        intersects = false;

                    if (intersects) {
                        if (shouldSplitGraphic(graphic)) {
                            // Defer actual splitting to the update stage.
                            shapeSegmentCandidates.add(graphic);
                            continue;
                        }
                        addDeletedGraphicWithNameLabel(graphic);
                        requestUIUpdate();
                    }
                }
            }
        } catch (Exception e) {
            MSWBLogger.e(MSWBLogType.WB_ERROR, TAG, "legacy_log_e", "processObjectListForRect error", e, null);
        }
    }

    /**
     * Tests each trace in one bucket against a block in two stages: a bounds test, then a walk
     * over the copied points that stops at the first hit point or segment. Multi-point hits become
     * split candidates when segment erasure is on; single-point traces, and every hit when it is
     * off, are deleted whole.
     */
    private void processTraceMapForRect(Map<MSGraphic, List<PenPoint>> map, RectF rectF) {
        try {
            MSUserInfo currentUserInfo = GlobalDataManager.getInstance().getCurrentUserInfo();
            String mzNumber = currentUserInfo == null ? null : currentUserInfo.getMzNumber();
            for (Map.Entry<MSGraphic, List<PenPoint>> entry : map.entrySet()) {
                MSGraphic graphic = entry.getKey();
                // Non-trace keys are skipped, so only TYPE_TRACE graphics are handled here.
                if (graphic == null || graphic.getType() != MSGraphicType.TYPE_TRACE) continue;
                
                if(graphic.getUserInfo() == null){
                    continue;
                }

                if(currentUserInfo != null){
                    if (currentUserInfo.getRoleType() == MSRoleType.Participant &&
                            (graphic.getUserInfo().getMzNumber() == null || graphic.getUserInfo().getMzNumber().isEmpty() ||
                                    !graphic.getUserInfo().getMzNumber().equals(mzNumber))) {
                        continue;
                    }
                }

                RectF graphicRectF = graphic.getBound();
                // Check the bounds first, then walk the sampled points to find the first actually hit segment.
                boolean shouldErasure = false;
                if(graphicRectF != null){
                    if (circleCollisionEnabled) {
                        shouldErasure = isBoundCircleColliding(graphicRectF, rectF);
                    } else if(graphicRectF.contains(rectF)
                            || graphicRectF.intersects(rectF.left, rectF.top, rectF.right, rectF.bottom)
                            || rectF.contains(graphicRectF)){
                        shouldErasure = true;
                    }
                }

                if(!shouldErasure){
                    continue;
                }
                // The bounds test only gates the walk; the flag is reset so the final decision
                // rests on the points alone.
                shouldErasure = false;

                boolean singlePointTrace = false;
                List<PenPoint> penPoints = entry.getValue();
                if (penPoints != null) {
                    // Size and elements are read under the list's own monitor so the checks see
                    // one consistent state.
                    synchronized (penPoints) {
                        singlePointTrace = penPoints.size() == 1;
                        if (singlePointTrace) {
                            // Some strokes are represented by only one sampled point.
                            PenPoint point1Obj = penPoints.get(0);
                            shouldErasure = point1Obj != null && isPointErasureHit(point1Obj.point, rectF);
                        }
                        
                        // With one point the loop bound is zero, and with an empty list neither
                        // check runs, so such a trace is left alone.
                        for (int i = 0; !shouldErasure && i < penPoints.size() - 1; i++) {
                            PenPoint point1Obj = penPoints.get(i);
                            PenPoint point2Obj = penPoints.get(i + 1);
                            if(point1Obj==null || point2Obj == null){
                                continue;
                            }
                            PointF point1 = point1Obj.point;
                            PointF point2 = point2Obj.point;
                            // Endpoints are tested first because the edge-crossing test below
                            // cannot see a segment lying wholly inside the block.
                            if (isPointErasureHit(point1, rectF) || isPointErasureHit(point2, rectF)) {
                                shouldErasure = true;
                                break;
                            }
                            if (circleCollisionEnabled) {
                                // In circle mode the segment's closest point to the block center
                                // decides the hit.
                                shouldErasure = lineIntersectsCircle(point1, point2, rectF);
                            } else {
                                // Fall back to a segment-rectangle intersection when both endpoints are outside the block.
                                shouldErasure = lineIntersectsRect(point1, point2, rectF);
                            }
                            if (shouldErasure) {
                                break;
                            }
                        }
                    }
                }

                if (shouldErasure) {
                    // A 40-point stroke crossing the block is queued for splitting, while a
                    // one-point dot is deleted whole.
                    if (segmentErasureEnabled && !singlePointTrace) {
                        traceSegmentCandidates.add(graphic);
                        continue;
                    } else {
                        addDeletedGraphicWithNameLabel(graphic);
                        requestUIUpdate();
                    }
                }
            }
        } catch (Exception e) {
            MSWBLogger.e(MSWBLogType.WB_ERROR, TAG, "legacy_log_e", "processTraceMapForRect error", e, null);
        }
    }

    /**
     * Splitting needs segment erasure on, a type other than picture or text, and for
     * MSGraphic4Shape a FULLY_TRANSPARENT fill; otherwise a hit graphic is deleted whole. TYPE_ARC
     * is erasable but missing from this list, so arcs are deleted whole.
     */
    private boolean shouldSplitGraphic(MSGraphic graphic) {
        if (!segmentErasureEnabled || graphic == null) {
            return false;
        }

        int type = graphic.getType();
        if (type == MSGraphicType.TYPE_PIC 
        || type == MSGraphicType.TYPE_TEXT) {
            return false;
        }

        if (graphic instanceof MSGraphic4Shape) {
            MSShapeTransparentType transparentType = ((MSGraphic4Shape) graphic).getMsShapeTransparentType();
            if (transparentType != MSShapeTransparentType.FULLY_TRANSPARENT) {
                return false;
            }
        }

        return type == MSGraphicType.TYPE_LINE
                || type == MSGraphicType.TYPE_ARROWLINE
                || type == MSGraphicType.TYPE_CIRCLE
                || type == MSGraphicType.TYPE_CAPSULERECT
                || type == MSGraphicType.TYPE_HEXAGON
                || type == MSGraphicType.TYPE_TRIANGLE
                || type == MSGraphicType.TYPE_QUADRILATERAL
                || type == MSGraphicType.TYPE_PENTAGON
                || type == MSGraphicType.TYPE_ELLIPSE
                || type == MSGraphicType.TYPE_POLYGON
                || type == MSGraphicType.TYPE_POLYLINE;
    }

    /**
     * Hides the graphic right away so the next redraw skips it, and records it for the result
     * lists; several workers may call this at once, which the concurrent set tolerates.
     */
    private void addDeletedGraphicWithNameLabel(MSGraphic graphic) {
        graphic.setAvailable(false);
        asyncDeletedGraphics.add(graphic);

        // Name labels are linked to their source graphic and are deleted with it.
        for (MSGraphic g : page.getGraphicManager().getNameLabelLayerGraphics()) {
            // Labels are matched by parent id; a graphic with no id takes none of its labels
            // along.
            if (graphic.getId() != null && graphic.getId().equals(g.getParentGraphicId())) {
                g.setAvailable(false);
                asyncDeletedGraphics.add(g);
            }
        }
    }

    // Checks whether the segment p1-p2 crosses any edge of the rectangle.
    private boolean lineIntersectsRect(PointF p1, PointF p2, RectF rect) {
        // Corners are built in the order top-left, top-right, bottom-right, bottom-left, so
        // consecutive pairs are the four edges.
        PointF rectP1 = new PointF(rect.left, rect.top);
        PointF rectP2 = new PointF(rect.right, rect.top);
        PointF rectP3 = new PointF(rect.right, rect.bottom);
        PointF rectP4 = new PointF(rect.left, rect.bottom);
        
        return linesIntersect(p1, p2, rectP1, rectP2) ||
               linesIntersect(p1, p2, rectP2, rectP3) ||
               linesIntersect(p1, p2, rectP3, rectP4) ||
               linesIntersect(p1, p2, rectP4, rectP1);
    }

    /**
     * Two segments cross when each one's endpoints lie on opposite sides of the other. Because ccw
     * uses a strict comparison, collinear points count as not counter-clockwise, so a segment
     * running exactly along an edge is not reported by this test alone.
     */
    private boolean linesIntersect(PointF a1, PointF a2, PointF b1, PointF b2) {
        return ccw(a1, b1, b2) != ccw(a2, b1, b2) && 
               ccw(a1, a2, b1) != ccw(a1, a2, b2);
    }

    // True if the points A, B, C are in counter-clockwise order.
    private boolean ccw(PointF A, PointF B, PointF C) {
        // Compares slopes by cross-multiplying, with no division; for A=(0,0), B=(1,0), C=(0,1)
        // the left side is 1 and the right side 0, so it returns true.
        return (C.y - A.y) * (B.x - A.x) > (B.y - A.y) * (C.x - A.x);
    }

    /**
     * Applies the circle test to a graphic's bounds, treating a null graphic as no hit.
     */
    private boolean isGraphicCircleColliding(MSGraphic graphic, RectF touchRect) {
        if (graphic == null) {
            return false;
        }
        RectF galleryRect = graphic.getBound();
        return isBoundCircleColliding(galleryRect, touchRect);
    }

    /**
     * Finds the point of the bounds nearest the circle center by clamping, then compares squared
     * distances to avoid a square root. A default block at (100,100) has radius 35; bounds
     * (140,90,200,110) give nearest point (140,100) and distance squared 1600 against 1225, so no
     * hit.
     */
    private boolean isBoundCircleColliding(RectF galleryRect, RectF touchRect) {
        if (galleryRect == null || touchRect == null) {
            return false;
        }

        float centerX = touchRect.centerX();
        float centerY = touchRect.centerY();
        float radius = Math.max(touchRect.width(), touchRect.height()) / 2.0f;

        float nearestX = clamp(centerX, galleryRect.left, galleryRect.right);
        float nearestY = clamp(centerY, galleryRect.top, galleryRect.bottom);

        float dx = centerX - nearestX;
        float dy = centerY - nearestY;

        return dx * dx + dy * dy <= radius * radius;
    }
    
    private boolean isPointErasureHit(PointF point, RectF touchRect) {
        if (point == null || touchRect == null) {
            return false;
        }
        if (!circleCollisionEnabled) {
            // RectF.contains(x, y) includes the left and top edges but excludes the right and
            // bottom ones, so a point at x equal to right is not a hit.
            return touchRect.contains(point.x, point.y);
        }

        float centerX = touchRect.centerX();
        float centerY = touchRect.centerY();
        // Using the larger side makes the circle reach past the shorter sides: a 70 by 50 block
        // gives radius 35, 10 pixels beyond its top and bottom.
        float radius = Math.max(touchRect.width(), touchRect.height()) / 2.0f;
        float dx = point.x - centerX;
        float dy = point.y - centerY;
        return dx * dx + dy * dy <= radius * radius;
    }
    
    /**
     * Projects the circle center onto the segment, clamps to the segment ends, and tests the
     * distance of that closest point.
     */
    private boolean lineIntersectsCircle(PointF p1, PointF p2, RectF touchRect) {
        float cx = touchRect.centerX();
        float cy = touchRect.centerY();
        float radius = Math.max(touchRect.width(), touchRect.height()) / 2.0f;

        float dx = p2.x - p1.x;
        float dy = p2.y - p1.y;
        // A zero-length segment would divide by zero below, so it falls back to the point test.
        if (dx == 0 && dy == 0) {
            return isPointErasureHit(p1, touchRect);
        }

        // For p1=(0,0), p2=(10,0) and center (5,3), t = 50 / 100 = 0.5, so the closest point is
        // (5,0), 3 away from the center.
        float t = ((cx - p1.x) * dx + (cy - p1.y) * dy) / (dx * dx + dy * dy);
        // Clamping to 0..1 keeps the closest point on the segment rather than on its infinite
        // line.
        t = clamp(t, 0, 1);

        float closestX = p1.x + t * dx;
        float closestY = p1.y + t * dy;

        float distX = closestX - cx;
        float distY = closestY - cy;

        return distX * distX + distY * distY <= radius * radius;
    }
    
    private float clamp(float value, float min, float max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Drains the rectangles recorded since the last call: each joins both erasure paths and is
     * submitted for checking, and the visible block then moves to the newest touch point. Returns
     * the old block position padded by 5 pixels, or null when no touch point arrived since the
     * last call, in which case nothing is drained.
     */
    @Override
    public RectF updateDoing() {
        // Read before the block moves below, so the returned area covers where the block was last
        // drawn.
        RectF currentRect = blockGraphic.getRect();
        RectF dirtyRect = new RectF(currentRect);
        dirtyRect.left -= 5;
        dirtyRect.right += 5;

        dirtyRect.top -= 5;
        dirtyRect.bottom += 5;

        synchronized (lockObject) {
            if(tracePoints.isEmpty()){
                return null;
            }
            PointF point = tracePoints.get(tracePoints.size() - 1);

            // The padded block is added too, so the paths also cover the area of the previous
            // block drawing.
            erasureRects.add(new RectF(dirtyRect));

            if (finishDirtyRect == null) {
                finishDirtyRect = new RectF(dirtyRect);
            } else {
                finishDirtyRect.union(dirtyRect);
            }

            List<RectF> rects = erasureRects;
            // Fresh lists are swapped in, so touch callbacks waiting on the lock add to new lists
            // while the old ones are drained.
            erasureRects = new ArrayList<>();
            tracePoints = new ArrayList<>();
            RectF last = null;
            for (RectF rect : rects) {
                lastErasureRectGraphic.addRect(rect);
                erasureRectGraphic.addRect(rect);
                if (last == null) {
                    last = new RectF(rect);
                } else {
                    last.union(rect);
                }
                // finishDirtyRect grows by the running union of drained rectangles; blocks
                // spanning x 65..135 and 70..140 leave it spanning at least 65..140.
                if (finishDirtyRect == null) {
                    finishDirtyRect = new RectF(last);
                } else {
                    finishDirtyRect.union(last);
                }

                // Runs under lockObject, so touch callbacks wait until these submissions are
                // queued.
                ensureExecutor();
                submitTasksForRect(rect);
            }

            blockGraphic.setRect(new RectF(
                    point.x - blockWidth / 2,
                    point.y - blockHeight / 2,
                    point.x + blockWidth / 2,
                    point.y + blockHeight / 2));

        }

        return dirtyRect;
    }

    /**
     * Pads the final block position, folds it into finishDirtyRect for the coming
     * updateRectErasure, and marks the page thumbnail dirty.
     */
    @Override
    public RectF updateEnd() {
        // Emptying the centers makes a later updateDoing return null instead of moving the block.
        tracePoints.clear();
        RectF dirtyRect = new RectF(blockGraphic.getRect());
        dirtyRect.left -= 5;
        dirtyRect.right += 5;

        dirtyRect.top -= 5;
        dirtyRect.bottom += 5;

        if (finishDirtyRect == null) {
            finishDirtyRect = new RectF(dirtyRect);
        } else {
            finishDirtyRect.union(dirtyRect);
        }

        page.getPageThumbnail().dirtyThumbnail();
        return dirtyRect;
    }

    /**
     * Fills the candidate buckets and checks only the newest recorded rectangle; it returns null
     * in every case, so no area is reported for the start.
     */
    @Override
    public RectF updateStart() {
        constructGraphics();

        ensureExecutor();

        synchronized(lockObject) {
            // Only check the most recently added block.
            if (erasureRects.isEmpty()) return null;

            RectF lastRect = erasureRects.get(erasureRects.size() - 1);
            submitTasksForRect(lastRect);
        }

        return null;
    }

    /**
     * Blocks until every submitted check finishes, then, for a local user, splits candidates,
     * publishes deleted and created graphics, adds fragments to the page and takes z-order
     * snapshots. It then empties the buckets, drops the action when nothing changed, and returns
     * the union of affected bounds and the gesture area padded by 5 pixels, or null when there is
     * none.
     */
    public RectF updateRectErasure() {
        try {
            Future<?> f;
            // poll keeps draining until the queue is empty, so futures added during the wait are
            // awaited too; a failed task is logged and the rest are still awaited.
            while ((f = taskFutures.poll()) != null) {
                try {
                    f.get();
                } catch (Exception e) {
                    MSWBLogger.e(MSWBLogType.WB_ERROR, TAG, "legacy_log_e", "task future get error", e, null);
                }
            }
        } catch (Exception ignored) {}

        // In remote mode no splitting happens here, and the result lists keep whatever
        // setCreateGraphics and setDeleteGraphics supplied.
        if (!getUserInfo().isRemoteMode()) {
            // Taken before fragments are added; undo restores this order.
            graphicsOrderBeforeSplit = new ArrayList<>(page.getGraphicManager().getGraphics());
            if (segmentErasureEnabled) {
                List<RectF> allRects;
                synchronized (allErasureRects) {
                    allRects = new ArrayList<>(allErasureRects);
                }
                splitCreatedBySource.clear();
                // Receives the candidate sets, a copy of every rectangle of the gesture, the two
                // result sets and the source-to-fragment map to fill.
                ErasureSegmentUtils.splitCandidates(
                        traceSegmentCandidates,
                        shapeSegmentCandidates,
                        allRects,
                        asyncDeletedGraphics,
                        asyncCreatedGraphics,
                        splitCreatedBySource
                );
            }
            deleteGraphics = new ArrayList<>(asyncDeletedGraphics);
            createGraphics = new ArrayList<>(asyncCreatedGraphics);

            // Fragments are added to the manager before the reorder step, which only places
            // graphics present in the list.
            for (MSGraphic graphic : createGraphics) {
                page.getGraphicManager().addGraphic(graphic);
            }
            if (!splitCreatedBySource.isEmpty() && !createGraphics.isEmpty()) {
                // Moves each fragment next to its source; see reorderSplitFragments.
                reorderSplitFragments(graphicsOrderBeforeSplit, splitCreatedBySource);
            }
            // Redo restores this order so fragments return to the same depth.
            graphicsOrderAfterSplit = new ArrayList<>(page.getGraphicManager().getGraphics());

            asyncDeletedGraphics.clear();
            asyncCreatedGraphics.clear();
            traceSegmentCandidates.clear();
            shapeSegmentCandidates.clear();
            allErasureRects.clear();
            splitCreatedBySource.clear();
        }

        need2ErasureGraphics1 = new HashMap<>();
        need2ErasureGraphics2 = new HashMap<>();
        needErasureGraphics = new HashMap<>();
        needErasureGraphics4Object.clear();
        needErasureGraphics4Object1.clear();
        needErasureGraphics4Object2.clear();


        // An action that neither created nor deleted anything is removed from the page's action
        // manager.
        if (createGraphics.isEmpty() && deleteGraphics.isEmpty()) {
            page.getActionManager().removeAction(this);
        }

        // Hides deleted graphics again, which also covers lists supplied through the setters in
        // remote mode.
        for (MSGraphic graphic : deleteGraphics) {
            graphic.setAvailable(false);
        }
        RectF dirtyRect = null;
        for (MSGraphic graphic : createGraphics) {
            RectF rect = graphic.getBound();
            if (rect != null) {
                if (dirtyRect == null) {
                    dirtyRect = new RectF(rect);
                } else {
                    dirtyRect.union(rect);
                }
            }
        }
        for (MSGraphic graphic : deleteGraphics) {
            RectF rect = graphic.getBound();
            if (rect != null) {
                if (dirtyRect == null) {
                    dirtyRect = new RectF(rect);
                } else {
                    dirtyRect.union(rect);
                }
            }
        }

        // The gesture area is merged even when nothing was erased, so the returned area covers
        // every block position; it is then reset for the next gesture.
        if (finishDirtyRect != null) {
            if (dirtyRect == null) {
                dirtyRect = new RectF(finishDirtyRect);
            } else {
                dirtyRect.union(finishDirtyRect);
            }
            finishDirtyRect = null;
        }

        // Each side grows by 5 pixels: bounds (10,10,20,20) become (5,5,25,25).
        if (dirtyRect != null) {
            dirtyRect.left -= 5;
            dirtyRect.right += 5;

            dirtyRect.top -= 5;
            dirtyRect.bottom += 5;
        }

        return dirtyRect;
    }

    /**
     * Reapplies the erasure: restores the post-split order, shows fragments and hides deleted
     * graphics, returning their padded union or null when no bounds exist.
     */
    @Override
    public RectF updateRedo() {
        if (createGraphics.isEmpty() && deleteGraphics.isEmpty()) {
            return null;
        }
        RectF dirtyRect = null;

        // Puts fragments back at the depth they had right after the split.
        restoreGraphicOrderSnapshot(graphicsOrderAfterSplit);
        for (MSGraphic graphic : createGraphics) {
            graphic.setAvailable(true);
            RectF rect = graphic.getBound();
            if (rect != null) {
                if (dirtyRect == null) {
                    dirtyRect = new RectF(rect);
                } else {
                    dirtyRect.union(rect);
                }
            }
        }

        for (MSGraphic graphic : deleteGraphics) {
            graphic.setAvailable(false);
            RectF rect = graphic.getBound();
            if (rect != null) {
                if (dirtyRect == null) {
                    dirtyRect = new RectF(rect);
                } else {
                    dirtyRect.union(rect);
                }
            }
        }

        if(dirtyRect == null){
            return null;
        }

        dirtyRect.left -= 5;
        dirtyRect.right += 5;

        dirtyRect.top -= 5;
        dirtyRect.bottom += 5;

        page.getPageThumbnail().dirtyThumbnail();
        return dirtyRect;
    }

    /**
     * Reverts the erasure: restores the pre-split order, hides fragments and shows deleted
     * graphics again.
     */
    @Override
    public RectF updateUndo() {
        if (createGraphics.isEmpty() && deleteGraphics.isEmpty()) {
            return null;
        }
        RectF dirtyRect = null;

        // Fragments stay in the graphic list; the snapshot places the originals as before and the
        // hidden fragments follow after them.
        restoreGraphicOrderSnapshot(graphicsOrderBeforeSplit);
        for (MSGraphic graphic : createGraphics) {
            graphic.setAvailable(false);
            RectF rect = graphic.getBound();
            if (rect != null) {
                if (dirtyRect == null) {
                    dirtyRect = new RectF(rect);
                } else {
                    dirtyRect.union(rect);
                }
            }
        }

        for (MSGraphic graphic : deleteGraphics) {
            graphic.setAvailable(true);
            RectF rect = graphic.getBound();
            if (rect != null) {
                if (dirtyRect == null) {
                    dirtyRect = new RectF(rect);
                } else {
                    dirtyRect.union(rect);
                }
            }
        }

        if(dirtyRect == null){
            return null;
        }

        dirtyRect.left -= 5;
        dirtyRect.right += 5;

        dirtyRect.top -= 5.5f;
        dirtyRect.bottom += 5;
        
        page.getPageThumbnail().dirtyThumbnail();
        return dirtyRect;
    }


    /**
     * After shutdown, queued checks still run; the next ensureExecutor call builds a new pool.
     */
    public void shutdownExecutor() {
        if (erasureExecutor != null && !erasureExecutor.isShutdown()) {
            erasureExecutor.shutdown();
        }
    }

    /**
     * Places each fragment directly after its source in the pre-split order. With original order
     * [A, B, C] and B split into B1 and B2, the live list [A, B, C, B1, B2] becomes [A, B, B1, B2,
     * C]; B stays in the list but is unavailable.
     */
    private void reorderSplitFragments(List<MSGraphic> originalOrder,
                                       Map<MSGraphic, List<MSGraphic>> splitCreated) {
        if (originalOrder == null || originalOrder.isEmpty() || splitCreated == null || splitCreated.isEmpty()) {
            return;
        }
        List<MSGraphic> allGraphics = page.getGraphicManager().getGraphics();
        if (allGraphics == null || allGraphics.isEmpty()) {
            return;
        }

        List<MSGraphic> reordered = new ArrayList<>(allGraphics.size());
        Set<MSGraphic> used = new HashSet<>();

        for (MSGraphic graphic : originalOrder) {
            // Graphics no longer in the live list are skipped, and used prevents any graphic from
            // being placed twice.
            if (graphic == null || !allGraphics.contains(graphic) || used.contains(graphic)) {
                continue;
            }
            reordered.add(graphic);
            used.add(graphic);

            List<MSGraphic> fragments = splitCreated.get(graphic);
            if (fragments == null || fragments.isEmpty()) {
                continue;
            }
            for (MSGraphic fragment : fragments) {
                if (fragment == null || !allGraphics.contains(fragment) || used.contains(fragment)) {
                    continue;
                }
                reordered.add(fragment);
                used.add(fragment);
            }
        }

        // Anything not placed yet, such as graphics added after the snapshot, keeps its relative
        // order at the end.
        for (MSGraphic graphic : allGraphics) {
            if (graphic == null || used.contains(graphic)) {
                continue;
            }
            reordered.add(graphic);
            used.add(graphic);
        }

        // The manager's own list is rewritten in place, so every holder of that list sees the new
        // order.
        allGraphics.clear();
        allGraphics.addAll(reordered);
        // Indices must follow positions again after the list is rearranged.
        resetGraphicIndices(allGraphics);
    }

    /**
     * Graphics present in both the snapshot and the live list take the snapshot order, graphics
     * only in the live list follow in their current order, and snapshot entries no longer present
     * are dropped.
     */
    private void restoreGraphicOrderSnapshot(List<MSGraphic> snapshot) {
        if (snapshot == null || snapshot.isEmpty() || page == null || page.getGraphicManager() == null) {
            return;
        }
        List<MSGraphic> allGraphics = page.getGraphicManager().getGraphics();
        if (allGraphics == null || allGraphics.isEmpty()) {
            return;
        }

        List<MSGraphic> reordered = new ArrayList<>(allGraphics.size());
        Set<MSGraphic> used = new HashSet<>();

        for (MSGraphic graphic : snapshot) {
            if (graphic == null || !allGraphics.contains(graphic) || used.contains(graphic)) {
                continue;
            }
            reordered.add(graphic);
            used.add(graphic);
        }

        for (MSGraphic graphic : allGraphics) {
            if (graphic == null || used.contains(graphic)) {
                continue;
            }
            reordered.add(graphic);
            used.add(graphic);
        }

        allGraphics.clear();
        allGraphics.addAll(reordered);
        resetGraphicIndices(allGraphics);
    }

    /**
     * Each index becomes the list position, 0 to size minus 1; null entries keep their slot but
     * get no index.
     */
    private void resetGraphicIndices(List<MSGraphic> graphics) {
        if (graphics == null) {
            return;
        }
        for (int i = 0; i < graphics.size(); i++) {
            MSGraphic graphic = graphics.get(i);
            if (graphic != null) {
                graphic.setIndex(i);
            }
        }
    }

}
