/*
 * Function object that forwards an on or off flag to the fragment's big-pen erasure setter.
 */
package com.gartanix.mswhiteboardsdk.fragment

class LocalBigPenErasureToggleAction(
    private val fragment: WhiteboardLocalFragment,
) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        fragment.setLocalBigPenErasureEnabled(enabled)
    }
}
