/*
 * Builds a move command from the given sources, destination and conflict policy and hands it to
 * the shared file-operation use case, returning that use case's state flow as is.
 */
package com.gartanix.mswhiteboardsdk.filemanager.application.usecase

import com.gartanix.mswhiteboardsdk.filemanager.application.command.MSFileOperationCommand
import com.gartanix.mswhiteboardsdk.filemanager.domain.model.MSFileReference
import com.gartanix.mswhiteboardsdk.filemanager.domain.operation.MSConflictPolicy
import com.gartanix.mswhiteboardsdk.filemanager.domain.operation.MSFileOperationState
import kotlinx.coroutines.flow.Flow

internal class MSMoveFilesUseCase constructor(
    private val execute: MSExecuteFileOperationUseCase,
) {
    /**
     * Callers that omit the conflict policy get ASK; sources are not checked here, so an empty
     * list reaches the command as it is.
     */
    operator fun invoke(
        sources: List<MSFileReference>,
        destination: MSFileReference,
        conflictPolicy: MSConflictPolicy = MSConflictPolicy.ASK,
    ): Flow<MSFileOperationState> = execute(
        MSFileOperationCommand.Move(
            sources = sources,
            destination = destination,
            conflictPolicy = conflictPolicy,
        )
    )
}
