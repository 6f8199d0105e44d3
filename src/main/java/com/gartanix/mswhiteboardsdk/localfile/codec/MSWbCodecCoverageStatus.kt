/*
 * Whether a graphic type reuses an existing codec or needs its own.
 */
package com.gartanix.mswhiteboardsdk.localfile.codec

internal enum class MSWbCodecCoverageStatus {
    REUSED_EXISTING_CODEC,
    SNAPSHOT_CODEC_REQUIRED
}
