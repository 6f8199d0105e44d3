/*
 * Waits 500 ms before opening the background selection popup; cancellation during the delay
 * prevents it.
 */
package com.gartanix.mswhiteboardsdk.fragment

import kotlinx.coroutines.delay

suspend fun showBgSelectPopupDelayed(fragment: WhiteboardLocalFragment) {
    delay(500)
    fragment.showBgSelectPopup02()
}
