/*
 * Holds a versioned whiteboard snapshot and validates it on construction, so every instance has at
 * least one page, an in-range active page index, and unique page IDs, asset IDs and asset entry
 * names.
 */
package com.gartanix.mswhiteboardsdk.localfile.model

/**
 * SDK-owned whiteboard document snapshot used by local file persistence.
 */
data class MSWbSnapshot(
  val formatVersion: Int = CURRENT_FORMAT_VERSION,
  val documentId: String,
  val capturedAtEpochMillis: Long,
  val canvas: MSWbCanvasSnapshot,
  val activePageIndex: Int,
  val pages: List<MSWbPageSnapshot>,
  val assets: List<MSWbAssetSnapshot> = emptyList(),
) {
  init {
    require(formatVersion > 0) { "Format version must be positive" }
    require(documentId.isNotBlank()) { "Document ID cannot be blank" }
    require(capturedAtEpochMillis >= 0) { "Capture time cannot be negative" }
    require(pages.isNotEmpty()) { "A whiteboard snapshot must contain at least one page" }
    // Runs after the non-empty check; with three pages, only indexes 0 to 2 pass.
    require(activePageIndex in pages.indices) { "Active page index is out of bounds" }
    require(pages.map { it.id }.toSet().size == pages.size) { "Page IDs must be unique" }
    require(assets.map { it.id }.toSet().size == assets.size) { "Asset IDs must be unique" }
    // Checked apart from IDs: two assets with different IDs still fail if they share an entry
    // name.
    require(assets.map { it.entryName }.toSet().size == assets.size) {
      "Asset entry names must be unique"
    }
  }

  companion object {
    const val CURRENT_FORMAT_VERSION = 1
  }
}
