package com.gartanix.mswhiteboardsdk.filemanager.domain.model

/**
 * The entries of one directory loaded so far; isComplete is false while batches still arrive.
 */
data class MSDirectorySnapshot(
    val directory: MSFileReference,
    val entries: List<MSFileEntry>,
    val loadedAtEpochMillis: Long,
    val isComplete: Boolean
)
