package com.gartanix.mswhiteboardsdk.localfile.model

/**
 * An image stored in the archive under [entryName]; [id] is its SHA-256.
 */
data class MSWbAssetSnapshot(
  val id: String,
  val entryName: String,
  val mimeType: String,
  val byteSize: Long,
  val sha256: String,
)
