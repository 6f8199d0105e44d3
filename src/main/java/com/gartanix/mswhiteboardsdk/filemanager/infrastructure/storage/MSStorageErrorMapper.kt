/*
 * Converts a thrown exception into a file-manager error. Two exception types get their own codes,
 * and every other exception gets the code the caller supplies.
 */
package com.gartanix.mswhiteboardsdk.filemanager.infrastructure.storage

import com.gartanix.mswhiteboardsdk.filemanager.domain.error.MSFileManagerError
import com.gartanix.mswhiteboardsdk.filemanager.domain.error.MSFileManagerErrorCode
import java.io.FileNotFoundException

internal object MSStorageErrorMapper {
    fun map(
        throwable: Throwable,
        fallback: MSFileManagerErrorCode
    ): MSFileManagerError {
        // For example, a FileNotFoundException with fallback READ_FAILED becomes NOT_FOUND and is
        // not retryable.
        val code = when (throwable) {
            is SecurityException -> MSFileManagerErrorCode.PERMISSION_DENIED
            is FileNotFoundException -> MSFileManagerErrorCode.NOT_FOUND
            else -> fallback
        }
        // Only READ_FAILED and STORAGE_UNMOUNTED are marked retryable. Both can come only from the
        // fallback, so an IOException mapped with fallback READ_FAILED is retryable.
        return MSFileManagerError(
            code = code,
            retryable = code == MSFileManagerErrorCode.READ_FAILED ||
                code == MSFileManagerErrorCode.STORAGE_UNMOUNTED,
            message = throwable.message,
            cause = throwable
        )
    }
}
