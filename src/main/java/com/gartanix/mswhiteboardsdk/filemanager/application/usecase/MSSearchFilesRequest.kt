/*
 * Holds a search's inputs: the directory, the raw query text, and the filter and sort policy that
 * the search use case applies to its results.
 */
package com.gartanix.mswhiteboardsdk.filemanager.application.usecase

import com.gartanix.mswhiteboardsdk.filemanager.domain.filter.MSFileFilter
import com.gartanix.mswhiteboardsdk.filemanager.domain.model.MSFileReference
import com.gartanix.mswhiteboardsdk.filemanager.domain.policy.MSFileSortPolicy

public data class MSSearchFilesRequest(
    val directory: MSFileReference,
    val query: String,
    val filter: MSFileFilter,
    val sortPolicy: MSFileSortPolicy,
)
