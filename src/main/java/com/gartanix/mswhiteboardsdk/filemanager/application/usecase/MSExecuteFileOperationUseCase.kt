/*
 * Validates file operation commands and turns them into MSFileOperationRequest objects for
 * MSFileOperationPort. Each invoke call draws a fresh id, then checks permissions, names,
 * selection size and folder nesting for that command kind. A failing check returns a one-element
 * Flow holding a Failed state, and the port is not called; otherwise the port's Flow is returned.
 * Copy and Move share createTransferRequest, and on null validationFailure repeats its checks to
 * pick the error code.
 */
package com.gartanix.mswhiteboardsdk.filemanager.application.usecase

import com.gartanix.mswhiteboardsdk.filemanager.application.command.MSFileOperationCommand
import com.gartanix.mswhiteboardsdk.filemanager.application.port.MSFileOperationPort
import com.gartanix.mswhiteboardsdk.filemanager.domain.error.MSFileManagerError
import com.gartanix.mswhiteboardsdk.filemanager.domain.error.MSFileManagerErrorCode
import com.gartanix.mswhiteboardsdk.filemanager.domain.model.MSFileReference
import com.gartanix.mswhiteboardsdk.filemanager.domain.operation.MSConflictPolicy
import com.gartanix.mswhiteboardsdk.filemanager.domain.operation.MSFileOperationId
import com.gartanix.mswhiteboardsdk.filemanager.domain.operation.MSFileOperationRequest
import com.gartanix.mswhiteboardsdk.filemanager.domain.operation.MSFileOperationState
import com.gartanix.mswhiteboardsdk.filemanager.domain.policy.MSFileNamePolicy
import com.gartanix.mswhiteboardsdk.filemanager.domain.policy.MSFileNameValidation
import com.gartanix.mswhiteboardsdk.filemanager.domain.policy.MSStorageRelationPolicy
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flowOf
import java.util.UUID

/**
 * A custom idFactory makes ids predictable; every command, even a rejected one, consumes one id.
 */
