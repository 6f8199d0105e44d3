package com.gartanix.mswhiteboardsdk.filemanager.presentation

import com.gartanix.mswhiteboardsdk.filemanager.domain.error.MSFileManagerError
import com.gartanix.mswhiteboardsdk.filemanager.domain.filter.MSFileCategory
import com.gartanix.mswhiteboardsdk.filemanager.domain.model.MSFileEntry
import com.gartanix.mswhiteboardsdk.filemanager.domain.model.MSFileManagerMode
import com.gartanix.mswhiteboardsdk.filemanager.domain.model.MSFileReference
import com.gartanix.mswhiteboardsdk.filemanager.domain.model.MSStorageLocation
import com.gartanix.mswhiteboardsdk.filemanager.domain.operation.MSFileOperationState
import com.gartanix.mswhiteboardsdk.filemanager.domain.policy.MSFileSortPolicy

/**
 * Everything the file manager dialog renders.
 */
data class MSFileManagerUiState(
    val mode: MSFileManagerMode,
    val category: MSFileCategory = MSFileCategory.ALL,
    val locations: List<MSStorageLocation> = emptyList(),
    val currentDirectory: MSFileReference? = null,
    val breadcrumbs: List<MSFileReference> = emptyList(),
    val entries: List<MSFileEntry> = emptyList(),
    val selectedIds: Set<String> = emptySet(),
    val searchQuery: String = "",
    val sortPolicy: MSFileSortPolicy = MSFileSortPolicy(),
    val contentState: MSFileManagerContentState = MSFileManagerContentState.LOADING_LOCATIONS,
    val error: MSFileManagerError? = null,
    val activeOperation: MSFileOperationState? = null,
    val pendingTransfer: MSPendingFileTransfer? = null,
    val dialog: MSFileManagerDialog? = null,
    val canDismiss: Boolean = true
) {
    /** The selected entries' references, in listing order. */
    val selectedEntries: List<MSFileReference>
        get() = entries.map { it.reference }.filter { it.stableId in selectedIds }

    /** Up goes to the parent breadcrumb, only in the ALL category. */
    val canNavigateUp: Boolean
        get() = category == MSFileCategory.ALL && breadcrumbs.size > 1
}
