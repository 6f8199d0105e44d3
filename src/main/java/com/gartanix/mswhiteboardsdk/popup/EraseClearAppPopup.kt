/*
 * Builds a bubble popup with a palm-eraser switch and three clear actions. Each action is reported
 * to popuplistener as an integer code through onActionClick. The switch reports 300 or 301 and
 * leaves the popup open. The clear actions send MSClearAllEnum codes and then close it. bindState
 * moves the switch to a given state without reporting that change back as a user action.
 */
package com.gartanix.mswhiteboardsdk.popup

import android.content.Context
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import com.gartanix.mswbframework.action.MSClearAllEnum
import com.gartanix.mswhiteboardsdk.R
import com.gartanix.mswhiteboardsdk.base.BaseBubbleAttachPopupView

class EraseClearAppPopup(context: Context) : BaseBubbleAttachPopupView(context) {

    private lateinit var palmEraserSwitch: SwitchCompat
    private lateinit var clearAllTv: TextView
    private lateinit var clearOwnTv: TextView
    private lateinit var clearOthersTv: TextView
    /**
     * Set only while bindState changes the switch, so the switch listener ignores that change.
     */
    private var ignoreSwitchCallback: Boolean = false

    override fun onCreate() {
        super.onCreate()
        palmEraserSwitch = findViewById(R.id.switch_palm_eraser)
        clearAllTv = findViewById(R.id.clear_all)
        clearOwnTv = findViewById(R.id.clear_mine)
        clearOthersTv = findViewById(R.id.clear_others)

        palmEraserSwitch.setOnCheckedChangeListener { _, isChecked ->
            if (ignoreSwitchCallback) {
                return@setOnCheckedChangeListener
            }
            popuplistener?.onActionClick(if (isChecked) ACTION_PALM_ERASER_ON else ACTION_PALM_ERASER_OFF)
        }

        clearAllTv.setOnClickListener {
            // The listener is told first and dismiss comes after it; the same order holds for the
            // other two clear actions.
            popuplistener?.onActionClick(MSClearAllEnum.ALL_TYPE.code)
            dismiss()
        }

        clearOwnTv.setOnClickListener {
            popuplistener?.onActionClick(MSClearAllEnum.SELF_TYPE.code)
            dismiss()
        }

        clearOthersTv.setOnClickListener {
            popuplistener?.onActionClick(MSClearAllEnum.OTHER_TYPE.code)
            dismiss()
        }
    }

    /**
     * Does nothing before onCreate has found the switch, so state given before the popup is
     * created is lost.
     */
    fun bindState(palmEraserEnabled: Boolean) {
        if (!::palmEraserSwitch.isInitialized) {
            return
        }
        // Setting isChecked calls the checked-change listener at once, so the flag has to be on
        // before the assignment and off after it.
        ignoreSwitchCallback = true
        palmEraserSwitch.isChecked = palmEraserEnabled
        ignoreSwitchCallback = false
    }

    companion object {
        const val ACTION_PALM_ERASER_ON = 300
        const val ACTION_PALM_ERASER_OFF = 301
    }

    override fun getImplLayoutId(): Int {
        return R.layout.popup_erase_clear_app
    }

    override fun getPopupWidth(): Int {
        // Width and height both use xm180, which makes the popup square.
        return resources.getDimension(R.dimen.xm180).toInt()
    }

    override fun getPopupHeight(): Int {
        return resources.getDimension(R.dimen.xm180).toInt()
    }
}
