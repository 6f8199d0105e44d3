package com.gartanix.mswhiteboardsdk.localfile.export

/**
 * The save dialog's choices.
 */
data class LocalWhiteboardSaveRequest(
    val fileName: String,
    val type: LocalWhiteboardSaveType,
    val storageTarget: LocalWhiteboardStorageTarget,
    val action: LocalWhiteboardSaveAction
)
