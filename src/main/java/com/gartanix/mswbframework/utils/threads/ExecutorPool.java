/*
 * Holds one process-wide cached thread pool behind static methods. submit hands a Runnable to it
 * and returns its Future, destroy calls shutdown and then shutdownNow unless the pool has already
 * terminated, and start swaps in a fresh pool, so submit after destroy is rejected until start
 * runs.
 */
package com.gartanix.mswbframework.utils.threads;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/*******************************************************************************
 * @category 执行线程池
 *******************************************************************************/
public class ExecutorPool {

    private static ExecutorService executor = Executors.newCachedThreadPool();

    public static void destroy() {
        executor.shutdown();
        if (!executor.isTerminated()) {
            executor.shutdownNow();
        }
    }

    public static void start() {
        executor = Executors.newCachedThreadPool();
    }

    public static Future<?> submit(Runnable runnable) {
        return executor.submit(runnable);
    }
}
