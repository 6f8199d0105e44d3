/*
 * Maps each tool view of the inflated panel to its pen type, and runs tap routing, selection marks
 * and the recognition tools' enabled state through that one map.
 */
package com.gartanix.mswhiteboardsdk.view

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.FrameLayout
import com.gartanix.mswbframework.graphic.pen.PenType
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

    /**
     * Insertion order follows the panel, and each view appears once, so each tool has exactly one
     * pen type.
     */
    private val tools = linkedMapOf(
        binding.toolPen to PenType.TOOL_PENCIL,
        binding.highlightpen to PenType.TOOL_HIGHLIGHT,
        binding.inkpen to PenType.INK_PEN,
        binding.toolLaser to PenType.TOOL_LASER,
        binding.toolText to PenType.TOOL_TEXT_PEN,
        binding.toolShape to PenType.TOOL_SHAPE_PEN,
        binding.toolAI to PenType.TOOL_AI_PEN
    )

    private var listener: PenToolClickListener? = null

    init {
        tools.forEach { (item, penType) ->
            item.setOnClickListener {
                // The enabled flag is read at tap time, so setOcrToolsEnabled takes effect without
                // rebinding any listener.
                if (item.toolEnabled) listener?.onToolClick(penType) else listener?.onDisabledToolClick(penType)
            }
        }
    }

    fun setPenToolClickListener(listener: PenToolClickListener?) {
        this.listener = listener
    }

    fun setSelectedTool(penType: Int) {
        // A pen type with no tool clears every mark; otherwise only the matching tool ends up
        // selected.
        tools.forEach { (item, type) -> item.isSelected = type == penType }
    }

    fun setOcrToolsEnabled(enabled: Boolean) {
        // Only the text and shape tools change; the other tools keep their enabled state.
        binding.toolText.toolEnabled = enabled
        binding.toolShape.toolEnabled = enabled
    }
}
