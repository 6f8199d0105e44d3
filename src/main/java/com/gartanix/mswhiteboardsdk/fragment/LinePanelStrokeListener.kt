/*
 * Passes a stroke width picked in the line panel straight to the view model, with no validation.
 */
package com.gartanix.mswhiteboardsdk.fragment

import com.gartanix.mswhiteboardsdk.view.StrokeItemClickListener

class LinePanelStrokeListener(
    private val fragment: WhiteboardLocalFragment
) : StrokeItemClickListener {
    override fun onStrokeItemClicked(strokeWidth: Int) {
        fragment.mViewModel.updateLineStrokeWidth(strokeWidth)
    }
}
