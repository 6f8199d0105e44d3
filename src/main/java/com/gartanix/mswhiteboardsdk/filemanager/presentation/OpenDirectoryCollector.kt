/*
 * Applies the outcome of opening one directory to the view model, ignoring outcomes once a newer
 * request has taken over.
 */
package com.gartanix.mswhiteboardsdk.filemanager.presentation

import com.gartanix.mswhiteboardsdk.filemanager.domain.error.MSFileManagerOutcome
import com.gartanix.mswhiteboardsdk.filemanager.domain.model.MSDirectorySnapshot
import com.gartanix.mswhiteboardsdk.filemanager.domain.model.MSFileReference

import kotlinx.coroutines.flow.FlowCollector

internal class OpenDirectoryCollector(
    private val requestId: Long,
    private val model: MSFileManagerViewModel,
    private val directory: MSFileReference,
) : FlowCollector<MSFileManagerOutcome<MSDirectorySnapshot>> {
    override suspend fun emit(outcome: MSFileManagerOutcome<MSDirectorySnapshot>) {
        // Results of a superseded request are ignored.
        if (requestId != model.activeRequestId) return
        when (outcome) {
            is MSFileManagerOutcome.Failure -> model.showFailure(outcome)
            is MSFileManagerOutcome.Success -> {
                // Only the snapshot's entries are used here.
                model.updateEntries(outcome.value.entries)
                // The locator is saved as a recent location only after a successful, still-current
                // load; the safe call skips saving when recentLocations is null.
                model.recentLocations?.save(model.recentLocationKey(), directory.locator)
            }
        }
    }
}
