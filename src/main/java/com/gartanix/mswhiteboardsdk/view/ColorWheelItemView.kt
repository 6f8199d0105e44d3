/*
 * Draws a circular hue and saturation color wheel, centered in the view. On the first onDraw, once
 * width and height are known, it renders the wheel pixel by pixel into a bitmap. Later draws reuse
 * that bitmap and only blit it.
 */
package com.gartanix.mswhiteboardsdk.view

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import kotlin.math.atan2
import kotlin.math.min
import kotlin.math.sqrt

class ColorWheelItemView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    private var colorWheelBitmap: Bitmap? = null
    private var colorWheelRadius: Float = 0f
    private var viewRadius: Float = 0f
    private val paint =
        Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }
    private val padding = 10

    /**
     * 绘制颜色轮Bitmap
     */
    private fun createColorWheel() {
        // The side is the smaller view dimension minus padding on both sides. A 100x80 view gives
        // 60, a radius of 30, and a draw offset of (20, 10).
        val size = (min(width, height)) - padding * 2
        colorWheelBitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)

        val canvas = Canvas(colorWheelBitmap!!)
        colorWheelRadius = size / 2f
        viewRadius = min(width, height) / 2f - padding
        val hsv = floatArrayOf(0f, 1f, 1f)

        for (y in 0 until size) {
            for (x in 0 until size) {
                val dx = x - colorWheelRadius
                val dy = y - colorWheelRadius
                val distance = sqrt((dx * dx + dy * dy).toDouble())
                if (distance <= colorWheelRadius) {
                    // atan2 returns -180..180 degrees, and adding 180 shifts that into the 0..360
                    // hue range. A pixel right of center gets 180, and one left of it gets 360,
                    // which is the same hue as 0.
                    val angle = (atan2(dy.toDouble(), dx.toDouble()) / Math.PI * 180.0 + 180.0).toFloat()
                    hsv[0] = angle
                    // Saturation grows linearly from 0 at the center, which is white because value
                    // stays 1, to 1 at the rim.
                    hsv[1] = (distance / colorWheelRadius).toFloat()
                    paint.color = Color.HSVToColor(hsv)
                    canvas.drawPoint(x.toFloat(), y.toFloat(), paint)
                }
            }
        }
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (colorWheelBitmap == null) {
            createColorWheel()
        }
        colorWheelBitmap?.let {
            canvas.drawBitmap(
                it, (width - it.width) / 2f, (height - it.height) / 2f, null
            )
        }
    }

}
