/*
 * Declares one callback that reports that a popup was dismissed.
 */
package com.gartanix.mswhiteboardsdk.popup

interface DialogListener {
    fun onPopupDismissed()
}
