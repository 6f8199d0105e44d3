/*
 * Reuses UnsavedWhiteboardDialog with the open layout; as in the exit Context overload, callbacks
 * arrive discard-first and the close button runs nothing.
 */
package com.gartanix.mswhiteboardsdk.dialog

import android.content.Context
import com.gartanix.mswhiteboardsdk.R

/**
 * Asks what to do with an unsaved whiteboard before opening another: save it first, open without
 * saving, or (close button) stay.
 */
object UnsavedWhiteboardOpenDialogLauncher {
    @JvmStatic
    fun show(hostContext: Context, onDiscardAndOpen: () -> Unit, onSaveAndOpen: () -> Unit) {
        UnsavedWhiteboardDialog.show(
            hostContext, R.layout.dialog_unsaved_whiteboard_open,
            R.id.btn_save_and_open, R.id.btn_open_directly, onSaveAndOpen, onDiscardAndOpen, {}
        )
    }
}
