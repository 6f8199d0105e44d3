/*
 * Links a background wait to the main-thread refresh. Between polls the loop suspends rather than
 * blocks, so cancelling the scope stops it. refreshAfterCanvasUpdated, which works on the
 * fragment's surface view, runs on Dispatchers.Main. If the size never becomes ready, polling
 * continues until cancellation.
 */
package com.gartanix.mswhiteboardsdk.fragment

import android.util.Log

import com.gartanix.mswbframework.GlobalDataManager

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext

/**
 * 每 50ms 轮询一次，等待画布尺寸就绪(isSizeReady),
 * 然后在主线程执行完整刷新。协程取消时直接返回。
 */

suspend fun CoroutineScope.waitForSizeThenRefresh(
    globalDataManager: GlobalDataManager,
    fragment: WhiteboardFragment,
    remoteW: Int,
    remoteH: Int
) {
    while (isActive && !globalDataManager.isSizeReady()) {
        Log.i(fragment.TAG, "onWhiteboardCanvasUpdated 等待画布尺寸更新")
        delay(50)
    }
    // The loop also exits on cancellation, so this check keeps the refresh from running then.
    if (!isActive) return
    withContext(Dispatchers.Main) {
        fragment.refreshAfterCanvasUpdated(globalDataManager, remoteW, remoteH)
    }
}
