/*
 * Reacts to the page thumbnail popup. Picking a page jumps to it, sends whiteboard status and
 * refreshes the page text, and dismissal clears the fragment's stored thumbnail popup.
 */
package com.gartanix.mswhiteboardsdk.fragment

import android.content.Context
import com.gartanix.mswhiteboardsdk.popup.PopupListener
import java.lang.ref.WeakReference

class PageThumbPopupListener(
    private val weakContext: WeakReference<Context>,
    private val fragment: WhiteboardFragment
) : PopupListener {
    override fun onPopupDismissed() {
        // Once the context has been collected, the stored popup reference is left in place.
        if (null == weakContext.get()) {
            return
        }

        fragment.popupViewHolder.thumbPopup = null
    }

    override fun onActionClick(index: Int) {
        fragment.mViewModel.goPage(index)
        // Sent after goPage, so the status is built once the page has changed.
        fragment.mViewModel.sendWBStatusDataAsync(fragment.surfaceViewWhiteboard)
        fragment.updatePageListText()
    }
}
