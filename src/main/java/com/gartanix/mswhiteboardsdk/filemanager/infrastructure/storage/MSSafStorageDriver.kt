/*
 * Resolves locators given as content URIs into DocumentFile objects through the shared adapter.
 * Every other locator kind is rejected with a PROVIDER_UNAVAILABLE failure.
 */
package com.gartanix.mswhiteboardsdk.filemanager.infrastructure.storage

import androidx.documentfile.provider.DocumentFile
import com.gartanix.mswhiteboardsdk.filemanager.domain.error.MSFileManagerError
import com.gartanix.mswhiteboardsdk.filemanager.domain.error.MSFileManagerErrorCode
import com.gartanix.mswhiteboardsdk.filemanager.domain.error.MSFileManagerOutcome
import com.gartanix.mswhiteboardsdk.filemanager.domain.model.MSStorageLocator
import com.gartanix.mswhiteboardsdk.filemanager.infrastructure.simplestorage.MSSimpleStorageAdapter

internal class MSSafStorageDriver(
    adapter: MSSimpleStorageAdapter
) : MSDocumentStorageDriver(adapter) {

    override fun supports(locator: MSStorageLocator): Boolean {
        return locator is MSStorageLocator.ContentUri
    }

    override fun resolveDocument(
        locator: MSStorageLocator
    ): MSFileManagerOutcome<DocumentFile> {
        // This repeats the supports() check, so a wrong locator gives a failure outcome instead of
        // a failed cast.
        if (locator !is MSStorageLocator.ContentUri) {
            return MSFileManagerOutcome.Failure(
                MSFileManagerError(MSFileManagerErrorCode.PROVIDER_UNAVAILABLE)
            )
        }
        return adapter.fromContentUri(locator.value)
    }
}
