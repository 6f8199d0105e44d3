/*
 * Applies a stroke width picked in the pen panel to the small or big pen, chosen by the fragment's
 * selected tab, then refreshes the panel from the view model state.
 */
package com.gartanix.mswhiteboardsdk.fragment

import com.gartanix.mswhiteboardsdk.view.StrokeItemClickListener

class PenPanelStrokeListener(
    private val fragment: WhiteboardLocalFragment
) : StrokeItemClickListener {
    override fun onStrokeItemClicked(strokeWidth: Int) {
        // The width goes to the selected tab's pen. Unlike color, the menu icon is not refreshed.
        if (fragment.selectedPenPanelIsLeft) fragment.mViewModel.updateSmallPenStrokeWidth(strokeWidth)
        else fragment.mViewModel.updateBigPenStrokeWidth(strokeWidth)
        fragment.refreshPenPanelForCurrentLocalState()
        // invalidate() schedules a redraw of the local overlay view after the pen change.
        fragment.mViewBind.instrumentOverlayLocal.invalidate()
    }
}
