/*
 * Applies a pen-panel color to the selected pen tab, where left is the small pen and right the big
 * pen. It then refreshes the panel, the pen menu icon and the overlay.
 */
package com.gartanix.mswhiteboardsdk.fragment

import com.gartanix.mswhiteboardsdk.popup.PenPanelPopup02
import com.gartanix.mswhiteboardsdk.view.ColorItemClickListner

class PenPanelColorListener(
    private val fragment: WhiteboardLocalFragment,
    private val penPanel: PenPanelPopup02
) : ColorItemClickListner {
    override fun onColorItemClicked(color: Int) {
        if (fragment.selectedPenPanelIsLeft) fragment.mViewModel.updateSmallPenColor(color)
        else fragment.mViewModel.updateBigPenColor(color)
        // These refreshes run after the view model update, so they read the new color.
        fragment.refreshPenPanelForCurrentLocalState()
        fragment.updateLocalPenMenuIcon()
        fragment.mViewBind.instrumentOverlayLocal.invalidate()
    }

    override fun onColorWheelClicked() {
        fragment.showColorWheelPopup(penPanel.contentView, 1, fragment.selectedPenPanelIsLeft)
    }
}
