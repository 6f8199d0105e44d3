/*
 * Spreads Submitor tasks over a list of ExecutorThread workers. init clears the list and builds
 * executorSize new workers, start and stop pass through to every worker, and submit puts each task
 * on the worker reporting the fewest tasks. The order is init, then start, then submit; before
 * init the list is empty and submit returns null.
 */
package com.gartanix.mswbframework.utils.threads;

import java.util.ArrayList;
import java.util.List;

/*******************************************************************************
 * @category 可移除任务的线程池
 *******************************************************************************/
public class RemovableExecutor {
    private static final String TAG = "RemovableExecutor";
    /**
     * Defaults to one worker; init(int) turns zero or a negative size into 1, so init(0) builds a
     * single worker.
     */
    private int executorSize = 1;
    private List<ExecutorThread> executorThreadList = new ArrayList<>();

    public void init() {
        executorThreadList.clear();
        for (int i = 0; i < executorSize; i++) {
            executorThreadList.add(new ExecutorThread());
        }
    }

    public void init(int executorSize) {
        this.executorSize = executorSize > 0 ? executorSize : 1;
        init();
    }

    public void start() {
        for (ExecutorThread executorThread : executorThreadList) {
            executorThread.start();
        }
    }

    public void stop() {
        for (ExecutorThread executorThread : executorThreadList) {
            executorThread.stop();
        }
    }

    public void destroy() {
        // Stopping before clearing interrupts each worker while it is still reachable; submit then
        // returns null until init runs again.
        stop();
        executorThreadList.clear();
    }

    public Submitor submit(Submitor submitor) {
        // A null task, or no workers yet, gives null, so callers must check the result.
        if (submitor == null || executorThreadList.isEmpty()) {
            return null;
        }

        // 选择当前任务数最少的 ExecutorThread
        ExecutorThread selectedExecutorThread = executorThreadList.get(0);
        int leastLoadedTaskSize = Integer.MAX_VALUE;

        // Strict less-than keeps the earliest worker on a tie, e.g. counts [2, 0, 0] pick the
        // second worker; each count is read separately and may change during the scan.
        for (ExecutorThread executorThread : executorThreadList) {
            int currentTaskSize = executorThread.getTaskSize();
            if (currentTaskSize < leastLoadedTaskSize) {
                leastLoadedTaskSize = currentTaskSize;
                selectedExecutorThread = executorThread;
            }
        }

        selectedExecutorThread.addTask(submitor);
        return submitor;
    }
}
