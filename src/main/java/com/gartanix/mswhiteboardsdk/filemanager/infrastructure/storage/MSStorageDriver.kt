/*
 * Interface for one storage backend. A caller first asks supports whether the driver handles a
 * locator, then calls its other methods. Reads such as listing and search return Flows of
 * outcomes, so they can emit more than once. Folder creation, renaming and locator resolution are
 * suspend calls that return a single outcome. safeWrite reports its progress as a Flow of
 * operation states.
 */
package com.gartanix.mswhiteboardsdk.filemanager.infrastructure.storage

import com.gartanix.mswhiteboardsdk.filemanager.domain.error.MSFileManagerOutcome
import com.gartanix.mswhiteboardsdk.filemanager.domain.model.MSDirectorySnapshot
import com.gartanix.mswhiteboardsdk.filemanager.domain.model.MSFileEntry
import com.gartanix.mswhiteboardsdk.filemanager.domain.model.MSFileReference
import com.gartanix.mswhiteboardsdk.filemanager.domain.model.MSStorageLocator
import com.gartanix.mswhiteboardsdk.filemanager.domain.operation.MSFileOperationRequest
import com.gartanix.mswhiteboardsdk.filemanager.domain.operation.MSFileOperationState
import kotlinx.coroutines.flow.Flow

/** Driver responsible for one storage backend family. */
internal interface MSStorageDriver {
    /**
     * Callers use this as the only test for choosing a driver, so it must return true only for
     * locators that the rest of the interface can serve.
     */
    fun supports(locator: MSStorageLocator): Boolean

    suspend fun resolve(locator: MSStorageLocator): MSFileManagerOutcome<MSFileReference>

    fun listDirectory(
        directory: MSFileReference
    ): Flow<MSFileManagerOutcome<MSDirectorySnapshot>>

    fun search(
        directory: MSFileReference,
        query: String
    ): Flow<MSFileManagerOutcome<List<MSFileEntry>>>

    /**
     * Unlike the other calls, this emits operation states rather than outcomes, so failure is
     * shown as a state in the stream.
     */
    fun safeWrite(request: MSFileOperationRequest.SafeWrite): Flow<MSFileOperationState>

    suspend fun createFolder(
        parent: MSFileReference,
        name: String
    ): MSFileManagerOutcome<MSFileReference>

    suspend fun rename(
        target: MSFileReference,
        newName: String
    ): MSFileManagerOutcome<MSFileReference>
}
