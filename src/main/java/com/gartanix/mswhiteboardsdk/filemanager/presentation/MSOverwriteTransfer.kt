package com.gartanix.mswhiteboardsdk.filemanager.presentation

import com.gartanix.mswhiteboardsdk.filemanager.domain.model.MSFileReference

/**
 * A write that would replace [source] under [destinationName].
 */
data class MSOverwriteTransfer(val source: MSFileReference, val destinationName: String)
