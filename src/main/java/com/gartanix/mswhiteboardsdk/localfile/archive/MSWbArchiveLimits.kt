/*
 * Size and count ceilings for archive contents, rejected at construction if any is zero or
 * negative.
 */
package com.gartanix.mswhiteboardsdk.localfile.archive

data class MSWbArchiveLimits(
    val maxEntries: Int = 128,
    val maxPages: Int = 100,
    val maxGraphicsPerPage: Int = 100_000,
    val maxManifestBytes: Long = 64L * 1024L,
    val maxBoardBytes: Long = 64L * 1024L * 1024L,
    val maxAssetBytes: Long = 64L * 1024L * 1024L,
    val maxTotalUncompressedBytes: Long = 256L * 1024L * 1024L
) {
    init {
        require(maxEntries >= 2) { "Archive must allow at least two entries" }
        require(maxPages > 0)
        require(maxGraphicsPerPage > 0)
        require(maxManifestBytes > 0)
        require(maxBoardBytes > 0)
        require(maxAssetBytes > 0)
        // The total must cover a manifest, board and asset at their maxima; the defaults sum to 64
        // KiB + 128 MiB, within 256 MiB.
        require(maxTotalUncompressedBytes >= maxManifestBytes + maxBoardBytes + maxAssetBytes)
    }
}
