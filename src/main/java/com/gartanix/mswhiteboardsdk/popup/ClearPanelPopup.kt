/*
 * Shows a popup with three clear actions: clear all, clear own, and clear others. onCreate binds
 * the three text views to handlers. Each handler sends the matching MSClearAllEnum code to
 * popuplistener.onActionClick and then dismisses the popup. When no listener is set, a tap only
 * closes the popup.
 */
package com.gartanix.mswhiteboardsdk.popup

import android.content.Context
import android.widget.TextView

import com.gartanix.mswbframework.action.MSClearAllEnum
import com.gartanix.mswhiteboardsdk.R
import com.gartanix.mswhiteboardsdk.base.BaseBubbleAttachPopupView

class ClearPanelPopup(context: Context) : BaseBubbleAttachPopupView(context) {
    private lateinit var clearAllTv: TextView
    private lateinit var clearOwnTv: TextView
    private lateinit var clearOthersTv: TextView

    override fun getImplLayoutId(): Int {
        return R.layout.popup_clearall
    }

    override fun getPopupWidth(): Int {
        return context.resources.getDimension(R.dimen.xm280).toInt()
    }

    override fun getPopupHeight(): Int {
        return context.resources.getDimension(R.dimen.xm184).toInt()
    }

    override fun onCreate() {
        super.onCreate()
        clearAllTv = findViewById(R.id.clear_all)
        clearOwnTv = findViewById(R.id.clear_mine)
        clearOthersTv = findViewById(R.id.clear_others)
        clearAllTv.setOnClickListener {
            onClearAllClicked()
        }
        clearOwnTv.setOnClickListener {
            onClearOwnClicked()
        }
        clearOthersTv.setOnClickListener {
            onClearOthersClicked()
        }
    }

    private fun onClearAllClicked() {
        // The enum's Int code is what gets sent, not the enum itself, so the receiver of
        // onActionClick must compare it against the MSClearAllEnum codes.
        val type = MSClearAllEnum.ALL_TYPE.code
        this.popuplistener?.onActionClick(type)
        this.dismiss()
    }
    private fun onClearOwnClicked() {
        val type = MSClearAllEnum.SELF_TYPE.code
        this.popuplistener?.onActionClick(type)
        this.dismiss()
    }
    private fun onClearOthersClicked() {
        val type = MSClearAllEnum.OTHER_TYPE.code
        this.popuplistener?.onActionClick(type)
        this.dismiss()
    }
}
