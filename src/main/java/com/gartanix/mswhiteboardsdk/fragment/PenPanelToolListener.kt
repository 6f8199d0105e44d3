/*
 * Sets the tool type on the selected pen, then refreshes the panel, menu icon and overlay, and
 * updates the touch item.
 */
package com.gartanix.mswhiteboardsdk.fragment

import com.gartanix.mswhiteboardsdk.view.PenToolClickListener

class PenPanelToolListener(
    private val fragment: WhiteboardLocalFragment
) : PenToolClickListener {
    override fun onToolClick(index: Int) {
        if (fragment.selectedPenPanelIsLeft) fragment.mViewModel.updateSmallPenType(index)
        else fragment.mViewModel.updateBigPenType(index)
        fragment.refreshPenPanelForCurrentLocalState()
        fragment.updateLocalPenMenuIcon()
        fragment.mViewBind.instrumentOverlayLocal.invalidate()

        // When configSingleMode() returns false, the touch item is restored using the current
        // isSingleMode; when it returns true, the item is disabled.
        if (!fragment.mViewModel.configSingleMode()) fragment.mViewBind.actionViewLocal.recoverTouchItem(fragment.mViewModel.isSingleMode)
        else fragment.mViewBind.actionViewLocal.setTouchItemDisable()
    }

    override fun onDisabledToolClick(index: Int) {
        // Only disabled indexes 9 and 10 show the toast; other disabled taps are ignored.
        when (index) {
            9, 10 -> fragment.showOcrDownloadingToast5s()
        }
    }
}
