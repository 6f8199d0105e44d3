/*
 * Runs a request as a Flow of MSFileOperationState updates and cancels a running operation by its
 * id.
 */
package com.gartanix.mswhiteboardsdk.filemanager.application.port

import com.gartanix.mswhiteboardsdk.filemanager.domain.operation.MSFileOperationId
import com.gartanix.mswhiteboardsdk.filemanager.domain.operation.MSFileOperationRequest
import com.gartanix.mswhiteboardsdk.filemanager.domain.operation.MSFileOperationState
import kotlinx.coroutines.flow.Flow

/** Executes one already authorized and validated operation request. */
interface MSFileOperationPort {
    fun execute(request: MSFileOperationRequest): Flow<MSFileOperationState>

    /**
     * The Boolean comes from the implementation; MSExecuteFileOperationUseCase.cancel returns it
     * unchanged.
     */
    suspend fun cancel(operationId: MSFileOperationId): Boolean
}
