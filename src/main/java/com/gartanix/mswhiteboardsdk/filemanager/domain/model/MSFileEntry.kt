package com.gartanix.mswhiteboardsdk.filemanager.domain.model

/**
 * One row of a directory listing or search result.
 */
data class MSFileEntry(val reference: MSFileReference)
