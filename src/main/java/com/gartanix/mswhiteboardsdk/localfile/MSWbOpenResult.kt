package com.gartanix.mswhiteboardsdk.localfile

import com.gartanix.mswbframework.page.MSPageManager
import com.gartanix.mswhiteboardsdk.localfile.model.MSWbSnapshot

/**
 * The parsed snapshot and the page manager restored from it.
 */
data class MSWbOpenResult(
    val snapshot: MSWbSnapshot,
    val pageManager: MSPageManager
)
