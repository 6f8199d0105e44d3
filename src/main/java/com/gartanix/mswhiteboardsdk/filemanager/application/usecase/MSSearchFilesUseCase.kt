/*
 * Searches a directory through the storage port, then filters and sorts each successful result.
 * Before the port is called, the directory must be a directory and must be readable. If either
 * check fails, a one-item Failure flow is returned and storage is never touched.
 */
package com.gartanix.mswhiteboardsdk.filemanager.application.usecase

import com.gartanix.mswhiteboardsdk.filemanager.application.port.MSStoragePort
import com.gartanix.mswhiteboardsdk.filemanager.domain.error.MSFileManagerError
import com.gartanix.mswhiteboardsdk.filemanager.domain.error.MSFileManagerErrorCode
import com.gartanix.mswhiteboardsdk.filemanager.domain.error.MSFileManagerOutcome
import com.gartanix.mswhiteboardsdk.filemanager.domain.model.MSFileEntry

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map

public class MSSearchFilesUseCase(
    private val storagePort: MSStoragePort,
) {
    public operator fun invoke(request: MSSearchFilesRequest): Flow<MSFileManagerOutcome<List<MSFileEntry>>> {
        // Surrounding whitespace is removed before the port sees the query.
        val query = request.query.trim()
        if (!request.directory.isDirectory) {
            return flowOf(
                MSFileManagerOutcome.Failure(MSFileManagerError(MSFileManagerErrorCode.NOT_FOUND)),
            )
        }
        if (!request.directory.canRead) {
            return flowOf(
                MSFileManagerOutcome.Failure(MSFileManagerError(MSFileManagerErrorCode.PERMISSION_DENIED)),
            )
        }
        // Each emission from the port is mapped. Failures pass through unchanged. Successes are
        // filtered by each entry's reference before sorting, so the sort only sees accepted
        // entries.
        return storagePort.search(request.directory, query).map { outcome ->
            when (outcome) {
                is MSFileManagerOutcome.Failure -> outcome
                is MSFileManagerOutcome.Success -> MSFileManagerOutcome.Success(
                    request.sortPolicy.sort(outcome.value.filter { request.filter.accepts(it.reference) }),
                )
            }
        }
    }
}
