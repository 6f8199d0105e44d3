/*
 * A small view that paints one filled, centered dot as a preview of a stroke width. Its size
 * attribute, read once at construction, picks a pair of LineConstants values: one sets the dot's
 * diameter, and the other is the width reported by getStrokeWidth().
 */
package com.gartanix.mswhiteboardsdk.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import androidx.core.content.ContextCompat
import com.gartanix.mswhiteboardsdk.R

/**
 * 画笔粗细选项View
 */
class StrokeItemView: View {

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).also {
        it.color = ContextCompat.getColor(context, android.R.color.black)
        it.style = Paint.Style.STROKE
    }
    private var strokeSize4View: Int = 0
    private var strokeSize: Int = 0

    constructor(context: Context) : this(context, null, 0)

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        // size defaults to 1; values outside 1–5 match no branch and leave both sizes at 0, so the
        // dot has zero radius and getStrokeWidth() returns 0.
        var styleAttribute =
            context.theme.obtainStyledAttributes(attrs, R.styleable.StrokeItemView, 0, 0)
        try {
            val strokeSize = styleAttribute.getInt(R.styleable.StrokeItemView_size,1)
            when (strokeSize) {
                1 -> {
                    strokeSize4View = LineConstants.strokeSizeOne4View
                    this.strokeSize = LineConstants.strokeSizeOne
                }
                2 -> {
                    strokeSize4View = LineConstants.strokeSizeTwo4View
                    this.strokeSize = LineConstants.strokeSizeTwo
                }
                3 -> {
                    strokeSize4View = LineConstants.strokeSizeThree4View
                    this.strokeSize = LineConstants.strokeSizeThree
                }
                4 -> {
                    strokeSize4View = LineConstants.strokeSizeFour4View
                    this.strokeSize = LineConstants.strokeSizeFour
                }
                5 -> {
                    strokeSize4View = LineConstants.strokeSizeFive4View
                    this.strokeSize = LineConstants.strokeSizeFive
                }
                else -> {
                }
            }
        } finally {
            // Recycled in finally so the TypedArray is released even if reading an attribute
            // throws.
            styleAttribute.recycle()
        }

    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // These locals shadow the view's width and height properties and hold its center point.
        val width = width / 2f
        val height = height / 2f
        // strokeSize4View is a diameter, so it is halved to get the circle radius.
        val radius4View = strokeSize4View / 2f
        paint.style = Paint.Style.FILL
        canvas.drawCircle(width,height,radius4View,paint)
    }

    fun getStrokeWidth() : Int {
        return strokeSize
    }

}
