/*
 * Does the same drawer steps as refreshAfterCanvasUpdated but leaves the stored remote canvas size
 * untouched; a drawer of any other type is left alone.
 */
package com.gartanix.mswhiteboardsdk.fragment

import android.util.Log

import com.gartanix.mswbframework.wbdrawer.MSAbstraceSurfaceViewDrawer

/**
 * 配置变化后取消选中状态并更新画布尺寸。
 *
 * 仅当回调已就绪时生效。
 */
suspend fun WhiteboardFragment.updateCanvasSizeAfterConfigChange() {
    if (!isWhiteboardCallbackReady()) return
    Log.i(
        TAG,
        "画布尺寸更新成功，开始更新pagesize"
    )
    val drawer = surfaceViewWhiteboard.drawer as? MSAbstraceSurfaceViewDrawer ?: return
    drawer.cancelSelectStatus()
    drawer.updateCanvasSize()
}
