/*
 * Stores the stroke width picked in the shape panel on the fragment's view model, then refreshes
 * the shape tool properties.
 */
package com.gartanix.mswhiteboardsdk.fragment

import com.gartanix.mswhiteboardsdk.view.StrokeItemClickListener

class ShapePanelStrokeListener(private val fragment: WhiteboardFragment) :
    StrokeItemClickListener {
    override fun onStrokeItemClicked(strokeWidth: Int) {
        fragment.mViewModel.shapeStrokeWidth = strokeWidth
        fragment.mViewModel.updateShapeToolProps()
    }
}
