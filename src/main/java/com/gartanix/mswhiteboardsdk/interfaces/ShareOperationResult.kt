/*
 * Outcome a share request delivers to its callback: the uploaded paths, Busy, Cancelled, or a
 * ShareFailureReason with an optional cause.
 */
package com.gartanix.mswhiteboardsdk.interfaces

sealed class ShareOperationResult {
    /** uploadedPaths are the addresses of the uploaded files, one per exported file. */
    class Success(val uploadedPaths: List<String>) : ShareOperationResult()
    object Busy : ShareOperationResult()
    object Cancelled : ShareOperationResult()
    class Failure(val reason: ShareFailureReason, val cause: Throwable? = null) : ShareOperationResult()
}
