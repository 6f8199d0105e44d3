/*
 * Tracks a save operation's states for the file named fileName and turns them into view-model
 * state changes and UI effects. Pending and Running only refresh activeOperation, and every
 * terminal state calls finishOperation first. A success with a result hands it back through
 * ReturnSaved, a FILE_ALREADY_EXISTS failure asks for conflict resolution by name, and other
 * failures show the error. Canceling only ends the operation, with no message and no directory
 * reload.
 */
package com.gartanix.mswhiteboardsdk.filemanager.presentation

import com.gartanix.mswhiteboardsdk.filemanager.domain.error.MSFileManagerError
import com.gartanix.mswhiteboardsdk.filemanager.domain.error.MSFileManagerErrorCode
import com.gartanix.mswhiteboardsdk.filemanager.domain.operation.MSFileOperationState

import kotlinx.coroutines.flow.FlowCollector

internal class SaveFileCollector(
    private val model: MSFileManagerViewModel,
    private val fileName: String,
) : FlowCollector<MSFileOperationState> {
    override suspend fun emit(operation: MSFileOperationState) {
        when (operation) {
            is MSFileOperationState.Pending,
            is MSFileOperationState.Running,
            -> model.mutableState.value =
                model.mutableState.value.copy(activeOperation = operation)
            is MSFileOperationState.Succeeded -> {
                model.finishOperation()
                val result = operation.result
                // A Succeeded state without a result is reported as WRITE_FAILED, since there is
                // nothing to hand back.
                if (result != null) {
                    model.effectChannel.trySend(MSFileManagerUiEffect.ReturnSaved(result))
                } else {
                    model.effectChannel.trySend(
                        MSFileManagerUiEffect.ShowMessage(
                            MSFileManagerError(MSFileManagerErrorCode.WRITE_FAILED)
                        )
                    )
                }
            }
            is MSFileOperationState.Failed -> {
                model.finishOperation()
                if (operation.error.code == MSFileManagerErrorCode.FILE_ALREADY_EXISTS) {
                    model.effectChannel.trySend(MSFileManagerUiEffect.ShowConflictDialog(fileName))
                } else {
                    model.effectChannel.trySend(MSFileManagerUiEffect.ShowMessage(operation.error))
                }
            }
            is MSFileOperationState.Canceled -> {
                model.finishOperation()
            }
        }
    }
}
