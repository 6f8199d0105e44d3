/*
 * Runs a safe write to a raw filesystem path as a cold flow of operation states. It emits Pending
 * first, then Running updates from the engine's progress callback, and finally one Failed or
 * Succeeded state. The write runs in a child coroutine on the IO dispatcher. Its File result is
 * turned into a DocumentFile and then into a file reference tagged with the storage location id of
 * the request's directory. A failure at any of these steps ends the chain and reports that step's
 * error.
 */
package com.gartanix.mswhiteboardsdk.filemanager.infrastructure.storage

import com.gartanix.mswhiteboardsdk.filemanager.domain.error.MSFileManagerOutcome
import com.gartanix.mswhiteboardsdk.filemanager.domain.operation.MSFileOperationProgress
import com.gartanix.mswhiteboardsdk.filemanager.domain.operation.MSFileOperationRequest
import com.gartanix.mswhiteboardsdk.filemanager.domain.operation.MSFileOperationState
import com.gartanix.mswhiteboardsdk.filemanager.infrastructure.simplestorage.MSSimpleStorageAdapter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.launch

//原始文件系统路径的安全写入执行器：在 IO 线程调用引擎写入并上报进度，
//写入完成后通过 adapter.fromFile 与 toReference 将结果文件转换为 MSFileReference。
internal class MSRawSafeWriteExecutor(
    private val adapter: MSSimpleStorageAdapter,
    private val engine: MSRawSafeWriteEngine = MSRawSafeWriteEngine()
) {
    fun execute(
        request: MSFileOperationRequest.SafeWrite
    ): Flow<MSFileOperationState> = channelFlow {
        send(MSFileOperationState.Pending(request.id))
        // The worker is launched as a child of the channelFlow scope, so the awaitClose below can
        // cancel it if the collector stops early.
        val worker = launch(Dispatchers.IO) {
            // trySend never suspends, so a progress update can be dropped when the channel buffer
            // is full. processedItems stays at 0 of 1 because each request writes a single file.
            val target = engine.write(request) { progress ->
                trySend(
                    MSFileOperationState.Running(
                        id = request.id,
                        progress = MSFileOperationProgress(
                            processedBytes = progress,
                            totalBytes = request.content.expectedBytes,
                            processedItems = 0,
                            totalItems = 1,
                            currentFileName = request.fileName
                        )
                    )
                )
            }
            when (target) {
                is MSFileManagerOutcome.Failure -> send(
                    MSFileOperationState.Failed(request.id, target.error)
                )

                is MSFileManagerOutcome.Success -> {
                    val document = adapter.fromFile(target.value)
                    when (document) {
                        is MSFileManagerOutcome.Failure -> send(
                            MSFileOperationState.Failed(request.id, document.error)
                        )

                        is MSFileManagerOutcome.Success -> {
                            when (
                                val reference = adapter.toReference(
                                    document.value,
                                    request.directory.storageLocationId
                                )
                            ) {
                                is MSFileManagerOutcome.Failure -> send(
                                    MSFileOperationState.Failed(request.id, reference.error)
                                )

                                is MSFileManagerOutcome.Success -> send(
                                    MSFileOperationState.Succeeded(
                                        id = request.id,
                                        result = reference.value
                                    )
                                )
                            }
                        }
                    }
                }
            }
            // Closing the channel ends the flow after the terminal state. Without this call,
            // awaitClose would keep the flow open indefinitely.
            close()
        }
        // This runs after close() or when the collector cancels. Cancelling the worker stops a
        // write that has not finished.
        awaitClose { worker.cancel() }
    }
}
