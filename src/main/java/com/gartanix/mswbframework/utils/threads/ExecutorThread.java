/*
 * Runs queued Submitor tasks one at a time on a single worker thread. addTask binds each task to
 * this instance and enqueues it, and the worker takes tasks from the blocking queue in order.
 * removeTask drops a task that is still waiting. taskSize, guarded by its own lock, lets
 * RemovableExecutor pick the least loaded thread. Tasks wait until start creates the worker; stop
 * interrupts it, and the worker then discards what is left.
 */
package com.gartanix.mswbframework.utils.threads;

import com.gartanix.mswbframework.log.MSWBLogType;
import com.gartanix.mswbframework.log.MSWBLogger;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

/*******************************************************************************
 * @category 执行线程
 *******************************************************************************/
public class ExecutorThread {
    private final static String TAG = "ExecutorThread";
    /**
     * Set by start and cleared by stop; the worker checks it only between tasks.
     */
    private AtomicBoolean isStarted = new AtomicBoolean(false);

    private LinkedBlockingQueue<Submitor> submitors = new LinkedBlockingQueue<>();

    private Thread thread;

    /**
     * Counts tasks added and not yet finished or removed, including the one running, because the
     * worker decrements only after run returns.
     */
    private int taskSize = 0;
    private final Object taskSizeLocker = new Object();

    public void addTask(Submitor submitor) {
        // Binding before offering lets the task be cancelled as soon as it is visible in the
        // queue.
        submitor.bindExecutorThread(this);

        submitors.offer(submitor);
        synchronized (taskSizeLocker) {
            taskSize++;
        }
    }

    public int getTaskSize() {
        synchronized (taskSizeLocker) {
            return taskSize;
        }
    }

    public void removeTask(Submitor submitor) {
        // Only a task still in the queue is removed and counted down; a task the worker has
        // already taken makes remove return false and leaves the count alone.
        if (submitors.remove(submitor)) {
            synchronized (taskSizeLocker) {
                taskSize--;
                MSWBLogger.d(MSWBLogType.WB_CORE, TAG, "legacy_log_d", "Task removed successfully. Current size: " + taskSize);
            }
        }
    }

    public void start() {
        // compareAndSet lets only one of several concurrent or repeated start calls create a
        // worker.
        if (isStarted.compareAndSet(false, true) && thread == null) {
            this.thread = new Thread(new RunnableTask(), "ExecutorThread");
            thread.start();
        }
    }

    public void stop() {
        isStarted.set(false);
        if (thread != null) {
            // 中断阻塞在队列上的工作线程
            thread.interrupt();
            // Dropping the reference lets a later start create a new worker.
            thread = null;
        }
    }

    private class RunnableTask implements Runnable {

        @Override
        public void run() {
            // The flag is read only between tasks, so the interrupt from stop is what ends a
            // blocking take.
            while (isStarted.get()) {
                try {
                    Submitor submitor = submitors.take();

                    if (submitor != null) {
                        submitor.run();
                        synchronized (taskSizeLocker) {
                            // The count is clamped at zero.
                            taskSize = Math.max(0, taskSize - 1);
                        }
                    }
                } catch (InterruptedException e) {
                    MSWBLogger.d(MSWBLogType.WB_CORE, TAG, "legacy_log_d", "Thread interrupted, exiting.");
                    break;
                } catch (Exception e) {
                    // Any other exception from a task is logged, and the loop goes on to the next
                    // task.
                    MSWBLogger.e(MSWBLogType.WB_ERROR, TAG, "legacy_log_e", "Exception in task run: ", e, null);
                }
            }
            // Tasks still queued when the loop ends are dropped without running, and the count
            // returns to zero.
            submitors.clear();
            synchronized (taskSizeLocker) {
                taskSize = 0;
            }
        }
    }
}
