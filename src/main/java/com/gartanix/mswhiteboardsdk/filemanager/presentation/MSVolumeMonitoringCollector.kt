/*
 * Reacts to each successful list of mounted storage locations. It first stores the list in state,
 * then checks running operations, any pending transfer and the shown directory against the mounted
 * ids. Operations on missing storage are cancelled. A pending transfer that touches missing
 * storage closes the dialog with an unmount message. Losing the shown directory's storage clears
 * the view and opens the first remaining location. Failure outcomes are ignored, so the last list
 * stays in place.
 */
package com.gartanix.mswhiteboardsdk.filemanager.presentation

import com.gartanix.mswhiteboardsdk.filemanager.domain.error.MSFileManagerError
import com.gartanix.mswhiteboardsdk.filemanager.domain.error.MSFileManagerErrorCode
import com.gartanix.mswhiteboardsdk.filemanager.domain.error.MSFileManagerOutcome
import com.gartanix.mswhiteboardsdk.filemanager.domain.model.MSStorageLocation

import kotlinx.coroutines.flow.FlowCollector

internal class MSVolumeMonitoringCollector(
    private val viewModel: MSFileManagerViewModel
) : FlowCollector<MSFileManagerOutcome<List<MSStorageLocation>>> {
    override suspend fun emit(outcome: MSFileManagerOutcome<List<MSStorageLocation>>) {
        if (outcome !is MSFileManagerOutcome.Success) return
        // Captured before the update, so the later checks compare against the transfer and
        // directory as they were at that moment.
        val previous = viewModel.mutableState.value
        val previousStorage = previous.currentDirectory?.storageLocationId
        viewModel.mutableState.value = previous.copy(locations = outcome.value)
        val mounted = outcome.value.mapTo(mutableSetOf()) { it.id }
        if (viewModel.activeOperationStorageIds.any { it !in mounted }) {
            viewModel.cancelOperationForUnmount()
        }
        if (previous.pendingTransfer?.sources?.any { it.storageLocationId !in mounted } == true) {
            viewModel.mutableState.value = viewModel.mutableState.value.copy(dialog = null)
            viewModel.effectChannel.trySend(
                MSFileManagerUiEffect.ShowMessage(MSFileManagerError(MSFileManagerErrorCode.STORAGE_UNMOUNTED))
            )
        }
        // The storage of the shown directory is gone: reset the view and fall back to the first location
        if (previousStorage != null && previousStorage !in mounted) {
            val notice = MSFileManagerError(MSFileManagerErrorCode.STORAGE_UNMOUNTED)
            // Null when no location remains, so the view stays empty and shows only the notice.
            val fallback = outcome.value.firstOrNull()
            viewModel.contentJob?.cancel()
            viewModel.mutableState.value = viewModel.mutableState.value.copy(
                currentDirectory = null,
                breadcrumbs = emptyList(),
                entries = emptyList(),
                selectedIds = emptySet(),
                contentState = MSFileManagerContentState.EMPTY,
                error = notice
            )
            viewModel.effectChannel.trySend(MSFileManagerUiEffect.ShowMessage(notice))
            fallback?.let { viewModel.showLocationRoot(it.root) }
        }
    }
}
