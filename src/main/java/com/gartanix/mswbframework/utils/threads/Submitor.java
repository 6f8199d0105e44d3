/*
 * Runnable task that remembers the ExecutorThread queuing it; cancel removes it from that queue,
 * and does nothing if it was never submitted or was already taken.
 */
package com.gartanix.mswbframework.utils.threads;

public abstract class Submitor implements Runnable {
    private ExecutorThread executorThread;

    public void bindExecutorThread(ExecutorThread executorThread) {
        this.executorThread = executorThread;
    }

    public void cancel() {
        if (executorThread != null) {
            executorThread.removeTask(this);
        }
    }
}
