/*
 * Exposes storage locations as a Flow of outcomes, so subscribers can receive updated lists, not
 * one snapshot.
 */
package com.gartanix.mswhiteboardsdk.filemanager.application.port

import com.gartanix.mswhiteboardsdk.filemanager.domain.error.MSFileManagerOutcome
import com.gartanix.mswhiteboardsdk.filemanager.domain.model.MSStorageLocation
import kotlinx.coroutines.flow.Flow

interface MSStorageVolumePort {
    fun observeLocations(): Flow<MSFileManagerOutcome<List<MSStorageLocation>>>
}
