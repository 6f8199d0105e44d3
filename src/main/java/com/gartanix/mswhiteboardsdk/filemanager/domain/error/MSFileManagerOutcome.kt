/*
 * Holds either a Success with a value or a Failure with an MSFileManagerError; because Failure is
 * typed Nothing, it fits any outcome type.
 */
package com.gartanix.mswhiteboardsdk.filemanager.domain.error

sealed interface MSFileManagerOutcome<out T> {
    data class Success<T>(val value: T) : MSFileManagerOutcome<T>
    data class Failure(val error: MSFileManagerError) : MSFileManagerOutcome<Nothing>
}
