/*
 * Passes color picks from the shape panel into the fragment's view model, then asks it to refresh
 * the shape tool properties.
 */
package com.gartanix.mswhiteboardsdk.fragment

import com.gartanix.mswhiteboardsdk.popup.ShapePanelPopup
import com.gartanix.mswhiteboardsdk.view.ColorItemClickListner

class ShapePanelColorListener(
    private val fragment: WhiteboardFragment,
    private val shapePanelPopup: ShapePanelPopup
) :
    ColorItemClickListner {
    override fun onColorItemClicked(color: Int) {
        fragment.mViewModel.shapeColor = color
        fragment.mViewModel.updateShapeToolProps()
    }

    override fun onColorWheelClicked() {
        // The color wheel is shown against the shape popup's content view.
        fragment.showColorWheelPopup(shapePanelPopup.contentView, 3)
    }
}
