/*
 * Converts an exception from the save flow into a WRITE_FAILED error that keeps the throwable's
 * message and cause, ends the operation and shows the error.
 */
package com.gartanix.mswhiteboardsdk.filemanager.presentation

import com.gartanix.mswhiteboardsdk.filemanager.domain.error.MSFileManagerError
import com.gartanix.mswhiteboardsdk.filemanager.domain.error.MSFileManagerErrorCode

internal fun MSFileManagerViewModel.handleSaveFileError(throwable: Throwable) {
    val error = MSFileManagerError(
        code = MSFileManagerErrorCode.WRITE_FAILED,
        message = throwable.message,
        cause = throwable,
    )
    finishOperation()
    effectChannel.trySend(MSFileManagerUiEffect.ShowMessage(error))
}
