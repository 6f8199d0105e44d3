/*
 * Inflates the toolbar layout into this LinearLayout and exposes its child views as public
 * properties, so callers can attach click handlers or swap them. The helper methods switch the AI
 * and color items between VISIBLE and GONE and set the color item's fill.
 */
package com.gartanix.mswhiteboardsdk.view

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import com.gartanix.mswhiteboardsdk.databinding.ViewSelectedgrapToolbarBinding

class SelectedGraphicsToolBar : LinearLayout {

    private val binding: ViewSelectedgrapToolbarBinding

    var topItem: ImageView
    var bottomItem: ImageView
    var copyItem: ImageView
    var delItem: ImageView
    var colorItem: HollowCircleView
    var lineOne: View
    var aiItem: ImageView

    @JvmOverloads
    constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0,
    ) : super(context, attrs, defStyleAttr) {
        // Passing true attaches the inflated views as children of this layout. The property
        // assignments below read from binding, so they must come after this line.
        binding = ViewSelectedgrapToolbarBinding.inflate(LayoutInflater.from(context), this, true)
        topItem = binding.topItem
        bottomItem = binding.bottomItem
        copyItem = binding.copyItem
        delItem = binding.delItem
        colorItem = binding.colorItem
        lineOne = binding.lineOne
        aiItem = binding.aiItem
    }

    fun showAiItem() {
        aiItem.visibility = VISIBLE
    }

    fun hideAiItem() {
        // GONE rather than INVISIBLE, so the item takes no space and the other items close up.
        aiItem.visibility = GONE
    }

    fun hideColorItem() {
        colorItem.visibility = View.GONE
    }

    fun showColorItem() {
        colorItem.visibility = View.VISIBLE
    }

    fun setColor(color: Int) {
        colorItem?.setFillColor(color) ?: return
    }
}
