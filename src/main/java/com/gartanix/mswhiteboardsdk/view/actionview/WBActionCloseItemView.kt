/*
 * A LinearLayout item that inflates its own binding and shows a title, with an optional restyle
 * into a square menu button. setTitle only changes the text. useLocalMenuAppearance rebuilds
 * sizes, gravity and children in place, and must run after the view has layout params, since it
 * edits the existing ones.
 */
package com.gartanix.mswhiteboardsdk.view.actionview

import android.content.Context
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.widget.ImageView
import android.widget.LinearLayout
import com.gartanix.mswhiteboardsdk.R
import com.gartanix.mswhiteboardsdk.databinding.ViewActionCloseItemBinding

class WBActionCloseItemView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {

    /**
     * Attaching to this view makes the inflated layout its child.
     */
    private val binding = ViewActionCloseItemBinding.inflate(
        LayoutInflater.from(context),
        this,
        true
    )

    fun setTitle(text: String) {
        // Empty text is ignored, so the title already set stays.
        if (text.isNotEmpty()) {
            binding.closeItemText.text = text
        }
    }

    fun useLocalMenuAppearance() {
        val logicalHeight = resources.getDimensionPixelSize(R.dimen.xm36)
        val menuHeight = resources.getDimensionPixelSize(R.dimen.xm64)
        val textHeight = resources.getDimensionPixelSize(R.dimen.xm13)

        gravity = Gravity.CENTER

        binding.itemSelectedBg.apply {
            orientation = VERTICAL
            gravity = Gravity.CENTER
            layoutParams = layoutParams.apply {
                width = LayoutParams.MATCH_PARENT
                height = LayoutParams.MATCH_PARENT
            }
        }

        // Each call inserts a new icon at index 0, which puts it before the text in the vertical
        // stack.
        ImageView(context).apply {
            layoutParams = LayoutParams(logicalHeight, logicalHeight).apply {
                gravity = Gravity.CENTER_HORIZONTAL
            }
            scaleType = ImageView.ScaleType.CENTER_INSIDE
            setImageResource(R.drawable.actionview_menu_item)
            // Lifts the icon by a sixteenth of its size; for example, a 48 px icon moves up 3 px.
            translationY = -logicalHeight / 16f
        }.also { binding.itemSelectedBg.addView(it, 0) }

        binding.closeItemText.apply {
            text = context.getString(R.string.menu_item_menu)
            gravity = Gravity.CENTER
            // The pixel unit applies the dimension value as is, with no second scaling.
            setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen.xm9))
            layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, textHeight).apply {
                topMargin = resources.getDimensionPixelSize(R.dimen.xm6)
                bottomMargin = resources.getDimensionPixelSize(R.dimen.xm7)
            }
        }

        // The item becomes a square of menuHeight. Start and end margins are cleared only when the
        // parent's params support margins.
        layoutParams = layoutParams.apply {
            width = menuHeight
            height = menuHeight
            if (this is MarginLayoutParams) {
                marginStart = 0
                marginEnd = 0
            }
        }
        contentDescription = context.getString(R.string.menu_item_menu)
    }
}
