/*
 * Callbacks through which an implementer receives connection status, graphics frames, canvas size,
 * action messages and history results, and supplies the latest action timestamp and the result of
 * a whiteboard status check.
 */
package com.gartanix.mswhiteboardsdk.manager

import com.gartanix.mars.CGITask

interface IMarsManagerListener {
    fun onServerConnectStatus(status: MarsServerStatus)
    fun fetchLatestActionTimestamp(): Long
    fun onWhiteboardGraphicsFrameUpdated(map: Map<String,Any>?)
    fun onWhiteboardStatusCheck(): Boolean
    fun onWBStatusInitial()
    fun onMarsMessageActionChanged(action:String,contentMap: Map<String,Any?>, isCacheMsg: Boolean = false)
    fun onHistoryMessageAccepted(statu: Map<String,Any>?, list: List<Map<String,Any>?>, fetchType: CGITask.FetchType)
    fun onHistoryGateFlushCompleted(flushedCount: Int)
    fun onWhiteboardCanvasUpdated(size: Map<String,Any?>?)
}
