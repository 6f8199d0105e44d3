/*
 * Applies a canvas resize to the surface drawer and stores the remote canvas size in
 * GlobalDataManager. The drawer's selection is cancelled before its canvas size is updated; if the
 * drawer is not an MSAbstraceSurfaceViewDrawer, nothing changes, including the stored size.
 */
package com.gartanix.mswhiteboardsdk.fragment

import android.util.Log

import com.gartanix.mswbframework.GlobalDataManager
import com.gartanix.mswbframework.wbdrawer.MSAbstraceSurfaceViewDrawer

/**
 * 画布尺寸变化后刷新画布，并记录远端原始画布尺寸。
 *
 * 仅当回调已就绪时生效。
 */

suspend fun WhiteboardFragment.refreshAfterCanvasUpdated(
    globalDataManager: GlobalDataManager,
    remoteW: Int,
    remoteH: Int,
) {
    if (!isWhiteboardCallbackReady()) return
    Log.i(
        TAG,
        "画布尺寸更新成功，开始更新图形信息 等待redraw onWhiteboardCanvasUpdated"
    )
    val drawer = surfaceViewWhiteboard.drawer as? MSAbstraceSurfaceViewDrawer ?: return
    drawer.cancelSelectStatus()
    drawer.updateCanvasSize()
    globalDataManager.remoteOriginDrawerWidth = remoteW
    globalDataManager.remoteOriginDrawerHeight = remoteH
}
