/*
 * Buffers drawer messages and hands them one at a time to an MSWhiteboardDrawer on a worker
 * submitted through ExecutorPool. addMessage folds a message into the last queued one when
 * isSameMessage matches, and otherwise enqueues it. run takes messages in order and dispatches
 * each through onMessage while holding queueLock, the same lock addMessage and clear use. start
 * submits the worker; stop and suspend set a flag that makes new messages be dropped;
 * stopAndAwaitIdle waits on idleLock until the current dispatch ends.
 */
package com.gartanix.mswbframework.wbdrawer.messsagequeue;

import com.gartanix.mswbframework.log.MSWBLogType;
import com.gartanix.mswbframework.log.MSWBLogger;
import com.gartanix.mswbframework.page.MSPage;
import com.gartanix.mswbframework.utils.ExecutorPool;
import com.gartanix.mswbframework.wbdrawer.MSWBDrawerMessage;
import com.gartanix.mswbframework.wbdrawer.MSWBDrawerMessageType;
import com.gartanix.mswbframework.wbdrawer.MSWhiteboardDrawer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * 消息队列
 */
public class MSSimpleMessageQueue implements IRPMessageQueue, Runnable {
    private static final String TAG = "MSDrawMessageQueue";

    /**
     * Set when run begins and cleared when the worker exits after a stop; reported by
     * isMessageQueueReady and required by isIdle.
     */
    private volatile boolean isReady = false;

    private volatile boolean isStarted = false;

    /**
     * When true, addMessage drops incoming messages and the worker discards what it takes; only
     * start clears it.
     */
    private volatile boolean isSuspend = false;

    /**
     * True only while onMessage runs; stopAndAwaitIdle waits on idleLock for it to fall back to
     * false.
     */
    private volatile boolean isDispatching = false;

    /**
     * Counts messages added as new entries and not yet taken, guarded by queueLock; zero means the
     * next message is queued rather than merged.
     */
    private int messageCount = 0;

    /**
     * Reassigned by run to each taken message, so it holds the message being handled rather than
     * serving as a lock.
     */
    private Object messageCountLock = new Object();

    private LinkedBlockingQueue<MSWBDrawerMessage> messages = new LinkedBlockingQueue<>();

    /**
     * Most recently queued message, the target that later matching messages are merged into; null
     * after a clear.
     */
    private MSWBDrawerMessage lastMessage;

    private MSWhiteboardDrawer whiteboardDrawer;

    /**
     * Future of the submitted worker, cancelled on stop and before a new submit in start.
     */
    private Future runTask = null;

    private final Object queueLock = new Object();

    /**
     * Monitor the worker notifies after each dispatch, so stopAndAwaitIdle can wait without
     * holding queueLock.
     */
    private final Object idleLock = new Object();

    public MSSimpleMessageQueue(MSWhiteboardDrawer whiteboardDrawer) {
        this.whiteboardDrawer = whiteboardDrawer;
        messageCount = 0;
    }

    @Override
    public void addMessage(MSWBDrawerMessage message) {
        // Merging and queueing happen under queueLock, so they cannot interleave with a dispatch,
        // a clear or the worker's counter updates.
        synchronized (queueLock) {
            if (isSuspend) {
                return;
            }
            boolean shouldAddMessage = false;
            // With nothing counted as pending there is no earlier message to merge into, so the
            // message always becomes a new entry.
            if (messageCount == 0) {
                lastMessage = message;
                shouldAddMessage = true;
                messageCount++;
            } else if (lastMessage.isSameMessage(message)) {
                //同一消息 合并到上一条
                if (lastMessage.getType() == MSWBDrawerMessageType.DRAWTRACE_DRAWING) {
                    // Integer lists are appended unless the old list already holds the new list's
                    // first value: old [1,2,3] with new [3,4] stays unchanged, while new [4,5]
                    // gives [1,2,3,4,5]. An empty new list makes get(0) throw.
                    List<Integer> oldList = (List<Integer>) lastMessage.getData();
                    List<Integer> newList = (List<Integer>) message.getData();
                    if (!oldList.contains(newList.get(0))) {
                        oldList.addAll(newList);
                    }
                } else if (lastMessage.getType() == MSWBDrawerMessageType.FPAGE_CHANGE) {
                    // The merged message keeps its original "old" page and takes the newer
                    // message's "new" page, so a change from A to B followed by B to C becomes A
                    // to C.
                    HashMap<String, Object> newMap = (HashMap<String, Object>) message.getData();
                    MSPage oldPage = (MSPage) newMap.get("old");
                    MSPage newPage = (MSPage) newMap.get("new");
                    HashMap<String, Object> oldMap = (HashMap<String, Object>) lastMessage.getData();
                    oldMap.put("new", newPage);
                } else if (lastMessage.getType() == MSWBDrawerMessageType.DRAWPIC) {
                    // The new message's "g" list is appended to the queued message's "g" list.
                    HashMap<String, ArrayList> newMap = (HashMap<String, ArrayList>) message.getData();   //新的g
                    HashMap<String, ArrayList> oldMap = (HashMap<String, ArrayList>) lastMessage.getData();
                    oldMap.get("g").addAll(newMap.get("g"));
                } else if (lastMessage.getType() == MSWBDrawerMessageType.COPY_END) {
                    // Every Integer of the new message is appended, duplicates included.
                    List<Integer> newList = (List<Integer>) message.getData();
                    List<Integer> oldList = (List<Integer>) lastMessage.getData();
                    oldList.addAll(newList);
                } else {
                    // Any other matching type is merged by the message's own combine.
                    lastMessage.combine(message);
                }
            } else {
                lastMessage = message;
                shouldAddMessage = true;
                messageCount++;
            }
            // A merged message is never offered, so the queue holds one entry per counted message.
            if (shouldAddMessage) {
                messages.offer(message);
            }
        }
    }

