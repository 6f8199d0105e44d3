package com.gartanix.mswhiteboardsdk.localfile.session

import com.gartanix.mswhiteboardsdk.filemanager.domain.operation.MSFileWriteContent

/**
 * A captured board ready to be written; [capturedRevision] tells later whether edits came in.
 */
data class MSLocalWbPreparedSave(
    val documentId: String,
    val capturedRevision: Long,
    val baseName: String,
    val content: MSFileWriteContent
)
