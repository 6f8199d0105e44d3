/*
 * Supplies the list of storage roots, wrapped in an outcome so that a failure can be reported
 * without throwing.
 */
package com.gartanix.mswhiteboardsdk.filemanager.infrastructure.storage

import com.gartanix.mswhiteboardsdk.filemanager.domain.error.MSFileManagerOutcome
import com.gartanix.mswhiteboardsdk.filemanager.domain.model.MSStorageLocation

/** Source of the available storage roots. */
internal interface MSStorageLocationProvider {
    suspend fun listLocations(): MSFileManagerOutcome<List<MSStorageLocation>>
}
