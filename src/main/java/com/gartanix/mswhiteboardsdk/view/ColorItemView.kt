/*
 * A round color swatch view draws a filled circle in one color, which is read from the circleColor
 * XML attribute or set through setColor. The circle fits the view's smaller side minus a padding.
 * Only pure white gets an extra outline.
 */
package com.gartanix.mswhiteboardsdk.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import com.gartanix.mswhiteboardsdk.R

class ColorItemView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    private val borderPaint = Paint(Paint.ANTI_ALIAS_FLAG)

    private var circleColor = Color.BLACK

    init {
        // The stroke width is 2dp, converted to pixels with the screen density.
        borderPaint.color = Color.parseColor("#E1E3E6")
        borderPaint.style = Paint.Style.STROKE
        borderPaint.strokeWidth = 2 * resources.displayMetrics.density
        // Without attributes, as when the view is built in code, the color stays black until
        // setColor is called.
        if (attrs != null) {
            val typedArray =
                context.obtainStyledAttributes(attrs, R.styleable.ColorItemView)
            circleColor = typedArray.getColor(
                R.styleable.ColorItemView_circleColor, Color.BLACK
            )
            typedArray.recycle()
        }
        paint.color = circleColor
        paint.style = Paint.Style.FILL
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // The padding is subtracted once from each side's length, so half of it ends up on each
        // edge. For example, width 100, height 80 and padding 20 give room of 80 by 60, so the
        // radius is 30, centered at (50, 40).
        val maxPadding = context.resources.getDimension(R.dimen.xm10).toInt()
        val availableWidth = width - maxPadding
        val availableHeight = height - maxPadding
        val centerX = width / 2f
        val centerY = height / 2f
        val radius = Math.min(availableWidth, availableHeight) / 2f
        canvas.drawCircle(centerX, centerY, radius, paint)
        // Alpha is ignored here, so any color with RGB 255/255/255 gets the outline, whatever its
        // transparency.
        if (Color.red(circleColor) == 255
            && Color.green(circleColor) == 255
            && Color.blue(circleColor) == 255) {
            canvas.drawCircle(centerX, centerY, radius, borderPaint)
        }
    }

    fun getColor(): Int {
        return circleColor
    }

    /**
     * Keeps circleColor and the fill paint in step, then redraws. A new white color gets the
     * border on the next draw.
     */
    fun setColor(newColor: Int) {
        circleColor = newColor
        paint.color = circleColor
        invalidate()
    }
}
