/*
 * Runs a file operation command and routes each emitted state into the view model through
 * ExecuteOperationCollector.
 */
package com.gartanix.mswhiteboardsdk.filemanager.presentation

import com.gartanix.mswhiteboardsdk.filemanager.application.command.MSFileOperationCommand
import com.gartanix.mswhiteboardsdk.filemanager.application.usecase.MSExecuteFileOperationUseCase

import kotlinx.coroutines.flow.catch

internal suspend fun executeFileOperation(
    executor: MSExecuteFileOperationUseCase,
    command: MSFileOperationCommand,
    model: MSFileManagerViewModel,
) {
    // catch only covers the executor's upstream flow; errors thrown inside the collector propagate
    // to the caller.
    executor(command)
        .catch { model.handleExecuteOperationError(it) }
        .collect(ExecuteOperationCollector(model = model, command = command))
}
