package com.gartanix.mswhiteboardsdk.localfile.export

import java.io.File

/**
 * A volume the save dialog offers: local storage or a USB drive.
 */
data class LocalWhiteboardStorageTarget(
    val id: String,
    val title: String,
    val root: File,
    val isRemovable: Boolean
)
