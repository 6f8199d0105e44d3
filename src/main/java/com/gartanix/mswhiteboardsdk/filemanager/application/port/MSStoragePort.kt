/*
 * Defines the storage calls the file manager needs: listing locations, reading a directory,
 * resolving a locator, searching, creating folders and renaming. One-shot calls are suspend
 * functions returning MSFileManagerOutcome, while directory listing and search return a Flow of
 * outcomes, so an implementation can emit more than one result over time.
 */
package com.gartanix.mswhiteboardsdk.filemanager.application.port

import com.gartanix.mswhiteboardsdk.filemanager.domain.error.MSFileManagerOutcome
import com.gartanix.mswhiteboardsdk.filemanager.domain.model.MSDirectorySnapshot
import com.gartanix.mswhiteboardsdk.filemanager.domain.model.MSFileEntry
import com.gartanix.mswhiteboardsdk.filemanager.domain.model.MSFileReference
import com.gartanix.mswhiteboardsdk.filemanager.domain.model.MSStorageLocation
import com.gartanix.mswhiteboardsdk.filemanager.domain.model.MSStorageLocator
import kotlinx.coroutines.flow.Flow

/** Platform-neutral storage boundary. */
interface MSStoragePort {
    suspend fun listLocations(): MSFileManagerOutcome<List<MSStorageLocation>>

    fun listDirectory(directory: MSFileReference): Flow<MSFileManagerOutcome<MSDirectorySnapshot>>

    /** Resolves a locator back to a file reference. */
    suspend fun resolve(locator: MSStorageLocator): MSFileManagerOutcome<MSFileReference>

    /**
     * Search is scoped to one directory reference and yields lists of entries rather than a
     * directory snapshot.
     */
    fun search(
        directory: MSFileReference,
        query: String
    ): Flow<MSFileManagerOutcome<List<MSFileEntry>>>

    /**
     * The outcome carries an MSFileReference, so callers can keep working with the created folder.
     */
    suspend fun createFolder(
        parent: MSFileReference,
        name: String
    ): MSFileManagerOutcome<MSFileReference>

    suspend fun rename(
        target: MSFileReference,
        newName: String
    ): MSFileManagerOutcome<MSFileReference>
}
