/*
 * Exposes the storage locations as a flow by returning the volume port's flow directly, so each
 * emission, success or failure, reaches the collector unchanged and no state is kept here.
 */
package com.gartanix.mswhiteboardsdk.filemanager.application.usecase

import com.gartanix.mswhiteboardsdk.filemanager.application.port.MSStorageVolumePort
import com.gartanix.mswhiteboardsdk.filemanager.domain.error.MSFileManagerOutcome
import com.gartanix.mswhiteboardsdk.filemanager.domain.model.MSStorageLocation
import kotlinx.coroutines.flow.Flow

internal class MSObserveStorageLocationsUseCase constructor(
    private val storageVolumePort: MSStorageVolumePort,
) {
    operator fun invoke(): Flow<MSFileManagerOutcome<List<MSStorageLocation>>> =
        storageVolumePort.observeLocations()
}
