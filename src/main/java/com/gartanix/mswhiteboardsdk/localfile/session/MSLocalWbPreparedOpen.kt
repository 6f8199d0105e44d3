package com.gartanix.mswhiteboardsdk.localfile.session

import com.gartanix.mswbframework.page.MSPageManager
import com.gartanix.mswhiteboardsdk.filemanager.domain.model.MSFileReference
import com.gartanix.mswhiteboardsdk.localfile.model.MSWbSnapshot

/**
 * A file read and restored into pages that are not yet shown.
 */
data class MSLocalWbPreparedOpen(
    val source: MSFileReference?,
    val snapshot: MSWbSnapshot,
    val pageManager: MSPageManager
)