class MSExecuteFileOperationUseCase(
    private val operationPort: MSFileOperationPort,
    private val fileNamePolicy: MSFileNamePolicy = MSFileNamePolicy(),
    private val relationPolicy: MSStorageRelationPolicy = MSStorageRelationPolicy(),
    private val idFactory: () -> MSFileOperationId = {
        MSFileOperationId("file-operation-${UUID.randomUUID()}")
    }
) {
    suspend fun cancel(operationId: MSFileOperationId): Boolean =
        operationPort.cancel(operationId)

    // Checks run when invoke is called, not when the Flow is collected, since invoke is not
    // suspend.
    operator fun invoke(command: MSFileOperationCommand): Flow<MSFileOperationState> {
        val id = idFactory()

        val request = when (command) {
            is MSFileOperationCommand.CreateFolder -> {
                // Permission comes before the name, so a read-only parent with a bad name reports
                // PERMISSION_DENIED.
                if (!command.parent.canWrite) {
                    return failure(id, MSFileManagerErrorCode.PERMISSION_DENIED)
                }

                if (!isValidName(command.name)) {
                    return failure(id, MSFileManagerErrorCode.INVALID_FILE_NAME)
                }

                MSFileOperationRequest.CreateFolder(
                    id = id,
                    parent = command.parent,
                    name = command.name
                )
            }

            is MSFileOperationCommand.Rename -> {
                // Same order as CreateFolder: write access on the target itself, then the new
                // name.
                if (!command.target.canWrite) {
                    return failure(id, MSFileManagerErrorCode.PERMISSION_DENIED)
                }

                if (!isValidName(command.newName)) {
                    return failure(id, MSFileManagerErrorCode.INVALID_FILE_NAME)
                }

                MSFileOperationRequest.Rename(
                    id = id,
                    target = command.target,
                    newName = command.newName
                )
            }

            is MSFileOperationCommand.Delete -> {
                // An empty list fails first; the write check then covers every listed target,
                // duplicates included.
                if (command.targets.isEmpty()) {
                    return failure(id, MSFileManagerErrorCode.SELECTION_COUNT_INVALID)
                }

                if (command.targets.any { !it.canWrite }) {
                    return failure(id, MSFileManagerErrorCode.PERMISSION_DENIED)
                }

                // Deleting [x, x, y] sends two targets, x and y, in first-seen order.
                MSFileOperationRequest.Delete(
                    id = id,
                    targets = command.targets.distinctBy { it.stableId }
                )
            }

            is MSFileOperationCommand.Copy -> createTransferRequest(
                operationId = id,
                sources = command.sources,
                destination = command.destination,
                isMove = false,
                conflictPolicy = command.conflictPolicy
            ) ?: return validationFailure(
                id,
                command.sources,
                command.destination,
                false
            )

            is MSFileOperationCommand.Move -> createTransferRequest(
                operationId = id,
                sources = command.sources,
                destination = command.destination,
                isMove = true,
                conflictPolicy = command.conflictPolicy
            ) ?: return validationFailure(
                id,
                command.sources,
                command.destination,
                true
            )
        }

        return operationPort.execute(request)
    }

    // Returns null on any failed check, leaving the error code to validationFailure; a non-null
    // request carries deduplicated sources.
    private fun createTransferRequest(
        operationId: MSFileOperationId,
        sources: List<MSFileReference>,
        destination: MSFileReference,
        isMove: Boolean,
        conflictPolicy: MSConflictPolicy
    ): MSFileOperationRequest? {
        if (
            sources.isEmpty() ||
            !destination.isDirectory ||
            !destination.canWrite
        ) {
            return null
        }

        // Deduplicating first means each distinct source is checked once.
        val uniqueSources = sources.distinctBy { it.stableId }

        // Copy needs read access on each source; Move also needs write access.
        if (uniqueSources.any { source ->
                !source.canRead || (isMove && !source.canWrite)
            }
        ) {
            return null
        }

        // Copying folder A into A or into a folder inside A returns null here, which
        // validationFailure maps to TARGET_INSIDE_SOURCE; plain files skip this check.
        if (uniqueSources.any { source ->
                source.isDirectory &&
                    relationPolicy.isSameOrDescendant(
                        ancestor = source.locator,
                        candidate = destination.locator
                    )
            }
        ) {
            return null
        }

        return if (isMove) {
            MSFileOperationRequest.Move(operationId, uniqueSources, destination, conflictPolicy)
        } else {
            MSFileOperationRequest.Copy(operationId, uniqueSources, destination, conflictPolicy)
        }
    }

    // Re-runs the transfer checks in the same order on the raw sources; the first failing one
    // picks the code, so an unwritable destination reports PERMISSION_DENIED even if a source
    // folder also contains it.
    private fun validationFailure(
        operationId: MSFileOperationId,
        sources: List<MSFileReference>,
        destination: MSFileReference,
        isMove: Boolean
    ): Flow<MSFileOperationState> {
        val code = when {
            sources.isEmpty() -> MSFileManagerErrorCode.SELECTION_COUNT_INVALID
            // Both destination problems, not a directory or not writable, share PERMISSION_DENIED.
            !destination.isDirectory || !destination.canWrite -> {
                MSFileManagerErrorCode.PERMISSION_DENIED
            }

            sources.any { source ->
                !source.canRead || (isMove && !source.canWrite)
            } -> MSFileManagerErrorCode.PERMISSION_DENIED

            sources.any { source ->
                source.isDirectory &&
                    relationPolicy.isSameOrDescendant(
                        ancestor = source.locator,
                        candidate = destination.locator
                    )
            } -> MSFileManagerErrorCode.TARGET_INSIDE_SOURCE

            else -> MSFileManagerErrorCode.UNKNOWN
        }

        // The failure reuses the id drawn in invoke.
        return failure(operationId, code)
    }

    // Any result other than Valid counts as invalid, and its detail is reduced to
    // INVALID_FILE_NAME.
    private fun isValidName(name: String): Boolean =
        fileNamePolicy.validate(name) is MSFileNameValidation.Valid

    // Emits one Failed state, with an error built from the code alone, then completes.
    private fun failure(
        operationId: MSFileOperationId,
        code: MSFileManagerErrorCode
    ): Flow<MSFileOperationState> =
        flowOf(
            MSFileOperationState.Failed(
                id = operationId,
                error = MSFileManagerError(code)
            )
        )
}
