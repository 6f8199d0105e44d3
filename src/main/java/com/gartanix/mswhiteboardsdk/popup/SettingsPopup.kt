/*
 * Builds the settings menu in onCreate, wiring each item to report its action code and then
 * dismiss; the calibration flag must be set before that build.
 */
package com.gartanix.mswhiteboardsdk.popup

import android.content.Context
import android.view.View
import com.gartanix.mswhiteboardsdk.R
import com.gartanix.mswhiteboardsdk.base.BaseBubbleAttachPopupView
import com.gartanix.mswhiteboardsdk.view.actionview.WBActionItemView

/**
 * Settings menu: background, about and pen calibration. A tapped item reports its ACTION_* code to
 * popuplistener and closes the popup.
 */
class SettingsPopup(context: Context) : BaseBubbleAttachPopupView(context) {

    private var penCalibrationEnabled = false

    override fun getImplLayoutId(): Int = R.layout.popup_settings

    /**
     * Pen calibration is offered only where the board has calibratable pens. Call before show().
     */
    fun setPenCalibrationEnabled(enabled: Boolean) {
        penCalibrationEnabled = enabled
    }

    override fun onCreate() {
        super.onCreate()
        val items = listOf(
            findViewById<WBActionItemView>(R.id.bg_item) to ACTION_BACKGROUND,
            findViewById<WBActionItemView>(R.id.about_item) to ACTION_ABOUT,
            findViewById<WBActionItemView>(R.id.thres_item) to ACTION_PEN_CALIBRATION
        )
        items.forEach { (item, action) ->
            item.setOnClickListener {
                // The listener gets the code before dismiss; with no listener, a tap only closes
                // the popup.
                popuplistener?.onActionClick(action)
                dismiss()
            }
        }
        // The flag is read only here, so calling setPenCalibrationEnabled after onCreate does not
        // change the shown item.
        findViewById<View>(R.id.thres_item).visibility = if (penCalibrationEnabled) View.VISIBLE else View.GONE
    }

    /**
     * These codes are the index values onActionClick receives from this popup.
     */
    companion object {
        const val ACTION_BACKGROUND = 0
        const val ACTION_ABOUT = 1
        const val ACTION_PEN_CALIBRATION = 2
    }
}
