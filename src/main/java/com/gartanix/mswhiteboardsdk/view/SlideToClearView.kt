package com.gartanix.mswhiteboardsdk.view

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.drawable.BitmapDrawable
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import com.gartanix.mswhiteboardsdk.R
import kotlin.math.max
import kotlin.math.min

class SlideToClearView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    private var thumb: Bitmap? = null
    private var thumbRadius: Float = 0f
    private var trackHeight: Float = 0f
    private var trackWidth: Float = 0f
    private var thumbX: Float = 0f
    private var thumbCenterY: Float = 0f // Store the vertical center of the thumb
    private var isDragging: Boolean = false
    private var slideText: String = "滑动清屏"
    private var trackPaint: Paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private var textPaint: Paint = Paint(Paint.ANTI_ALIAS_FLAG)

    private var slideCompleteListener: (() -> Unit)? = null

    init {
        trackPaint.color = Color.GRAY
        trackPaint.style = Paint.Style.FILL
        textPaint.color = Color.WHITE
        textPaint.textSize = 48f
        textPaint.textAlign = Paint.Align.CENTER

        // Load attributes
        context.obtainStyledAttributes(attrs, R.styleable.SlideToClearView).apply {
            // Retrieve the drawable for "thumb"
            val thumbDrawable = getDrawable(R.styleable.SlideToClearView_thumbSrc)

            // If a drawable is provided, convert it to Bitmap
            if (thumbDrawable != null) {
                // thumbSrc must be a BitmapDrawable; any other drawable type makes this cast
                // throw.
                thumb = (thumbDrawable as BitmapDrawable).bitmap  // Cast the drawable to BitmapDrawable and extract Bitmap
                thumb?.let {
                    // Half the bitmap width is also used as half its height when centering and
                    // hit-testing, so the thumb is treated as square. A 96px-wide bitmap gives a
                    // radius of 48.
                    thumbRadius = it.width / 2f
                }
            } else {
                // If no drawable is provided, use a default bitmap
                thumb = BitmapFactory.decodeResource(resources, R.mipmap.erase_panel_thumb)
                thumb?.let {
                    thumbRadius = it.width / 2f
                }
            }

            // Retrieve trackHeight and trackWidth
            trackHeight = getDimension(R.styleable.SlideToClearView_trackHeight, thumb!!.height.toFloat())
            // A value of 0 makes the track run to width minus paddingRight in onDraw.
            trackWidth = getDimension(R.styleable.SlideToClearView_trackWidth, 0f)

            // Retrieve slideText
            slideText = getString(R.styleable.SlideToClearView_slideText) ?: slideText

            recycle()
        }
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        // Calculate the center Y of the track
        val centerY = height / 2f

        // Draw the background rounded rectangle (track) with customizable width
        val left = paddingLeft.toFloat()
        // With paddingLeft 20 and trackWidth 400, the track spans x 20 to 420, whatever the view
        // width is.
        val right = if (trackWidth > 0) left + trackWidth else width - paddingRight.toFloat()
        canvas.drawRoundRect(left, centerY - trackHeight / 2, right, centerY + trackHeight / 2, trackHeight / 2, trackHeight / 2, trackPaint)

        // Draw the text in the center
        val textY = centerY - (textPaint.descent() + textPaint.ascent()) / 2
        // The text is centered on the whole view width, not on the track.
        canvas.drawText(slideText, width / 2f, textY, textPaint)

        // Store the center Y for thumb's vertical centering in onTouchEvent
        thumbCenterY = centerY

        // Draw the thumb (vertically centered)
        canvas.drawBitmap(thumb!!, thumbX, thumbCenterY - thumbRadius, null)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                // Check if the touch is within the thumb bounds (including vertical centering)
                if (event.x >= thumbX && event.x <= thumbX + thumb!!.width &&
                    event.y >= thumbCenterY - thumbRadius && event.y <= thumbCenterY + thumbRadius) {
                    isDragging = true
                    return true
                }
            }

            MotionEvent.ACTION_MOVE -> {
                if (isDragging) {
                    // Update the thumb's position based on the touch event
                    thumbX = event.x - thumbRadius
                    // Keeps the thumb's left edge between paddingLeft and the track end minus the
                    // thumb width.
                    val trackEnd = if (trackWidth > 0) paddingLeft + trackWidth else width - paddingRight.toFloat()
                    thumbX = max(paddingLeft.toFloat(), min(thumbX, trackEnd - thumb!!.width))
                    invalidate()

                    // Check if the thumb reached the end of the track
                    if (thumbX >= trackEnd - thumb!!.width) {
                        isDragging = false
                        slideCompleteListener?.invoke()
                    }
                    return true
                }
            }
            MotionEvent.ACTION_UP-> {
                // thumbX is not reset here, so the thumb stays where it was released.
                isDragging = false
                return true
            }
            else -> return super.onTouchEvent(event)
        }

        return super.onTouchEvent(event)
    }

    fun setOnSlideCompleteListener(listener: () -> Unit) {
        slideCompleteListener = listener
    }
}
