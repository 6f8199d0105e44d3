/*
 * Extends IllegalStateException, so handlers for that type also catch capture failures; page,
 * graphic and type details default to null.
 */
package com.gartanix.mswhiteboardsdk.localfile.capture

class MSWbCaptureException(
    val code: MSWbCaptureErrorCode,
    message: String,
    val pageId: String? = null,
    val graphicId: String? = null,
    val graphicType: Int? = null,
    cause: Throwable? = null,
) : IllegalStateException(message, cause)
