/*
 * Draws a pen icon tilted 45 degrees counterclockwise from a 48-unit viewport: tip in the small
 * pen color, white body, tail in the big pen color, with an optional plus mark on the tail. draw
 * sets the canvas transform once, then each part rebuilds the one shared path and fills and
 * outlines it through drawPath, so parts are drawn one after another.
 */
package com.gartanix.mswhiteboardsdk.view.actionview

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PixelFormat
import android.graphics.drawable.Drawable
import kotlin.math.min

class DualColorPenDrawable(
    private val smallPenColor: Int,
    private val bigPenColor: Int,
    private val bigPenErasureEnabled: Boolean
) : Drawable() {

    private companion object {
        const val VIEW_PORT_SIZE = 48f
        /**
         * Applied on top of the fit scale: 96x96 bounds give 2 * 1.32 = 2.64 pixels per unit.
         */
        const val ICON_SCALE = 1.32f

        // Tail
        const val TAIL_LEFT = 39f
        const val TAIL_RIGHT = 48.5f
        const val TAIL_TOP = 15.5f
        const val TAIL_BOTTOM = 32.5f

        const val BODY_COLOR = 0xFFFFFFFF.toInt()
        const val OUTLINE_COLOR = 0xFF2F3A3D.toInt()
        /**
         * Added before scaling, so it is in pixels and does not grow with the icon.
         */
        const val VERTICAL_OFFSET_PX = 4f

        const val ERASURE_MARK_HALF_SIZE = 2.6f
        const val ERASURE_MARK_STROKE_WIDTH = 1.7f
    }

    private val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.FILL
    }

    private val strokePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = OUTLINE_COLOR
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
        strokeJoin = Paint.Join.ROUND
    }

    private val erasureMarkPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = OUTLINE_COLOR
        style = Paint.Style.STROKE
        strokeWidth = ERASURE_MARK_STROKE_WIDTH
        strokeCap = Paint.Cap.ROUND
    }

    private val path = Path()
    private var drawableAlpha = 255

    override fun draw(canvas: Canvas) {
        val b = bounds
        val w = b.width()
        val h = b.height()
        // Empty bounds draw nothing rather than scaling by zero.
        if (w <= 0 || h <= 0) return

        // The shorter side sets the scale, e.g. 96x72 bounds give 1.5.
        val scale = min(w, h) / VIEW_PORT_SIZE
        strokePaint.strokeWidth = 2.7f
        strokePaint.alpha = drawableAlpha
        fillPaint.alpha = drawableAlpha
        erasureMarkPaint.alpha = drawableAlpha

        // Order matters: move to the offset center, rotate, scale, then shift by half the viewport
        // so viewport point (24, 24) lands on that center.
        canvas.save()
        canvas.translate(b.exactCenterX(), b.exactCenterY() + VERTICAL_OFFSET_PX * 1f)
        canvas.rotate(-45f)
        canvas.scale(scale * ICON_SCALE, scale * ICON_SCALE)
        canvas.translate(-VIEW_PORT_SIZE * 0.5f, -VIEW_PORT_SIZE * 0.5f)

        drawTip(canvas)
        drawBody(canvas)
        drawTail(canvas)

        canvas.restore()
    }

    /**
     * Tip runs from its point at (1.5, 24) back to x 14, where the body begins.
     */
    private fun drawTip(canvas: Canvas) {
        path.reset()
        path.moveTo(1.5f, 24f)
        path.lineTo(10.5f, 15.5f)
        path.lineTo(14f, 15.5f)
        path.lineTo(14f, 32.5f)
        path.lineTo(10.5f, 32.5f)
        path.close()
        drawPath(canvas, smallPenColor)
    }

    private fun drawBody(canvas: Canvas) {
        path.reset()
        path.moveTo(14f, 15.5f)
        path.lineTo(39f, 15.5f)
        path.lineTo(39f, 32.5f)
        path.lineTo(14f, 32.5f)
        path.close()
        drawPath(canvas, BODY_COLOR)
    }

    /**
     * Tail starts at x 39 where the body ends, so the two share an outlined edge.
     */
    private fun drawTail(canvas: Canvas) {
        path.reset()
        path.moveTo(TAIL_LEFT, TAIL_TOP)
        path.lineTo(TAIL_RIGHT, TAIL_TOP)
        path.lineTo(TAIL_RIGHT, TAIL_BOTTOM)
        path.lineTo(TAIL_LEFT, TAIL_BOTTOM)
        path.close()
        drawPath(canvas, bigPenColor)

        if (bigPenErasureEnabled) {
            drawErasureMark(canvas)
        }
    }

    /**
     * Centered in the tail: 43.75 is midway between 39 and 48.5, 24 midway between 15.5 and 32.5.
     */
    private fun drawErasureMark(canvas: Canvas) {
        val cx = 43.75f
        val cy = 24f
        canvas.drawLine(cx - ERASURE_MARK_HALF_SIZE, cy, cx + ERASURE_MARK_HALF_SIZE, cy, erasureMarkPaint)
        canvas.drawLine(cx, cy - ERASURE_MARK_HALF_SIZE, cx, cy + ERASURE_MARK_HALF_SIZE, erasureMarkPaint)
    }

    /**
     * Fill first, then the outline on top.
     */
    private fun drawPath(canvas: Canvas, fillColor: Int) {
        fillPaint.color = fillColor
        canvas.drawPath(path, fillPaint)
        canvas.drawPath(path, strokePaint)
    }

    override fun setAlpha(alpha: Int) {
        drawableAlpha = alpha
        invalidateSelf()
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        fillPaint.colorFilter = colorFilter
        strokePaint.colorFilter = colorFilter
        erasureMarkPaint.colorFilter = colorFilter
        invalidateSelf()
    }

    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT

    /**
     * Reports the 48-unit viewport as 48 pixels per side.
     */
    override fun getIntrinsicWidth(): Int = VIEW_PORT_SIZE.toInt()

    override fun getIntrinsicHeight(): Int = VIEW_PORT_SIZE.toInt()
}
