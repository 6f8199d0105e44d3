/*
 * Bundles a content source to write with an optional size and MIME type; construction rejects a
 * negative expected byte count.
 */
package com.gartanix.mswhiteboardsdk.filemanager.domain.operation

data class MSFileWriteContent(
    val source: MSFileContentSource,
    val expectedBytes: Long? = null,
    val mimeType: String? = null
) {
    init {
        require(expectedBytes == null || expectedBytes >= 0) {
            "Expected content length cannot be negative"
        }
    }
}