    /**
     * The caller must hold queueLock. Dropping lastMessage and zeroing the count makes the next
     * addMessage start a new entry instead of merging into a discarded one.
     */
    private void clearInternalLocked() {
        messages.clear();
        messageCount = 0;
        lastMessage = null;
    }

    @Override
    public void clear() {
        synchronized (queueLock) {
            clearInternalLocked();
        }
    }

    @Override
    public boolean isMessageQueueReady() {
        return isReady;
    }

    @Override
    public boolean isIdle() {
        // Idle means the worker has started, is not inside onMessage, and nothing is queued.
        return isReady && !isDispatching && messages.isEmpty();
    }

    /**
     * Maps known type constants to their names for logs; any other value is printed as its decimal
     * number.
     */
    private String getMessageTypeDebugName(int type) {
        if (type == MSWBDrawerMessageType.HUANGLONG_SURFACE_BUFFER_RESYNC) {
            return "HUANGLONG_SURFACE_BUFFER_RESYNC";
        }
        if (type == MSWBDrawerMessageType.HUANGLONG_STARTUP_PAGE_REBUILD) {
            return "HUANGLONG_STARTUP_PAGE_REBUILD";
        }
        if (type == MSWBDrawerMessageType.DELETE_END) {
            return "DELETE_END";
        }
        if (type == MSWBDrawerMessageType.DRAWTRACE_START) {
            return "DRAWTRACE_START";
        }
        if (type == MSWBDrawerMessageType.DRAWTRACE_DRAWING) {
            return "DRAWTRACE_DRAWING";
        }
        if (type == MSWBDrawerMessageType.DRAWTRACE_END) {
            return "DRAWTRACE_END";
        }
        if (type == MSWBDrawerMessageType.DRAWTRACE_NAMELABEL_ADD) {
            return "DRAWTRACE_NAMELABEL_ADD";
        }
        if (type == MSWBDrawerMessageType.DRAWLINE_NAMELABEL_ADD) {
            return "DRAWLINE_NAMELABEL_ADD";
        }
        if (type == MSWBDrawerMessageType.DRAWCIRCLE_NAMELABEL_ADD) {
            return "DRAWCIRCLE_NAMELABEL_ADD";
        }
        if (type == MSWBDrawerMessageType.DRAWRECT_NAMELABEL_ADD) {
            return "DRAWRECT_NAMELABEL_ADD";
        }
        if (type == MSWBDrawerMessageType.DRAWEQUILATERALTRIANGLE_NAMELABEL_ADD) {
            return "DRAWEQUILATERALTRIANGLE_NAMELABEL_ADD";
        }
        if (type == MSWBDrawerMessageType.DRAWEQUILATERALHEXAGON_NAMELABEL_ADD) {
            return "DRAWEQUILATERALHEXAGON_NAMELABEL_ADD";
        }
        if (type == MSWBDrawerMessageType.DRAWPENTAGON_NAMELABEL_ADD) {
            return "DRAWPENTAGON_NAMELABEL_ADD";
        }
        if (type == MSWBDrawerMessageType.DRAWPARALLELOGRAM_NAMELABEL_ADD) {
            return "DRAWPARALLELOGRAM_NAMELABEL_ADD";
        }
        if (type == MSWBDrawerMessageType.DRAWRHOMBUS_NAMELABEL_ADD) {
            return "DRAWRHOMBUS_NAMELABEL_ADD";
        }
        if (type == MSWBDrawerMessageType.DRAWCAPSULERECT_NAMELABEL_ADD) {
            return "DRAWCAPSULERECT_NAMELABEL_ADD";
        }
        if (type == MSWBDrawerMessageType.TEXT_RECOGNIZE_NAMELABEL_ADD) {
            return "TEXT_RECOGNIZE_NAMELABEL_ADD";
        }
        if (type == MSWBDrawerMessageType.RESIZE_LAYER) {
            return "RESIZE_LAYER";
        }
        if (type == MSWBDrawerMessageType.FIRST_DRAW) {
            return "FIRST_DRAW";
        }
        if (type == MSWBDrawerMessageType.UPDATE_CANVAS_SIZE) {
            return "UPDATE_CANVAS_SIZE";
        }
        if (type == MSWBDrawerMessageType.REDRAW) {
            return "REDRAW";
        }
        if (type == MSWBDrawerMessageType.FPAGE_CHANGE) {
            return "FPAGE_CHANGE";
        }
        if (type == MSWBDrawerMessageType.UPDATE_CLEAR_ITEM_STATUS) {
            return "UPDATE_CLEAR_ITEM_STATUS";
        }
        if (type == MSWBDrawerMessageType.UPDATE_UNDO_REDO_ITEM_STATUS) {
            return "UPDATE_UNDO_REDO_ITEM_STATUS";
        }
        if (type == MSWBDrawerMessageType.UPDATE_UNDO_REDO_ITEM_STATUS_BY_FORCE) {
            return "UPDATE_UNDO_REDO_ITEM_STATUS_BY_FORCE";
        }
        if (type == MSWBDrawerMessageType.SEND_REMOTE_ACTION) {
            return "SEND_REMOTE_ACTION";
        }
        return String.valueOf(type);
    }

