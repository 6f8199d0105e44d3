/*
 * Runs file-manager operations (listing, search, folder creation, rename, resolve and safe write)
 * over DocumentFile trees, with subclasses deciding only how a locator becomes a DocumentFile.
 * Each operation first calls resolveDocument and passes its Failure through unchanged, then turns
 * DocumentFile objects into references through the shared adapter, stopping at the first
 * conversion failure. Flow operations move to Dispatchers.IO with flowOn and suspend ones with
 * withContext. Provider exceptions are caught with runCatching and mapped through
 * MSStorageErrorMapper, with READ_FAILED as the default for reads and WRITE_FAILED for writes.
 */
package com.gartanix.mswhiteboardsdk.filemanager.infrastructure.storage

import androidx.documentfile.provider.DocumentFile
import com.gartanix.mswhiteboardsdk.filemanager.domain.error.MSFileManagerError
import com.gartanix.mswhiteboardsdk.filemanager.domain.error.MSFileManagerErrorCode
import com.gartanix.mswhiteboardsdk.filemanager.domain.error.MSFileManagerOutcome
import com.gartanix.mswhiteboardsdk.filemanager.domain.model.MSDirectorySnapshot
import com.gartanix.mswhiteboardsdk.filemanager.domain.model.MSFileEntry
import com.gartanix.mswhiteboardsdk.filemanager.domain.model.MSFileReference
import com.gartanix.mswhiteboardsdk.filemanager.domain.model.MSStorageLocator
import com.gartanix.mswhiteboardsdk.filemanager.domain.operation.MSFileOperationRequest
import com.gartanix.mswhiteboardsdk.filemanager.domain.operation.MSFileOperationState
import com.gartanix.mswhiteboardsdk.filemanager.infrastructure.simplestorage.MSSimpleStorageAdapter
import java.util.ArrayDeque
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.withContext

/**
 * Subclasses implement resolveDocument; the adapter converts each DocumentFile into an
 * MSFileReference and is also handed to the safe-write executor.
 */
