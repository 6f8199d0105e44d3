/*
 * Records which pen tab is selected, so later color and tool picks target that pen, then redraws
 * the panel for it.
 */
package com.gartanix.mswhiteboardsdk.fragment

import com.gartanix.mswhiteboardsdk.view.OnTabSelectedListener

class PenPanelTabListener(
    private val fragment: WhiteboardLocalFragment
) : OnTabSelectedListener {
    override fun onTabSelected(isLeft: Boolean) {
        fragment.selectedPenPanelIsLeft = isLeft
        fragment.refreshPenPanelForCurrentLocalState()
    }
}
