/*
 * Builds each browsing use case once over the storage port passed in, so they all read the same
 * storage; callers use them as properties.
 */
package com.gartanix.mswhiteboardsdk.filemanager.application

import com.gartanix.mswhiteboardsdk.filemanager.application.port.MSStoragePort
import com.gartanix.mswhiteboardsdk.filemanager.application.usecase.MSListStorageLocationsUseCase
import com.gartanix.mswhiteboardsdk.filemanager.application.usecase.MSOpenDirectoryUseCase
import com.gartanix.mswhiteboardsdk.filemanager.application.usecase.MSResolveFileReferenceUseCase
import com.gartanix.mswhiteboardsdk.filemanager.application.usecase.MSSearchFilesUseCase
import com.gartanix.mswhiteboardsdk.filemanager.application.usecase.MSSelectFileUseCase

/**
 * The browsing use cases, all over one storage port.
 */
internal class MSFileManagerCoreComponent(storagePort: MSStoragePort) {
    val listStorageLocations = MSListStorageLocationsUseCase(storagePort)
    val openDirectory = MSOpenDirectoryUseCase(storagePort)
    val searchFiles = MSSearchFilesUseCase(storagePort)
    /**
     * The only use case here built without the storage port.
     */
    val selectFile = MSSelectFileUseCase()
    val resolveFileReference = MSResolveFileReferenceUseCase(storagePort)
}
