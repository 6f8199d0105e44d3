/*
 * Busy and Failure are typed with Nothing and T is covariant, so either one is a valid result for
 * any value type.
 */
package com.gartanix.mswhiteboardsdk.localfile.session

/**
 * Result of preparing a local save or open.
 */
sealed interface MSLocalWbOperationResult<out T> {
    data class Success<T>(val value: T) : MSLocalWbOperationResult<T>

    /** Another save or open is running. */
    object Busy : MSLocalWbOperationResult<Nothing>

    data class Failure(val cause: Throwable) : MSLocalWbOperationResult<Nothing>
}
