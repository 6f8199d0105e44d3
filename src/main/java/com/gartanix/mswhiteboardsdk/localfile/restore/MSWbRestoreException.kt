/*
 * Exception for snapshot restore failures, carrying an error code plus optional page and graphic
 * context.
 */
package com.gartanix.mswhiteboardsdk.localfile.restore

class MSWbRestoreException(
    val code: MSWbRestoreErrorCode,
    message: String,
    val pageId: String? = null,
    val graphicId: String? = null,
    val graphicType: Int? = null,
    cause: Throwable? = null,
) : IllegalStateException(message, cause)
