/*
 * Forwards a deletion to MSExecuteFileOperationUseCase as a Delete command.
 */
package com.gartanix.mswhiteboardsdk.filemanager.application.usecase

import com.gartanix.mswhiteboardsdk.filemanager.application.command.MSFileOperationCommand
import com.gartanix.mswhiteboardsdk.filemanager.domain.model.MSFileReference
import com.gartanix.mswhiteboardsdk.filemanager.domain.operation.MSFileOperationState
import kotlinx.coroutines.flow.Flow

class MSDeleteFilesUseCase(
    private val execute: MSExecuteFileOperationUseCase
) {
    /**
     * An empty list fails with SELECTION_COUNT_INVALID; duplicate stableIds are removed in the
     * executor.
     */
    operator fun invoke(targets: List<MSFileReference>): Flow<MSFileOperationState> =
        execute(MSFileOperationCommand.Delete(targets))
}
