/*
 * Draws a single freehand stroke or a palm-sized erase circle from touch input, plus an optional
 * corner label. onTouchEvent sends each event to the pen handler or the palm handler, chosen by
 * the current InteractionMode. Both handlers change shared state (drawPath, the palm circle fields
 * and pathPaint's width), which onDraw renders after invalidate. On each ACTION_DOWN, the
 * pointer's touch major goes to the listener and sets either the stroke width or the circle size.
 * Switching mode or calling clearDrawPath wipes the stroke and hides the circle.
 */
package com.gartanix.mswhiteboardsdk.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View

class PenTouchSenseView : View {

    /**
     * THIN_PEN and THICK_PEN are handled the same way here; only PALM_ERASER takes the palm branch
     * in onTouchEvent.
     */
    enum class InteractionMode {
        THIN_PEN,
        THICK_PEN,
        PALM_ERASER
    }

    constructor(context: Context) : this(context, null)
    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    )

    /**
     * Holds only the current stroke, since every pen or palm ACTION_DOWN resets it.
     */
    private val drawPath = Path()

    private val pathPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        this.style = Paint.Style.STROKE
        this.color = Color.parseColor("#1B1B1B")
        // Starting width; each pen ACTION_DOWN with a positive touch major replaces it, and that
        // width carries over to later strokes that report zero.
        this.strokeWidth = 4f
        this.strokeCap = Paint.Cap.ROUND
        this.strokeJoin = Paint.Join.ROUND
    }

    private val palmPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        this.style = Paint.Style.FILL
        this.color = Color.WHITE
    }

    private val labelPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        this.style = Paint.Style.FILL
        this.color = Color.parseColor("#FF3C33")
        this.textSize = 64f
        // With right alignment, the x passed to drawText is the right end of the text.
        this.textAlign = Paint.Align.RIGHT
    }

    private var labelText: String = ""
    private var lastX = 0f
    /**
     * The last raw pen point, used as the control point of the next quadratic segment.
     */
    private var lastY = 0f

    private var interactionMode: InteractionMode = InteractionMode.THIN_PEN
    private var isPalmVisible = false
    private var palmCenterX = 0f
    private var palmCenterY = 0f
    private var palmRadius = PALM_RADIUS_MIN
    /**
     * Invoked on ACTION_DOWN in both modes, and only with a positive touch major.
     */
    private var touchMajorListener: ((Float) -> Unit)? = null

    fun setLabelText(text: String) {
        labelText = text
        invalidate()
    }

    fun setOnTouchMajorListener(listener: ((Float) -> Unit)?) {
        touchMajorListener = listener
    }

    fun setInteractionMode(mode: InteractionMode) {
        // Selecting the current mode again does nothing and keeps the stroke; any real change
        // wipes it.
        if (interactionMode == mode) return
        interactionMode = mode
        clearDrawPath()
    }

    fun clearDrawPath() {
        drawPath.reset()
        isPalmVisible = false
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // Drawn in order: stroke, then palm circle, then label, so the label stays on top.
        canvas.drawPath(drawPath, pathPaint)

        if (isPalmVisible) {
            canvas.drawCircle(
                palmCenterX,
                palmCenterY,
                palmRadius,
                palmPaint
            )
        }

        if (labelText.isNotBlank()) {
            // Puts the label's right end and baseline 36 px in from the bottom-right corner.
            val x = width - 36f
            val y = height - 36f
            canvas.drawText(labelText, x, y, labelPaint)
        }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (interactionMode == InteractionMode.PALM_ERASER) {
            handlePalmTouch(event)
        } else {
            handlePenTouch(event)
        }

        invalidate()
        // Returning true for every event, ACTION_DOWN included, keeps this view receiving the rest
        // of the gesture.
        return true
    }

    private fun handlePenTouch(event: MotionEvent) {
        val x = event.x
        val y = event.y
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                val touchMajor = getTouchMajor(event)
                if (touchMajor > 0f) {
                    touchMajorListener?.invoke(touchMajor)
                    // One paint serves the whole path, so the width chosen here applies to the
                    // entire stroke.
                    pathPaint.strokeWidth = mapTouchMajorToLineWidth(touchMajor)
                }
                drawPath.reset()
                drawPath.moveTo(x, y)
                lastX = x
                lastY = y
            }

            MotionEvent.ACTION_MOVE -> {
                // Uses the previous raw point as control and the midpoint to the new point as end,
                // which smooths corners; for example, last (0,0) and new (10,20) give control
                // (0,0) and end (5,10).
                drawPath.quadTo(lastX, lastY, (lastX + x) / 2, (lastY + y) / 2)
                lastX = x
                lastY = y
            }

            MotionEvent.ACTION_UP,
            MotionEvent.ACTION_CANCEL -> {
                // Joins the last midpoint to the final point, so the stroke reaches where the
                // finger lifted.
                drawPath.lineTo(x, y)
            }
        }
    }

    private fun handlePalmTouch(event: MotionEvent) {
        val x = event.x
        val y = event.y
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                val touchMajor = getTouchMajor(event)
                if (touchMajor > 0f) {
                    touchMajorListener?.invoke(touchMajor)
                }
                // Putting the palm down erases the current stroke.
                drawPath.reset()
                updatePalmIndicator(x, y, touchMajor)
                isPalmVisible = true
            }

            MotionEvent.ACTION_MOVE -> {
                // The radius follows the contact size as it changes during the move.
                updatePalmIndicator(x, y, getTouchMajor(event))
            }

            MotionEvent.ACTION_UP,
            MotionEvent.ACTION_CANCEL -> {
                // Only the circle is hidden; the stroke erased on down stays gone.
                isPalmVisible = false
            }
        }
    }

    private fun updatePalmIndicator(x: Float, y: Float, touchMajor: Float) {
        palmCenterX = x
        palmCenterY = y
        // A negative touch major counts as zero. For example, 50 gives diameter 60 and radius 30;
        // 0 clamps to radius 10; 300 gives 180, which clamps to 120.
        val diameter = PALM_DIAMETER_SCALE * touchMajor.coerceAtLeast(0f)
        palmRadius = (diameter / 2f).coerceIn(PALM_RADIUS_MIN, PALM_RADIUS_MAX)
    }

    private fun getTouchMajor(event: MotionEvent): Float {
        if (event.pointerCount <= 0) return 0f
        // actionIndex is clamped into range, so event.getTouchMajor always gets a valid pointer
        // index.
        val pointerIndex = event.actionIndex.coerceIn(0, event.pointerCount - 1)
        return event.getTouchMajor(pointerIndex)
    }

    private fun mapTouchMajorToLineWidth(touchMajor: Float): Float {
        // Maps touch major linearly from 2–36 onto widths 4–24, clamped at both ends: 19 gives
        // (19−2)/34 = 0.5 and width 14; 50 gives 24; 1 gives 4.
        val normalized = (touchMajor - PREVIEW_TOUCH_MAJOR_MIN) /
                (PREVIEW_TOUCH_MAJOR_MAX - PREVIEW_TOUCH_MAJOR_MIN)
        return PREVIEW_LINE_WIDTH_MIN +
                normalized.coerceIn(0f, 1f) * (PREVIEW_LINE_WIDTH_MAX - PREVIEW_LINE_WIDTH_MIN)
    }

    companion object {
        private const val PALM_RADIUS_MIN = 10f
        private const val PALM_RADIUS_MAX = 120f
        private const val PALM_DIAMETER_SCALE = 1.2f

        private const val PREVIEW_TOUCH_MAJOR_MIN = 2f
        private const val PREVIEW_TOUCH_MAJOR_MAX = 36f
        private const val PREVIEW_LINE_WIDTH_MIN = 4f
        private const val PREVIEW_LINE_WIDTH_MAX = 24f
    }
}
