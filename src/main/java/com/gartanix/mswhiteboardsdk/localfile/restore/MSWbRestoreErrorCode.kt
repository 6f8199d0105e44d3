/*
 * Codes that MSWbRestoreException carries to classify a restore failure.
 */
package com.gartanix.mswhiteboardsdk.localfile.restore

enum class MSWbRestoreErrorCode {
    UNSUPPORTED_GRAPHIC_TYPE,
    UNSUPPORTED_BACKGROUND_TYPE,
    GRAPHIC_DECODE_FAILED,
    BACKGROUND_DECODE_FAILED,
    PAGE_CREATION_FAILED,
    RESTORE_FAILED
}
