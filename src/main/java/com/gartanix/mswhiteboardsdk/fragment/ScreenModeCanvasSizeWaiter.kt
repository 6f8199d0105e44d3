/*
 * Polls every 50 ms until the global data manager reports the canvas size ready, logging each
 * wait. It then applies the remote width and height to the screen mode on the main thread.
 */
package com.gartanix.mswhiteboardsdk.fragment

import android.util.Log
import com.gartanix.mswbframework.GlobalDataManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext

suspend fun CoroutineScope.waitForCanvasSizeThenApply(
    globalDataManager: GlobalDataManager,
    fragment: WhiteboardFragment,
    remoteW: Int,
    remoteH: Int
) {
    while (isActive && !globalDataManager.isSizeReady()) {
        Log.i(fragment.TAG, "等待画布尺寸更新")
        delay(50)
    }
    // A cancelled scope returns here without touching the UI.
    if (!isActive) return
    withContext(Dispatchers.Main) {
        fragment.refreshScreenModeAfterCanvasUpdated(remoteW, remoteH, globalDataManager)
    }
}
