/*
 * Checked operations for the storage layer, each carrying the MSFileOperationId that identifies
 * it; most of them mirror an MSFileOperationCommand, with that id added.
 */
package com.gartanix.mswhiteboardsdk.filemanager.domain.operation

import com.gartanix.mswhiteboardsdk.filemanager.domain.model.MSFileReference

/**
 * A checked file operation, with its id, as handed to the storage layer.
 */
sealed interface MSFileOperationRequest {
    val id: MSFileOperationId

    data class CreateFolder(
        override val id: MSFileOperationId,
        val parent: MSFileReference,
        val name: String
    ) : MSFileOperationRequest

    data class Rename(
        override val id: MSFileOperationId,
        val target: MSFileReference,
        val newName: String
    ) : MSFileOperationRequest

    data class Delete(
        override val id: MSFileOperationId,
        val targets: List<MSFileReference>
    ) : MSFileOperationRequest

    /**
     * Unlike the command, Copy and Move have no default policy here, so the policy must be decided
     * before the request is built.
     */
    data class Copy(
        override val id: MSFileOperationId,
        val sources: List<MSFileReference>,
        val destination: MSFileReference,
        val conflictPolicy: MSConflictPolicy
    ) : MSFileOperationRequest

    data class Move(
        override val id: MSFileOperationId,
        val sources: List<MSFileReference>,
        val destination: MSFileReference,
        val conflictPolicy: MSConflictPolicy
    ) : MSFileOperationRequest

    /**
     * Has no command counterpart; MSRawSafeWriteEngine writes content into directory under
     * fileName and applies conflictPolicy when the name is taken.
     */
    data class SafeWrite(
        override val id: MSFileOperationId,
        val directory: MSFileReference,
        val fileName: String,
        val content: MSFileWriteContent,
        val conflictPolicy: MSConflictPolicy
    ) : MSFileOperationRequest
}
