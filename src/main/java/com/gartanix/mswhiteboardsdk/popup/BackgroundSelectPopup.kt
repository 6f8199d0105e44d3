/*
 * Popup offering a dark and a light background, which reports the choice to popuplistener as 0 for
 * dark or 1 for light. On creation it marks and reports the option set by selectedIndex without
 * dismissing. A tap marks and reports the option, then dismisses. Every dismissal also tells the
 * listener.
 */
package com.gartanix.mswhiteboardsdk.popup

import android.content.Context
import android.view.View
import com.gartanix.mswhiteboardsdk.R
import com.gartanix.mswhiteboardsdk.base.BaseBubbleAttachPopupView

class BackgroundSelectPopup(
    context: Context,
    var selectedIndex: Int = 0
) : BaseBubbleAttachPopupView(context) {

    private lateinit var darkItem: View
    private lateinit var lightItem: View

    override fun onCreate() {
        super.onCreate()
        // This must run before the selection calls, which use the lateinit views it assigns.
        initListener()
        // 初始化状态
        if (selectedIndex == 0) {
            onDarkItemSelected()
        } else {
            onLightItemSelected()
        }
    }

    override fun getImplLayoutId(): Int {
        return R.layout.popup_backgroundselect
    }

    private fun initListener() {
        darkItem = findViewById(R.id.dark_bg_item)
        lightItem = findViewById(R.id.light_bg_item)

        darkItem.setOnClickListener {
            onDarkItemClicked()
        }

        lightItem.setOnClickListener {
            onLightItemClicked()
        }
    }

    private fun onDarkItemSelected() {
        // The listener is called before the views are updated, both at creation and on each tap.
        popuplistener?.onActionClick(0)
        darkItem.isSelected = true
        lightItem.isSelected = false
    }

    private fun onDarkItemClicked() {
        onDarkItemSelected()
        dismiss()
    }

    private fun onLightItemSelected() {
        popuplistener?.onActionClick(1)
        darkItem.isSelected = false
        lightItem.isSelected = true
    }

    private fun onLightItemClicked() {
        onLightItemSelected()
        dismiss()
    }

    /**
     * Width and height come from dimension resources, converted from float pixels by truncation.
     */
    override fun getPopupWidth(): Int {
        return context.resources.getDimension(R.dimen.xm436).toInt()
    }

    override fun getPopupHeight(): Int {
        return context.resources.getDimension(R.dimen.xm150).toInt()
    }

    override fun onDismiss() {
        super.onDismiss()
        popuplistener?.onPopupDismissed()
    }
}
