/*
 * One type per event the dialog forwards to dispatch. Objects carry nothing; data classes carry
 * the value the handler needs, such as the query text, a breadcrumb index or a sort policy.
 */
package com.gartanix.mswhiteboardsdk.filemanager.presentation

import com.gartanix.mswhiteboardsdk.filemanager.application.command.MSFileOperationCommand
import com.gartanix.mswhiteboardsdk.filemanager.domain.filter.MSFileCategory
import com.gartanix.mswhiteboardsdk.filemanager.domain.model.MSFileEntry
import com.gartanix.mswhiteboardsdk.filemanager.domain.model.MSStorageLocation
import com.gartanix.mswhiteboardsdk.filemanager.domain.operation.MSConflictPolicy
import com.gartanix.mswhiteboardsdk.filemanager.domain.policy.MSFileSortPolicy

/**
 * User and host events the dialog sends to MSFileManagerViewModel.dispatch.
 */
sealed interface MSFileManagerUiIntent {
    object Load : MSFileManagerUiIntent
    /**
     * Host lifecycle changes, sent alongside the user's own events.
     */
    object HostBackgrounded : MSFileManagerUiIntent
    object HostForegrounded : MSFileManagerUiIntent
    data class SelectLocation(val location: MSStorageLocation) : MSFileManagerUiIntent
    data class ActivateEntry(val entry: MSFileEntry) : MSFileManagerUiIntent
    data class ToggleEntrySelection(val entry: MSFileEntry) : MSFileManagerUiIntent
    object NavigateUp : MSFileManagerUiIntent
    /**
     * A position in the breadcrumb trail, not a path.
     */
    data class NavigateToBreadcrumb(val index: Int) : MSFileManagerUiIntent
    data class ChangeCategory(val category: MSFileCategory) : MSFileManagerUiIntent
    data class ChangeSort(val sortPolicy: MSFileSortPolicy) : MSFileManagerUiIntent
    data class Search(val query: String) : MSFileManagerUiIntent
    /**
     * Carries its own policy, so confirming a ShowConflictDialog can resend the same name with
     * REPLACE.
     */
    data class SaveFile(val fileName: String, val conflictPolicy: MSConflictPolicy) : MSFileManagerUiIntent
    data class CreateFolder(val name: String) : MSFileManagerUiIntent
    data class RenameSelection(val newName: String) : MSFileManagerUiIntent
    object DeleteSelection : MSFileManagerUiIntent
    object BeginCopy : MSFileManagerUiIntent
    object BeginMove : MSFileManagerUiIntent
    object ConfirmTransfer : MSFileManagerUiIntent
    object CancelTransfer : MSFileManagerUiIntent
    object CancelOperation : MSFileManagerUiIntent
    /**
     * Resends a whole command, such as the one from ShowOperationConflict.
     */
    data class RetryOperation(val command: MSFileOperationCommand) : MSFileManagerUiIntent
    object ConfirmSelection : MSFileManagerUiIntent
    object DismissRequested : MSFileManagerUiIntent
}
