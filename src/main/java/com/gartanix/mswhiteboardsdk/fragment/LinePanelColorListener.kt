/*
 * Sends a color picked in the line panel to the view model's line color. Choosing the color wheel
 * instead opens it, anchored to the popup's content view, with type code 2.
 */
package com.gartanix.mswhiteboardsdk.fragment

import com.gartanix.mswhiteboardsdk.popup.LinePanelPopup
import com.gartanix.mswhiteboardsdk.view.ColorItemClickListner

class LinePanelColorListener(
    private val fragment: WhiteboardLocalFragment,
    private val linePanelPopup: LinePanelPopup
) : ColorItemClickListner {
    override fun onColorItemClicked(color: Int) {
        fragment.mViewModel.updateLineColor(color)
    }

    override fun onColorWheelClicked() {
        fragment.showColorWheelPopup(linePanelPopup.contentView, 2)
    }
}
