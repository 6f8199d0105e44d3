/*
 * Shows a centered popup about unsaved pen calibration, with discard, save and close actions. The
 * discard and save buttons each run their optional callback and then dismiss the popup, while the
 * close icon only dismisses it. Every way of closing ends in onDismiss, which runs the dismiss
 * callback. The listeners are read only when a tap happens, so they can be set at any point before
 * that.
 */
package com.gartanix.mswhiteboardsdk.dialog

import android.content.Context
import android.widget.ImageView
import android.widget.TextView
import com.lxj.xpopup.core.CenterPopupView
import com.gartanix.mswhiteboardsdk.R

class PenCalibrationUnsavedDialog(context: Context) : CenterPopupView(context) {
    private lateinit var closeView: ImageView
    private lateinit var discardView: TextView
    private lateinit var saveView: TextView

    private var onDiscardClick: (() -> Unit)? = null
    private var onSaveClick: (() -> Unit)? = null
    private var onDialogDismiss: (() -> Unit)? = null

    override fun getImplLayoutId(): Int = R.layout.dialog_pen_calibration_unsaved

    override fun onCreate() {
        super.onCreate()
        closeView = findViewById(R.id.iv_close)
        discardView = findViewById(R.id.btn_discard)
        saveView = findViewById(R.id.btn_save)
        closeView.setOnClickListener {
            dismiss()
        }
        discardView.setOnClickListener {
            // The callback runs before dismiss, so the discard listener fires ahead of the dismiss
            // listener.
            onDiscardClick?.invoke()
            dismiss()
        }
        saveView.setOnClickListener {
            onSaveClick?.invoke()
            dismiss()
        }
    }

    override fun getPopupWidth(): Int {
        return context.resources.getDimension(R.dimen.xm520).toInt()
    }

    override fun getPopupHeight(): Int {
        return context.resources.getDimension(R.dimen.xm260).toInt()
    }

    override fun onDismiss() {
        super.onDismiss()
        // This runs after every close, so a discard or save tap triggers both its own callback and
        // this one.
        onDialogDismiss?.invoke()
    }

    fun setOnDiscardClickListener(listener: () -> Unit) {
        onDiscardClick = listener
    }

    fun setOnSaveClickListener(listener: () -> Unit) {
        onSaveClick = listener
    }

    fun setOnDialogDismissListener(listener: () -> Unit) {
        onDialogDismiss = listener
    }
}
