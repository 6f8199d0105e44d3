/*
 * Builds the file manager's object graph from an application context and hands parts of it to each
 * view model. A single simple-storage adapter backs both the raw-file and SAF drivers, and the
 * resolver built from them is shared by the location provider, the storage repository and the
 * operation repository. Browsing, search and reference resolution go through the core component
 * built on the storage repository. Safe writes and bulk operations both go through one operation
 * coordinator. Every createViewModel call reuses these same instances, so view models from one
 * component share the coordinator, volume monitor and recent-location store.
 */
package com.gartanix.mswhiteboardsdk.filemanager.infrastructure

import android.content.Context

import com.gartanix.mswhiteboardsdk.filemanager.api.MSFileManagerRequest
import com.gartanix.mswhiteboardsdk.filemanager.application.MSFileManagerCoreComponent
import com.gartanix.mswhiteboardsdk.filemanager.application.operation.MSFileOperationCoordinator
import com.gartanix.mswhiteboardsdk.filemanager.application.usecase.MSExecuteFileOperationUseCase
import com.gartanix.mswhiteboardsdk.filemanager.application.usecase.MSObserveStorageLocationsUseCase
import com.gartanix.mswhiteboardsdk.filemanager.application.usecase.MSSafeWriteFileUseCase
import com.gartanix.mswhiteboardsdk.filemanager.infrastructure.simplestorage.MSSimpleStorageAdapter
import com.gartanix.mswhiteboardsdk.filemanager.infrastructure.storage.MSAndroidStorageLocationProvider
import com.gartanix.mswhiteboardsdk.filemanager.infrastructure.storage.MSAndroidStorageVolumeMonitor
import com.gartanix.mswhiteboardsdk.filemanager.infrastructure.storage.MSDocumentBulkFileOperationExecutor
import com.gartanix.mswhiteboardsdk.filemanager.infrastructure.storage.MSDocumentStorageDriver
import com.gartanix.mswhiteboardsdk.filemanager.infrastructure.storage.MSFileOperationRepository
import com.gartanix.mswhiteboardsdk.filemanager.infrastructure.storage.MSRawFileStorageDriver
import com.gartanix.mswhiteboardsdk.filemanager.infrastructure.storage.MSSafStorageDriver
import com.gartanix.mswhiteboardsdk.filemanager.infrastructure.storage.MSSharedPreferencesRecentLocationStore
import com.gartanix.mswhiteboardsdk.filemanager.infrastructure.storage.MSStorageDriverResolver
import com.gartanix.mswhiteboardsdk.filemanager.infrastructure.storage.MSStorageRepository
import com.gartanix.mswhiteboardsdk.filemanager.presentation.MSFileManagerViewModel

internal class MSFileManagerAndroidComponent(context: Context) {
    /**
     * Only the application context is kept, so this long-lived graph does not hold on to an
     * Activity passed in by the caller.
     */
    private val appContext = context.applicationContext
    private val adapter = MSSimpleStorageAdapter(appContext)
    /**
     * Both drivers wrap the same adapter, so file-scheme and content-URI documents share one set
     * of stream and reference conversions.
     */
    private val resolver = MSStorageDriverResolver(listOf<MSDocumentStorageDriver>(MSRawFileStorageDriver(adapter), MSSafStorageDriver(adapter)))
    private val locationProvider = MSAndroidStorageLocationProvider(appContext, resolver)
    private val repository = MSStorageRepository(locationProvider, resolver)
    private val operationRepository = MSFileOperationRepository(resolver, MSDocumentBulkFileOperationExecutor(adapter))
    /**
     * This one coordinator is the only path to the operation repository, and both the safe-write
     * and execute-operation use cases are built on it.
     */
    private val operationCoordinator = MSFileOperationCoordinator(operationRepository)
    private val core = MSFileManagerCoreComponent(repository)
    private val safeWriteFile = MSSafeWriteFileUseCase(operationCoordinator)

    /**
     * These three properties are visible to module callers as well as being passed into view
     * models.
     */
    val executeFileOperation = MSExecuteFileOperationUseCase(operationCoordinator)
    val volumeMonitor = MSAndroidStorageVolumeMonitor(appContext, locationProvider)
    val recentLocations = MSSharedPreferencesRecentLocationStore(appContext)
    /**
     * Must stay below volumeMonitor, because Kotlin property initializers run in declaration order
     * and a forward reference would not compile.
     */
    private val observeStorageLocations = MSObserveStorageLocationsUseCase(volumeMonitor)

    /**
     * Builds a new view model per request while injecting the shared use cases and stores created
     * above.
     */
    fun createViewModel(request: MSFileManagerRequest): MSFileManagerViewModel = MSFileManagerViewModel(
        request = request,
        listLocations = core.listStorageLocations,
        openDirectory = core.openDirectory,
        searchFiles = core.searchFiles,
        selectFile = core.selectFile,
        observeStorageLocations = observeStorageLocations,
        safeWriteFile = safeWriteFile,
        executeFileOperation = executeFileOperation,
        resolveFileReference = core.resolveFileReference,
        recentLocations = recentLocations,
    )
}
