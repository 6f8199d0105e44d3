/*
 * Forwards a folder creation to MSExecuteFileOperationUseCase as a CreateFolder command.
 */
package com.gartanix.mswhiteboardsdk.filemanager.application.usecase

import com.gartanix.mswhiteboardsdk.filemanager.application.command.MSFileOperationCommand
import com.gartanix.mswhiteboardsdk.filemanager.domain.model.MSFileReference
import com.gartanix.mswhiteboardsdk.filemanager.domain.operation.MSFileOperationState
import kotlinx.coroutines.flow.Flow

class MSCreateFolderUseCase(
    private val execute: MSExecuteFileOperationUseCase
) {
    /**
     * A parent without write access or an invalid name yields a single Failed state.
     */
    operator fun invoke(parent: MSFileReference, name: String): Flow<MSFileOperationState> =
        execute(MSFileOperationCommand.CreateFolder(parent, name))
}
