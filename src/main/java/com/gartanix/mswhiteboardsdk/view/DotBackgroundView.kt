/*
 * Paints a plain background and then a grid of small dots over it. The dark or light background is
 * chosen by the isDarkMode attribute, which is read once at inflation and has no setter.
 */
package com.gartanix.mswhiteboardsdk.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import com.gartanix.mswhiteboardsdk.R

class DotBackgroundView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {
    private var darkBgColor = ColorConstants.darkBgColor
    private var lightBgColor = ColorConstants.lightBgColor
    private var dotColor = ColorConstants.dotColor
    private var isDarkMode: Boolean = false

    private var displayMode = 0


    init {
        attrs?.let {
            // Missing attributes fall back to false and 0. The typed array is recycled on every
            // path.
            val typedArray = context.obtainStyledAttributes(it, R.styleable.BackgroundItemView)
            try {
                isDarkMode = typedArray.getBoolean(R.styleable.BackgroundItemView_isDarkMode, false)
                displayMode = typedArray.getInt(R.styleable.BackgroundItemView_displayMode, 0)

            } catch (_: Exception) {
            } finally {
                typedArray.recycle()
            }
        }
    }


    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)
        val bgColor = if (isDarkMode) {
            darkBgColor
        } else lightBgColor
        canvas?.let {
            it.drawColor(bgColor)
            drawDots(it)
        }
    }


    private fun drawDots(canvas: Canvas) {
        val paint = Paint().apply {
            color = dotColor
            style = Paint.Style.FILL
        }
        val radius = 2f
        val gap = 20f
        // Dots sit on a 20 px grid from 0 to the edge inclusive. A width of 100 gives columns at
        // 0, 20, 40, 60, 80 and 100, which is six in all.
        for (x in 0..width step gap.toInt()) {
            for (y in 0..height step gap.toInt()) {
                canvas.drawCircle(x.toFloat(), y.toFloat(), radius, paint)
            }
        }
    }

}
