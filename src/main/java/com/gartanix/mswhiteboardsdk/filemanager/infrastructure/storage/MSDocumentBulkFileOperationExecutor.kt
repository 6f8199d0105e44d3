/*
 * Runs bulk delete, copy and move on DocumentFile trees as cold flows on the IO dispatcher. Each
 * flow emits Pending, then Running progress, then one Succeeded or Failed state. Copy and move
 * both go through transfer, which resolves references through the adapter and writes each source
 * with copyInto and copyContents. Every error is raised as OperationFailure by fail or unwrap,
 * caught once per flow, and turned by failed into a Failed state carrying the items finished so
 * far. Cancellation is rethrown, never reported.
 */
package com.gartanix.mswhiteboardsdk.filemanager.infrastructure.storage

import androidx.documentfile.provider.DocumentFile
import com.gartanix.mswhiteboardsdk.filemanager.domain.error.MSFileManagerError
import com.gartanix.mswhiteboardsdk.filemanager.domain.error.MSFileManagerErrorCode
import com.gartanix.mswhiteboardsdk.filemanager.domain.error.MSFileManagerOutcome
import com.gartanix.mswhiteboardsdk.filemanager.domain.model.MSFileReference
import com.gartanix.mswhiteboardsdk.filemanager.domain.operation.MSConflictPolicy
import com.gartanix.mswhiteboardsdk.filemanager.domain.operation.MSFileOperationProgress
import com.gartanix.mswhiteboardsdk.filemanager.domain.operation.MSFileOperationRequest
import com.gartanix.mswhiteboardsdk.filemanager.domain.operation.MSFileOperationState
import com.gartanix.mswhiteboardsdk.filemanager.infrastructure.simplestorage.MSSimpleStorageAdapter
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn

/**
 * Keeps no state between calls. Each returned flow holds its own completed list and counters, so
 * collecting the same flow twice runs the whole operation again.
 */
