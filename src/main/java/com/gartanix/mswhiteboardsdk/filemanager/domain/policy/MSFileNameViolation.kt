/*
 * Reasons MSFileNamePolicy can reject a name; two separate checks share RESERVED_NAME.
 */
package com.gartanix.mswhiteboardsdk.filemanager.domain.policy

enum class MSFileNameViolation {
    BLANK,
    LEADING_OR_TRAILING_SPACE,
    RESERVED_NAME,
    TRAILING_DOT,
    TOO_LONG,
    FORBIDDEN_CHARACTER
}
