/*
 * Failure categories carried as the code of an archive exception.
 */
package com.gartanix.mswhiteboardsdk.localfile.archive

enum class MSWbArchiveErrorCode {
    INVALID_ARCHIVE,
    UNSUPPORTED_VERSION,
    CHECKSUM_MISMATCH,
    ARCHIVE_LIMIT_EXCEEDED,
    READ_FAILED,
    WRITE_FAILED
}
