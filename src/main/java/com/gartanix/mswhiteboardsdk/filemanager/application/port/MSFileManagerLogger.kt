/*
 * Receives log events; errors go through logError, which pairs an event with an
 * MSFileManagerError.
 */
package com.gartanix.mswhiteboardsdk.filemanager.application.port

import com.gartanix.mswhiteboardsdk.filemanager.domain.error.MSFileManagerError

interface MSFileManagerLogger {
    fun log(event: MSFileManagerLogEvent)

    fun logError(event: MSFileManagerLogEvent, error: MSFileManagerError)
}
