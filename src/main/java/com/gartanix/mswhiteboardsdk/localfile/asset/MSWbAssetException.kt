/*
 * An asset failure with an error code and the optional page, graphic and reference ids that locate
 * it, built on IllegalStateException.
 */
package com.gartanix.mswhiteboardsdk.localfile.asset

class MSWbAssetException(
    val code: MSWbAssetErrorCode,
    message: String,
    val pageId: String? = null,
    val graphicId: String? = null,
    val reference: String? = null,
    cause: Throwable? = null,
) : IllegalStateException(message, cause)
