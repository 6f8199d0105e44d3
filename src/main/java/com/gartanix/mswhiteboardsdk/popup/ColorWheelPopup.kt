/*
 * Shows a color picker with a brightness slider in a popup that attaches beside its anchor,
 * without a shadow background. onCreate looks up both views, hands any stored color listener to
 * the picker and links the slider to the picker's brightness. The color listener must be set
 * before onCreate runs, because it is passed on only there. The dismiss callback is one-shot:
 * onDismiss runs it once and then clears it.
 */
package com.gartanix.mswhiteboardsdk.popup

import android.content.Context
import android.widget.SeekBar
import com.lxj.xpopup.core.HorizontalAttachPopupView
import com.lxj.xpopup.enums.PopupAnimation
import com.lxj.xpopup.enums.PopupPosition
import com.gartanix.mswhiteboardsdk.R
import com.gartanix.mswhiteboardsdk.view.ColorPickerView
import com.gartanix.mswhiteboardsdk.view.OnColorSelectedListener

class ColorWheelPopup(context: Context) : HorizontalAttachPopupView(context) {
    /**
     * Public but lateinit, so reading it before onCreate throws
     * UninitializedPropertyAccessException.
     */
    lateinit var colorWheel: ColorPickerView
    private lateinit var colorVSlider: SeekBar
    private var onColorSelectedListener: OnColorSelectedListener? = null
    private var onColorWheelDismissed: (() -> Unit)? = null

    override fun getImplLayoutId(): Int {
        return R.layout.popup_colorwheel
    }

    /**
     * Only stored here; if onCreate has already run, this listener never reaches the picker.
     */
    fun setOnColorSelectedListener(listener: OnColorSelectedListener) {
        this.onColorSelectedListener = listener
    }

    /**
     * The callback runs on the next dismissal only, so it has to be set again for each showing.
     */
    fun setOnColorWheelDismissedListener(listener: (() -> Unit)?) {
        this.onColorWheelDismissed = listener
    }

    override fun onCreate() {
        super.onCreate()
        popupInfo.hasShadowBg = false
        popupInfo.popupAnimation = PopupAnimation.ScrollAlphaFromLeft
        popupInfo.popupPosition = PopupPosition.Right
        colorWheel = findViewById(R.id.color_wheel)
        colorVSlider = findViewById(R.id.brightness_slider)

        onColorSelectedListener?.let {
            colorWheel.setOnColorSelectedListener(it)
        }

        colorVSlider.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                // The fromUser flag is ignored, so setting the progress in code also changes the
                // brightness; for example, progress 50 gives 0.5.
                val brightness = progress / 100.0f // 将进度值转换为0.0到1.0的亮度值
                colorWheel.setBrightness(brightness)
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {}

            override fun onStopTrackingTouch(seekBar: SeekBar) {}
        })
    }

    override fun getPopupWidth(): Int {
        return context.resources.getDimension(R.dimen.xm246).toInt()
    }

    override fun getPopupHeight(): Int {
        return context.resources.getDimension(R.dimen.xm267).toInt()
    }

    override fun onDismiss() {
        // The callback is cleared after it runs, so a later dismissal does not call it again.
        super.onDismiss()
        onColorWheelDismissed?.invoke()
        onColorWheelDismissed = null
    }
}
