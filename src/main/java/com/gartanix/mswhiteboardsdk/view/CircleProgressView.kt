/*
 * Draws a thin gray circle outline and, inside the same inset bounds, a blue pie wedge whose angle
 * grows with progress. setProgress stores the value and invalidates, and onDraw works out the
 * geometry from the current size on each pass.
 */
package com.gartanix.mswhiteboardsdk.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View

/**
 * 圆形动态进度条
 */
class CircleProgressView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private var progress = 0f
    private val progressPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.BLUE
        style = Paint.Style.FILL
    }
    private val backgroundPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.GRAY
        style = Paint.Style.STROKE
        strokeWidth = 1f // 可以调整背景圆的宽度
    }
    private val rect = RectF()

    fun setProgress(progress:Float){
        this.progress=progress
        invalidate()
    }

    override fun onDraw(canvas:Canvas) {
        super.onDraw(canvas)

        val width = this.width.toFloat()
        val height = this.height.toFloat()
        // Both shapes are inset 10 px from the largest centred circle, so a 100x60 view gives
        // radius 30 and a drawn radius of 20.
        val radius = Math.min(width, height) / 2
        val centerX = width / 2
        val centerY = height / 2

        // 绘制背景圆
        canvas.drawCircle(centerX, centerY, radius - 10, backgroundPaint) // 进行少量偏移

        // 绘制进度
        val sweepAngle = 360 * progress
        rect.set(centerX - radius + 10, centerY - radius + 10, centerX + radius - 10, centerY + radius - 10)
        // The arc starts at -90 degrees, the top, and sweeps clockwise; progress 0.25 gives 90
        // degrees, a quarter pie ending at three o'clock, because useCenter is true.
        canvas.drawArc(rect, -90f, sweepAngle, true, progressPaint)
    }
}
