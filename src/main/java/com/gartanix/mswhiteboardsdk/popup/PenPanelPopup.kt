/*
 * Shows the remote board's pen panel and forwards its taps: pen type taps go through popuplistener
 * after the local highlight changes, while stroke and colour taps go straight to the delegates set
 * on the child views. setPenInfo only mirrors state given by the owner.
 */
package com.gartanix.mswhiteboardsdk.popup

import android.content.Context
import android.view.View
import com.gartanix.mswbframework.graphic.pen.PenType
import com.gartanix.mswhiteboardsdk.R
import com.gartanix.mswhiteboardsdk.base.BaseBubbleAttachPopupView
import com.gartanix.mswhiteboardsdk.view.ColorItemClickListner
import com.gartanix.mswhiteboardsdk.view.ColorSelectView
import com.gartanix.mswhiteboardsdk.view.StrokeItemClickListener
import com.gartanix.mswhiteboardsdk.view.StrokeSelectView

/**
 * Pen panel of the remote board: pen type, colour and stroke width. A tapped pen type is reported
 * to popuplistener as its brush number (PenType.NORMALPEN or FOUNTAINPEN_WITHSPEED). Views are
 * bound in onCreate, so the setters are called after show().
 */
class PenPanelPopup(context: Context) : BaseBubbleAttachPopupView(context) {

    /**
     * These are lateinit, so a setter called before onCreate throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var normalPen: View
    private lateinit var fountainPen: View
    private lateinit var strokeSelectView: StrokeSelectView
    private lateinit var colorSelectView: ColorSelectView

    override fun getImplLayoutId(): Int = R.layout.popup_penpanel

    override fun onCreate() {
        super.onCreate()
        // The caller places the panel from the screen's left edge, not centred on the pen button.
        popupInfo.isCenterHorizontal = false
        normalPen = findViewById(R.id.normal_pen)
        fountainPen = findViewById(R.id.fountain_pen)
        strokeSelectView = findViewById(R.id.strokeSelectView)
        colorSelectView = findViewById(R.id.colorSelectView)
        normalPen.setOnClickListener { onPenClicked(PenType.NORMALPEN) }
        fountainPen.setOnClickListener { onPenClicked(PenType.FOUNTAINPEN_WITHSPEED) }
    }

    private fun onPenClicked(penType: Int) {
        // The highlight changes first, so it shows even when no popuplistener is set and nothing
        // is reported.
        selectPen(penType)
        popuplistener?.onActionClick(penType)
    }

    private fun selectPen(penType: Int) {
        // Any type other than FOUNTAINPEN_WITHSPEED lights the normal pen, so exactly one of the
        // two is selected; NORMALPEN and an unknown value both select normalPen.
        normalPen.isSelected = penType != PenType.FOUNTAINPEN_WITHSPEED
        fountainPen.isSelected = penType == PenType.FOUNTAINPEN_WITHSPEED
    }

    fun setPenInfo(penType: Int, strokeWidth: Int, strokeColor: Int) {
        // Uses selectPen rather than onPenClicked, so restoring state never reports a tap to
        // popuplistener.
        selectPen(penType)
        strokeSelectView.setStrokeWidth(strokeWidth)
        colorSelectView.setColor(strokeColor)
    }

    fun setDarkMode(isDarkMode: Boolean) {
        colorSelectView.setDarkMode(isDarkMode)
    }

    fun setStrokeViewDelegate(delegate: StrokeItemClickListener) {
        strokeSelectView.setDelegate(delegate)
    }

    fun setColorViewDelegate(delegate: ColorItemClickListner) {
        colorSelectView.setDelegate(delegate)
    }
}
