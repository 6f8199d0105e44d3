package com.gartanix.mswhiteboardsdk.localfile.archive

/**
 * manifest.json: what the archive holds and the SHA-256 of its board entry.
 */
data class MSWbArchiveManifest(
    val magic: String,
    val formatVersion: Int,
    val minReaderVersion: Int,
    val documentId: String,
    val capturedAtEpochMillis: Long,
    val canvasWidth: Int,
    val canvasHeight: Int,
    val pageCount: Int,
    val assetCount: Int,
    val activePageIndex: Int,
    val boardEntry: String,
    val boardSha256: String
)
