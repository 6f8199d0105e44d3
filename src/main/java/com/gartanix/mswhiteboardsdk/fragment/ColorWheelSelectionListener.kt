/*
 * Routes a color picked on the color wheel to the view model by type: 1 sets the pen color, 2 the
 * line color and 3 the shape color, and each then refreshes that tool's properties.
 */
package com.gartanix.mswhiteboardsdk.fragment

import com.gartanix.mswhiteboardsdk.view.OnColorSelectedListener

class ColorWheelSelectionListener(
    private val type: Int,
    private val fragment: WhiteboardFragment
) : OnColorSelectedListener {
    override fun onColorSelected(color: Int) {
        // Any other type value leaves the view model unchanged.
        when (type) {
            1 -> {
                fragment.mViewModel.penColor = color
                fragment.mViewModel.updatePenToolProps()
            }
            2 -> {
                fragment.mViewModel.lineColor = color
                fragment.mViewModel.updateLineToolProps()
            }
            3 -> {
                fragment.mViewModel.shapeColor = color
                fragment.mViewModel.updateShapeToolProps()
            }
        }
    }
}
