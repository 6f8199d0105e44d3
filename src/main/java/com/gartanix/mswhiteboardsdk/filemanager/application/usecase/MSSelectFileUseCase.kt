/*
 * Checks a proposed file selection and returns either the deduplicated list or a single failure.
 * The checks run in a fixed order: count, then type, then read access. The first check that fails
 * decides the error code.
 */
package com.gartanix.mswhiteboardsdk.filemanager.application.usecase

import com.gartanix.mswhiteboardsdk.filemanager.domain.error.MSFileManagerError
import com.gartanix.mswhiteboardsdk.filemanager.domain.error.MSFileManagerErrorCode
import com.gartanix.mswhiteboardsdk.filemanager.domain.error.MSFileManagerOutcome
import com.gartanix.mswhiteboardsdk.filemanager.domain.filter.MSFileFilter
import com.gartanix.mswhiteboardsdk.filemanager.domain.model.MSFileReference
import com.gartanix.mswhiteboardsdk.filemanager.domain.model.MSFileSelectionLimit

public class MSSelectFileUseCase {
    public operator fun invoke(
        candidates: List<MSFileReference>,
        filter: MSFileFilter,
        limit: MSFileSelectionLimit,
    ): MSFileManagerOutcome<List<MSFileReference>> {
        // Entries with the same stable id are dropped before counting, and the first one is kept.
        // For example, three candidates where two share an id count as two against the limit.
        val unique = candidates.distinctBy { it.stableId }
        // Both bounds are inclusive.
        if (unique.size !in limit.minCount..limit.maxCount) {
            return MSFileManagerOutcome.Failure(
                MSFileManagerError(MSFileManagerErrorCode.SELECTION_COUNT_INVALID),
            )
        }
        // Directories cannot be selected; files must pass the filter.
        if (unique.any { it.isDirectory || !filter.accepts(it) }) {
            return MSFileManagerOutcome.Failure(
                MSFileManagerError(MSFileManagerErrorCode.TYPE_NOT_ALLOWED),
            )
        }
        // Read access is checked only after every entry has passed the type check.
        if (unique.any { !it.canRead }) {
            return MSFileManagerOutcome.Failure(
                MSFileManagerError(MSFileManagerErrorCode.PERMISSION_DENIED),
            )
        }
        return MSFileManagerOutcome.Success(unique)
    }
}
