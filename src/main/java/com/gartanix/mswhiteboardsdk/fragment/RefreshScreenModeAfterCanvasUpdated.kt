/*
 * Screen-mode counterpart of refreshAfterCanvasUpdated: instead of cancelling the selection and
 * resizing the canvas, it hands the remote width and height to the drawer's updateGraphicsFrame.
 * Without a ready callback or an MSAbstraceSurfaceViewDrawer it returns before storing the remote
 * size.
 */
package com.gartanix.mswhiteboardsdk.fragment

import android.util.Log

import com.gartanix.mswbframework.GlobalDataManager
import com.gartanix.mswbframework.wbdrawer.MSAbstraceSurfaceViewDrawer

/**
 * 屏幕模式下画布尺寸更新后，按远端尺寸更新图形，并记录远端原始画布尺寸。
 */
suspend fun WhiteboardFragment.refreshScreenModeAfterCanvasUpdated(
    remoteW: Int,
    remoteH: Int,
    globalDataManager: GlobalDataManager,
) {
    if (!isWhiteboardCallbackReady()) return
    Log.i(
        TAG,
        "画布尺寸更新成功，开始更新图形信息 等待redraw onWhiteboardCanvasUpdated4ScreenMode "
    )
    val drawer = surfaceViewWhiteboard.drawer as? MSAbstraceSurfaceViewDrawer ?: return
    drawer.updateGraphicsFrame(remoteW, remoteH)
    globalDataManager.remoteOriginDrawerWidth = remoteW
    globalDataManager.remoteOriginDrawerHeight = remoteH
}
