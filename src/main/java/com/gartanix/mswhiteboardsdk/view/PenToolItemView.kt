/*
 * Inflates the icon-and-name layout into itself, fills it from the WBActionItemView attributes,
 * and fades itself when toolEnabled is cleared.
 */
package com.gartanix.mswhiteboardsdk.view

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.LinearLayout
import com.gartanix.mswhiteboardsdk.R
import com.gartanix.mswhiteboardsdk.databinding.ViewPenToolItemBinding

/**
 * One tool of the pen panel: an icon over a name, given in XML as itemIcon and itemText like a
 * toolbar item. A tool switched off is drawn faded.
 */
class PenToolItemView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {

    /**
     * Attached to this view on inflation and public, so owners can reach the icon and the name
     * directly.
     */
    val binding: ViewPenToolItemBinding = ViewPenToolItemBinding.inflate(LayoutInflater.from(context), this, true)

    var toolEnabled = true
        set(value) {
            field = value
            // Only the look changes; taps still reach the click listener, and PenToolSelectView
            // routes them by this flag.
            alpha = if (value) 1f else 0.4f
        }

    init {
        setBackgroundResource(R.drawable.bg_sdk_item_selector)
        attrs?.let {
            val typedArray = context.obtainStyledAttributes(it, R.styleable.WBActionItemView, defStyleAttr, 0)
            val iconResId = typedArray.getResourceId(R.styleable.WBActionItemView_itemIcon, 0)
            // Resource id 0 means the attribute was not given, so the layout's own icon stays.
            if (iconResId != 0) {
                binding.toolIcon.setImageResource(iconResId)
            }
            // Without itemText, the name keeps the layout's text.
            typedArray.getString(R.styleable.WBActionItemView_itemText)?.let { binding.toolName.text = it }
            typedArray.recycle()
        }
    }
}
