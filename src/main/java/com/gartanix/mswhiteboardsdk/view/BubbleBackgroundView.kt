/*
 * Draws a white rounded rectangle and a triangular arrow with the same fill paint, so they form
 * one speech-bubble shape. The arrow sits on the top or bottom edge, and its tip is centred
 * horizontally and shifted by an offset; each setter stores its value and calls invalidate() to
 * redraw. Sizes come from mWidth and mHeight, which callers assign, rather than from the measured
 * width and height.
 */
package com.gartanix.mswhiteboardsdk.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import com.gartanix.mswhiteboardsdk.R

/**
 * 带三角箭头的气泡背景
 * - 圆角矩形
 * - 顶部或底部的三角箭头
 * - 三角位置可调节
 */
class BubbleBackgroundView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {
    /**
     * onDraw reads these in place of the view's own size, and both stay 0 until a caller assigns
     * them.
     */
    var mWidth = 0
    var mHeight = 0

    // 三角箭头是否在顶部
    private var isTriangleOnTop = false

    // 三角箭头的水平偏移量（相对于View中心）
    private var triangleOffsetX = 0f

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE
        style = Paint.Style.FILL
    }

    private val cornerRadius = context.resources.getDimension(R.dimen.xm8)
    private val triangleWidth = 30f
    private val triangleHeight = 20f

    /**
     * 设置三角箭头是否在顶部
     * @param isOnTop true: 三角在上方；false: 三角在下方
     */
    fun setTriangleOnTop(isOnTop: Boolean) {
        isTriangleOnTop = isOnTop
        invalidate()
    }

    /**
     * 设置三角箭头的水平偏移量（相对于View中心）
     *
     * @param offsetX 相对 View 中心点的 X 偏移量
     */
    fun setTriangleOffsetX(offsetX: Float) {
        triangleOffsetX = offsetX
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val width = mWidth
        val height = mHeight

        // 1️⃣ 绘制圆角矩形主体
        val rectTop = if (isTriangleOnTop) triangleHeight else 0f
        // The body gives up triangleHeight on the arrow's side; for example, mHeight 100 with the
        // arrow below gives a body from 0 to 80 and an arrow from 80 to 100.
        val rectBottom = if (isTriangleOnTop) height.toFloat() else height - triangleHeight
        val rect = RectF(0f, rectTop, width.toFloat(), rectBottom)
        canvas.drawRoundRect(rect, cornerRadius, cornerRadius, paint)

        // 2️⃣ 绘制三角箭头
        val trianglePath = Path()
        // This is the x of the tip: mWidth 200 with offset -40 puts the tip at 60 and the base
        // from 45 to 75.
        val triangleStartX = width / 2f + triangleOffsetX

        if (isTriangleOnTop) {
            // 三角向上
            trianglePath.moveTo(triangleStartX, 0f)
            trianglePath.lineTo(triangleStartX - triangleWidth / 2, triangleHeight)
            trianglePath.lineTo(triangleStartX + triangleWidth / 2, triangleHeight)
        } else {
            // 三角向下
            trianglePath.moveTo(triangleStartX, height.toFloat())
            trianglePath.lineTo(
                triangleStartX - triangleWidth / 2, height - triangleHeight
            )
            trianglePath.lineTo(
                triangleStartX + triangleWidth / 2, height - triangleHeight
            )
        }
        // The base lies on the body's edge, so the filled triangle joins the rectangle.
        trianglePath.close()
        canvas.drawPath(trianglePath, paint)
    }
}
