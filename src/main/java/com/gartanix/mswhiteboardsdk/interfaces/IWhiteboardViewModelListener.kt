/*
 * Callbacks the fragment implements to hear of view model events: redraws and canvas size changes,
 * a page manager restored from history, laser pen moves, version conflicts, server connection
 * status and a newly built gesture dispatcher.
 */
package com.gartanix.mswhiteboardsdk.interfaces

import android.util.Size
import com.gartanix.mswbframework.gesture.MSGestureDispatcher
import com.gartanix.mswbframework.page.MSPageManager
import com.gartanix.mswhiteboardsdk.manager.LaserMouseMoveEvent
import com.gartanix.mswhiteboardsdk.manager.MarsServerStatus

/**
 * What a whiteboard view model reports to the fragment that set itself as its delegate.
 */
interface IWhiteboardViewModelListener {
    fun onThumbnailGenerateSuccess()
    fun onPageManagerChangedFromHistoryData(msPageManager: MSPageManager)
    fun onWhiteboardRedraw()
    fun onWhiteboardCanvasUpdated(size: Size)
    /**
     * byForce defaults to false, so callers may pass only the size.
     */
    fun onWhiteboardCanvasUpdated4ScreenMode(size: Size, byForce: Boolean = false)
    fun onWBStatusInitial()
    fun onLaserPenAction(event: LaserMouseMoveEvent)
    fun onVersionConflict(map: Map<String, Any>)
    fun onScreenSourceChanged()
    fun onServerConnectStatus(status: MarsServerStatus)
    /**
     * The only callback here that returns a value to the view model.
     */
    fun onWhiteboardStatusCheck(): Boolean
    fun gestureDispatcherDidGenerate(msGestureDispatcher: MSGestureDispatcher)
}
