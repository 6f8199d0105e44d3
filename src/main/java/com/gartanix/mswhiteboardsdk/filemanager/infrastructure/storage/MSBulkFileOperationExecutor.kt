package com.gartanix.mswhiteboardsdk.filemanager.infrastructure.storage

import com.gartanix.mswhiteboardsdk.filemanager.domain.operation.MSFileOperationRequest
import com.gartanix.mswhiteboardsdk.filemanager.domain.operation.MSFileOperationState
import kotlinx.coroutines.flow.Flow

/** Runs bulk copy, move and delete requests as flows of operation state. */
internal interface MSBulkFileOperationExecutor {
    fun copy(request: MSFileOperationRequest.Copy): Flow<MSFileOperationState>
    fun move(request: MSFileOperationRequest.Move): Flow<MSFileOperationState>
    fun delete(request: MSFileOperationRequest.Delete): Flow<MSFileOperationState>
}
