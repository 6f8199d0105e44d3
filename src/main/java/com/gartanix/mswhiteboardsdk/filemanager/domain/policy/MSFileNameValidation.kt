/*
 * A validation result: the Valid singleton, or Invalid carrying the first violation
 * MSFileNamePolicy found.
 */
package com.gartanix.mswhiteboardsdk.filemanager.domain.policy

sealed interface MSFileNameValidation {
    object Valid : MSFileNameValidation
    data class Invalid(val violation: MSFileNameViolation) : MSFileNameValidation
}
