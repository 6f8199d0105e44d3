/*
 * Sets up a shared bubble-style attach popup. On creation it uses a white bubble with a black
 * shadow, a scroll-and-fade animation from the bottom and horizontal centering. It turns off
 * dragging and the dimmed backdrop, and takes the arrow height from R.dimen.xm10. On dismissal it
 * calls the optional PopupListener after the base dismissal has run.
 */
package com.gartanix.mswhiteboardsdk.base

import android.content.Context
import android.graphics.Color
import com.lxj.xpopup.core.BubbleAttachPopupView
import com.lxj.xpopup.enums.PopupAnimation
import com.gartanix.mswhiteboardsdk.R
import com.gartanix.mswhiteboardsdk.popup.PopupListener

open class BaseBubbleAttachPopupView(context: Context) : BubbleAttachPopupView(context) {
    /**
     * Public and also settable through setOnPopupDismissListener, and when it is null a dismissal
     * notifies no one.
     */
    var popuplistener: PopupListener? = null

    override fun onCreate() {
        super.onCreate()
        popupInfo.popupAnimation = PopupAnimation.ScrollAlphaFromBottom
        popupInfo.isCenterHorizontal = true
        setBubbleBgColor(Color.parseColor("#ffffff"))
        setBubbleShadowColor(Color.parseColor("#000000"))
        popupInfo.enableDrag = false
        popupInfo.hasShadowBg = false
        setArrowHeight(context.resources.getDimension(R.dimen.xm10).toInt())
    }

    fun setOnPopupDismissListener(listener: PopupListener?) {
        this.popuplistener = listener
    }

    override fun onDismiss() {
        super.onDismiss()
        popuplistener?.onPopupDismissed()
    }
}
