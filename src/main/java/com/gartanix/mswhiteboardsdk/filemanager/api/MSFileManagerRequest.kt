/*
 * Describes what a file-manager session should do. The init block checks that the mode, the save
 * inputs and the category restrictions agree, so an invalid request fails at construction with
 * IllegalArgumentException. The derived displayedCategories list gives the category choices, in
 * enum declaration order.
 */
package com.gartanix.mswhiteboardsdk.filemanager.api

import com.gartanix.mswhiteboardsdk.filemanager.domain.filter.MSAcceptAllFileFilter
import com.gartanix.mswhiteboardsdk.filemanager.domain.filter.MSFileCategory
import com.gartanix.mswhiteboardsdk.filemanager.domain.filter.MSFileFilter
import com.gartanix.mswhiteboardsdk.filemanager.domain.model.MSFileManagerMode
import com.gartanix.mswhiteboardsdk.filemanager.domain.model.MSFileSelectionLimit
import com.gartanix.mswhiteboardsdk.filemanager.domain.model.MSStorageLocator
import com.gartanix.mswhiteboardsdk.filemanager.domain.operation.MSConflictPolicy
import com.gartanix.mswhiteboardsdk.filemanager.domain.operation.MSFileWriteContent

/**
 * Immutable request passed across the public API boundary.
 */
data class MSFileManagerRequest(
    val mode: MSFileManagerMode,
    val initialLocation: MSStorageLocator? = null,
    val initialCategory: MSFileCategory = MSFileCategory.ALL,
    val filter: MSFileFilter = MSAcceptAllFileFilter,
    val selectionLimit: MSFileSelectionLimit = MSFileSelectionLimit.SINGLE,
    val suggestedFileName: String? = null,
    val requiredExtension: String? = null,
    val writeContent: MSFileWriteContent? = null,
    val conflictPolicy: MSConflictPolicy = MSConflictPolicy.ASK,
    val allowFileOperations: Boolean = false,
    val allowedCategories: Set<MSFileCategory>? = null
) {
    init {
        // Only BROWSE, OPEN_FILE, IMPORT_FILE and SAVE_FILE pass, and any other mode value throws.
        require(
            mode == MSFileManagerMode.BROWSE || mode == MSFileManagerMode.OPEN_FILE ||
                mode == MSFileManagerMode.IMPORT_FILE || mode == MSFileManagerMode.SAVE_FILE
        ) {
            "This file-manager version does not support destination-only modes"
        }
        if (mode == MSFileManagerMode.SAVE_FILE) {
            requireNotNull(writeContent) { "SAVE_FILE mode requires write content" }
            // Saving needs both content to write and a non-blank name, so a name of only spaces is
            // rejected just like null.
            require(!suggestedFileName.isNullOrBlank()) {
                "SAVE_FILE mode requires a suggested filename"
            }
        }
        if (allowedCategories != null) {
            // ALL does not count as a concrete category, so an allowed set of just {ALL}, or an
            // empty set, leaves nothing here and fails.
            val concreteCategories = allowedCategories - MSFileCategory.ALL
            require(concreteCategories.isNotEmpty()) {
                "allowedCategories requires at least one concrete file category"
            }
            require(initialCategory == MSFileCategory.ALL || initialCategory in concreteCategories) {
                "initialCategory must be ALL or included in allowedCategories"
            }
        }
    }

    /**
     * A null allowedCategories yields every enum value. Otherwise the list is ALL plus the allowed
     * values, kept in declaration order whatever the set's order. The list is rebuilt on each
     * read.
     */
    val displayedCategories: List<MSFileCategory>
        get() = allowedCategories?.let { allowed ->
            MSFileCategory.values().filter { category ->
                category == MSFileCategory.ALL || category in allowed
            }
        } ?: MSFileCategory.values().toList()
}
