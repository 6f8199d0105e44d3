/*
 * Shows a small bubble-shaped cancel/delete confirmation just below an anchor view and reports the
 * choice to a PopupListener. show(atView) reads the anchor's position on screen and places the
 * popup from the screen's bottom-left corner. onShow then binds the two items, sizes the window,
 * bubble and container from the same dimens, and points the bubble's triangle upward. A click
 * sends 0 for cancel or 1 for delete and then dismisses, and dismiss always calls
 * onPopupDismissed, so one click produces onActionClick followed by onPopupDismissed.
 */
package com.gartanix.mswhiteboardsdk.popup

import android.content.Context
import androidx.lifecycle.AndroidViewModel
import com.gartanix.mswhiteboardsdk.BR
import com.gartanix.mswhiteboardsdk.R
import com.gartanix.mswhiteboardsdk.base.BasePopupWindow
import com.gartanix.mswhiteboardsdk.databinding.PopupPagedelcheckBinding
import com.gartanix.mswhiteboardsdk.view.BubbleBackgroundView
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout

class PageDelCheckPopup(context: Context) : BasePopupWindow<AndroidViewModel, PopupPagedelcheckBinding>(context) {

    private lateinit var cancelItem: View
    private lateinit var delItem: View
    private lateinit var bubbleView: BubbleBackgroundView
    private lateinit var bubbleContainer: FrameLayout

    var popuplistener:PopupListener? = null

    fun setOnPopupListener(listener:PopupListener?){
        popuplistener = listener
    }

    override fun initVariableId(): Int = BR.viewModel

    override fun init() {

    }

    override fun subscribe() {

    }

    override fun setContentView(): Int = R.layout.popup_pagedelcheck

    override fun onShow() {
        super.onShow()

        // The views come from the binding here rather than in init, so they are reassigned and
        // their listeners set again on every show.
        cancelItem = b.cancelItem
        delItem = b.delItem
        bubbleView = b.bubbleViewDelPage
        bubbleContainer = b.bubbleContainerDelPage

        cancelItem.setOnClickListener {
            onCancelItemClicked()
        }

        delItem.setOnClickListener {
            onDelItemClicked()
        }

        val popupWidthPx = getPopupWidth()
        val popupHeightPx = getPopupHeight()

        // The window, the bubble drawing and its container all get the same pixel size, so the
        // bubble fills the popup exactly.
        this.width = popupWidthPx
        this.height = popupHeightPx

        bubbleView.mWidth = popupWidthPx
        bubbleView.mHeight = popupHeightPx

        bubbleContainer.layoutParams.width = popupWidthPx
        bubbleContainer.layoutParams.height = popupHeightPx

        bubbleView.setTriangleOnTop(true)
    }

    private fun onCancelItemClicked() {
        // The pressed state is set and cleared within the same call, around the listener callback.
        cancelItem.isPressed = true
        popuplistener?.onActionClick(0)
        cancelItem.isPressed = false
        dismiss()
    }

    private fun onDelItemClicked() {
        delItem.isPressed = true
        popuplistener?.onActionClick(1)
        delItem.isPressed = false
        dismiss()
    }

    /**
     * Both item clicks also end here, so the listener gets onPopupDismissed right after
     * onActionClick.
     */
    override fun dismiss() {
        super.dismiss()
        popuplistener?.onPopupDismissed()
    }

    fun getPopupWidth(): Int {
        return mContext.resources.getDimension(R.dimen.xm216).toInt()
    }

    fun getPopupHeight(): Int {
        return mContext.resources.getDimension(R.dimen.xm58).toInt()
    }

    fun show(atView: View) {
        val screenWidth = mContext.resources.displayMetrics.widthPixels
        val screenHeight = mContext.resources.displayMetrics.heightPixels

        val anchorLocation = IntArray(2)
        atView.getLocationOnScreen(anchorLocation)

        contentView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED)
        val marginLeft = mContext.resources.displayMetrics.widthPixels

        val popupWidth = getPopupWidth()

        val marginRight = anchorLocation[0]
        var xOffset: Int
        // Near the left edge the popup is pinned at the xm12 inset. Otherwise it is centered on
        // the anchor: anchor x 400, anchor width 100 and popup width 216 px give 400 + 50 - 108 =
        // 342.
        if (popupWidth / 2 > marginRight) {
            xOffset = mContext.resources.getDimension(R.dimen.xm12).toInt()
        } else if (anchorLocation[0] < 0) {
            xOffset = -anchorLocation[0]
        } else {
            xOffset = anchorLocation[0] + atView.measuredWidth / 2 - getPopupWidth() / 2
        }

        val popupY = anchorLocation[1]
        // With Gravity.BOTTOM, y is measured up from the screen's bottom edge. A screen height of
        // 1920, anchor top 1000, anchor height 100 and popup height 58 give 762, which puts the
        // popup's top at 1100, the anchor's bottom edge.
        val offsetY = screenHeight - popupY - atView.measuredHeight - getPopupHeight()

        showAtLocation(b.root, Gravity.LEFT or Gravity.BOTTOM, xOffset, offsetY)
    }
}
