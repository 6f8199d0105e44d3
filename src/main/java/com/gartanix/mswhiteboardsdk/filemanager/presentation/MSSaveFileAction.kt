/*
 * Starts a save in the view model's scope. The write use case gets a request built from the
 * directory, name, content and conflict policy, plus the extension that the view model's request
 * requires. Emitted results go to a SaveFileCollector given the file name, and upstream exceptions
 * go to handleSaveFileError.
 */
package com.gartanix.mswhiteboardsdk.filemanager.presentation

import androidx.lifecycle.viewModelScope

import com.gartanix.mswhiteboardsdk.filemanager.application.usecase.MSSafeWriteFileRequest
import com.gartanix.mswhiteboardsdk.filemanager.application.usecase.MSSafeWriteFileUseCase
import com.gartanix.mswhiteboardsdk.filemanager.domain.model.MSFileReference
import com.gartanix.mswhiteboardsdk.filemanager.domain.operation.MSConflictPolicy
import com.gartanix.mswhiteboardsdk.filemanager.domain.operation.MSFileWriteContent

import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.launch

/**
 * The returned Job lets a caller cancel the save. It also ends when the view model's scope is
 * cancelled.
 */
internal fun MSFileManagerViewModel.saveFile(
    fileWriter: MSSafeWriteFileUseCase,
    directory: MSFileReference,
    fileName: String,
    content: MSFileWriteContent,
    conflictPolicy: MSConflictPolicy
): Job = viewModelScope.launch {
    // catch reports an exception thrown upstream as a write failure. It does not cover
    // exceptions thrown inside collect.
    fileWriter(
        MSSafeWriteFileRequest(
            directory = directory,
            fileName = fileName,
            requiredExtension = request.requiredExtension,
            content = content,
            conflictPolicy = conflictPolicy
        )
    ).catch { handleSaveFileError(it) }.collect(SaveFileCollector(this@saveFile, fileName))
}
