/*
 * Passes search results to the view model, but only while the search that produced them is still
 * the active one.
 */
package com.gartanix.mswhiteboardsdk.filemanager.presentation

import com.gartanix.mswhiteboardsdk.filemanager.domain.error.MSFileManagerOutcome
import com.gartanix.mswhiteboardsdk.filemanager.domain.model.MSFileEntry

import kotlinx.coroutines.flow.FlowCollector

internal class MSSearchResultCollector(
    private val requestId: Long,
    private val viewModel: MSFileManagerViewModel
) : FlowCollector<MSFileManagerOutcome<List<MSFileEntry>>> {
    override suspend fun emit(outcome: MSFileManagerOutcome<List<MSFileEntry>>) {
        // Results of a superseded search are ignored
        if (requestId != viewModel.activeRequestId) return
        // Failures are shown, successful lists go to updateEntries, and any other outcome is
        // dropped with no change.
        when (outcome) {
            is MSFileManagerOutcome.Failure -> viewModel.showFailure(outcome)
            is MSFileManagerOutcome.Success -> viewModel.updateEntries(outcome.value)
            else -> Unit
        }
    }
}
