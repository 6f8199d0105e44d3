/*
 * Waits 300 ms, then shows the about dialog; if the caller's coroutine is cancelled during the
 * wait, the dialog is skipped.
 */
package com.gartanix.mswhiteboardsdk.fragment

import kotlinx.coroutines.delay

suspend fun showAboutDialogDelayed(fragment: WhiteboardLocalFragment) {
    delay(300)
    fragment.showAboutDialog()
}
