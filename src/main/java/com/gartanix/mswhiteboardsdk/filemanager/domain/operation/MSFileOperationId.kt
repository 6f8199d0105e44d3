/*
 * Wraps an operation identifier string and rejects blank or whitespace-only values at
 * construction.
 */
package com.gartanix.mswhiteboardsdk.filemanager.domain.operation

@JvmInline
value class MSFileOperationId(val value: String) {
    init {
        require(value.isNotBlank()) { "Operation ID cannot be blank" }
    }
}
