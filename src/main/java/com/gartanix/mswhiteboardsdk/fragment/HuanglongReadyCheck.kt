/*
 * Polls the whiteboard drawer about every 16 ms until it has stayed idle with a ready, non-empty
 * canvas for huanglongQueueStableMs without a break.
 */
package com.gartanix.mswhiteboardsdk.fragment

import android.os.SystemClock
import com.gartanix.mswbframework.wbdrawer.MSAbstraceSurfaceViewDrawer
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/**
 * [WhiteboardLocalFragment] 等待白板就绪的轮询判定。
 *  - 第一次进入 idle 时记下 idleSince，任何一轮不稳定都把它清零。
 *  - drawer 为空、canvas 未就绪或尺寸为 0 时视为不稳定。
 *  - 协程不再活跃时退出循环。
 */
internal class HuanglongReadyCheck(private val fragment: WhiteboardLocalFragment) {

    suspend fun awaitReady(): Boolean {
        var idleSince = 0L
        while (currentCoroutineContext().isActive) {
            val drawer = fragment.surfaceViewWhiteboard.drawer as? MSAbstraceSurfaceViewDrawer
            val isIdle = drawer != null &&
                    drawer.isCanvasReady() &&
                    drawer.width > 0 &&
                    drawer.height > 0 &&
                    drawer.isMessageQueueIdle()

            // elapsedRealtime is monotonic, so changes to the wall clock cannot shorten or stretch
            // the stable window.
            val now = SystemClock.elapsedRealtime()
            if (isIdle) {
                if (idleSince == 0L) idleSince = now
                // 连续稳定达到设定时长即视为就绪
                if (now - idleSince >= fragment.huanglongQueueStableMs) break
            } else {
                idleSince = 0L
            }

            delay(16L)
        }
        // The result is true on either exit path.
        return true
    }
}
