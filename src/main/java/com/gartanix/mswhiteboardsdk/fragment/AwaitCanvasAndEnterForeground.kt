package com.gartanix.mswhiteboardsdk.fragment

import com.gartanix.mswbframework.wbdrawer.MSAbstraceSurfaceViewDrawer
import com.gartanix.mswbframework.wbdrawer.MSWhiteboardDrawer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext

internal suspend fun CoroutineScope.awaitCanvasAndEnterForeground(
    drawer: MSWhiteboardDrawer,
    fragment: WhiteboardLocalFragment
) {
    // Poll until the canvas is ready, then bring the drawer to the foreground.
    while (isActive && !(drawer as MSAbstraceSurfaceViewDrawer).isCanvasReady) {
        // Checks about every 16 ms, roughly one frame at 60 Hz. Both casts throw if the drawer is
        // not an MSAbstraceSurfaceViewDrawer.
        delay(16L)
    }
    // Checked again so a scope cancelled while waiting never enters the foreground.
    if (isActive) {
        (drawer as MSAbstraceSurfaceViewDrawer).enterForeground()
        // ForegroundRestore must run on the main thread. The immediate dispatcher skips the
        // re-dispatch when the caller is already there.
        withContext(Dispatchers.Main.immediate) {
            ForegroundRestore(fragment).invoke()
        }
    }
}
