/*
 * Resolves file locations given as absolute filesystem paths. It accepts only AbsolutePath
 * locators, wraps the path in a java.io.File and turns it into a DocumentFile through the adapter
 * handed to the base driver. Safe writes go to a new MSRawSafeWriteExecutor built on that same
 * adapter for each request.
 */
package com.gartanix.mswhiteboardsdk.filemanager.infrastructure.storage

import androidx.documentfile.provider.DocumentFile
import com.gartanix.mswhiteboardsdk.filemanager.domain.error.MSFileManagerError
import com.gartanix.mswhiteboardsdk.filemanager.domain.error.MSFileManagerErrorCode
import com.gartanix.mswhiteboardsdk.filemanager.domain.error.MSFileManagerOutcome
import com.gartanix.mswhiteboardsdk.filemanager.domain.model.MSStorageLocator
import com.gartanix.mswhiteboardsdk.filemanager.domain.operation.MSFileOperationRequest
import com.gartanix.mswhiteboardsdk.filemanager.domain.operation.MSFileOperationState
import com.gartanix.mswhiteboardsdk.filemanager.infrastructure.simplestorage.MSSimpleStorageAdapter
import java.io.File
import kotlinx.coroutines.flow.Flow

internal class MSRawFileStorageDriver(
    adapter: MSSimpleStorageAdapter
) : MSDocumentStorageDriver(adapter) {

    override fun supports(locator: MSStorageLocator): Boolean {
        return locator is MSStorageLocator.AbsolutePath
    }

    override fun resolveDocument(
        locator: MSStorageLocator
    ): MSFileManagerOutcome<DocumentFile> {
        // Any other locator kind returns a PROVIDER_UNAVAILABLE failure instead of throwing, so a
        // caller that skips supports() still gets an outcome.
        if (locator !is MSStorageLocator.AbsolutePath) {
            return MSFileManagerOutcome.Failure(
                MSFileManagerError(MSFileManagerErrorCode.PROVIDER_UNAVAILABLE)
            )
        }
        return adapter.fromFile(File(locator.value))
    }

    override fun safeWrite(
        request: MSFileOperationRequest.SafeWrite
    ): Flow<MSFileOperationState> {
        return MSRawSafeWriteExecutor(adapter).execute(request)
    }
}
