/*
 * Turns a storage locator into a file reference with one suspend call to the storage port,
 * returning its success or failure outcome unchanged.
 */
package com.gartanix.mswhiteboardsdk.filemanager.application.usecase

import com.gartanix.mswhiteboardsdk.filemanager.application.port.MSStoragePort
import com.gartanix.mswhiteboardsdk.filemanager.domain.error.MSFileManagerOutcome
import com.gartanix.mswhiteboardsdk.filemanager.domain.model.MSFileReference
import com.gartanix.mswhiteboardsdk.filemanager.domain.model.MSStorageLocator

internal class MSResolveFileReferenceUseCase constructor(
    private val storagePort: MSStoragePort,
) {
    suspend operator fun invoke(
        locator: MSStorageLocator,
    ): MSFileManagerOutcome<MSFileReference> = storagePort.resolve(locator)
}
