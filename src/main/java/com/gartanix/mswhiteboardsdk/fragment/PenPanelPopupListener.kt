/*
 * Handles the pen panel popup. Closing it pushes the current pen properties, and an action becomes
 * the pen type; both paths then release the fragment's popups.
 */
package com.gartanix.mswhiteboardsdk.fragment

import com.gartanix.mswhiteboardsdk.popup.PopupListener

class PenPanelPopupListener(private val fragment: WhiteboardFragment) : PopupListener {
    override fun onPopupDismissed() {
        fragment.mViewModel.updatePenToolProps()
        fragment.popupViewHolder.releaseAllPopup()
    }

    override fun onActionClick(index: Int) {
        // The action index is stored unchanged as the pen type, so the popup's action order must
        // match the pen type values.
        fragment.mViewModel.penType = index
        fragment.mViewModel.updatePenToolProps()
        fragment.popupViewHolder.releaseAllPopup()
    }
}
