/*
 * Builds a two-tab horizontal switch in code: each tab adds itself to the layout as it is created,
 * and a tap marks that tab selected before telling the listener which side was picked.
 */
package com.gartanix.mswhiteboardsdk.view

import android.content.Context
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView
import com.gartanix.mswhiteboardsdk.R

/**
 * The two tabs of the local pen panel: the small pen (the thin tip, left) and the big pen (the
 * thick end, right). A tap selects the tab and reports which side was picked.
 */
class PenModeSwitchView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {

    /**
     * Declaration order is add order, so the small pen is always the left child.
     */
    private val leftTab = createTab(R.string.pen_mode_small_pen, true)
    private val rightTab = createTab(R.string.pen_mode_big_pen, false)
    private var listener: OnTabSelectedListener? = null

    init {
        orientation = HORIZONTAL
        // Runs after both tabs exist; the small pen starts selected, and no listener is told.
        setSelectedTab(true)
    }

    private fun createTab(textRes: Int, isLeft: Boolean): TextView = TextView(context).apply {
        setText(textRes)
        gravity = Gravity.CENTER
        setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen.xm16))
        val padding = resources.getDimension(R.dimen.xm12).toInt()
        setPadding(padding, padding / 2, padding, padding / 2)
        setBackgroundResource(R.drawable.bg_sdk_item_selector)
        setOnClickListener {
            // Only taps notify; calling setSelectedTab from outside changes the look without a
            // callback.
            setSelectedTab(isLeft)
            listener?.onTabSelected(isLeft)
        }
        this@PenModeSwitchView.addView(this)
    }

    fun setOnTabSelectedListener(listener: OnTabSelectedListener?) {
        this.listener = listener
    }

    fun setSelectedTab(isLeft: Boolean) {
        leftTab.isSelected = isLeft
        rightTab.isSelected = !isLeft
    }
}
