/*
 * Lists the storage locations once by forwarding a single suspend call to the storage port and
 * returning its outcome unchanged, success or failure.
 */
package com.gartanix.mswhiteboardsdk.filemanager.application.usecase

import com.gartanix.mswhiteboardsdk.filemanager.application.port.MSStoragePort
import com.gartanix.mswhiteboardsdk.filemanager.domain.error.MSFileManagerOutcome
import com.gartanix.mswhiteboardsdk.filemanager.domain.model.MSStorageLocation

internal class MSListStorageLocationsUseCase constructor(
    private val storagePort: MSStoragePort,
) {
    suspend operator fun invoke(): MSFileManagerOutcome<List<MSStorageLocation>> =
        storagePort.listLocations()
}
