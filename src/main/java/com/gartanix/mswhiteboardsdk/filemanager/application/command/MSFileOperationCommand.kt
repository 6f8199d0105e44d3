/*
 * User requests before their checks, one class per operation; each matches the
 * MSFileOperationRequest of the same name, which also carries an operation id.
 */
package com.gartanix.mswhiteboardsdk.filemanager.application.command

import com.gartanix.mswhiteboardsdk.filemanager.domain.model.MSFileReference
import com.gartanix.mswhiteboardsdk.filemanager.domain.operation.MSConflictPolicy

/**
 * A file operation the user asked for, before its checks; MSExecuteFileOperationUseCase turns it
 * into an MSFileOperationRequest.
 */
sealed interface MSFileOperationCommand {
    data class CreateFolder(val parent: MSFileReference, val name: String) : MSFileOperationCommand

    data class Rename(val target: MSFileReference, val newName: String) : MSFileOperationCommand

    data class Delete(val targets: List<MSFileReference>) : MSFileOperationCommand

    /**
     * When no policy is given, Copy and Move use ASK.
     */
    data class Copy(
        val sources: List<MSFileReference>,
        val destination: MSFileReference,
        val conflictPolicy: MSConflictPolicy = MSConflictPolicy.ASK
    ) : MSFileOperationCommand

    data class Move(
        val sources: List<MSFileReference>,
        val destination: MSFileReference,
        val conflictPolicy: MSConflictPolicy = MSConflictPolicy.ASK
    ) : MSFileOperationCommand
}
