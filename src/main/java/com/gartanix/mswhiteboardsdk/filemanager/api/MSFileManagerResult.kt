/*
 * The possible outcomes: picked files, a written file, an error, or a close with nothing chosen.
 */
package com.gartanix.mswhiteboardsdk.filemanager.api

import com.gartanix.mswhiteboardsdk.filemanager.domain.error.MSFileManagerError
import com.gartanix.mswhiteboardsdk.filemanager.domain.model.MSFileReference

/**
 * What the file manager dialog hands back to its caller when it closes.
 */
sealed interface MSFileManagerResult {
    data class Selected(val files: List<MSFileReference>) : MSFileManagerResult

    data class Saved(val file: MSFileReference) : MSFileManagerResult

    data class Failed(val error: MSFileManagerError) : MSFileManagerResult

    object Canceled : MSFileManagerResult
}
