/*
 * Pairs an asset's metadata with a function that opens its bytes when needed.
 */
package com.gartanix.mswhiteboardsdk.localfile.asset

import com.gartanix.mswhiteboardsdk.localfile.model.MSWbAssetSnapshot
import java.io.InputStream

class MSWbAssetContent(
    val metadata: MSWbAssetSnapshot,
    val openStream: () -> InputStream,
)
