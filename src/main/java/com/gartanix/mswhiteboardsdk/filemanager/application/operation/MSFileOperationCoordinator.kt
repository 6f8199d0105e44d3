/*
 * Wraps another MSFileOperationPort so that file operations run one at a time and each caller gets
 * a state stream that starts with Pending and aims to end in a terminal state. execute launches a
 * worker inside a channelFlow; the worker registers its Job under the request id, sends Pending,
 * then forwards the backend's states while holding a shared mutex. cancel looks up that Job and
 * cancels it. The worker's finally block unregisters the job and closes the channel, which lets
 * awaitClose return.
 */
package com.gartanix.mswhiteboardsdk.filemanager.application.operation

import com.gartanix.mswhiteboardsdk.filemanager.application.port.MSFileOperationPort
import com.gartanix.mswhiteboardsdk.filemanager.domain.error.MSFileManagerError
import com.gartanix.mswhiteboardsdk.filemanager.domain.error.MSFileManagerErrorCode
import com.gartanix.mswhiteboardsdk.filemanager.domain.operation.MSFileOperationId
import com.gartanix.mswhiteboardsdk.filemanager.domain.operation.MSFileOperationRequest
import com.gartanix.mswhiteboardsdk.filemanager.domain.operation.MSFileOperationState

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

internal class MSFileOperationCoordinator(
    private val backend: MSFileOperationPort,
) : MSFileOperationPort {
    private val operationMutex = Mutex()
    private val jobsMutex = Mutex()
    private val activeJobs = mutableMapOf<MSFileOperationId, Job>()

    override fun execute(request: MSFileOperationRequest): Flow<MSFileOperationState> = channelFlow {
        // UNDISPATCHED runs the worker at once in the collecting coroutine up to its first
        // suspension, so registration in activeJobs starts before execute reaches awaitClose.
        val worker = launch(start = CoroutineStart.UNDISPATCHED) {
            // Register the worker job so that cancel() can reach it.
            jobsMutex.withLock {
                activeJobs[request.id] = currentCoroutineContext()[Job]!!
            }
            var terminalDelivered = false
            try {
                send(MSFileOperationState.Pending(request.id))
                // Operations run one at a time.
                operationMutex.withLock {
                    backend.execute(request).collect { state ->
                        // Pending was already sent above.
                        if (state is MSFileOperationState.Pending) {
                            return@collect
                        }
                        send(state)
                        // Only the last forwarded state counts. Succeeded followed by a
                        // non-terminal state leaves this false, so the Failed below is also sent.
                        terminalDelivered = state.isTerminal
                    }
                }
                if (!terminalDelivered) {
                    send(
                        MSFileOperationState.Failed(
                            id = request.id,
                            error = MSFileManagerError(
                                code = MSFileManagerErrorCode.UNKNOWN,
                                message = "Operation ended without a terminal state",
                            ),
                        ),
                    )
                }
            } catch (cancellation: CancellationException) {
                // trySend does not suspend, so it still works in the cancelled worker. Its result
                // is ignored, so the state is dropped if the channel is already closed.
                trySend(MSFileOperationState.Canceled(request.id))
            } catch (throwable: Throwable) {
                trySend(
                    MSFileOperationState.Failed(
                        id = request.id,
                        error = MSFileManagerError(
                            code = MSFileManagerErrorCode.UNKNOWN,
                            message = throwable.message,
                            cause = throwable,
                        ),
                    ),
                )
            } finally {
                // Cleanup must run even when the worker was cancelled.
                withContext(NonCancellable) {
                    // Removing the entry makes cancel() return false once the operation has ended.
                    jobsMutex.withLock {
                        activeJobs.remove(request.id)
                    }
                    // Without close() the flow would never complete, because awaitClose keeps
                    // waiting for the channel to close.
                    close()
                }
            }
        }
        // If the collector stops early, this cancels the worker. The worker then goes through its
        // cancellation path and its finally block.
        awaitClose { worker.cancel() }
    }

    override suspend fun cancel(operationId: MSFileOperationId): Boolean {
        // Returns false for unknown or finished ids. Cancellation is asynchronous, and the
        // Canceled state reaches callers through the execute flow.
        val activeJob = jobsMutex.withLock { activeJobs[operationId] } ?: return false
        activeJob.cancel(CancellationException("File operation canceled"))
        return true
    }

    private val MSFileOperationState.isTerminal: Boolean
        get() = this is MSFileOperationState.Succeeded ||
            this is MSFileOperationState.Failed ||
            this is MSFileOperationState.Canceled
}
