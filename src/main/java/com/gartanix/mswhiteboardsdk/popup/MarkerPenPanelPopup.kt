/*
 * Shows a bubble popup for the marker pen that holds a stroke-width selector and a colour
 * selector. onCreate binds both views and turns off horizontal centring. setPenInfo and the two
 * delegate setters use those lateinit views, so they must be called after onCreate. Width and
 * height come from dimension resources, and the float pixel values are truncated to whole pixels.
 */
package com.gartanix.mswhiteboardsdk.popup

import android.content.Context
import com.gartanix.mswhiteboardsdk.R
import com.gartanix.mswhiteboardsdk.base.BaseBubbleAttachPopupView
import com.gartanix.mswhiteboardsdk.view.ColorItemClickListner
import com.gartanix.mswhiteboardsdk.view.ColorSelectView
import com.gartanix.mswhiteboardsdk.view.StrokeItemClickListener
import com.gartanix.mswhiteboardsdk.view.StrokeSelectView

class MarkerPenPanelPopup(context: Context) : BaseBubbleAttachPopupView(context) {

    private lateinit var strokeSelectView: StrokeSelectView
    private lateinit var colorSelectView: ColorSelectView

    /**
     * Only updates the two selectors. Nothing here notifies their delegates.
     */
    fun setPenInfo(strokeWidth: Int, strokeColor: Int) {
        strokeSelectView.setStrokeWidth(strokeWidth)
        colorSelectView.setColor(strokeColor)
    }

    fun setStrokeViewDelegate(delegate: StrokeItemClickListener) {
        strokeSelectView.setDelegate(delegate)
    }

    fun setColorViewDelegate(delegate: ColorItemClickListner) {
        colorSelectView.setDelegate(delegate)
    }

    override fun getImplLayoutId() = R.layout.popup_markerpenpanel

    override fun onCreate() {
        super.onCreate()
        // This runs after super.onCreate, so it replaces any centring the base class set.
        popupInfo.isCenterHorizontal = false

        strokeSelectView = findViewById(R.id.strokeSelectView)
        colorSelectView = findViewById(R.id.colorSelectView)
    }

    /**
     * For example, a dimension of 468.7 px truncates to 468.
     */
    override fun getPopupWidth(): Int {
        return context.resources.getDimension(R.dimen.xm468).toInt()
    }

    override fun getPopupHeight(): Int {
        return context.resources.getDimension(R.dimen.xm410).toInt()
    }
}
