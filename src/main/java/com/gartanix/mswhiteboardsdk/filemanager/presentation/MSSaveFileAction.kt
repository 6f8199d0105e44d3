package com.gartanix.mswhiteboardsdk.filemanager.presentation

import androidx.lifecycle.viewModelScope

import com.gartanix.mswhiteboardsdk.filemanager.application.usecase.MSSafeWriteFileRequest
import com.gartanix.mswhiteboardsdk.filemanager.application.usecase.MSSafeWriteFileUseCase
import com.gartanix.mswhiteboardsdk.filemanager.domain.error.MSFileManagerOutcome
import com.gartanix.mswhiteboardsdk.filemanager.domain.model.MSFileReference
import com.gartanix.mswhiteboardsdk.filemanager.domain.operation.MSConflictPolicy
import com.gartanix.mswhiteboardsdk.filemanager.domain.operation.MSFileWriteContent

import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Launched in viewModelScope, so the save stops when the view model is cleared. The extension rule
 * comes from the view model's own request, not from the caller.
 */
internal fun MSFileManagerViewModel.saveFile(
    fileWriter: MSSafeWriteFileUseCase,
    directory: MSFileReference,
    fileName: String,
    content: MSFileWriteContent,
    conflictPolicy: MSConflictPolicy
) {
    viewModelScope.launch {
        // catch turns an exception thrown upstream into a Failure emission instead of ending the
        // coroutine. It does not cover exceptions thrown inside collect.
        fileWriter(
            MSSafeWriteFileRequest(
                directory = directory,
                fileName = fileName,
                requiredExtension = request.requiredExtension,
                content = content,
                conflictPolicy = conflictPolicy
            )
        ).catch { emit(MSFileManagerOutcome.Failure(map(it))) }.collect { outcome ->
            when (outcome) {
                is MSFileManagerOutcome.AwaitingConfirmation ->
                    mutableState.update {
                        // A name conflict does not write anything. It opens the overwrite dialog
                        // for the same file name.
                        it.copy(
                            dialog = MSFileManagerDialog.Overwrite(
                                MSOverwriteTransfer(source = outcome.conflict.source, destinationName = fileName)
                            )
                        )
                    }
                is MSFileManagerOutcome.Failure -> {}
                is MSFileManagerOutcome.Progress -> Unit
                is MSFileManagerOutcome.Success -> effectChannel.trySend(
                    MSFileManagerUiEffect.SaveSucceeded(outcome.value)
                )
            }
        }
    }
}
