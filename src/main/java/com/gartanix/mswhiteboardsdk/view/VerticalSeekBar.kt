/*
 * Draws a vertical track with a blue fill and a white round thumb labelled with the integer
 * progress, and sets progress from touches. onDraw maps progress to a height above the bottom;
 * onTouchEvent maps a touch Y back to progress, top being maxProgress and bottom 0, then
 * invalidates so the next draw shows it.
 */
package com.gartanix.mswhiteboardsdk.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import kotlin.math.max
import kotlin.math.min

class VerticalSeekBar : View {
    /**
     * Starts at 1 of a default maximum of 15.
     */
    private var progress = 1
    private var maxProgress = 15
    /**
     * Thumb radius and track width are raw pixels, not scaled for density.
     */
    private val thumbRadius = 24
    private val progressWidth = 6

    private lateinit var progressPaint: Paint
    private lateinit var thumbPaint: Paint
    private lateinit var textPaint: Paint
    private lateinit var backgroundPaint: Paint

    constructor(context: Context) : super(context) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        init()
    }

    /**
     * Every constructor calls this, since the lateinit paints are read by onDraw.
     */
    private fun init() {
        progressPaint = Paint(Paint.ANTI_ALIAS_FLAG)
        progressPaint.color = Color.BLUE

        thumbPaint = Paint(Paint.ANTI_ALIAS_FLAG)
        thumbPaint.color = Color.WHITE

        textPaint = Paint(Paint.ANTI_ALIAS_FLAG)
        textPaint.color = Color.BLACK
        textPaint.textSize = 20f

        backgroundPaint = Paint(Paint.ANTI_ALIAS_FLAG)
        backgroundPaint.color = 0xFFD3D3D3.toInt()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        val height = height
        val width = width
        val centerX = width / 2

        canvas.drawRect(
            (centerX - progressWidth / 2).toFloat(),
            0f,
            (centerX + progressWidth / 2).toFloat(),
            height.toFloat(),
            backgroundPaint
        )

        // Example: height 300, progress 5, max 15 gives 100 pixels from the bottom; the clamp
        // keeps the thumb center at least thumbRadius from both edges.
        var progressY = (height * (progress.toDouble() / maxProgress)).toInt()
        progressY = max(thumbRadius, min(height - thumbRadius, progressY))

        canvas.drawRect(
            (centerX - progressWidth / 2).toFloat(),
            (height - progressY).toFloat(),
            (centerX + progressWidth / 2).toFloat(),
            height.toFloat(),
            progressPaint
        )

        canvas.drawCircle(
            centerX.toFloat(),
            (height - progressY).toFloat(),
            thumbRadius.toFloat(),
            thumbPaint
        )

        val text = progress.toString()
        val bounds = Rect()
        textPaint.getTextBounds(text, 0, text.length, bounds)
        val x = (centerX - bounds.width() / 2).toFloat()
        // Centers the label on the thumb: half its width to the left, baseline half its height
        // below the thumb center.
        val y = (height - progressY + bounds.height() / 2).toFloat()
        canvas.drawText(text, x, y - textPaint.descent() / 2, textPaint)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        val height = height
        var touchY = event.y

        when (event.action) {
            MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE -> {
                touchY =
                    max(thumbRadius.toFloat(), min(height - thumbRadius.toFloat(), touchY))

                val progressPosition = touchY - thumbRadius

                // Example: height 248, touch at y 124 gives 100 of a usable 200 pixels, so 7.5
                // truncates to 7 and the inversion below yields progress 8.
                val progressValue =
                    (progressPosition / (height - 2 * thumbRadius).toFloat() * maxProgress).toInt()

                // The top of the track maps to maxProgress, the bottom to 0
                progress = max(0, min(maxProgress - progressValue, maxProgress))
                invalidate()
                return true
            }
        }
        return super.onTouchEvent(event)
    }

    fun getProgress(): Int {
        return progress
    }

    /**
     * Stores the value without invalidating, so the thumb moves only on the next redraw.
     */
    fun setMax(maxProgress: Int) {
        this.maxProgress = maxProgress
    }
}
