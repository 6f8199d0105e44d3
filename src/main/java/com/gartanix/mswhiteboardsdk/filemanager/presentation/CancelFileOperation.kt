/*
 * Forwards a cancel request for one file operation, identified by its id, to the executor use
 * case.
 */
package com.gartanix.mswhiteboardsdk.filemanager.presentation

import com.gartanix.mswhiteboardsdk.filemanager.application.usecase.MSExecuteFileOperationUseCase
import com.gartanix.mswhiteboardsdk.filemanager.domain.operation.MSFileOperationId

internal suspend fun cancelFileOperation(
    executor: MSExecuteFileOperationUseCase,
    operationId: MSFileOperationId,
) {
    executor.cancel(operationId)
}
