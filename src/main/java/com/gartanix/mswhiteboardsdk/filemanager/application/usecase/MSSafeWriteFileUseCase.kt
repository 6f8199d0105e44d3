/*
 * Checks a write request against the directory's permissions and the file name rules, then passes
 * it to the operation port as a safe-write request. An operation id is drawn first, so every early
 * failure also carries an id. Such failures come back as a one-item flow holding a Failed state,
 * and the port is never called for them. The checks run in order: the directory must be writable,
 * the extension is normalized, and then the policy validates the normalized name.
 */
package com.gartanix.mswhiteboardsdk.filemanager.application.usecase

import com.gartanix.mswhiteboardsdk.filemanager.application.port.MSFileOperationPort
import com.gartanix.mswhiteboardsdk.filemanager.domain.error.MSFileManagerError
import com.gartanix.mswhiteboardsdk.filemanager.domain.error.MSFileManagerErrorCode
import com.gartanix.mswhiteboardsdk.filemanager.domain.operation.MSFileOperationId
import com.gartanix.mswhiteboardsdk.filemanager.domain.operation.MSFileOperationRequest
import com.gartanix.mswhiteboardsdk.filemanager.domain.operation.MSFileOperationState
import com.gartanix.mswhiteboardsdk.filemanager.domain.policy.MSFileNamePolicy
import com.gartanix.mswhiteboardsdk.filemanager.domain.policy.MSFileNameValidation

import java.util.UUID

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flowOf

public class MSSafeWriteFileUseCase(
    private val operationPort: MSFileOperationPort,
    private val fileNamePolicy: MSFileNamePolicy = MSFileNamePolicy(),
    private val idFactory: () -> MSFileOperationId = { MSFileOperationId("safe-write-${UUID.randomUUID()}") },
) {
    public operator fun invoke(request: MSSafeWriteFileRequest): Flow<MSFileOperationState> {
        val id = idFactory()
        if (!request.directory.isDirectory || !request.directory.canWrite) {
            return failure(id, MSFileManagerErrorCode.PERMISSION_DENIED)
        }
        val normalizedName = normalizeFileName(request.fileName, request.requiredExtension)
            ?: return failure(id, MSFileManagerErrorCode.INVALID_FILE_NAME)
        if (fileNamePolicy.validate(normalizedName) !is MSFileNameValidation.Valid) {
            return failure(id, MSFileManagerErrorCode.INVALID_FILE_NAME)
        }
        return operationPort.execute(
            MSFileOperationRequest.SafeWrite(
                id,
                request.directory,
                normalizedName,
                request.content,
                request.conflictPolicy,
            ),
        )
    }

    // Adds the required extension when the name has none. Keeps the name when its extension
    // matches, ignoring case. Returns null for a trailing dot or a different extension. For
    // example, "notes" with ".PNG" gives "notes.png", and "a.txt" with "png" gives null.
    private fun normalizeFileName(name: String, requiredExtension: String?): String? {
        if (name.endsWith('.')) return null
        val extension = requiredExtension?.trim()?.removePrefix(".")?.lowercase() ?: return name
        if (extension.isEmpty()) return name
        // Without a dot, the whole name has no extension, so the required one is appended.
        val currentExtension = name.substringAfterLast('.', missingDelimiterValue = "")
        return when {
            currentExtension.isEmpty() -> "$name.$extension"
            currentExtension.equals(extension, ignoreCase = true) -> name
            else -> null
        }
    }

    private fun failure(id: MSFileOperationId, code: MSFileManagerErrorCode): Flow<MSFileOperationState> {
        return flowOf(MSFileOperationState.Failed(id, MSFileManagerError(code)))
    }
}
