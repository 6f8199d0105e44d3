/*
 * Holds one static cached thread pool that all callers share through submit. destroy shuts the
 * pool down, and start must be called before submitting again, because a shut-down executor
 * rejects new tasks.
 */
package com.gartanix.mswbframework.utils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class ExecutorPool {

    private static ExecutorService executor = Executors.newCachedThreadPool();

    public static void destroy() {
        executor.shutdown();
        // Tasks still running right after shutdown are interrupted by shutdownNow.
        if (!executor.isTerminated()) {
            executor.shutdownNow();
        }
    }

    /**
     * Replaces the reference without shutting down the current pool, so it is meant to follow
     * destroy.
     */
    public static void start() {
        executor = Executors.newCachedThreadPool();
    }

    public static Future<?> submit(Runnable runnable) {
        return executor.submit(runnable);
    }

}
