/*
 * Writes a file's bytes into a hidden temporary document inside a storage-access directory, then
 * gives it its final name. It reports progress as a flow of operation states. execute wraps
 * perform in a channel flow: it emits Pending, runs perform on the IO dispatcher, turns each byte
 * count into a Running state, and ends with Failed or Succeeded before closing. perform resolves
 * the directory, picks the target name from the conflict policy, streams and length-checks the
 * content, then hands the temporary document to commitNew or replaceExisting. Unless one of those
 * commits succeeds, the temporary document is deleted on the way out.
 */
package com.gartanix.mswhiteboardsdk.filemanager.infrastructure.storage

import androidx.documentfile.provider.DocumentFile

import com.gartanix.mswhiteboardsdk.filemanager.domain.error.MSFileManagerError
import com.gartanix.mswhiteboardsdk.filemanager.domain.error.MSFileManagerErrorCode
import com.gartanix.mswhiteboardsdk.filemanager.domain.error.MSFileManagerOutcome
import com.gartanix.mswhiteboardsdk.filemanager.domain.model.MSFileReference
import com.gartanix.mswhiteboardsdk.filemanager.domain.model.MSStorageLocator
import com.gartanix.mswhiteboardsdk.filemanager.domain.operation.MSConflictPolicy
import com.gartanix.mswhiteboardsdk.filemanager.domain.operation.MSFileContentSink
import com.gartanix.mswhiteboardsdk.filemanager.domain.operation.MSFileOperationProgress
import com.gartanix.mswhiteboardsdk.filemanager.domain.operation.MSFileOperationRequest
import com.gartanix.mswhiteboardsdk.filemanager.domain.operation.MSFileOperationState
import com.gartanix.mswhiteboardsdk.filemanager.infrastructure.simplestorage.MSSimpleStorageAdapter

import java.util.UUID
import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.channelFlow

/**
 * Writes to a temporary document, commits it by rename, then applies the replacement policy.
 *
 * The original target is removed only after the final name has been confirmed. A commit failure
 * keeps the original target unchanged and removes the temporary document.
 */
