/*
 * Draws a slide-to-confirm track with a draggable thumb, a centered arrow-and-label group, and a
 * fill that grows as the thumb moves, then reports completion through a callback. onSizeChanged
 * lays out trackRect from the padding, onDraw works out the fill and thumb geometry from
 * thumbLeft, and onTouchEvent moves thumbLeft while a drag is in progress. On release the thumb
 * animates to the far end and fires the listener if it passed 88% of its range, otherwise it
 * springs back. Once completed, touches are swallowed until reset() clears the flag and returns
 * the thumb.
 */
package com.gartanix.mswhiteboardsdk.view

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import com.gartanix.mswhiteboardsdk.R
import kotlin.math.max
import kotlin.math.min

class SlideToConfirmClearView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    /**
     * trackRect is set in onSizeChanged; thumbRect is rebuilt on each draw and is also the hit
     * area for ACTION_DOWN, so a press before the first draw cannot start a drag.
     */
    private val trackRect = RectF()
    private val thumbRect = RectF()

    private val trackPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0xFFE8E8EA.toInt()
    }
    private val progressPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0xFF1C76F2.toInt()
    }
    private val labelPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0xFF777C84.toInt()
        textSize = getDimension2(R.dimen.xm17)
    }
    private val arrowPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0xFF2A4E8A.toInt()
        textSize = getDimension2(R.dimen.xm24)
    }
    private val thumbPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0xFFFFFFFF.toInt()
    }
    private val thumbIconPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0xFFBCC1C8.toInt()
        strokeWidth = getDimension2(R.dimen.xm2)
        strokeCap = Paint.Cap.ROUND
    }

    private var thumbWidth = getDimension2(R.dimen.xm34)
    private var thumbHeight = getDimension2(R.dimen.xm34)
    /**
     * Left edge of the thumb in view pixels; onDraw reads it, while touch handling and the
     * animator write it.
     */
    private var thumbLeft = 0f
    private var isDragging = false
    /**
     * Set on a successful release and cleared only by reset(); while it is true, onTouchEvent
     * consumes every event without acting on it.
     */
    private var slideCompleted = false
    private var animator: ValueAnimator? = null
    private var onSlideCompleted: (() -> Unit)? = null

    fun setOnSlideCompletedListener(listener: () -> Unit) {
        onSlideCompleted = listener
    }

    /**
     * Re-enables touch and animates the thumb back to its start; the completion listener is not
     * called on this path.
     */
    fun reset() {
        slideCompleted = false
        animateThumbTo(minThumbLeft())
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        trackRect.set(
            paddingLeft.toFloat(),
            paddingTop.toFloat(),
            (w - paddingRight).toFloat(),
            (h - paddingBottom).toFloat()
        )
        // Only the first layout seeds the start position; later size changes keep the current
        // thumbLeft as it is.
        if (thumbLeft == 0f) {
            thumbLeft = minThumbLeft()
        }
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        // The corner radius is half the track height, capped by a dimension value.
        val trackRadius = min(trackRect.height() / 2f, getDimension2(R.dimen.xm8))
        canvas.drawRoundRect(trackRect, trackRadius, trackRadius, trackPaint)

        val minLeft = minThumbLeft()
        val maxLeft = maxThumbLeft()
        // Coercing to at least 1 keeps the division finite when the track is too short for the
        // thumb to travel.
        val dragRange = (maxLeft - minLeft).coerceAtLeast(1f)
        val progress = ((thumbLeft - minLeft) / dragRange).coerceIn(0f, 1f)
        // The fill is scaled to the whole track width, not to the thumb edge: with a 300px track
        // at progress 0.5 it ends 150px right of trackRect.left, and near the end it snaps to the
        // right edge.
        val progressRight = if (progress >= 0.999f) {
            trackRect.right
        } else {
            trackRect.left + trackRect.width() * progress
        }
        // No fill is drawn until it reaches more than the xm2 dimension past the track's left
        // edge.
        if (progress > 0f && progressRight > trackRect.left + getDimension2(R.dimen.xm2)) {
            val progressRect = RectF(
                trackRect.left,
                trackRect.top,
                min(progressRight, trackRect.right),
                trackRect.bottom
            )
            canvas.drawRoundRect(progressRect, trackRadius, trackRadius, progressPaint)
        }

        val label = context.getString(R.string.erase_panel_03)
        val arrow = "\u00BB"
        val groupGap = getDimension2(R.dimen.xm10)
        val arrowWidth = arrowPaint.measureText(arrow)
        val labelWidth = labelPaint.measureText(label)
        val groupWidth = arrowWidth + groupGap + labelWidth
        // The arrow and label are centered together as one group across the full view width.
        val startX = width / 2f - groupWidth / 2f
        // This baseline centers the text vertically: with ascent -16 and descent 4, the baseline
        // sits 6px below the view's center.
        val textBaseY = height / 2f - ((labelPaint.descent() + labelPaint.ascent()) / 2f)
        canvas.drawText(arrow, startX, textBaseY, arrowPaint)
        canvas.drawText(label, startX + arrowWidth + groupGap, textBaseY, labelPaint)

        // The thumb is centered vertically on the track, whatever the track height.
        val thumbTop = trackRect.centerY() - thumbHeight / 2f
        val thumbBottom = thumbTop + thumbHeight
        thumbRect.set(thumbLeft, thumbTop, thumbLeft + thumbWidth, thumbBottom)
        canvas.drawRoundRect(thumbRect, getDimension2(R.dimen.xm8), getDimension2(R.dimen.xm8), thumbPaint)

        // Two short vertical strokes, 2 × iconGap apart, are centered on the thumb.
        val iconCenterX = thumbRect.centerX()
        val iconCenterY = thumbRect.centerY()
        val iconHeight = getDimension2(R.dimen.xm12)
        val iconGap = getDimension2(R.dimen.xm3)
        canvas.drawLine(
            iconCenterX - iconGap,
            iconCenterY - iconHeight / 2f,
            iconCenterX - iconGap,
            iconCenterY + iconHeight / 2f,
            thumbIconPaint
        )
        canvas.drawLine(
            iconCenterX + iconGap,
            iconCenterY - iconHeight / 2f,
            iconCenterX + iconGap,
            iconCenterY + iconHeight / 2f,
            thumbIconPaint
        )
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (slideCompleted) return true

        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // Only a press inside the thumb starts a drag; other presses fall through to
                // View's default handling.
                if (thumbRect.contains(event.x, event.y)) {
                    isDragging = true
                    // Stops an enclosing parent from intercepting the rest of the gesture.
                    parent?.requestDisallowInterceptTouchEvent(true)
                    return true
                }
            }

            MotionEvent.ACTION_MOVE -> {
                if (isDragging) {
                    // Centers the thumb under the finger, clamped to its travel range.
                    thumbLeft = clamp(event.x - thumbWidth / 2f, minThumbLeft(), maxThumbLeft())
                    invalidate()
                    return true
                }
            }

            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                if (isDragging) {
                    isDragging = false
                    // Release threshold: with minThumbLeft 4 and maxThumbLeft 204, a thumb left of
                    // 180 gives 0.88 and completes, while 179 springs back.
                    val progress = ((thumbLeft - minThumbLeft()) / (maxThumbLeft() - minThumbLeft()))
                    if (progress >= 0.88f) {
                        // Set before the animation starts, so touches during the 180 ms run are
                        // ignored.
                        slideCompleted = true
                        animateThumbTo(maxThumbLeft()) {
                            onSlideCompleted?.invoke()
                        }
                    } else {
                        animateThumbTo(minThumbLeft())
                    }
                    return true
                }
            }
        }

        return super.onTouchEvent(event)
    }

    /**
     * Any running animation is cancelled first so two animators never write thumbLeft at once;
     * Android still delivers onAnimationEnd to a cancelled animator's listeners, so a pending
     * completion callback runs even when reset() interrupts it.
     */
    private fun animateThumbTo(target: Float, onEnd: (() -> Unit)? = null) {
        animator?.cancel()
        animator = ValueAnimator.ofFloat(thumbLeft, target).apply {
            duration = 180L
            addUpdateListener {
                thumbLeft = it.animatedValue as Float
                invalidate()
            }
            if (onEnd != null) {
                addListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: Animator) {
                        onEnd.invoke()
                    }
                })
            }
            start()
        }
    }

    /**
     * The start and end positions are inset from the track edges by the xm4 dimension; both depend
     * on trackRect, so they are meaningful only after onSizeChanged.
     */
    private fun minThumbLeft(): Float = trackRect.left + getDimension2(R.dimen.xm4)

    private fun maxThumbLeft(): Float = trackRect.right - getDimension2(R.dimen.xm4) - thumbWidth

    private fun getDimension2(dimenId: Int): Float = resources.getDimension(dimenId)

    /**
     * If minValue exceeds maxValue, the result is minValue.
     */
    private fun clamp(value: Float, minValue: Float, maxValue: Float): Float {
        return max(minValue, min(value, maxValue))
    }
}
