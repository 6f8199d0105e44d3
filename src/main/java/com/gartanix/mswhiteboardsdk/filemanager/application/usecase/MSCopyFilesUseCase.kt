/*
 * Wraps a copy into MSFileOperationCommand.Copy and hands it to MSExecuteFileOperationUseCase,
 * which validates it and returns the state Flow.
 */
package com.gartanix.mswhiteboardsdk.filemanager.application.usecase

import com.gartanix.mswhiteboardsdk.filemanager.application.command.MSFileOperationCommand
import com.gartanix.mswhiteboardsdk.filemanager.domain.model.MSFileReference
import com.gartanix.mswhiteboardsdk.filemanager.domain.operation.MSConflictPolicy
import com.gartanix.mswhiteboardsdk.filemanager.domain.operation.MSFileOperationState
import kotlinx.coroutines.flow.Flow

class MSCopyFilesUseCase(
    private val execute: MSExecuteFileOperationUseCase
) {
    /**
     * The conflict policy defaults to ASK; deduplication and permission checks happen in the
     * executor.
     */
    operator fun invoke(
        sources: List<MSFileReference>,
        destination: MSFileReference,
        conflictPolicy: MSConflictPolicy = MSConflictPolicy.ASK
    ): Flow<MSFileOperationState> = execute(MSFileOperationCommand.Copy(sources, destination, conflictPolicy))
}
