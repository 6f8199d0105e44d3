/*
 * Serves the storage port by sending each call to the driver that owns the locator involved. Every
 * call except listLocations first asks the driver resolver for the driver. On failure it returns
 * that failure unchanged, and on success it delegates to the chosen driver. The Flow methods wrap
 * a failure in a single-emission flowOf, so collectors always get one stream type. The driver is
 * chosen when the method is called, not when the Flow is collected.
 */
package com.gartanix.mswhiteboardsdk.filemanager.infrastructure.storage

import com.gartanix.mswhiteboardsdk.filemanager.application.port.MSStoragePort
import com.gartanix.mswhiteboardsdk.filemanager.domain.error.MSFileManagerOutcome
import com.gartanix.mswhiteboardsdk.filemanager.domain.model.MSDirectorySnapshot
import com.gartanix.mswhiteboardsdk.filemanager.domain.model.MSFileEntry
import com.gartanix.mswhiteboardsdk.filemanager.domain.model.MSFileReference
import com.gartanix.mswhiteboardsdk.filemanager.domain.model.MSStorageLocation
import com.gartanix.mswhiteboardsdk.filemanager.domain.model.MSStorageLocator
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flowOf

/** Backend-neutral implementation of [MSStoragePort]. */
internal class MSStorageRepository(
    private val locationProvider: MSStorageLocationProvider,
    private val driverResolver: MSStorageDriverResolver
) : MSStoragePort {

    /**
     * Storage roots come from the location provider alone, and no driver is involved.
     */
    override suspend fun listLocations():
        MSFileManagerOutcome<List<MSStorageLocation>> {
        return locationProvider.listLocations()
    }

    override suspend fun resolve(
        locator: MSStorageLocator
    ): MSFileManagerOutcome<MSFileReference> {
        return when (val driver = driverResolver.resolve(locator)) {
            is MSFileManagerOutcome.Failure -> driver
            is MSFileManagerOutcome.Success -> driver.value.resolve(locator)
        }
    }

    override fun listDirectory(
        directory: MSFileReference
    ): Flow<MSFileManagerOutcome<MSDirectorySnapshot>> {
        // The directory reference's own locator decides the driver, so a reference built from
        // another backend's locator goes to that backend.
        return when (val driver = driverResolver.resolve(directory.locator)) {
            is MSFileManagerOutcome.Failure -> flowOf(driver)
            is MSFileManagerOutcome.Success -> driver.value.listDirectory(directory)
        }
    }

    override fun search(
        directory: MSFileReference,
        query: String
    ): Flow<MSFileManagerOutcome<List<MSFileEntry>>> {
        return when (val driver = driverResolver.resolve(directory.locator)) {
            is MSFileManagerOutcome.Failure -> flowOf(driver)
            is MSFileManagerOutcome.Success -> {
                // The query is trimmed before it reaches the driver, so "  notes " is searched as
                // "notes". Folder and rename names are passed through untrimmed.
                driver.value.search(directory, query.trim())
            }
        }
    }

    override suspend fun createFolder(
        parent: MSFileReference,
        name: String
    ): MSFileManagerOutcome<MSFileReference> {
        return when (val driver = driverResolver.resolve(parent.locator)) {
            is MSFileManagerOutcome.Failure -> driver
            is MSFileManagerOutcome.Success -> driver.value.createFolder(parent, name)
        }
    }

    override suspend fun rename(
        target: MSFileReference,
        newName: String
    ): MSFileManagerOutcome<MSFileReference> {
        return when (val driver = driverResolver.resolve(target.locator)) {
            is MSFileManagerOutcome.Failure -> driver
            is MSFileManagerOutcome.Success -> driver.value.rename(target, newName)
        }
    }
}