    @Override
    public String getPendingMessageDebugSummary() {
        // Holding queueLock keeps addMessage and clear from changing the queue during the scan.
        synchronized (queueLock) {
            boolean hasResizeLayer = false;
            boolean hasFirstDraw = false;
            boolean hasUpdateCanvasSize = false;
            StringBuilder head = new StringBuilder();
            int headIndex = 0;
            for (MSWBDrawerMessage message : messages) {
                if (message == null) {
                    continue;
                }
                int type = message.getType();
                // Only the first eight type names are listed, joined by ">", as in
                // REDRAW>FIRST_DRAW; the three flags still check every message.
                if (headIndex < 8) {
                    if (head.length() > 0) {
                        head.append(">");
                    }
                    head.append(getMessageTypeDebugName(type));
                }
                headIndex++;
                if (type == MSWBDrawerMessageType.RESIZE_LAYER) {
                    hasResizeLayer = true;
                } else if (type == MSWBDrawerMessageType.FIRST_DRAW) {
                    hasFirstDraw = true;
                } else if (type == MSWBDrawerMessageType.UPDATE_CANVAS_SIZE) {
                    hasUpdateCanvasSize = true;
                }
            }
            // pendingCount is the real queue size and messageCount is the tracked counter, so any
            // mismatch between them shows up here.
            return "pendingCount=" + messages.size()
                    + ", messageCount=" + messageCount
                    + ", hasResizeLayer=" + hasResizeLayer
                    + ", hasFirstDraw=" + hasFirstDraw
                    + ", hasUpdateCanvasSize=" + hasUpdateCanvasSize
                    + ", pendingTypes=" + head;
        }
    }