internal abstract class MSDocumentStorageDriver(
    protected val adapter: MSSimpleStorageAdapter,
) : MSStorageDriver {
    override fun listDirectory(
        directory: MSFileReference,
    ): Flow<MSFileManagerOutcome<MSDirectorySnapshot>> = flow {
        // Resolution runs inside the flow body, so it happens on the IO dispatcher and again on
        // every new collection.
        val parentResult = resolveDocument(directory.locator)
        when (parentResult) {
            is MSFileManagerOutcome.Failure -> emit(parentResult)
            is MSFileManagerOutcome.Success -> {
                val parent = parentResult.value
                // A target that resolves but is not a directory is reported with the NOT_FOUND
                // code.
                if (!parent.isDirectory) {
                    emit(failure(MSFileManagerErrorCode.NOT_FOUND, "Target is not a directory"))
                    return@flow
                }
                if (!parent.canRead()) {
                    emit(failure(MSFileManagerErrorCode.PERMISSION_DENIED, "Directory is unreadable"))
                    return@flow
                }
                // Listing and filtering share one runCatching, so a provider exception becomes a
                // mapped failure emission instead of an exception thrown out of the flow.
                val childrenResult = runCatching {
                    parent.listFiles().filterNot { MSInternalFileArtifactPolicy.isInternal(it.name) }
                }
                childrenResult.onFailure { error ->
                    emit(
                        MSFileManagerOutcome.Failure(
                            MSStorageErrorMapper.map(error, MSFileManagerErrorCode.READ_FAILED),
                        ),
                    )
                    return@flow
                }
                // This cannot throw, because the onFailure branch above has already returned from
                // the flow.
                val children = childrenResult.getOrThrow()
                // Without this branch the batch loop would run zero times, and collectors would
                // never receive a snapshot or see isComplete set.
                if (children.isEmpty()) {
                    emit(
                        MSFileManagerOutcome.Success(
                            MSDirectorySnapshot(
                                directory = directory,
                                entries = emptyList(),
                                loadedAtEpochMillis = System.currentTimeMillis(),
                                isComplete = true,
                            ),
                        ),
                    )
                    return@flow
                }
                // Each batch emits a cumulative snapshot; the last batch is marked complete.
                val entries = ArrayList<MSFileEntry>()
                // Completion check example: with 250 children, lastIndex 249 / 100 gives 2, so
                // batches 0, 1 and 2 carry 100, 200 and 250 entries and only batch 2 is complete;
                // with 200 children, 199 / 100 gives 1, which is the last batch.
                for ((batchIndex, batch) in children.chunked(DIRECTORY_BATCH_SIZE).withIndex()) {
                    for (child in batch) {
                        // A failed conversion ends the flow after any earlier partial snapshots,
                        // so a collector can see incomplete snapshots followed by a Failure.
                        when (val reference = adapter.toReference(child, directory.storageLocationId)) {
                            is MSFileManagerOutcome.Failure -> {
                                emit(reference)
                                return@flow
                            }
                            is MSFileManagerOutcome.Success -> entries += MSFileEntry(reference.value)
                        }
                    }
                    // entries.toList() snapshots the list, so appends from later batches do not
                    // change entries that were already emitted.
                    emit(
                        MSFileManagerOutcome.Success(
                            MSDirectorySnapshot(
                                directory = directory,
                                entries = entries.toList(),
                                loadedAtEpochMillis = System.currentTimeMillis(),
                                isComplete = batchIndex == children.lastIndex / DIRECTORY_BATCH_SIZE,
                            ),
                        ),
                    )
                }
            }
        }
    }.flowOn(Dispatchers.IO)

    override fun search(
        directory: MSFileReference,
        query: String,
    ): Flow<MSFileManagerOutcome<List<MSFileEntry>>> = flow {
        val rootResult = resolveDocument(directory.locator)
        when (rootResult) {
            is MSFileManagerOutcome.Failure -> emit(rootResult)
            is MSFileManagerOutcome.Success -> {
                // Breadth-first walk; an unreadable root fails, unreadable subdirectories are skipped.
                val pending = ArrayDeque<DocumentFile>()
                pending += rootResult.value
                // Directories are keyed by URI string, so a document reached twice is listed only
                // once.
                val visited = linkedSetOf<String>()
                val results = ArrayList<MSFileEntry>()
                while (pending.isNotEmpty()) {
                    // Cancellation is checked once per dequeued directory and again per child, so
                    // a large walk stops promptly.
                    currentCoroutineContext().ensureActive()
                    val parent = pending.removeFirst()
                    val identity = parent.uri.toString()
                    if (!visited.add(identity)) continue
                    val childrenResult = runCatching { parent.listFiles() }
                    // For a non-root directory this handler does nothing, getOrNull returns null,
                    // and orEmpty makes the loop below skip that directory.
                    childrenResult.onFailure { error ->
                        if (parent.uri == rootResult.value.uri) {
                            emit(
                                MSFileManagerOutcome.Failure(
                                    MSStorageErrorMapper.map(error, MSFileManagerErrorCode.READ_FAILED),
                                ),
                            )
                            return@flow
                        }
                    }
                    for (child in childrenResult.getOrNull().orEmpty()) {
                        currentCoroutineContext().ensureActive()
                        val name = child.name
                        // Internal artifacts are skipped before the directory check, so an
                        // internal directory's subtree is never walked.
                        if (MSInternalFileArtifactPolicy.isInternal(name)) continue
                        // Directories are only queued and are never tested against the query, so
                        // results contain files alone.
                        if (child.isDirectory) {
                            pending.addLast(child)
                            continue
                        }
                        // A blank query matches every file, and a null name never matches a
                        // non-blank query; for example, "rep" matches "Report.pdf" because case is
                        // ignored.
                        val matches = query.isBlank() || name?.contains(query, ignoreCase = true) == true
                        if (!matches) continue
                        when (val reference = adapter.toReference(child, directory.storageLocationId)) {
                            is MSFileManagerOutcome.Failure -> {
                                emit(reference)
                                return@flow
                            }
                            is MSFileManagerOutcome.Success -> results += MSFileEntry(reference.value)
                        }
                    }
                }
                // Unlike listDirectory, search emits no partial results and emits once, after the
                // whole tree is walked.
                emit(MSFileManagerOutcome.Success(results))
            }
        }
    }.flowOn(Dispatchers.IO)

    override suspend fun createFolder(
        parent: MSFileReference,
        name: String,
    ): MSFileManagerOutcome<MSFileReference> = withContext(Dispatchers.IO) {
        when (val parentResult = resolveDocument(parent.locator)) {
            is MSFileManagerOutcome.Failure -> parentResult
            is MSFileManagerOutcome.Success -> {
                // The existence check runs before the provider call, so a duplicate name yields
                // FILE_ALREADY_EXISTS rather than whatever the provider would do.
                if (parentResult.value.findFile(name) != null) {
                    return@withContext failure(
                        MSFileManagerErrorCode.FILE_ALREADY_EXISTS,
                        "A child with the same name already exists",
                    )
                }
                runCatching {
                    // A null from createDirectory is turned into an exception, so it falls into
                    // the same WRITE_FAILED mapping as a thrown provider error.
                    parentResult.value.createDirectory(name)
                        ?: error("Provider failed to create directory")
                }.fold(
                    onSuccess = { adapter.toReference(it, parent.storageLocationId) },
                    onFailure = {
                        MSFileManagerOutcome.Failure(
                            MSStorageErrorMapper.map(it, MSFileManagerErrorCode.WRITE_FAILED),
                        )
                    },
                )
            }
        }
    }

    override suspend fun rename(
        target: MSFileReference,
        newName: String,
    ): MSFileManagerOutcome<MSFileReference> = withContext(Dispatchers.IO) {
        when (val targetResult = resolveDocument(target.locator)) {
            is MSFileManagerOutcome.Failure -> targetResult
            is MSFileManagerOutcome.Success -> {
                // Renaming to the current name makes no provider call and just returns the current
                // reference.
                if (targetResult.value.name == newName) {
                    return@withContext adapter.toReference(targetResult.value, target.storageLocationId)
                }
                // When parentFile is null, the sibling check below is skipped and the rename goes
                // straight to the provider.
                val parent = targetResult.value.parentFile
                if (parent?.findFile(newName) != null) {
                    return@withContext failure(
                        MSFileManagerErrorCode.FILE_ALREADY_EXISTS,
                        "A sibling with the same name already exists",
                    )
                }
                runCatching {
                    // A false return from renameTo becomes an exception, so it is reported through
                    // the WRITE_FAILED mapping.
                    if (!targetResult.value.renameTo(newName)) {
                        error("Provider failed to rename target")
                    }
                    // The same DocumentFile instance that was renamed is what gets converted into
                    // the returned reference.
                    targetResult.value
                }.fold(
                    onSuccess = { adapter.toReference(it, target.storageLocationId) },
                    onFailure = {
                        MSFileManagerOutcome.Failure(
                            MSStorageErrorMapper.map(it, MSFileManagerErrorCode.WRITE_FAILED),
                        )
                    },
                )
            }
        }
    }

    override suspend fun resolve(
        locator: MSStorageLocator,
    ): MSFileManagerOutcome<MSFileReference> = withContext(Dispatchers.IO) {
        // The storage location id is derived from the locator by the adapter, since no existing
        // reference is available here.
        when (val resolved = resolveDocument(locator)) {
            is MSFileManagerOutcome.Failure -> resolved
            is MSFileManagerOutcome.Success -> adapter.toReference(
                resolved.value,
                adapter.storageLocationId(locator),
            )
        }
    }

    /**
     * The executor gets resolveDocument as a function reference, so safe writes use the same
     * subclass resolution as every other operation.
     */
    override fun safeWrite(
        request: MSFileOperationRequest.SafeWrite,
    ): Flow<MSFileOperationState> = MSDocumentSafeWriteExecutor(adapter, ::resolveDocument).execute(request)

    /**
     * Every caller invokes this outside runCatching, so implementations should report problems as
     * a Failure; a thrown exception here is not mapped.
     */
    protected abstract fun resolveDocument(
        locator: MSStorageLocator,
    ): MSFileManagerOutcome<DocumentFile>

    private companion object {
        // Number of children converted before each cumulative snapshot is emitted in
        // listDirectory.
        const val DIRECTORY_BATCH_SIZE = 100
    }

    /**
     * Generic over T so the same helper can build a failure for any outcome type without a cast.
     */
    protected fun <T> failure(
        code: MSFileManagerErrorCode,
        message: String,
    ): MSFileManagerOutcome<T> = MSFileManagerOutcome.Failure(
        MSFileManagerError(code = code, message = message),
    )
}
