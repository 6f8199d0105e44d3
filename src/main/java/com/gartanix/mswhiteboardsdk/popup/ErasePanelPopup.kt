/*
 * Builds an eraser settings bubble with switches for big-pen erasure and palm eraser and a
 * slide-to-clear control. Each control reports its own integer code, 100 to 104, to popuplistener
 * through onActionClick, and none of them closes the popup. The big-pen row can be hidden through
 * the constructor, and the height resource can be passed in to match. bindState sets both switches
 * while a flag keeps those changes from being reported back.
 */
package com.gartanix.mswhiteboardsdk.popup

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.appcompat.widget.SwitchCompat
import com.gartanix.mswhiteboardsdk.R
import com.gartanix.mswhiteboardsdk.base.BaseBubbleAttachPopupView
import com.gartanix.mswhiteboardsdk.view.SlideToConfirmClearView

/**
 * showBigPenErasureOption hides the big-pen row; popupHeightResId sets the popup height and
 * defaults to xm210.
 */
class ErasePanelPopup(
    context: Context,
    private val showBigPenErasureOption: Boolean = true,
    private val popupHeightResId: Int = R.dimen.xm210
) : BaseBubbleAttachPopupView(context) {

    private lateinit var bigPenErasureSwitch: SwitchCompat
    private lateinit var palmEraserSwitch: SwitchCompat
    private lateinit var slideToClearView: SlideToConfirmClearView
    private lateinit var coarseEraseRow: LinearLayout
    private lateinit var palmEraserRow: LinearLayout
    private var ignoreSwitchCallback: Boolean = false

    override fun onCreate() {
        super.onCreate()
        bigPenErasureSwitch = findViewById(R.id.switch_coarse_erase)
        palmEraserSwitch = findViewById(R.id.switch_palm_eraser)
        slideToClearView = findViewById(R.id.slide_clear_view)
        coarseEraseRow = findViewById(R.id.layout_coarse_erase)
        palmEraserRow = findViewById(R.id.layout_palm_eraser)

        // The palm row's top margin is set to zero so it moves up into the hidden row's place. If
        // the palm row's layout params are not MarginLayoutParams, the margin is left as it is.
        if (!showBigPenErasureOption) {
            coarseEraseRow.visibility = View.GONE
            (palmEraserRow.layoutParams as? ViewGroup.MarginLayoutParams)?.let { layoutParams ->
                layoutParams.topMargin = 0
                palmEraserRow.layoutParams = layoutParams
            }
        }

        bigPenErasureSwitch.setOnCheckedChangeListener { _, isChecked ->
            if (ignoreSwitchCallback) {
                return@setOnCheckedChangeListener
            }
            popuplistener?.onActionClick(if (isChecked) ACTION_BIG_PEN_ERASURE_ON else ACTION_BIG_PEN_ERASURE_OFF)
        }

        palmEraserSwitch.setOnCheckedChangeListener { _, isChecked ->
            if (ignoreSwitchCallback) {
                return@setOnCheckedChangeListener
            }
            popuplistener?.onActionClick(if (isChecked) ACTION_PALM_ERASER_ON else ACTION_PALM_ERASER_OFF)
        }

        slideToClearView.setOnSlideCompletedListener {
            // The slider is reset after 180 ms so it can be used again while the popup stays open.
            popuplistener?.onActionClick(ACTION_SLIDE_CLEAR)
            slideToClearView.postDelayed({ slideToClearView.reset() }, 180L)
        }
    }

    fun bindState(bigPenErasureEnabled: Boolean, palmEraserEnabled: Boolean) {
        // Only the first switch is checked because onCreate sets all the lateinit views together.
        if (!::bigPenErasureSwitch.isInitialized) {
            return
        }
        // Both assignments sit inside the flag, so neither switch reports a change that came from
        // bindState.
        ignoreSwitchCallback = true
        bigPenErasureSwitch.isChecked = bigPenErasureEnabled
        palmEraserSwitch.isChecked = palmEraserEnabled
        ignoreSwitchCallback = false
    }

    companion object {
        const val ACTION_BIG_PEN_ERASURE_ON = 100
        const val ACTION_BIG_PEN_ERASURE_OFF = 101
        const val ACTION_PALM_ERASER_ON = 102
        const val ACTION_PALM_ERASER_OFF = 103
        const val ACTION_SLIDE_CLEAR = 104
    }

    override fun getImplLayoutId(): Int {
        return R.layout.popup_erasepanel
    }

    override fun getPopupWidth(): Int {
        return resources.getDimension(R.dimen.xm280).toInt()
    }

    override fun getPopupHeight(): Int {
        return resources.getDimension(popupHeightResId).toInt()
    }
}
