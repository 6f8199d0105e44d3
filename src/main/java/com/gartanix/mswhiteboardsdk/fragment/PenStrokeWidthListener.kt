/*
 * Stores a stroke width picked in the pen panel on the view model, then pushes the updated pen
 * tool properties.
 */
package com.gartanix.mswhiteboardsdk.fragment

import com.gartanix.mswhiteboardsdk.view.StrokeItemClickListener

class PenStrokeWidthListener(private val fragment: WhiteboardFragment) : StrokeItemClickListener {
    override fun onStrokeItemClicked(strokeWidth: Int) {
        fragment.mViewModel.penStrokeWidth = strokeWidth
        fragment.mViewModel.updatePenToolProps()
    }
}
