/*
 * Each effect is handled once, unlike state; the conflict effects carry what the confirm step
 * needs to try again.
 */
package com.gartanix.mswhiteboardsdk.filemanager.presentation

import com.gartanix.mswhiteboardsdk.filemanager.application.command.MSFileOperationCommand
import com.gartanix.mswhiteboardsdk.filemanager.domain.error.MSFileManagerError
import com.gartanix.mswhiteboardsdk.filemanager.domain.model.MSFileReference

/**
 * One-off events from the view model that the dialog acts on once.
 */
sealed interface MSFileManagerUiEffect {
    /**
     * Carries the error itself for the dialog to show.
     */
    data class ShowMessage(val error: MSFileManagerError) : MSFileManagerUiEffect
    data class ReturnSelection(val files: List<MSFileReference>) : MSFileManagerUiEffect
    data class ReturnSaved(val file: MSFileReference) : MSFileManagerUiEffect
    /**
     * Closes the dialog with no result payload, unlike ReturnSelection and ReturnSaved.
     */
    object CloseDialog : MSFileManagerUiEffect
    /** A save hit an existing file; confirming saves again with REPLACE. */
    data class ShowConflictDialog(val fileName: String) : MSFileManagerUiEffect
    /** A copy or move hit an existing file; confirming runs [command]. */
    data class ShowOperationConflict(
        val fileName: String,
        val command: MSFileOperationCommand
    ) : MSFileManagerUiEffect
    /**
     * Reports that a file operation finished, with no details attached.
     */
    object OperationCompleted : MSFileManagerUiEffect
}
