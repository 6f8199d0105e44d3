/*
 * Passes the stroke width picked in the shape panel to the view model's shape stroke setting.
 */
package com.gartanix.mswhiteboardsdk.fragment

import com.gartanix.mswhiteboardsdk.view.StrokeItemClickListener

class StrokeWidthListener(private val fragment: WhiteboardLocalFragment) : StrokeItemClickListener {
        override fun onStrokeItemClicked(strokeWidth: Int) {
                fragment.mViewModel.updateShapeStrokeWidth(strokeWidth)
        }
    }
