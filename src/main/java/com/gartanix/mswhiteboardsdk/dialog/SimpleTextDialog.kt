/*
 * Wires both buttons to one handler, which reports an action to the optional PopupListener and
 * then dismisses; every dismissal also reports onPopupDismissed.
 */
package com.gartanix.mswhiteboardsdk.dialog

import android.content.Context
import android.widget.Button
import com.lxj.xpopup.core.CenterPopupView
import com.gartanix.mswhiteboardsdk.R
import com.gartanix.mswhiteboardsdk.popup.PopupListener

/**
 * A message with Cancel and Confirm. The tapped button is reported as ACTION_CANCEL or
 * ACTION_CONFIRM, then the dialog closes.
 */
class SimpleTextDialog(context: Context) : CenterPopupView(context) {

    private var popuplistener: PopupListener? = null

    override fun getImplLayoutId(): Int = R.layout.dialog_delpage

    fun setOnPopupDismissListener(listener: PopupListener?) {
        popuplistener = listener
    }

    override fun onCreate() {
        super.onCreate()
        findViewById<Button>(R.id.cancel_button).setOnClickListener { onButtonClicked(ACTION_CANCEL) }
        findViewById<Button>(R.id.confirm_button).setOnClickListener { onButtonClicked(ACTION_CONFIRM) }
    }

    /**
     * On a button tap, listeners always get onActionClick before onPopupDismissed.
     */
    private fun onButtonClicked(action: Int) {
        popuplistener?.onActionClick(action)
        dismiss()
    }

    override fun onDismiss() {
        super.onDismiss()
        popuplistener?.onPopupDismissed()
    }

    companion object {
        /**
         * These are the values passed to onActionClick; a close by any other means reports only
         * the dismissal, with no action.
         */
        const val ACTION_CANCEL = 0
        const val ACTION_CONFIRM = 1
    }
}
