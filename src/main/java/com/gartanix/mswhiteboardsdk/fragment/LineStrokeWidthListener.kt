/*
 * Stores a stroke width picked in the line panel on the view model, then pushes the updated line
 * tool properties.
 */
package com.gartanix.mswhiteboardsdk.fragment

import com.gartanix.mswhiteboardsdk.view.StrokeItemClickListener

class LineStrokeWidthListener(private val fragment: WhiteboardFragment) : StrokeItemClickListener {
    override fun onStrokeItemClicked(strokeWidth: Int) {
        fragment.mViewModel.lineStrokeWidth = strokeWidth
        fragment.mViewModel.updateLineToolProps()
    }
}
