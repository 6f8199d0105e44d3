/*
 * Immutable snapshot of one graphic, holding its identity, ordering fields, parent link, a loose
 * payload map and an optional transform.
 */
package com.gartanix.mswhiteboardsdk.localfile.model

data class MSWbGraphicSnapshot(
    val id: String,
    val type: Int,
    val layer: Int,
    val index: Int,
    val parentGraphicId: String?,
    val payload: Map<String, Any?>,
    val transform: MSWbGraphicTransformSnapshot? = null
) {
    init {
        // Empty or whitespace-only IDs throw IllegalArgumentException.
        require(id.isNotBlank()) { "Graphic ID cannot be blank" }
    }
}
