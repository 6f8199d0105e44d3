/*
 * A LinearLayout item with an icon, a label and a selection marker, all from its own binding. XML
 * attributes can preset the icon and text at construction, and callers then use the setters.
 * setSelected drives the marker, and setTextEnableMode only recolors the label.
 */
package com.gartanix.mswhiteboardsdk.view.actionview

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import androidx.core.graphics.ColorUtils
import com.gartanix.mswhiteboardsdk.R
import com.gartanix.mswhiteboardsdk.databinding.ViewActionItemBinding

class WBActionItemView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {

    val binding: ViewActionItemBinding = ViewActionItemBinding.inflate(
        LayoutInflater.from(context),
        this,
        true
    )

    init {
        // Attributes are read only when the item is inflated from XML. Items built in code skip
        // this and keep the layout's own marker visibility.
        attrs?.let {
            val typedArray = context.obtainStyledAttributes(
                it,
                R.styleable.WBActionItemView,
                defStyleAttr,
                0
            )

            // 获取资源ID后再设置图标
            val iconResId = typedArray.getResourceId(R.styleable.WBActionItemView_itemIcon, 0)
            val text = typedArray.getString(R.styleable.WBActionItemView_itemText)

            // A resource id of 0 means the attribute was absent.
            if (iconResId != 0) {
                setItemIcon(iconResId)
            }

            text?.let { textStr ->
                setItemText(textStr)
            }

            binding.itemSelectedView.visibility = View.INVISIBLE

            // Recycling returns the array for reuse; the values were already copied out above.
            typedArray.recycle()
        }
    }

    fun setItemIcon(resId: Int) {
        binding.itemImgV.setImageResource(resId)
    }

    fun setItemIcon(drawable: Drawable) {
        binding.itemImgV.setImageDrawable(drawable)
    }

    fun setItemText(text: String) {
        binding.itemTextview.text = text
    }

    fun setTextEnableMode(enable: Boolean) {
        val baseColor = context.getColor(R.color.black)
        // Alpha 128 of 255 gives about half opacity. The view's enabled state is left untouched.
        val disabledColor = ColorUtils.setAlphaComponent(baseColor, 128)
        binding.itemTextview.setTextColor(if (enable) baseColor else disabledColor)
    }

    override fun setSelected(selected: Boolean) {
        super.setSelected(selected)
        // INVISIBLE rather than GONE keeps the marker's space, so the layout does not shift when
        // selection changes.
        if (selected) {
            binding.itemSelectedView.visibility = View.VISIBLE
        } else {
            binding.itemSelectedView.visibility = View.INVISIBLE
        }
    }
}
