package com.gartanix.mswhiteboardsdk.view

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.FrameLayout
import com.gartanix.mswhiteboardsdk.databinding.ViewPenToolSelectBinding

/**
 * The pen tools of the local pen panel, each standing for the pen type the board draws with: pen
 * 5, highlighter 7 (half transparent), ink pen 15, laser 8, text recognition 9, shape recognition
 * 10 and AI picture 12. Recognition needs the OCR models; until they are ready its two tools are
 * switched off. A tap reports the tool's pen type; the owner marks the selected tool through
 * setSelectedTool.
 */
class PenToolSelectView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    private val binding = ViewPenToolSelectBinding.inflate(LayoutInflater.from(context), this, true)

    private val tools = linkedMapOf(
        binding.toolPen to PEN,
        binding.highlightpen to HIGHLIGHTER,
        binding.inkpen to INK_PEN,
        binding.toolLaser to LASER,
        binding.toolText to TEXT_RECOGNITION,
        binding.toolShape to SHAPE_RECOGNITION,
        binding.toolAI to AI_PICTURE
    )

    private var listener: PenToolClickListener? = null

    init {
        tools.forEach { (item, penType) ->
            item.setOnClickListener {
                if (item.toolEnabled) listener?.onToolClick(penType) else listener?.onDisabledToolClick(penType)
            }
        }
    }

    fun setPenToolClickListener(listener: PenToolClickListener?) {
        this.listener = listener
    }

    fun setSelectedTool(penType: Int) {
        tools.forEach { (item, type) -> item.isSelected = type == penType }
    }

    fun setOcrToolsEnabled(enabled: Boolean) {
        binding.toolText.toolEnabled = enabled
        binding.toolShape.toolEnabled = enabled
    }

    companion object {
        const val PEN = 5
        const val HIGHLIGHTER = 7
        const val INK_PEN = 15
        const val LASER = 8
        const val TEXT_RECOGNITION = 9
        const val SHAPE_RECOGNITION = 10
        const val AI_PICTURE = 12
    }
}
