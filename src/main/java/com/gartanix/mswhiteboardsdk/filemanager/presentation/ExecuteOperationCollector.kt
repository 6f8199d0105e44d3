/*
 * Maps each state of a file operation onto the view model. Pending and Running only replace
 * activeOperation in the UI state, while every terminal state calls finishOperation and then sends
 * one-shot effects through effectChannel. A FILE_ALREADY_EXISTS failure on Copy or Move becomes a
 * conflict prompt carrying a replacement command. Other outcomes show a completion effect or a
 * message, and then reload the current directory.
 */
package com.gartanix.mswhiteboardsdk.filemanager.presentation

import com.gartanix.mswhiteboardsdk.filemanager.application.command.MSFileOperationCommand
import com.gartanix.mswhiteboardsdk.filemanager.domain.error.MSFileManagerErrorCode
import com.gartanix.mswhiteboardsdk.filemanager.domain.operation.MSConflictPolicy
import com.gartanix.mswhiteboardsdk.filemanager.domain.operation.MSFileOperationState

import kotlinx.coroutines.flow.FlowCollector

internal class ExecuteOperationCollector(
    private val model: MSFileManagerViewModel,
    private val command: MSFileOperationCommand,
) : FlowCollector<MSFileOperationState> {
    override suspend fun emit(operation: MSFileOperationState) {
        when (operation) {
            is MSFileOperationState.Pending,
            is MSFileOperationState.Running,
            -> model.mutableState.value =
                model.mutableState.value.copy(activeOperation = operation)
            is MSFileOperationState.Succeeded -> {
                // Only success passes clearTransfer = true; the failure and cancel paths call
                // finishOperation with its default.
                model.finishOperation(clearTransfer = true)
                model.effectChannel.trySend(MSFileManagerUiEffect.OperationCompleted)
                model.reloadCurrentDirectoryAfterOperation()
            }
            is MSFileOperationState.Failed -> {
                model.finishOperation()
                // A name clash on copy/move can be retried by replacing the existing target.
                if (
                    operation.error.code == MSFileManagerErrorCode.FILE_ALREADY_EXISTS &&
                    (command is MSFileOperationCommand.Copy || command is MSFileOperationCommand.Move)
                ) {
                    // The offered command is the original one with its conflict policy set to
                    // REPLACE, and the directory is not reloaded on this path.
                    model.effectChannel.trySend(
                        MSFileManagerUiEffect.ShowOperationConflict(
                            fileName = model.conflictName(command),
                            command = with(model) { command.withConflictPolicy(MSConflictPolicy.REPLACE) },
                        )
                    )
                } else {
                    model.effectChannel.trySend(MSFileManagerUiEffect.ShowMessage(operation.error))
                    model.reloadCurrentDirectoryAfterOperation()
                }
            }
            is MSFileOperationState.Canceled -> {
                model.finishOperation()
                model.reloadCurrentDirectoryAfterOperation()
            }
        }
    }
}
