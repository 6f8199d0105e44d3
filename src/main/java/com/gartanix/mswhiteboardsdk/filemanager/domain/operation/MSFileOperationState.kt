/*
 * Describes the lifecycle of one file operation as a closed set of states, each carrying the
 * operation's id; running adds progress, success adds result references, and failure adds an
 * error.
 */
package com.gartanix.mswhiteboardsdk.filemanager.domain.operation

import com.gartanix.mswhiteboardsdk.filemanager.domain.error.MSFileManagerError
import com.gartanix.mswhiteboardsdk.filemanager.domain.model.MSFileReference

sealed interface MSFileOperationState {
    val id: MSFileOperationId

    data class Pending(
        override val id: MSFileOperationId
    ) : MSFileOperationState

    data class Running(
        override val id: MSFileOperationId,
        val progress: MSFileOperationProgress
    ) : MSFileOperationState

    /**
     * When only result is given, results defaults to a one-element list holding it, or to an empty
     * list if result is null.
     */
    data class Succeeded(
        override val id: MSFileOperationId,
        val result: MSFileReference? = null,
        val results: List<MSFileReference> = result?.let(::listOf).orEmpty()
    ) : MSFileOperationState

    data class Failed(
        override val id: MSFileOperationId,
        val error: MSFileManagerError,
        val completedResults: List<MSFileReference> = emptyList()
    ) : MSFileOperationState

    data class Canceled(
        override val id: MSFileOperationId
    ) : MSFileOperationState
}
