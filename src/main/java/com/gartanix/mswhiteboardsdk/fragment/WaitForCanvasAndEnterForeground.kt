package com.gartanix.mswhiteboardsdk.fragment

import com.gartanix.mswbframework.wbdrawer.MSAbstraceSurfaceViewDrawer
import com.gartanix.mswbframework.wbdrawer.MSWhiteboardDrawer

/** Polls until the drawer canvas is ready, then resumes foreground rendering. */
suspend fun MSWhiteboardDrawer.waitForCanvasAndEnterForeground() {
    // Throws ClassCastException unless this drawer is an MSAbstraceSurfaceViewDrawer.
    val drawer = this as MSAbstraceSurfaceViewDrawer
    while (!drawer.isCanvasReady) {
        // 等待canvas
    }
    // Reached only once isCanvasReady has turned true.
    drawer.enterForeground()
}
