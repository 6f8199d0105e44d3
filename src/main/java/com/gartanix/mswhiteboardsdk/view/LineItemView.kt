/*
 * Draws a preview of a line style: a diagonal segment over the middle half of the view, with
 * optional solid or open arrow heads at its ends. The style is read once in init from the
 * ArrowView type attribute, and it drives the branch in onDraw, which calls drawArrowHead once per
 * head. One paint serves the line and every head, and the shared path is reset before each filled
 * head.
 */
package com.gartanix.mswhiteboardsdk.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.view.View
import androidx.core.content.ContextCompat
import com.gartanix.mswhiteboardsdk.R
import kotlin.math.cos
import kotlin.math.sin

class LineItemView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    enum class ArrowType {
        LINE, // 普通线条
        SOLID_SINGLE, // 单箭头 1
        SOLID_DOUBLE, // 双箭头 2
        HOLLOW_SINGLE, // 单箭头 3
        HOLLOW_DOUBLE // 双箭头 4
    }

    private val paint: Paint = Paint()
    private val path: Path = Path()
    private var arrowType: ArrowType = ArrowType.LINE

    init {
        // 线条默认黑色
        paint.color = ContextCompat.getColor(context, android.R.color.black)
        paint.strokeWidth = context.resources.getDimension(R.dimen.xm3)
        paint.isAntiAlias = true
        paint.strokeCap = Paint.Cap.ROUND // 设置线条的末端为圆角，以美化箭头

        val a = context.theme.obtainStyledAttributes(attrs, R.styleable.ArrowView, 0, 0)
        try {
            val typeOrdinal = a.getInt(R.styleable.ArrowView_type, 0) // 0 为默认的 LINE 类型
            // The attribute value indexes values() directly, so it must be 0–4 in enum order,
            // where 0 is LINE.
            arrowType = ArrowType.values()[typeOrdinal] // 将属性值转换为枚举类型
        } finally {
            a.recycle()
        }
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        val cx = width / 2f
        val cy = height / 2f
        // The segment runs from a quarter to three quarters of the width and height, e.g. a
        // 200×100 view gives (50,25) to (150,75).
        val startX = cx - width * 0.25f
        val startY = cy - height * 0.25f
        val endX = cx + width * 0.25f
        val endY = cy + height * 0.25f

        // 绘制基准线
        canvas.drawLine(startX, startY, endX, endY, paint)
        // 绘制箭头
        when (arrowType) {
            ArrowType.SOLID_SINGLE -> { // 单箭头_1
                drawArrowHead(canvas, startX, startY, true)
            }
            ArrowType.SOLID_DOUBLE -> { // 双箭头_2
                drawArrowHead(canvas, startX, startY, true)
                drawArrowHead(canvas, endX, endY, true, true)
            }
            ArrowType.HOLLOW_SINGLE -> { // 开口箭头_3
                drawArrowHead(canvas, startX, startY, false)
            }
            ArrowType.HOLLOW_DOUBLE -> { // 双开口箭头_4
                drawArrowHead(canvas, startX, startY, false)
                drawArrowHead(canvas, endX, endY, false, true)
            }
            else -> {}
        }
    }

    // 绘制小箭头的辅助方法
    private fun drawArrowHead(
        canvas: Canvas,
        x: Float, y: Float, solid: Boolean, reverses: Boolean = false
    ) {
        // Read from resources on every call; each wing is this many px long.
        val arrowHeadLength = context.resources.getDimension(R.dimen.xm10).toInt()
        val angle = Math.toRadians(35.0)

        // Both wings start at ±35° from the +x axis. Rotating by 45° about (x,y) turns them to 80°
        // and 10°, so they fan toward the far end from the start point. The reverse rotation of
        // −135° turns them to −100° and −170°, back toward the start from the end point.
        val matrix = Matrix().apply {
            // 非 reverse：x,y为起点，reverse：x,y为终点
            val degree = if (reverses) { 225f - 360f } else { 45f } // 翻转为负值
            setRotate(degree, x, y)
        }
        // 对端点进行变换
        val point1 = floatArrayOf(
            if(solid) { x + (arrowHeadLength * cos(angle)).toFloat() }
            else { x + (arrowHeadLength * cos(angle)).toFloat() },
            if(solid) { y + (arrowHeadLength * sin(angle)).toFloat() }
            else { y + (arrowHeadLength * sin(angle)).toFloat() })
        matrix.mapPoints(point1)
        val point2 = floatArrayOf(
            x + (arrowHeadLength * cos(-angle)).toFloat(),
            y + (arrowHeadLength * sin(-angle)).toFloat())
        matrix.mapPoints(point2)

        if (solid) {
            // 拼接线条，填充路径
            path.reset()
            // Paint keeps its default FILL style, so drawPath fills the triangle. The tip is
            // pushed strokeWidth px past the endpoint in both x and y, outward along the line.
            if (reverses) {
                path.moveTo(x + paint.strokeWidth, y + paint.strokeWidth) // 终点
            } else {
                path.moveTo(x - paint.strokeWidth, y - paint.strokeWidth) // 起点
            }
            path.lineTo(point1[0], point1[1])
            path.lineTo(point2[0], point2[1])
            path.close()
            canvas.drawPath(path, paint)
        } else {
            // 直接画线
            canvas.drawLine(x, y, point1[0], point1[1], paint)
            canvas.drawLine(x, y, point2[0], point2[1], paint)
        }
    }
}
