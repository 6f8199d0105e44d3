/*
 * Relays the page thumbnail popup's events to WhiteboardLocalFragment: a tapped thumbnail index
 * moves the view model to that page and refreshes the page list text, and dismissal clears the
 * fragment's thumb popup reference.
 */
package com.gartanix.mswhiteboardsdk.fragment

import android.content.Context
import android.util.Log

import com.gartanix.mswhiteboardsdk.popup.PopupListener

import java.lang.ref.WeakReference

/**
 * The context is held through a WeakReference so this listener does not keep it alive, while the
 * fragment is held strongly.
 */
class LocalPageThumbPopupListener(
    private val weakContext: WeakReference<Context?>,
    private val fragment: WhiteboardLocalFragment,
) : PopupListener {
    override fun onPopupDismissed() {
        // Once the context has been collected, the thumb popup holder is left untouched.
        if (weakContext.get() == null) {
            return
        }
        fragment.popupViewHolder.thumbPopup = null
    }

    override fun onActionClick(index: Int) {
        // Page taps that arrive before the view model is ready are logged and dropped.
        if (!fragment.isViewModelReady()) {
            Log.w(fragment.TAG, "PageThumbPopup action skip, mViewModel not ready")
            return
        }
        fragment.mViewModel.goPage(index)
        fragment.updatePageListText()
    }
}
