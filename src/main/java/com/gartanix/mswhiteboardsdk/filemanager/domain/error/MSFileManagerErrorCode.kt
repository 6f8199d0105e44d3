/*
 * Enumerates the failure categories carried in MSFileManagerError's code field, spanning access,
 * input validation, storage state, target placement, cancellation and partial results.
 */
package com.gartanix.mswhiteboardsdk.filemanager.domain.error

enum class MSFileManagerErrorCode {
    NOT_FOUND,
    PERMISSION_DENIED,
    READ_FAILED,
    WRITE_FAILED,
    INVALID_FILE_NAME,
    TYPE_NOT_ALLOWED,
    SELECTION_COUNT_INVALID,
    FILE_ALREADY_EXISTS,
    INSUFFICIENT_SPACE,
    STORAGE_UNMOUNTED,
    SOURCE_EQUALS_TARGET,
    TARGET_INSIDE_SOURCE,
    OPERATION_CANCELED,
    PARTIAL_SUCCESS,
    PROVIDER_UNAVAILABLE,
    UNKNOWN
}
