package com.gartanix.mswhiteboardsdk.filemanager.presentation

import com.gartanix.mswhiteboardsdk.filemanager.application.usecase.MSExecuteFileOperationUseCase

/**
 * Hands cancellation of the operation with this id to the executor.
 */
internal suspend fun cancelFileOperation(
    executor: MSExecuteFileOperationUseCase,
    operationId: String,
) {
    executor.cancel(operationId)
}
