/*
 * Pairs a snapshot with its asset contents and refuses construction when the two disagree.
 */
package com.gartanix.mswhiteboardsdk.localfile.asset

import com.gartanix.mswhiteboardsdk.localfile.model.MSWbSnapshot

data class MSWbCaptureBundle(
    val snapshot: MSWbSnapshot,
    val assets: List<MSWbAssetContent>,
) {
    init {
        // List equality: sizes must match and each metadata must equal its counterpart in the same
        // position, otherwise IllegalArgumentException.
        require(snapshot.assets == assets.map { it.metadata }) {
            "Snapshot asset metadata must match bundled content"
        }
    }
}
