/*
 * Static front for its own RemovableExecutor. start keeps the executor's current size, so with the
 * default of one worker every task here runs one at a time in submission order; destroy stops and
 * discards the workers.
 */
package com.gartanix.mswbframework.utils.threads;

/*******************************************************************************
 * @category 可移除任务的线程池
 *******************************************************************************/
public class RemoveableExecutorPool {

    public static RemovableExecutor removeableExecutor = new RemovableExecutor();

    public static void destroy() {
        removeableExecutor.destroy();
    }

    public static void start() {
        removeableExecutor.init();
        removeableExecutor.start();
    }

    public static Submitor submit(Submitor submitor) {
        return removeableExecutor.submit(submitor);
    }
}
