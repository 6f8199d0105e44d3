/*
 * Relays the local pen panel popup to the fragment: a tapped pen tool index becomes the big pen's
 * type, and dismissal pushes pen settings to the view model and frees every popup.
 */
package com.gartanix.mswhiteboardsdk.fragment

import com.gartanix.mswhiteboardsdk.popup.PopupListener

class PenPanelPopup02Listener(
    private val fragment: WhiteboardLocalFragment
) : PopupListener {
    override fun onPopupDismissed() {
        // Pen changes are applied before all popups are released on dismiss.
        fragment.mViewModel.updateCompositeTraceProps()
        fragment.popupViewHolder.releaseAllPopup()
    }

    override fun onActionClick(index: Int) {
        // Actions always target the big pen.
        fragment.mViewModel.updateBigPenType(index)
    }
}
