/*
 * Describes one file-manager failure: a category code, a retry hint, and an optional message and
 * cause.
 */
package com.gartanix.mswhiteboardsdk.filemanager.domain.error

data class MSFileManagerError(
    val code: MSFileManagerErrorCode,
    val retryable: Boolean = false,
    val message: String? = null,
    val cause: Throwable? = null
)
