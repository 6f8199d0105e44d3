/*
 * Record of one graphic type's codec coverage: its source, a status and a free-text note.
 */
package com.gartanix.mswhiteboardsdk.localfile.codec

internal data class MSWbGraphicTypeCoverage(
    val type: Int,
    val source: String,
    val status: MSWbCodecCoverageStatus,
    val note: String,
)
