/*
 * Writes through a temp file in the same directory, so the last step is a rename and a failed
 * write never leaves a partial file under the target name. The conflict policy is settled before
 * any byte is written, and progress is reported as a running byte total.
 */
package com.gartanix.mswhiteboardsdk.filemanager.infrastructure.storage

import com.gartanix.mswhiteboardsdk.filemanager.domain.error.MSFileManagerError
import com.gartanix.mswhiteboardsdk.filemanager.domain.error.MSFileManagerErrorCode
import com.gartanix.mswhiteboardsdk.filemanager.domain.error.MSFileManagerOutcome
import com.gartanix.mswhiteboardsdk.filemanager.domain.operation.MSConflictPolicy
import com.gartanix.mswhiteboardsdk.filemanager.domain.operation.MSFileContentSink
import com.gartanix.mswhiteboardsdk.filemanager.domain.operation.MSFileOperationRequest
import java.io.File
import java.util.UUID
import kotlin.coroutines.cancellation.CancellationException

/**
 * Writes a file on a plain path through a temporary file beside the target, then renames it into
 * place; with REPLACE the old file is moved to a backup name until the new one holds the name.
 */
internal class MSRawSafeWriteEngine(
    private val artifactCleaner: MSRawFileArtifactCleaner = MSRawFileArtifactCleaner()
) {
    suspend fun write(
        request: MSFileOperationRequest.SafeWrite,
        onProgress: (Long) -> Unit
    ): MSFileManagerOutcome<File> {
        val directory = File(request.directory.locator.value)
        if (!directory.isDirectory || !directory.canWrite()) {
            return failure(MSFileManagerErrorCode.PERMISSION_DENIED)
        }
        artifactCleaner.clean(directory)
        val existing = File(directory, request.fileName).takeIf { it.exists() }
        // An existing directory or ASK fails with FILE_ALREADY_EXISTS; SKIP returns the existing
        // file without writing; CREATE_NEW picks a free name; REPLACE keeps the requested name.
        val targetName = when {
            existing == null -> request.fileName
            existing.isDirectory -> return failure(MSFileManagerErrorCode.FILE_ALREADY_EXISTS)
            request.conflictPolicy == MSConflictPolicy.ASK -> return failure(MSFileManagerErrorCode.FILE_ALREADY_EXISTS)
            request.conflictPolicy == MSConflictPolicy.SKIP -> return MSFileManagerOutcome.Success(existing)
            request.conflictPolicy == MSConflictPolicy.CREATE_NEW -> nextAvailableName(directory, request.fileName)
            else -> request.fileName
        }
        // The temp name is TEMP_PREFIX, a random UUID and the target name, so concurrent writes
        // never share a temp file; keeping it in the same directory keeps renameTo within one
        // filesystem.
        val temporary = File(directory, "${MSInternalFileArtifactPolicy.TEMP_PREFIX}${UUID.randomUUID()}_$targetName")
        var committed = false
        try {
            var written = 0L
            temporary.outputStream().use { stream ->
                request.content.source.writeTo(object : MSFileContentSink {
                    override suspend fun write(bytes: ByteArray, offset: Int, length: Int) {
                        // The check uses Long so offset + length cannot overflow. For example,
                        // offset 4 and length 8 on a 10-byte array give 12 > 10, so it throws, and
                        // the catch below reports a failure.
                        require(offset >= 0 && length >= 0 && offset.toLong() + length <= bytes.size.toLong()) {
                            "Content source supplied an invalid byte range"
                        }
                        stream.write(bytes, offset, length)
                        written += length
                        onProgress(written)
                    }
                })
                stream.flush()
                // Forces the bytes to the storage device before the temp file takes the target
                // name.
                stream.fd.sync()
            }
            // A null expectedBytes skips this check; a short or long write fails, and the finally
            // block deletes the temp file.
            request.content.expectedBytes?.let { expected ->
                if (expected != written) return failure(MSFileManagerErrorCode.WRITE_FAILED)
            }
            val target = File(directory, targetName)
            if (existing != null && request.conflictPolicy == MSConflictPolicy.REPLACE) {
                val backup = File(directory, "${MSInternalFileArtifactPolicy.BACKUP_PREFIX}${UUID.randomUUID()}_$targetName")
                // The old file moves to a backup name first. If the new file then cannot take the
                // name, the backup is renamed back; the backup is deleted only once the new file
                // is in place.
                if (!existing.renameTo(backup)) return failure(MSFileManagerErrorCode.WRITE_FAILED)
                if (!temporary.renameTo(target)) {
                    backup.renameTo(target)
                    return failure(MSFileManagerErrorCode.WRITE_FAILED)
                }
                backup.delete()
            } else if (target.exists() || !temporary.renameTo(target)) {
                return failure(MSFileManagerErrorCode.WRITE_FAILED)
            }
            committed = true
            return MSFileManagerOutcome.Success(target)
        } catch (expected: CancellationException) {
            throw expected
        } catch (error: Throwable) {
            return MSFileManagerOutcome.Failure(MSStorageErrorMapper.map(error, MSFileManagerErrorCode.WRITE_FAILED))
        } finally {
            if (!committed) temporary.delete()
        }
    }

    /** "report.pdf" gives "report (1).pdf", then "report (2).pdf". */
    private fun nextAvailableName(directory: File, requestedName: String): String {
        // Only the last dot splits the name, so "a.tar.gz" gives "a.tar (1).gz", and a name
        // without a dot gives "name (1)".
        val extension = requestedName.substringAfterLast('.', "")
        val base = if (extension.isEmpty()) requestedName else requestedName.dropLast(extension.length + 1)
        var index = 1
        while (true) {
            val candidate = if (extension.isEmpty()) "$base ($index)" else "$base ($index).$extension"
            if (!File(directory, candidate).exists()) return candidate
            index += 1
        }
    }

    private fun <T> failure(code: MSFileManagerErrorCode): MSFileManagerOutcome<T> =
        MSFileManagerOutcome.Failure(MSFileManagerError(code))
}
