/*
 * Handles the line panel's color row. A swatch sets the line color and refreshes the line tool,
 * and the wheel entry opens the color wheel with type 2.
 */
package com.gartanix.mswhiteboardsdk.fragment

import com.gartanix.mswhiteboardsdk.popup.LinePanelPopup
import com.gartanix.mswhiteboardsdk.view.ColorItemClickListner

class LineColorListener(
    private val fragment: WhiteboardFragment,
    private val linePanelPopup: LinePanelPopup
) : ColorItemClickListner {
    override fun onColorItemClicked(color: Int) {
        fragment.mViewModel.lineColor = color
        fragment.mViewModel.updateLineToolProps()
    }

    /**
     * Type 2 makes ColorWheelSelectionListener write the picked color to the line color.
     */
    override fun onColorWheelClicked() {
        fragment.showColorWheelPopup(linePanelPopup.contentView, 2)
    }
}
