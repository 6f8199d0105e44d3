/*
 * Renames one file by wrapping the target and new name in a rename command and passing it to the
 * shared file-operation use case, whose state flow is returned directly; the new name is not
 * checked here.
 */
package com.gartanix.mswhiteboardsdk.filemanager.application.usecase

import com.gartanix.mswhiteboardsdk.filemanager.application.command.MSFileOperationCommand
import com.gartanix.mswhiteboardsdk.filemanager.domain.model.MSFileReference
import com.gartanix.mswhiteboardsdk.filemanager.domain.operation.MSFileOperationState
import kotlinx.coroutines.flow.Flow

internal class MSRenameFileUseCase constructor(
    private val execute: MSExecuteFileOperationUseCase,
) {
    operator fun invoke(
        target: MSFileReference,
        newName: String,
    ): Flow<MSFileOperationState> = execute(
        MSFileOperationCommand.Rename(target = target, newName = newName)
    )
}
