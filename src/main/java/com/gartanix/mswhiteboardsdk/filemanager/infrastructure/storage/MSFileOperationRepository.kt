/*
 * Turns each file-operation request into a flow of MSFileOperationState values for its id.
 * Create-folder and rename run here: a driver is found through driverResolver from a locator, and
 * its outcome becomes a Failed or Succeeded state. Delete, copy and move go to the optional
 * bulkExecutor, and safe write goes to the resolved driver's own safeWrite flow. Failures from
 * resolving a driver, or from the create-folder and rename driver calls, are emitted as Failed
 * states, not thrown. Cancellation always reports false.
 */
package com.gartanix.mswhiteboardsdk.filemanager.infrastructure.storage

import com.gartanix.mswhiteboardsdk.filemanager.application.port.MSFileOperationPort
import com.gartanix.mswhiteboardsdk.filemanager.domain.error.MSFileManagerError
import com.gartanix.mswhiteboardsdk.filemanager.domain.error.MSFileManagerErrorCode
import com.gartanix.mswhiteboardsdk.filemanager.domain.error.MSFileManagerOutcome
import com.gartanix.mswhiteboardsdk.filemanager.domain.operation.MSFileOperationId
import com.gartanix.mswhiteboardsdk.filemanager.domain.operation.MSFileOperationRequest
import com.gartanix.mswhiteboardsdk.filemanager.domain.operation.MSFileOperationState

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOf

/**
 * When bulkExecutor is null, every delete, copy and move request gets a single
 * PROVIDER_UNAVAILABLE failure instead of running.
 */
internal class MSFileOperationRepository(
    private val driverResolver: MSStorageDriverResolver,
    private val bulkExecutor: MSBulkFileOperationExecutor? = null,
) : MSFileOperationPort {

    /**
     * For SafeWrite the driver is resolved at the moment execute is called, not when the flow is
     * collected. The create-folder and rename flows do no work until they are collected.
     */
    override fun execute(
        request: MSFileOperationRequest,
    ): Flow<MSFileOperationState> =
        when (request) {
            is MSFileOperationRequest.CreateFolder ->
                executeCreateFolder(request)

            is MSFileOperationRequest.Rename ->
                executeRename(request)

            is MSFileOperationRequest.Delete ->
                bulkExecutor?.delete(request) ?: unsupported(request)

            is MSFileOperationRequest.Copy ->
                bulkExecutor?.copy(request) ?: unsupported(request)

            is MSFileOperationRequest.Move ->
                bulkExecutor?.move(request) ?: unsupported(request)

            is MSFileOperationRequest.SafeWrite ->
                when (val resolved = driverResolver.resolve(request.directory.locator)) {
                    is MSFileManagerOutcome.Failure ->
                        flowOf(
                            MSFileOperationState.Failed(
                                id = request.id,
                                error = resolved.error,
                            ),
                        )

                    is MSFileManagerOutcome.Success ->
                        resolved.value.safeWrite(request)
                }
        }

    // Cancellation is not supported; always reports that nothing was cancelled.
    override suspend fun cancel(operationId: MSFileOperationId): Boolean = false

    /**
     * Emits only one Failed state, with no Pending before it, so collectors must not expect
     * Pending first on this path.
     */
    private fun unsupported(
        request: MSFileOperationRequest,
    ): Flow<MSFileOperationState> =
        flowOf(
            MSFileOperationState.Failed(
                id = request.id,
                error = MSFileManagerError(MSFileManagerErrorCode.PROVIDER_UNAVAILABLE),
            ),
        )

    /**
     * Cold flow: each collection emits Pending, then one Failed or Succeeded state, so collecting
     * it twice asks the driver to create the folder twice.
     */
    private fun executeCreateFolder(
        request: MSFileOperationRequest.CreateFolder,
    ): Flow<MSFileOperationState> =
        flow {
            // Pending goes out before resolution, so even a resolver failure is seen as Pending
            // followed by Failed.
            emit(MSFileOperationState.Pending(id = request.id))

            val resolved = driverResolver.resolve(request.parent.locator)

            if (resolved is MSFileManagerOutcome.Failure) {
                emit(
                    MSFileOperationState.Failed(
                        id = request.id,
                        error = resolved.error,
                    ),
                )
                // Ends the flow after the failure so no driver call is attempted.
                return@flow
            }

            // Makes the smart cast to Success possible below. An outcome of any other type ends
            // the flow after Pending alone, with no final state.
            if (resolved !is MSFileManagerOutcome.Success) {
                return@flow
            }

            val driver = resolved.value

            // The driver's outcome maps one-to-one: its error becomes Failed, and its value
            // becomes the Succeeded result.
            when (
                val outcome = driver.createFolder(
                    parent = request.parent,
                    name = request.name,
                )
            ) {
                is MSFileManagerOutcome.Failure ->
                    emit(
                        MSFileOperationState.Failed(
                            id = request.id,
                            error = outcome.error,
                        ),
                    )

                is MSFileManagerOutcome.Success ->
                    emit(
                        MSFileOperationState.Succeeded(
                            id = request.id,
                            result = outcome.value,
                        ),
                    )
            }
        }

    /**
     * Same Pending, then Failed or Succeeded sequence as create-folder, but the driver is resolved
     * from the target's own locator rather than a parent's.
     */
    private fun executeRename(
        request: MSFileOperationRequest.Rename,
    ): Flow<MSFileOperationState> =
        flow {
            emit(MSFileOperationState.Pending(id = request.id))

            val resolved = driverResolver.resolve(request.target.locator)

            if (resolved is MSFileManagerOutcome.Failure) {
                emit(
                    MSFileOperationState.Failed(
                        id = request.id,
                        error = resolved.error,
                    ),
                )
                return@flow
            }

            if (resolved !is MSFileManagerOutcome.Success) {
                return@flow
            }

            val driver = resolved.value

            when (
                val outcome = driver.rename(
                    target = request.target,
                    newName = request.newName,
                )
            ) {
                is MSFileManagerOutcome.Failure ->
                    emit(
                        MSFileOperationState.Failed(
                            id = request.id,
                            error = outcome.error,
                        ),
                    )

                is MSFileManagerOutcome.Success ->
                    emit(
                        MSFileOperationState.Succeeded(
                            id = request.id,
                            result = outcome.value,
                        ),
                    )
            }
        }
}
