package com.gartanix.mswhiteboardsdk.filemanager.domain.model

/**
 * A mounted storage volume and its root directory.
 */
data class MSStorageLocation(
    val id: String,
    val name: String,
    val root: MSFileReference,
    val type: MSStorageLocationType,
    val isPrimary: Boolean,
    val isRemovable: Boolean,
    val availableBytes: Long?
)
