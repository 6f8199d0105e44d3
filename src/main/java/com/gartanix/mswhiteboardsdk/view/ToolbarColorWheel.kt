/*
 * Hosts a color wheel and a brightness slider inflated from a layout binding, wires the slider so
 * each progress change sets the wheel's brightness, and forwards a color-selection listener to the
 * wheel.
 */
package com.gartanix.mswhiteboardsdk.view

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.LinearLayout
import android.widget.SeekBar
import com.gartanix.mswhiteboardsdk.databinding.ViewToolbarColorwheelBinding

class ToolbarColorWheel @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {
    private val binding: ViewToolbarColorwheelBinding =
        ViewToolbarColorwheelBinding.inflate(LayoutInflater.from(context), this, true)
    lateinit var colorWheel: ColorPickerView
    lateinit var colorVSlider: SeekBar

    private var onColorSelectedListener: OnColorSelectedListener? = null

    init {
        colorWheel = binding.toolbarColorWheel
        colorVSlider = binding.toolbarBrightnessSlider
        // In init the listener field is still null, so nothing is forwarded here; listeners reach
        // the wheel only through setOnColorSelectedListener.
        onColorSelectedListener?.let { colorWheel.setOnColorSelectedListener(it) }
        colorVSlider.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                // Progress 50 becomes brightness 0.5f.
                val brightness = progress / 100f
                colorWheel.setBrightness(brightness)
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {}
            override fun onStopTrackingTouch(seekBar: SeekBar) {}
        })
    }

    /**
     * Passing null clears the stored field but leaves any listener already set on the wheel in
     * place.
     */
    fun setOnColorSelectedListener(listener: OnColorSelectedListener?) {
        onColorSelectedListener = listener
        onColorSelectedListener?.let { colorWheel.setOnColorSelectedListener(it) }
    }
}
