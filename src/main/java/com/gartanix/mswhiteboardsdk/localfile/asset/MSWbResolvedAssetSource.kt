/*
 * Describes a resolved local file and the reference that produced it.
 */
package com.gartanix.mswhiteboardsdk.localfile.asset

import java.io.File

data class MSWbResolvedAssetSource(
    val file: File,
    val mimeType: String,
    val extension: String,
    val sourceReference: String,
)
