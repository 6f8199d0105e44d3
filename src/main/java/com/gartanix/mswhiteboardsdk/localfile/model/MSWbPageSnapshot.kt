/*
 * Immutable snapshot of one page, holding its bitmap memory figures, optional background and
 * viewport, and graphic list, all checked at construction.
 */
package com.gartanix.mswhiteboardsdk.localfile.model

data class MSWbPageSnapshot(
    val id: String,
    val maxBitmapMemoryBytes: Long,
    val currentBitmapMemoryBytes: Long,
    val background: MSWbBackgroundSnapshot?,
    val graphics: List<MSWbGraphicSnapshot>,
    val viewport: MSWbViewportSnapshot? = null
) {
    init {
        require(id.isNotBlank()) { "Page ID cannot be blank" }
        // Zero passes and only negative values throw.
        require(maxBitmapMemoryBytes >= 0) { "Maximum bitmap memory cannot be negative" }
        require(currentBitmapMemoryBytes >= 0) { "Current bitmap memory cannot be negative" }
        // The IDs are collapsed into a set, so graphics with IDs "a", "b", "a" give a set of size
        // 2 against a list of 3 and construction fails.
        require(graphics.map { it.id }.toSet().size == graphics.size) {
            "Graphic IDs must be unique within a page"
        }
    }
}