internal class MSDocumentSafeWriteExecutor(
    private val adapter: MSSimpleStorageAdapter,
    private val resolveDocument: (MSStorageLocator) -> MSFileManagerOutcome<DocumentFile>,
    private val artifactCleaner: MSDocumentFileArtifactCleaner = MSDocumentFileArtifactCleaner()
) {
    fun execute(request: MSFileOperationRequest.SafeWrite): Flow<MSFileOperationState> = channelFlow {
        send(MSFileOperationState.Pending(id = request.id))
        // The work runs in a child coroutine so that awaitClose can cancel it when the collector
        // stops listening.
        val worker = launch(Dispatchers.IO) {
            // The progress callback is not suspending, so trySend is used. If the channel buffer
            // is full, that Running update is dropped and the write is not held up.
            val outcome = perform(request) { processed ->
                trySend(
                    MSFileOperationState.Running(
                        id = request.id,
                        progress = MSFileOperationProgress(
                            processedBytes = processed,
                            totalBytes = request.content.expectedBytes,
                            processedItems = 0,
                            totalItems = 1,
                            currentFileName = request.fileName
                        )
                    )
                )
            }
            when (outcome) {
                is MSFileManagerOutcome.Failure -> send(
                    MSFileOperationState.Failed(
                        id = request.id,
                        error = outcome.error
                    )
                )

                is MSFileManagerOutcome.Success -> send(
                    MSFileOperationState.Succeeded(
                        id = request.id,
                        result = outcome.value
                    )
                )
            }
            // Closing the channel after the terminal state ends the flow. Without it, awaitClose
            // would keep the flow open.
            close()
        }
        awaitClose { worker.cancel() }
    }

    internal suspend fun perform(
        request: MSFileOperationRequest.SafeWrite,
        onProgress: (Long) -> Unit
    ): MSFileManagerOutcome<MSFileReference> = withContext(Dispatchers.IO) {
        // A resolution failure is returned as it is, and nothing in storage is touched.
        val directory = when (val resolved = resolveDocument(request.directory.locator)) {
            is MSFileManagerOutcome.Failure -> return@withContext resolved
            is MSFileManagerOutcome.Success -> resolved.value
        }
        // The directory is checked before any cleanup or writing, so a read-only or non-directory
        // locator fails with nothing changed.
        if (!directory.isDirectory || !directory.canWrite()) {
            return@withContext failure(MSFileManagerErrorCode.PERMISSION_DENIED)
        }
        artifactCleaner.clean(directory)
        // A failing lookup is mapped with READ_FAILED as its fallback code, while failures after
        // this point fall back to WRITE_FAILED.
        val existingResult = runCatching { directory.findFile(request.fileName) }
        existingResult.exceptionOrNull()?.let { error ->
            return@withContext MSFileManagerOutcome.Failure(
                MSStorageErrorMapper.map(error, MSFileManagerErrorCode.READ_FAILED)
            )
        }
        val existing = existingResult.getOrNull()
        // For example, an existing "notes.txt" under CREATE_NEW becomes "notes (1).txt" or the
        // next free number. SKIP returns the existing file without writing. ASK, or a directory of
        // the same name, fails. Any other policy keeps the requested name.
        val targetName = when {
            existing == null -> request.fileName
            existing.isDirectory -> return@withContext failure(MSFileManagerErrorCode.FILE_ALREADY_EXISTS)
            request.conflictPolicy == MSConflictPolicy.ASK ->
                return@withContext failure(MSFileManagerErrorCode.FILE_ALREADY_EXISTS)
            request.conflictPolicy == MSConflictPolicy.SKIP ->
                return@withContext adapter.toReference(existing, request.directory.storageLocationId)
            request.conflictPolicy == MSConflictPolicy.CREATE_NEW -> nextAvailableName(directory, request.fileName)
            else -> request.fileName
        }
        // These variables sit outside the try so the finally block can see whether a temporary
        // document exists and whether it was committed.
        var temporary: DocumentFile? = null
        var committed = false
        try {
            // The random UUID keeps the temporary name apart from the target and from other writes
            // to the same directory.
            val tempName = ".ms_tmp_${UUID.randomUUID()}_$targetName"
            // If no MIME type is given, one is taken from the target name. A null from createFile
            // means there is nothing for the finally block to delete.
            temporary = directory.createFile(request.content.mimeType ?: adapter.mimeTypeForName(targetName), tempName)
                ?: return@withContext failure(MSFileManagerErrorCode.WRITE_FAILED)
            val output = when (val opened = adapter.openOutputStream(temporary)) {
                is MSFileManagerOutcome.Failure -> return@withContext opened
                is MSFileManagerOutcome.Success -> opened.value
            }
            var written = 0L
            // use closes the stream even when the source or the sink throws.
            output.use { stream ->
                request.content.source.writeTo(object : MSFileContentSink {
                    override suspend fun write(bytes: ByteArray, offset: Int, length: Int) {
                        // The sum is computed in Long so that a large offset plus length cannot
                        // overflow Int. For example, offset 10 and length 5 on a 12-byte array
                        // gives 15 > 12, and the call fails.
                        require(offset >= 0 && length >= 0 && offset.toLong() + length <= bytes.size.toLong()) {
                            "Content source supplied an invalid byte range"
                        }
                        stream.write(bytes, offset, length)
                        // written is a running total, so onProgress always receives the cumulative
                        // byte count.
                        written += length
                        onProgress(written)
                    }
                })
                stream.flush()
            }
            // A length mismatch fails before any rename. The original target stays as it was, and
            // the temporary document is deleted in the finally block.
            request.content.expectedBytes?.let { expected ->
                if (expected != written) return@withContext failure(MSFileManagerErrorCode.WRITE_FAILED)
            }
            // Only REPLACE over an existing file goes through the backup swap. A new file, or a
            // CREATE_NEW name, is committed by a single rename.
            val result = when {
                existing != null && request.conflictPolicy == MSConflictPolicy.REPLACE ->
                    replaceExisting(existing, temporary, targetName)
                else -> commitNew(temporary, targetName)
            }
            return@withContext when (result) {
                is MSFileManagerOutcome.Failure -> result
                is MSFileManagerOutcome.Success -> {
                    // This is the only place committed becomes true, so the renamed document
                    // survives the finally block.
                    committed = true
                    adapter.toReference(result.value, request.directory.storageLocationId)
                }
            }
        } catch (expected: CancellationException) {
            // Cancellation is rethrown so the coroutine stops normally. The finally block still
            // removes the temporary document.
            throw expected
        } catch (error: Throwable) {
            MSFileManagerOutcome.Failure(MSStorageErrorMapper.map(error, MSFileManagerErrorCode.WRITE_FAILED))
        } finally {
            // runCatching keeps a failed delete from replacing the outcome or the exception
            // already in flight.
            if (!committed) runCatching { temporary?.delete() }
        }
    }

    private fun commitNew(temporary: DocumentFile, targetName: String): MSFileManagerOutcome<DocumentFile> =
        runCatching {
            // check turns a false return from renameTo into an exception, which the fold maps to a
            // failure with WRITE_FAILED as the fallback code.
            check(temporary.renameTo(targetName)) { "Provider failed to commit temporary file" }
            temporary
        }.fold(
            onSuccess = { MSFileManagerOutcome.Success(it) },
            onFailure = { MSFileManagerOutcome.Failure(MSStorageErrorMapper.map(it, MSFileManagerErrorCode.WRITE_FAILED)) }
        )

    private fun replaceExisting(
        existing: DocumentFile,
        temporary: DocumentFile,
        targetName: String
    ): MSFileManagerOutcome<DocumentFile> {
        val backupName = ".ms_backup_${UUID.randomUUID()}_$targetName"
        // Step one moves the original aside. If this rename fails, nothing has changed yet.
        if (runCatching { existing.renameTo(backupName) }.getOrDefault(false).not()) {
            return failure(MSFileManagerErrorCode.WRITE_FAILED)
        }
        val committed = runCatching { temporary.renameTo(targetName) }.getOrDefault(false)
        if (!committed) {
            // The original is given its name back. The result of this rename is ignored, and the
            // failure is reported either way.
            runCatching { existing.renameTo(targetName) }
            return failure(MSFileManagerErrorCode.WRITE_FAILED)
        }
        // The new document is already in place here, so success is returned even if deleting the
        // backup fails.
        runCatching { existing.delete() }
        return MSFileManagerOutcome.Success(temporary)
    }

    private fun nextAvailableName(directory: DocumentFile, requestedName: String): String {
        // For "report.pdf", the extension is "pdf" and the base is "report", giving "report
        // (1).pdf", "report (2).pdf" and so on. "README" has no dot and gives "README (1)".
        val extension = requestedName.substringAfterLast('.', "")
        val base = if (extension.isEmpty()) requestedName else requestedName.dropLast(extension.length + 1)
        var index = 1
        // Each candidate costs one findFile call. The loop returns the first name that is not
        // found.
        while (true) {
            val candidate = if (extension.isEmpty()) "$base ($index)" else "$base ($index).$extension"
            if (directory.findFile(candidate) == null) return candidate
            index += 1
        }
    }

    /**
     * The error built here carries only the code.
     */
    private fun <T> failure(code: MSFileManagerErrorCode): MSFileManagerOutcome<T> =
        MSFileManagerOutcome.Failure(MSFileManagerError(code))
}
