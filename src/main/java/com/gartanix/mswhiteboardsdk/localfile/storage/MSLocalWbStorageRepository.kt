/*
 * Opens a read stream for a whiteboard document, first rejecting directory and unreadable
 * references. It then picks between a plain file path and a content URI, which is resolved through
 * the application's ContentResolver.
 */
package com.gartanix.mswhiteboardsdk.localfile.storage

import android.content.Context
import android.net.Uri

import com.gartanix.mswhiteboardsdk.filemanager.domain.model.MSFileReference
import com.gartanix.mswhiteboardsdk.filemanager.domain.model.MSStorageLocator

import java.io.File
import java.io.FileNotFoundException
import java.io.InputStream

class MSLocalWbStorageRepository(
    context: Context
) {
    /**
     * The application context is held so the repository does not keep the caller's context, such
     * as an Activity, alive.
     */
    private val appContext = context.applicationContext

    fun openInput(reference: MSFileReference): InputStream {
        require(!reference.isDirectory) { "A whiteboard document cannot be a directory" }
        check(reference.canRead) { "The selected whiteboard document is not readable" }
        // A null stream from the resolver becomes FileNotFoundException, so the caller gets a
        // stream to close or an exception.
        return when (val locator = reference.locator) {
            is MSStorageLocator.AbsolutePath -> File(locator.value).inputStream()
            is MSStorageLocator.ContentUri ->
                appContext.contentResolver.openInputStream(Uri.parse(locator.value))
                    ?: throw FileNotFoundException("Unable to open the selected whiteboard document")
        }
    }
}
