/*
 * Inflates an annotation item layout into itself and ties its look to the enabled state: enabled
 * items are opaque and clickable, disabled ones dimmed to 20% alpha and neither clickable nor
 * focusable.
 */
package com.gartanix.mswhiteboardsdk.view.actionview

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.LinearLayout
import com.gartanix.mswhiteboardsdk.databinding.ViewActionAnnotationItemBinding

class WBActionAnnotationItemView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {
    private val binding: ViewActionAnnotationItemBinding =
        ViewActionAnnotationItemBinding.inflate(LayoutInflater.from(context), this, true)

    init {
        // Runs the override once at creation so the item starts opaque and clickable.
        isEnabled = true
    }

    override fun setEnabled(enabled: Boolean) {
        super.setEnabled(enabled)
        if (enabled) {
            alpha = 1f
            isClickable = true
            isFocusable = true
        } else {
            alpha = 0.2f
            isClickable = false
            isFocusable = false

        }
    }
}
