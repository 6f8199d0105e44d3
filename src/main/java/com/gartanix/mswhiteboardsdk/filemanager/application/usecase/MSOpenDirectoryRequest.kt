/*
 * Bundles the directory to open with the filter and sort policy that the open-directory use case
 * applies to each successful listing.
 */
package com.gartanix.mswhiteboardsdk.filemanager.application.usecase

import com.gartanix.mswhiteboardsdk.filemanager.domain.filter.MSFileFilter
import com.gartanix.mswhiteboardsdk.filemanager.domain.model.MSFileReference
import com.gartanix.mswhiteboardsdk.filemanager.domain.policy.MSFileSortPolicy

internal data class MSOpenDirectoryRequest(
    val directory: MSFileReference,
    val filter: MSFileFilter,
    val sortPolicy: MSFileSortPolicy,
)
