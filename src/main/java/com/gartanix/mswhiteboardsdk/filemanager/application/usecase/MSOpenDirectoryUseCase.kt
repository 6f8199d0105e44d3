/*
 * Opens a directory as a flow of snapshots, rejecting the reference up front when it fails a check
 * and otherwise filtering and sorting whatever the storage port emits.
 */
package com.gartanix.mswhiteboardsdk.filemanager.application.usecase

import com.gartanix.mswhiteboardsdk.filemanager.application.port.MSStoragePort
import com.gartanix.mswhiteboardsdk.filemanager.domain.error.MSFileManagerError
import com.gartanix.mswhiteboardsdk.filemanager.domain.error.MSFileManagerErrorCode
import com.gartanix.mswhiteboardsdk.filemanager.domain.error.MSFileManagerOutcome
import com.gartanix.mswhiteboardsdk.filemanager.domain.model.MSDirectorySnapshot
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map

internal class MSOpenDirectoryUseCase constructor(
    private val storagePort: MSStoragePort,
) {
    operator fun invoke(
        request: MSOpenDirectoryRequest,
    ): Flow<MSFileManagerOutcome<MSDirectorySnapshot>> {
        // Checked before readability, so a reference that is neither a directory nor readable
        // reports NOT_FOUND; flowOf emits this single failure and completes without touching the
        // storage port.
        if (!request.directory.isDirectory) {
            return flowOf(
                MSFileManagerOutcome.Failure(
                    MSFileManagerError(MSFileManagerErrorCode.NOT_FOUND),
                ),
            )
        }
        // Reached only for directories; an unreadable one yields a single PERMISSION_DENIED
        // failure.
        if (!request.directory.canRead) {
            return flowOf(
                MSFileManagerOutcome.Failure(
                    MSFileManagerError(MSFileManagerErrorCode.PERMISSION_DENIED),
                ),
            )
        }
        // Apply the request's filter and sort order to every successful listing.
        return storagePort.listDirectory(request.directory).map { outcome ->
            when (outcome) {
                is MSFileManagerOutcome.Failure -> outcome
                is MSFileManagerOutcome.Success -> {
                    // Filtering runs before sorting so the sort policy sees only kept entries; for
                    // example, a listing of three entries with one rejected leaves two to sort.
                    val filtered = outcome.value.entries.filter {
                        request.filter.accepts(it.reference)
                    }
                    // copy replaces only the entries, so the snapshot's other fields stay as the
                    // port produced them.
                    MSFileManagerOutcome.Success(
                        outcome.value.copy(
                            entries = request.sortPolicy.sort(filtered),
                        )
                    )
                }
            }
        }
    }
}