    @Override
    public void run() {
        // onStart runs on the worker thread before isReady is set, so isIdle stays false until it
        // returns.
        whiteboardDrawer.onStart();
        if (!isReady) {
            isReady = true;
        }
        MSWBLogger.d(MSWBLogType.WB_THREAD, TAG, "message_queue_run_start",
                "queue run start, messageCount=" + messageCount + ", isSuspend=" + isSuspend);
        try {
            // The loop ends when stop clears isStarted, or when an interrupt such as stop's cancel
            // breaks the blocking take.
            while (isStarted) {
                // take blocks until a message arrives; the message is held in messageCountLock and
                // cast below.
                messageCountLock = messages.take();
                if (isSuspend) {
                    // A suspended queue discards what it takes without dispatching it, and
                    // messageCount is brought back in line with the queue.
                    synchronized (queueLock) {
                        messageCount = messages.size();
                    }
                    continue;
                }
                MSWBDrawerMessage mMessage = (MSWBDrawerMessage) messageCountLock;
                // queueLock is held for the whole dispatch, so addMessage, clear and the debug
                // summary wait until onMessage returns. An exception from onMessage is only
                // logged, and the loop goes on.
                synchronized (queueLock) {
                    messageCount--;
                    isDispatching = true;
                    try {
                        whiteboardDrawer.onMessage(mMessage);
                    } catch (Exception e) {
                        MSWBLogger.e(MSWBLogType.WB_ERROR, TAG, "message_queue_dispatch_fail", "message dispatch failed", e, null);
                    } finally {
                        // Runs even when onMessage throws, so stopAndAwaitIdle is woken rather
                        // than left waiting for its timeout.
                        isDispatching = false;
                        synchronized (idleLock) {
                            idleLock.notifyAll();
                        }
                    }

                    // A clear can leave the counter off; it is reset to the
                    // real queue size.
                    if (messageCount != messages.size()) {
                        MSWBLogger.w(MSWBLogType.WB_THREAD, TAG, "message_queue_inconsistent",
                                "inconsistent state detected: messageCount=" + messageCount + ", queueSize=" + messages.size(), null);
                        messageCount = messages.size();
                    }
                    // Wakes any thread waiting on queueLock.
                    queueLock.notifyAll();
                }
            }
        } catch (InterruptedException e) {
            // An interrupt ends the loop and falls through to the exit cleanup below.
            MSWBLogger.e(MSWBLogType.WB_ERROR, TAG, "message_queue_interrupted", "message queue interrupted", e, null);
        }
        MSWBLogger.d(MSWBLogType.WB_THREAD, TAG, "message_queue_run_stop", "draw queue stop: " + this);
        // After the loop ends, the queue reports not ready and drops everything still pending,
        // unless start() has already begun a newer run.
        synchronized (queueLock) {
            if (!isStarted) {
                isReady = false;
                isDispatching = false;
                clearInternalLocked();
            }
            queueLock.notifyAll();
        }
    }

    @Override
    public void start() {
        // Calling start while already started only clears the suspend flag. Otherwise the drawer
        // is told first, any previous task is cancelled, and this runnable is submitted again.
        synchronized (queueLock) {
            isSuspend = false;
            if (!isStarted) {
                isStarted = true;
                if (whiteboardDrawer != null) {
                    whiteboardDrawer.onStartImmediately();
                }
                // An older run interrupted here skips its exit cleanup, because isStarted is
                // already true again.
                if (runTask != null) {
                    runTask.cancel(true);
                }
                runTask = ExecutorPool.submit(this);
            }
        }
    }

    /**
     *
     * 直接停止
     */
    @Override
    public void stop() {
        // Set without queueLock, which the worker holds for a whole dispatch, so stop never waits
        // on a running dispatch; addMessage rejects new messages from this point on.
        isSuspend = true;
        // Only the first stop after a start notifies the drawer and cancels the task; repeated
        // calls just keep isSuspend set.
        if (isStarted) {
            isStarted = false;
            if (whiteboardDrawer != null) {
                whiteboardDrawer.onStopImmediately();
            }
            if (runTask != null) {
                // cancel(true) can interrupt the worker blocked in take, which ends its loop
                // through the InterruptedException path.
                runTask.cancel(true);
            }
            runTask = null;
        }
    }

    @Override
    public boolean stopAndAwaitIdle(long timeoutMs) {
        stop();
        // A negative timeout counts as zero, so the loop below never waits. For example, timeoutMs
        // 500 with a dispatch ending after 120 ms returns true after about 120 ms.
        long deadline = System.currentTimeMillis() + Math.max(0L, timeoutMs);
        synchronized (idleLock) {
            while (isDispatching) {
                long remain = deadline - System.currentTimeMillis();
                // Guards against a wait of zero, which would block without a time limit.
                if (remain <= 0) {
                    break;
                }
                try {
                    // wait releases idleLock; the worker notifies it when its dispatch ends.
                    idleLock.wait(remain);
                } catch (InterruptedException e) {
                    // The interrupt flag is restored so callers can still see it, and waiting
                    // stops.
                    Thread.currentThread().interrupt();
                    break;
                }
            }
        }
        // Pending messages are cleared here when no dispatch is running; otherwise the
        // worker's exit cleanup drops them.
        if (!isDispatching) {
            synchronized (queueLock) {
                clearInternalLocked();
            }
        }
        // onStop is called whether or not the dispatch finished within the timeout.
        if (whiteboardDrawer != null) {
            whiteboardDrawer.onStop();
        }
        // Returns true when no dispatch is running at return, and false when the timeout or an
        // interrupt cut the wait short.
        return !isDispatching;
    }

    @Override
    public void suspend() {
        // Unlike stop, this keeps isStarted and leaves the worker running; the worker discards
        // what it takes until start clears the flag.
        isSuspend = true;
        MSWBLogger.d(MSWBLogType.WB_THREAD, TAG, "message_queue_suspend", "message queue suspended");
    }

}
