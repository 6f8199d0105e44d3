/*
 * Both show overloads go to UnsavedWhiteboardDialog, which maps three view ids to callbacks and
 * shows the dialog through XPopup. The Context overload has no cancel callback, so its close
 * button only closes the dialog; the Activity overload takes one.
 */
package com.gartanix.mswhiteboardsdk.dialog

import android.app.Activity
import android.content.Context
import android.view.View
import com.lxj.xpopup.XPopup
import com.lxj.xpopup.core.CenterPopupView
import com.gartanix.mswhiteboardsdk.R

/**
 * Asks what to do with an unsaved whiteboard before leaving it: save first, go on without saving,
 * or (close button) stay.
 */
object UnsavedWhiteboardExitDialogLauncher {
    @JvmStatic
    fun show(hostContext: Context, onDiscardAndExit: () -> Unit, onSaveAndExit: () -> Unit) {
        // Parameters arrive discard-first, but showDialog takes save first; the swap pairs each
        // callback with its button.
        showDialog(hostContext, onSaveAndExit, onDiscardAndExit, {})
    }

    @JvmStatic
    fun show(activity: Activity, onSave: () -> Unit, onDiscard: () -> Unit, onCancel: () -> Unit) {
        showDialog(activity, onSave, onDiscard, onCancel)
    }

    private fun showDialog(context: Context, onSave: () -> Unit, onDiscard: () -> Unit, onCancel: () -> Unit) {
        UnsavedWhiteboardDialog.show(
            context, R.layout.dialog_unsaved_whiteboard_exit,
            R.id.btn_save_and_exit, R.id.btn_exit_directly, onSave, onDiscard, onCancel
        )
    }
}

/**
 * The unsaved-whiteboard question: the save button runs onSave, the discard button onDiscard, and
 * the close button onCancel, each after the dialog has closed. Outside taps and Back do not close
 * it.
 */
internal class UnsavedWhiteboardDialog private constructor(
    context: Context,
    private val layoutId: Int,
    private val choices: Map<Int, () -> Unit>
) : CenterPopupView(context) {

    override fun getImplLayoutId(): Int = layoutId

    override fun onCreate() {
        super.onCreate()
        // Each button dismisses before running its action, so the action runs after this dialog
        // has started closing.
        choices.forEach { (viewId, action) ->
            findViewById<View>(viewId).setOnClickListener {
                dismiss()
                action()
            }
        }
    }

    companion object {
        fun show(
            context: Context, layoutId: Int, saveId: Int, discardId: Int,
            onSave: () -> Unit, onDiscard: () -> Unit, onCancel: () -> Unit
        ) {
            // mapOf keeps the last entry for a repeated key, so the three ids must differ. Each
            // layout used must also contain all three ids, or findViewById returns null and
            // onCreate throws.
            val dialog = UnsavedWhiteboardDialog(
                context, layoutId, mapOf(saveId to onSave, discardId to onDiscard, R.id.iv_close to onCancel)
            )
            XPopup.Builder(context)
                .dismissOnTouchOutside(false)
                .dismissOnBackPressed(false)
                .asCustom(dialog)
                .show()
        }
    }
}
