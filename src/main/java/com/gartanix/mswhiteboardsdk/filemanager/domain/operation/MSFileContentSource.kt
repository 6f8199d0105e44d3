/*
 * Declares a suspending producer that pushes its bytes into a given sink and may throw
 * IOException.
 */
package com.gartanix.mswhiteboardsdk.filemanager.domain.operation

import java.io.IOException

interface MSFileContentSource {
    @Throws(IOException::class)
    suspend fun writeTo(sink: MSFileContentSink)
}
