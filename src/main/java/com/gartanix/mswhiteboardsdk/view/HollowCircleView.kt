package com.gartanix.mswhiteboardsdk.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import androidx.core.content.ContextCompat

/**
 * Draws a centered filled circle with an outline. The fill color can be changed at runtime, and
 * setFillColor triggers a redraw.
 */
class HollowCircleView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    private val strokePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = 4f
    }
    private val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.FILL
        color = ContextCompat.getColor(context, android.R.color.white)
    }

    fun setFillColor(color: Int) {
        fillPaint.color = color
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val cx = width / 2f
        val cy = height / 2f
        // The radius scales with height only, so a height of 32 gives a radius of 10.
        val radius = height * 10f / 32f
        canvas.drawCircle(cx, cy, radius, fillPaint)
        // The stroke is drawn after the fill so the outline stays on top. It uses Paint's default
        // color, black.
        canvas.drawCircle(cx, cy, radius, strokePaint)
    }

}
