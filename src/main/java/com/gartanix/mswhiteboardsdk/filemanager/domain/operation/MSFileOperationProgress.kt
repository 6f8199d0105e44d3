/*
 * Holds a snapshot of byte and item counts for one operation, where negative counts throw
 * IllegalArgumentException and null totals skip their check.
 */
package com.gartanix.mswhiteboardsdk.filemanager.domain.operation

/**
 * Progress snapshot for one running file operation.
 */
data class MSFileOperationProgress(
    val processedBytes: Long,
    val totalBytes: Long? = null,
    val processedItems: Int,
    val totalItems: Int? = null,
    val currentFileName: String? = null
) {
    init {
        require(processedBytes >= 0) { "Processed bytes cannot be negative" }
        totalBytes?.let { require(it >= 0) { "Total bytes cannot be negative" } }
        require(processedItems >= 0) { "Processed item count cannot be negative" }
        totalItems?.let { require(it >= 0) { "Total item count cannot be negative" } }
    }

    val fraction: Float?
        get() {
            val total = totalBytes ?: return null
            // A zero total yields null instead of dividing by zero.
            if (total <= 0L) return null
            // Processed bytes are not capped by the total, so 150 of 100 gives 1.5, which is
            // clamped to 1.0.
            return (processedBytes.toDouble() / total.toDouble()).toFloat().coerceIn(0f, 1f)
        }
}
