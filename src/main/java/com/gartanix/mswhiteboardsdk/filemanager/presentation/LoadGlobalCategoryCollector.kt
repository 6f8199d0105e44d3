/*
 * Applies results of a global category load to the view model, tagged with the request id captured
 * when that load started.
 */
package com.gartanix.mswhiteboardsdk.filemanager.presentation

import com.gartanix.mswhiteboardsdk.filemanager.domain.error.MSFileManagerOutcome
import com.gartanix.mswhiteboardsdk.filemanager.domain.model.MSFileEntry

import kotlinx.coroutines.flow.FlowCollector

/**
 * Once a newer load changes activeRequestId, this collector drops every further emission, even if
 * its flow keeps producing.
 */
internal class LoadGlobalCategoryCollector(
    private val requestId: Long,
    private val model: MSFileManagerViewModel,
) : FlowCollector<MSFileManagerOutcome<List<MSFileEntry>>> {
    override suspend fun emit(outcome: MSFileManagerOutcome<List<MSFileEntry>>) {
        // Results of a superseded request are ignored.
        if (requestId != model.activeRequestId) return
        // Failure goes to showFailure; success passes the whole entry list to updateEntries.
        when (outcome) {
            is MSFileManagerOutcome.Failure -> model.showFailure(outcome)
            is MSFileManagerOutcome.Success -> model.updateEntries(outcome.value)
        }
    }
}
