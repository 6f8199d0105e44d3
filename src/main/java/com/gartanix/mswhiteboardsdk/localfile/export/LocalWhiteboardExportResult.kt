/*
 * Outcomes of a local export: the written file with an optional source reference, Duplicate,
 * InvalidFileName, or a failure carrying its cause.
 */
package com.gartanix.mswhiteboardsdk.localfile.export

import com.gartanix.mswhiteboardsdk.filemanager.domain.model.MSFileReference
import java.io.File

sealed interface LocalWhiteboardExportResult {
    /** [sourceReference] is set for `.wb` saves only. */
    data class Success(
        val file: File,
        val sourceReference: MSFileReference? = null
    ) : LocalWhiteboardExportResult

    /**
     * Duplicate and InvalidFileName are objects, so compare them by identity or with is.
     */
    object Duplicate : LocalWhiteboardExportResult

    object InvalidFileName : LocalWhiteboardExportResult

    data class Failure(val cause: Throwable) : LocalWhiteboardExportResult
}
