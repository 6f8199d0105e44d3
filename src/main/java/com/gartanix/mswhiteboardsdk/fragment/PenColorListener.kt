/*
 * Handles the pen panel's color row. A swatch sets the pen color and refreshes the pen tool, and
 * the wheel entry opens the color wheel with type 1, which maps to the pen color.
 */
package com.gartanix.mswhiteboardsdk.fragment

import com.gartanix.mswhiteboardsdk.popup.PenPanelPopup
import com.gartanix.mswhiteboardsdk.view.ColorItemClickListner

class PenColorListener(
    private val fragment: WhiteboardFragment,
    private val penPanel: PenPanelPopup
) : ColorItemClickListner {
    override fun onColorItemClicked(color: Int) {
        fragment.mViewModel.penColor = color
        fragment.mViewModel.updatePenToolProps()
    }

    override fun onColorWheelClicked() {
        fragment.showColorWheelPopup(penPanel.contentView, 1)
    }
}
