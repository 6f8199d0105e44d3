package com.gartanix.mswhiteboardsdk.adapter

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * Spaces a horizontal thumbnail list: spacingPx before the first item and after every item, so n
 * items take n widths plus (n + 1) spacings.
 */
class SnapshotItemDecoration(private val spacingPx: Int) : RecyclerView.ItemDecoration() {
    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        // A view with no adapter position, such as one being removed, gets
        // RecyclerView.NO_POSITION (-1) and so gets only the right gap.
        val position = parent.getChildAdapterPosition(view)
        outRect.left = if (position == 0) spacingPx else 0
        outRect.right = spacingPx
    }
}
