/*
 * Sends the whiteboard status asynchronously for the fragment's surface view each time it is
 * invoked.
 */
package com.gartanix.mswhiteboardsdk.fragment

class WhiteboardBgPicSender(private val fragment: WhiteboardFragment) : () -> Unit {
    override fun invoke() {
        fragment.mViewModel.sendWBStatusDataAsync(fragment.surfaceViewWhiteboard)
    }
}
