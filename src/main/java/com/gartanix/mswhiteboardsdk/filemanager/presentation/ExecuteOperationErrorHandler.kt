/*
 * Wraps an exception escaping the operation flow as an UNKNOWN error carrying its message and
 * cause, ends the active operation, and shows the error without reloading.
 */
package com.gartanix.mswhiteboardsdk.filemanager.presentation

import com.gartanix.mswhiteboardsdk.filemanager.domain.error.MSFileManagerError
import com.gartanix.mswhiteboardsdk.filemanager.domain.error.MSFileManagerErrorCode

internal fun MSFileManagerViewModel.handleExecuteOperationError(throwable: Throwable) {
    val error = MSFileManagerError(
        code = MSFileManagerErrorCode.UNKNOWN,
        message = throwable.message,
        cause = throwable,
    )
    finishOperation()
    effectChannel.trySend(MSFileManagerUiEffect.ShowMessage(error))
}
