/*
 * Archive failure pairing a category code with a message and optional cause.
 */
package com.gartanix.mswhiteboardsdk.localfile.archive

class MSWbArchiveException(
    val code: MSWbArchiveErrorCode,
    message: String,
    cause: Throwable? = null
) : Exception(message, cause)
