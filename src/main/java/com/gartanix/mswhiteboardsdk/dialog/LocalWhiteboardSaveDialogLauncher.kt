/*
 * Builds a LocalWhiteboardSaveDialog and sends each of its save requests to onConfirm together
 * with the dialog itself. It shows the dialog through XPopup and returns it, so the caller can
 * call setSaving and dismissAfterSave.
 */
package com.gartanix.mswhiteboardsdk.dialog

import android.content.Context
import com.lxj.xpopup.XPopup
import com.gartanix.mswhiteboardsdk.localfile.export.LocalWhiteboardSaveAction
import com.gartanix.mswhiteboardsdk.localfile.export.LocalWhiteboardSaveRequest
import com.gartanix.mswhiteboardsdk.localfile.export.LocalWhiteboardStorageTarget

object LocalWhiteboardSaveDialogLauncher {
    @JvmStatic
    fun show(
        hostContext: Context,
        initialAction: LocalWhiteboardSaveAction,
        storageTargets: List<LocalWhiteboardStorageTarget>,
        onConfirm: (LocalWhiteboardSaveDialog, LocalWhiteboardSaveRequest) -> Unit
    ): LocalWhiteboardSaveDialog {
        // An empty list fails here with IllegalArgumentException, since the dialog takes the first
        // target as its default.
        require(storageTargets.isNotEmpty()) { "At least one storage target is required" }

        val dialog = LocalWhiteboardSaveDialog(hostContext, initialAction, storageTargets)
        dialog.setOnSaveRequestedListener { request ->
            onConfirm(dialog, request)
        }
        // Outside taps and back presses are ignored, so the popup closes only through its own
        // buttons or a call to dismiss.
        XPopup.Builder(hostContext)
            .dismissOnTouchOutside(false)
            .dismissOnBackPressed(false)
            .autoFocusEditText(false)
            .asCustom(dialog)
            .show()
        return dialog
    }
}
