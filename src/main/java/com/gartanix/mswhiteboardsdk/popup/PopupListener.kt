/*
 * Both callbacks are abstract, so every popup owner must implement dismissal handling even when it
 * does nothing.
 */
package com.gartanix.mswhiteboardsdk.popup

/**
 * What a popup reports to whoever opened it: each action tapped in it, by the popup's own index,
 * and its dismissal.
 */
interface PopupListener {
    fun onPopupDismissed()

    fun onActionClick(index: Int)
}
