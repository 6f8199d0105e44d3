/*
 * Attaches a small three-entry menu (open, save, exit) to an anchor view and reports the tapped
 * entry through a callback. Every tap first dismisses the popup and then invokes the action
 * listener with the matching enum value. A flag lets the show animation start at most once until
 * onDismiss clears it, and onDismiss also fires the optional dismiss listener. Both setters return
 * this, so calls can be chained.
 */
package com.gartanix.mswhiteboardsdk.popup

import android.content.Context
import android.view.View
import com.lxj.xpopup.core.AttachPopupView
import com.lxj.xpopup.enums.PopupAnimation
import com.lxj.xpopup.enums.PopupPosition
import com.gartanix.mswhiteboardsdk.R

class LocalWhiteboardMenuPopup(context: Context) : AttachPopupView(context) {
    private var onActionClick: ((LocalWhiteboardMenuAction) -> Unit)? = null
    private var onPopupDismiss: (() -> Unit)? = null
    private var showAnimationStarted = false

    override fun getImplLayoutId() = R.layout.popup_local_whiteboard_menu

    override fun onCreate() {
        super.onCreate()
        // The popup appears above the anchor, scrolls and fades in from the bottom, is not centred
        // horizontally, and has no dimmed backdrop, status-bar handling or dragging.
        popupInfo.popupPosition = PopupPosition.Top
        popupInfo.popupAnimation = PopupAnimation.ScrollAlphaFromBottom
        popupInfo.isCenterHorizontal = false
        popupInfo.hasShadowBg = false
        popupInfo.hasStatusBar = false
        popupInfo.enableDrag = false
        findViewById<View>(R.id.menu_open).setOnClickListener {
            dispatchAction(LocalWhiteboardMenuAction.OPEN)
        }
        findViewById<View>(R.id.menu_save).setOnClickListener {
            dispatchAction(LocalWhiteboardMenuAction.SAVE)
        }
        findViewById<View>(R.id.menu_exit).setOnClickListener {
            dispatchAction(LocalWhiteboardMenuAction.EXIT)
        }
    }

    override fun getPopupWidth(): Int {
        return resources.getDimensionPixelSize(R.dimen.xm120)
    }

    fun setOnActionClickListener(listener: ((LocalWhiteboardMenuAction) -> Unit)?): LocalWhiteboardMenuPopup {
        this.onActionClick = listener
        return this
    }

    // Guards against the show animation being started more than once per display.
    override fun initAndStartAnimation() {
        // A repeat call during the same display is ignored.
        if (showAnimationStarted) {
            return
        }
        showAnimationStarted = true
        super.initAndStartAnimation()
    }

    fun setOnPopupDismissListener(listener: (() -> Unit)?): LocalWhiteboardMenuPopup {
        this.onPopupDismiss = listener
        return this
    }

    private fun dispatchAction(action: LocalWhiteboardMenuAction) {
        // The popup is dismissed before the listener runs, so the handler runs while the menu is
        // already closing.
        dismiss()
        onActionClick?.invoke(action)
    }

    override fun onDismiss() {
        super.onDismiss()
        // Clearing the flag lets the next display animate again.
        showAnimationStarted = false
        onPopupDismiss?.invoke()
    }
}
