/*
 * Shows a bubble with two clickable areas. Each area reports an action code to popuplistener and
 * closes the popup. Every dismissal also sends onPopupDismissed to the same listener.
 */
package com.gartanix.mswhiteboardsdk.popup

import android.content.Context
import android.view.ViewGroup
import com.gartanix.mswhiteboardsdk.R
import com.gartanix.mswhiteboardsdk.base.BaseBubbleAttachPopupView

class JoinMeetingPopup(context: Context) : BaseBubbleAttachPopupView(context) {

    private var cloudMeeting: ViewGroup? = null
    private var joinMeeting: ViewGroup? = null
    override fun onCreate() {
        super.onCreate()
        cloudMeeting = findViewById(R.id.clickable_area1)
        joinMeeting = findViewById(R.id.clickable_area2)

        // The first area reports 1 and the second reports 0. With no listener set, a click does
        // nothing and the popup stays open.
        cloudMeeting?.setOnClickListener {
            popuplistener?.also {
                it.onActionClick(1)
                dismiss()
            }
        }

        joinMeeting?.setOnClickListener {
            popuplistener?.also {
                it.onActionClick(0)
                dismiss()
            }
        }
    }

    override fun onDismiss() {
        super.onDismiss()
        // Runs on every dismissal, including the one that follows a click, so the listener gets
        // onActionClick and then onPopupDismissed.
        popuplistener?.onPopupDismissed()
    }

    override fun getImplLayoutId(): Int {
        return R.layout.popup_joinmeeting
    }

    override fun getPopupWidth(): Int {
        return context.resources.getDimension(R.dimen.xm218).toInt()
    }

    override fun getPopupHeight(): Int {
        return context.resources.getDimension(R.dimen.xm130).toInt()
    }
}
