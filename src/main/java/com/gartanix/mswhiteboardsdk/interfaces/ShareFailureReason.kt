/*
 * Why a share failed; ShareOperationResult.Failure carries one together with an optional cause.
 */
package com.gartanix.mswhiteboardsdk.interfaces

enum class ShareFailureReason {
    INVALID_REQUEST,
    INSUFFICIENT_MEMORY,
    STORAGE_FAILED,
    RENDER_FAILED,
    CONFIGURATION_FAILED,
    UPLOAD_FAILED,
    UNKNOWN
}