internal class MSDocumentBulkFileOperationExecutor(
    private val adapter: MSSimpleStorageAdapter,
) : MSBulkFileOperationExecutor {

    /**
     * Deletes targets in order and stops at the first failure. Progress counts items only: bytes
     * stay 0 and totalBytes null.
     */
    override fun delete(request: MSFileOperationRequest.Delete): Flow<MSFileOperationState> = flow {
        emit(MSFileOperationState.Pending(request.id))
        // Records each deleted target so that a later failure can report which ones are already
        // gone.
        val completed = mutableListOf<MSFileReference>()
        try {
            request.targets.forEachIndexed { index, target ->
                val document = resolve(target)
                // With targets A, B and C, if B fails then completed is [A], and failed turns the
                // error into PARTIAL_SUCCESS.
                if (!document.delete()) fail(MSFileManagerErrorCode.WRITE_FAILED)
                completed += target
                emit(MSFileOperationState.Running(
                    request.id,
                    MSFileOperationProgress(
                        processedBytes = 0L,
                        totalBytes = null,
                        processedItems = index + 1,
                        totalItems = request.targets.size,
                        currentFileName = target.displayName,
                    ),
                ))
            }
            emit(MSFileOperationState.Succeeded(request.id, results = completed))
        } catch (cause: CancellationException) {
            throw cause
        } catch (failure: OperationFailure) {
            emit(failed(request, failure.error, completed))
        } catch (throwable: Throwable) {
            emit(
                failed(
                    request,
                    MSStorageErrorMapper.map(throwable, MSFileManagerErrorCode.WRITE_FAILED),
                    completed,
                ),
            )
        }
    }.flowOn(Dispatchers.IO)

    /**
     * Copy and move differ only in deleteSources.
     */
    override fun copy(request: MSFileOperationRequest.Copy): Flow<MSFileOperationState> =
        transfer(request, request.sources, request.destination, request.conflictPolicy, deleteSources = false)

    override fun move(request: MSFileOperationRequest.Move): Flow<MSFileOperationState> =
        transfer(request, request.sources, request.destination, request.conflictPolicy, deleteSources = true)

    private fun transfer(
        request: MSFileOperationRequest,
        sources: List<MSFileReference>,
        destination: MSFileReference,
        conflictPolicy: MSConflictPolicy,
        deleteSources: Boolean,
    ): Flow<MSFileOperationState> = flow {
        emit(MSFileOperationState.Pending(request.id))
        val completed = mutableListOf<MSFileReference>()
        var processedBytes = 0L
        // Set only when every source has a size. With sizes 100 and null, the sum is 100 but only
        // 1 of 2 is known, so totalBytes is null.
        val totalBytes = sources.mapNotNull(MSFileReference::size).sum()
            .takeIf { sources.mapNotNull(MSFileReference::size).size == sources.size }
        try {
            val destinationDocument = resolve(destination)
            // Checked before any source is touched, so a bad destination fails with nothing
            // completed.
            if (!destinationDocument.isDirectory || !destinationDocument.canWrite()) {
                fail(MSFileManagerErrorCode.PERMISSION_DENIED)
            }
            sources.forEachIndexed { index, sourceReference ->
                val source = resolve(sourceReference)
                // Byte-level updates report processedItems as index, because the current item is
                // not finished yet.
                val copied = copyInto(source, destinationDocument, destination, conflictPolicy) { delta ->
                    processedBytes += delta
                    emit(MSFileOperationState.Running(
                        request.id,
                        MSFileOperationProgress(
                            processedBytes = processedBytes,
                            totalBytes = totalBytes,
                            processedItems = index,
                            totalItems = sources.size,
                            currentFileName = sourceReference.displayName,
                        ),
                    ))
                }
                // Stores the destination reference, which is the existing file when the conflict
                // was skipped.
                completed += copied.reference
                // Only a move that actually wrote a copy deletes its source. If that delete fails,
                // the copy is already recorded and the error is PARTIAL_SUCCESS.
                if (deleteSources && !copied.skipped && !source.delete()) {
                    fail(MSFileManagerErrorCode.PARTIAL_SUCCESS)
                }
                emit(MSFileOperationState.Running(
                    request.id,
                    MSFileOperationProgress(
                        processedBytes = processedBytes,
                        totalBytes = totalBytes,
                        processedItems = index + 1,
                        totalItems = sources.size,
                        currentFileName = sourceReference.displayName,
                    ),
                ))
            }
            emit(MSFileOperationState.Succeeded(request.id, results = completed))
        } catch (cause: CancellationException) {
            throw cause
        } catch (failure: OperationFailure) {
            emit(failed(request, failure.error, completed))
        } catch (throwable: Throwable) {
            emit(
                failed(
                    request,
                    MSStorageErrorMapper.map(throwable, MSFileManagerErrorCode.WRITE_FAILED),
                    completed,
                ),
            )
        }
    }.flowOn(Dispatchers.IO)

    /**
     * Applies the conflict policy when the name already exists. ASK fails with
     * FILE_ALREADY_EXISTS. SKIP returns the existing file. CREATE_NEW picks a numbered name.
     * REPLACE swaps through a backup.
     */
    private suspend fun copyInto(
        source: DocumentFile,
        destination: DocumentFile,
        destinationReference: MSFileReference,
        conflictPolicy: MSConflictPolicy,
        onBytes: suspend (Long) -> Unit,
    ): CopyResult {
        // A source without a name cannot be matched or copied, so it counts as a read failure.
        val sourceName = source.name ?: fail(MSFileManagerErrorCode.READ_FAILED)
        val existing = destination.findFile(sourceName)
        if (existing != null && conflictPolicy == MSConflictPolicy.ASK) {
            fail(MSFileManagerErrorCode.FILE_ALREADY_EXISTS)
        }
        if (existing != null && conflictPolicy == MSConflictPolicy.SKIP) {
            return CopyResult(reference(existing, destinationReference), skipped = true)
        }
        val finalName =
            if (existing != null && conflictPolicy == MSConflictPolicy.CREATE_NEW)
                nextAvailableName(destination, sourceName)
            else sourceName
        // Write into a temporary sibling first and rename it into place only once the copy is complete.
        val temp = createLike(destination, source, ".ms_tmp_${UUID.randomUUID()}_$finalName")
        // Stays false until the final rename succeeds. The finally block then removes the
        // temporary after any throw, including cancellation raised inside onBytes.
        var committed = false
        try {
            copyContents(source, temp, onBytes)
            val final =
                if (existing != null && conflictPolicy == MSConflictPolicy.REPLACE) {
                    replace(existing, temp, finalName)
                } else {
                    // A failed rename leaves committed false, so the temporary is deleted.
                    if (!temp.renameTo(finalName)) fail(MSFileManagerErrorCode.WRITE_FAILED)
                    temp
                }
            committed = true
            return CopyResult(reference(final, destinationReference), skipped = false)
        } finally {
            if (!committed) runCatching { temp.delete() }
        }
    }

    /**
     * Copies recursively. A directory gets each child recreated under target and copied in turn. A
     * file is streamed in BUFFER_SIZE chunks, reporting each chunk's byte count.
     */
    private suspend fun copyContents(
        source: DocumentFile,
        target: DocumentFile,
        onBytes: suspend (Long) -> Unit,
    ) {
        if (source.isDirectory) {
            source.listFiles().forEach { child ->
                val childName = child.name ?: fail(MSFileManagerErrorCode.READ_FAILED)
                // Skips only this child, so internal artifacts such as other copies' temporaries
                // are never duplicated.
                if (MSInternalFileArtifactPolicy.isInternal(childName)) return@forEach
                val childTarget = createLike(target, child, childName)
                copyContents(child, childTarget, onBytes)
            }
            return
        }
        // Both streams are closed by use even when a read, write or onBytes call throws.
        unwrap(adapter.openInputStream(source)).use { input ->
            unwrap(adapter.openOutputStream(target)).use { output ->
                val buffer = ByteArray(BUFFER_SIZE)
                while (true) {
                    val read = input.read(buffer)
                    if (read < 0) break
                    output.write(buffer, 0, read)
                    onBytes(read.toLong())
                }
                output.flush()
            }
        }
        // Compared only when both lengths are non-negative. If the source reports 1000 and the
        // target 900, the copy fails with WRITE_FAILED.
        if (source.length() >= 0 && target.length() >= 0 && source.length() != target.length()) {
            fail(MSFileManagerErrorCode.WRITE_FAILED)
        }
    }

    /**
     * Mirrors the source's kind. A file takes the source's MIME type, or the adapter's guess from
     * the name, and a null result from the provider becomes WRITE_FAILED.
     */
    private fun createLike(parent: DocumentFile, source: DocumentFile, name: String): DocumentFile =
        if (source.isDirectory) {
            parent.createDirectory(name)
        } else {
            parent.createFile(source.type ?: adapter.mimeTypeForName(name), name)
        } ?: fail(MSFileManagerErrorCode.WRITE_FAILED)

    // Moves the existing file aside as a backup, then puts the new one in place; restores the backup on failure.
    private fun replace(
        existing: DocumentFile,
        temp: DocumentFile,
        finalName: String,
    ): DocumentFile {
        val backupName = ".ms_backup_${UUID.randomUUID()}_$finalName"
        // If this rename fails, nothing has changed yet and the temporary is removed by the
        // caller.
        if (!existing.renameTo(backupName)) fail(MSFileManagerErrorCode.WRITE_FAILED)
        if (temp.renameTo(finalName)) {
            // The backup delete is best-effort: leftover backups do not fail an otherwise finished
            // copy.
            runCatching { existing.delete() }
            return temp
        }
        // Tries to restore the original name before reporting the failure.
        runCatching { existing.renameTo(finalName) }
        fail(MSFileManagerErrorCode.WRITE_FAILED)
    }

    /**
     * Counts up from 1 until the name is free. "report.pdf" becomes "report (1).pdf", then "report
     * (2).pdf". "notes" becomes "notes (1)". "a.tar.gz" becomes "a.tar (1).gz", since only the
     * last dot splits.
     */
    private fun nextAvailableName(directory: DocumentFile, requestedName: String): String {
        val extension = requestedName.substringAfterLast('.', "")
        val stem = if (extension.isEmpty()) requestedName else requestedName.dropLast(extension.length + 1)
        var index = 1
        while (true) {
            val candidate = if (extension.isEmpty()) "$stem ($index)" else "$stem ($index).$extension"
            if (directory.findFile(candidate) == null) return candidate
            index += 1
        }
    }

    private fun resolve(reference: MSFileReference): DocumentFile =
        unwrap(adapter.resolveDocument(reference.locator))

    private fun reference(
        document: DocumentFile,
        destination: MSFileReference,
    ): MSFileReference = unwrap(adapter.toReference(document, destination.storageLocationId))

    /**
     * Turns adapter outcomes into OperationFailure so the flow's one catch handles adapter errors
     * and local checks alike.
     */
    private fun <T> unwrap(outcome: MSFileManagerOutcome<T>): T = when (outcome) {
        is MSFileManagerOutcome.Success -> outcome.value
        is MSFileManagerOutcome.Failure -> throw OperationFailure(outcome.error)
    }

    /**
     * Returns Nothing, so it can end an elvis expression or a branch.
     */
    private fun fail(code: MSFileManagerErrorCode): Nothing =
        throw OperationFailure(MSFileManagerError(code))

    private fun failed(
        request: MSFileOperationRequest,
        error: MSFileManagerError,
        completed: List<MSFileReference>,
    ): MSFileOperationState.Failed {
        // When something already finished, the code becomes PARTIAL_SUCCESS but keeps the message
        // and cause. For example, 2 of 5 done and READ_FAILED yields PARTIAL_SUCCESS with
        // READ_FAILED's message. With nothing done, the error passes unchanged.
        val terminalError = if (completed.isNotEmpty() && error.code != MSFileManagerErrorCode.PARTIAL_SUCCESS)
            MSFileManagerError(
                MSFileManagerErrorCode.PARTIAL_SUCCESS,
                message = error.message,
                cause = error.cause,
            )
        else error
        return MSFileOperationState.Failed(request.id, terminalError, completed)
    }

    /**
     * skipped tells transfer not to delete the source of a skipped move.
     */
    private data class CopyResult(val reference: MSFileReference, val skipped: Boolean)

    /**
     * Carries the domain error through the stack until the flow's catch turns it into a Failed
     * state.
     */
    private class OperationFailure(val error: MSFileManagerError) : RuntimeException(error.message)

    private companion object {
        /**
         * 65536 bytes per read, and one progress update per chunk.
         */
        const val BUFFER_SIZE = 64 * 1024
    }
}
