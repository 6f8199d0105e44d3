/*
 * Declares a callback for a page delete tap that carries the tapped view, its index and the
 * SnapshotAdapter.
 */
package com.gartanix.mswhiteboardsdk.popup

import android.view.View
import com.gartanix.mswhiteboardsdk.adapter.SnapshotAdapter

interface PageDelCheckPopupListener {
    fun onDeleteClicked(clickedView: View,
                        index: Int,
                        snapshotAdapter: SnapshotAdapter)

}
