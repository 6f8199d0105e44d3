/*
 * Runs actions on the thread the caller needs. runOnMainThread runs the action at once when the
 * caller is already on the main looper, and otherwise posts it to a main-thread Handler.
 * runOnAsync runs the action at once on any other thread, and otherwise hands it to a shared
 * four-thread pool.
 */
package com.gartanix.mswhiteboardsdk.utils

import android.os.Handler
import android.os.Looper
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

object MainThread {
    // 主线程 Handler
    private val handler = Handler(Looper.getMainLooper())

    // 异步线程池（固定大小线程池，适合磁盘IO/CPU任务）
    private val diskIOExecutor: ExecutorService = Executors.newFixedThreadPool(4)

    /**
     * 确保 action 在主线程中执行
     */
    fun runOnMainThread(action: () -> Unit) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            action()
        } else {
            // The posted action runs after the caller returns, in posting order.
            handler.post(action)
        }
    }

    /**
     * 确保 action 在异步线程中执行（避免阻塞主线程）
     */
    fun runOnAsync(action: () -> Unit) {
        // Any thread other than main counts as background, so the action runs synchronously and
        // blocks the caller.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            action() // 已经是在异步线程，直接执行
        } else {
            // At most four actions run at once; the rest wait in the pool's queue.
            diskIOExecutor.execute(action) // 切换到线程池执行
        }
    }
}
