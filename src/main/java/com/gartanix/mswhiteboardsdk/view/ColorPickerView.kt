/*
 * A touch color wheel renders hue by angle and saturation by distance from the center into a
 * cached bitmap. A color matrix on the draw paint scales that bitmap by the current brightness.
 * Touches read the pixel under the finger, combine it with the brightness, move a selection dot
 * and report the result to the listener. setBrightness and setSelectedColor change the same shared
 * state from code. originalSelectedColor holds the full-brightness pick, and selectedColor is that
 * pick with brightness applied.
 */
package com.gartanix.mswhiteboardsdk.view

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.Paint
import android.graphics.PointF
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import kotlin.math.PI
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin
import kotlin.math.sqrt

class ColorPickerView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val borderPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    /**
     * This is the color reported to the listener: originalSelectedColor with its HSV value
     * replaced by brightness.
     */
    private var selectedColor = Color.WHITE
    /**
     * This is the wheel color as picked, at HSV value 1. Brightness changes are always recomputed
     * from it, so repeated dimming does not lose hue or saturation.
     */
    private var originalSelectedColor = Color.WHITE
    /**
     * Built lazily in the first onDraw, once the view has a nonzero size.
     */
    private var colorWheelBitmap: Bitmap? = null
    /**
     * Stays 0 until the wheel is built, and touch hit tests and setSelectedColor positioning
     * depend on it.
     */
    private var colorWheelRadius: Float = 0f
    private var selectedPoint: PointF? = null
    private var onColorSelectedListener: OnColorSelectedListener? = null
    private var brightness = 1f
    private val dotRadius = 20f
    private val colorFilterPaint = Paint(Paint.ANTI_ALIAS_FLAG)

    init {
        paint.style = Paint.Style.FILL
        borderPaint.style = Paint.Style.STROKE
        borderPaint.color = Color.GRAY
        borderPaint.strokeWidth = 4f
    }

    fun setOnColorSelectedListener(listener: OnColorSelectedListener) {
        this@ColorPickerView.onColorSelectedListener = listener
    }

    /**
     * The bitmap is square with the view's smaller side, so the wheel fits both dimensions.
     */
    private fun createColorWheel() {
        val size = min(this@ColorPickerView.width, this@ColorPickerView.height)
        if (size <= 0) return
        colorWheelBitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        colorWheelRadius = size / 2f

        val hsv = floatArrayOf(0f, 1f, 1f)
        for (y in 0 until size) {
            for (x in 0 until size) {
                val centerX = x - colorWheelRadius
                val centerY = y - colorWheelRadius
                val distance = sqrt((centerX * centerX + centerY * centerY).toDouble())
                if (distance <= colorWheelRadius) {
                    // atan2 gives -180..180 degrees, and adding 180 maps that to 0..360 hue. For
                    // example, a pixel directly right of the center has atan2 0, so its hue is
                    // 180.
                    val angle =
                        ((atan2(centerY.toDouble(), centerX.toDouble()) / PI) * 180f + 180f).toFloat()
                    hsv[0] = angle
                    // Saturation grows linearly from 0 at the center to 1 at the rim. The value is
                    // fixed at 1 because brightness is applied later by the color filter.
                    hsv[1] = (distance / colorWheelRadius).toFloat()
                    hsv[2] = 1f
                    colorWheelBitmap?.setPixel(x, y, Color.HSVToColor(hsv))
                } else {
                    // Corners outside the circle are transparent, and getOpaqueBitmapColor treats
                    // them as no color.
                    colorWheelBitmap?.setPixel(x, y, Color.TRANSPARENT)
                }
            }
        }

        updateColorFilter()
        invalidate()
    }

    private fun updateColorFilter() {
        val colorMatrix = ColorMatrix()
        // Only RGB is scaled; alpha keeps factor 1 so the transparent corners stay transparent.
        colorMatrix.setScale(brightness, brightness, brightness, 1f)
        colorFilterPaint.colorFilter = ColorMatrixColorFilter(colorMatrix)
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        if (colorWheelBitmap == null) {
            createColorWheel()
        }

        colorWheelBitmap?.let {
            // The bitmap is centered, matching the touch math, which measures from the view
            // center.
            val left = (this@ColorPickerView.width - it.width) / 2f
            val top = (this@ColorPickerView.height - it.height) / 2f
            canvas.drawBitmap(it, left, top, colorFilterPaint)
        }

        selectedPoint?.let {
            paint.color = selectedColor
            canvas.drawCircle(it.x, it.y, dotRadius, paint)
            canvas.drawCircle(it.x, it.y, dotRadius, borderPaint)
        }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.action) {
            // Returning true for down and move keeps the gesture's later moves coming to this
            // view. Other actions return false.
            MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE -> {
                val centerX = event.x - this@ColorPickerView.width / 2f
                val centerY = event.y - this@ColorPickerView.height / 2f
                val distance = sqrt((centerX * centerX + centerY * centerY).toDouble())

                // Touches outside the wheel radius are ignored but still consumed.
                if (distance <= colorWheelRadius) {
                    colorWheelBitmap?.let { bitmap ->
                        val left = (this@ColorPickerView.width - bitmap.width) / 2f
                        val top = (this@ColorPickerView.height - bitmap.height) / 2f
                        val matchedColor = getValidColorAtTouch(
                            bitmap = bitmap,
                            left = left,
                            top = top,
                            touchX = event.x,
                            touchY = event.y,
                            centerX = centerX,
                            centerY = centerY,
                            distance = distance
                        ) ?: return true

                        originalSelectedColor = matchedColor
                        selectedColor = adjustColorBrightness(originalSelectedColor, brightness)

                        // Keep the selection dot fully inside the wheel
                        val maxDistance = colorWheelRadius - dotRadius
                        val pointX: Float
                        val pointY: Float
                        if (distance > maxDistance) {
                            val ratio = maxDistance / distance.toFloat()
                            pointX = this@ColorPickerView.width / 2f + centerX * ratio
                            pointY = this@ColorPickerView.height / 2f + centerY * ratio
                        } else {
                            pointX = event.x
                            pointY = event.y
                        }
                        selectedPoint = PointF(pointX, pointY)
                        onColorSelectedListener?.onColorSelected(selectedColor)
                        invalidate()
                    }
                }
                return true
            }
        }
        return false
    }

    private fun getValidColorAtTouch(
        bitmap: Bitmap,
        left: Float,
        top: Float,
        touchX: Float,
        touchY: Float,
        centerX: Float,
        centerY: Float,
        distance: Double
    ): Int? {
        val touchColor = getOpaqueBitmapColor(
            bitmap = bitmap,
            x = (touchX - left).toInt(),
            y = (touchY - top).toInt()
        )
        // Truncating to Int at the rim can hit a transparent pixel. A touch at the exact center
        // has no direction, so no retry is possible.
        if (touchColor != null || distance == 0.0) {
            return touchColor
        }

        // Touch landed on a transparent edge pixel: retry just inside the wheel along the same direction
        val insideDistance = (colorWheelRadius - 1f).coerceAtLeast(0f)
        val ratio = insideDistance / distance.toFloat()
        return getOpaqueBitmapColor(
            bitmap = bitmap,
            x = (this@ColorPickerView.width / 2f + centerX * ratio - left).toInt(),
            y = (this@ColorPickerView.height / 2f + centerY * ratio - top).toInt()
        )
    }

    private fun getOpaqueBitmapColor(bitmap: Bitmap, x: Int, y: Int): Int? {
        // Out-of-bounds coordinates and fully transparent pixels both yield null, so callers only
        // ever get wheel colors.
        if (x !in 0 until bitmap.width || y !in 0 until bitmap.height) {
            return null
        }
        val color = bitmap.getPixel(x, y)
        return color.takeIf { Color.alpha(it) != 0 }
    }

    private fun adjustColorBrightness(color: Int, brightness: Float): Int {
        val hsv = FloatArray(3)
        Color.colorToHSV(color, hsv)
        // Only the HSV value is replaced; hue and saturation come from the input color.
        hsv[2] = brightness
        return Color.HSVToColor(hsv)
    }

    fun getSelectedColor(): Int {
        return selectedColor
    }

    /**
     * The value is clamped to 0..1. The dot does not move, but its color, the wheel filter and the
     * listener are all updated.
     */
    fun setBrightness(value: Float) {
        brightness = value.coerceIn(0f, 1f)
        selectedColor = adjustColorBrightness(originalSelectedColor, brightness)
        updateColorFilter()
        onColorSelectedListener?.onColorSelected(selectedColor)
    }

    fun setSelectedColor(color: Int) {
        val hsv = FloatArray(3)
        Color.colorToHSV(color, hsv)
        // The color's HSV value becomes the wheel brightness, and the same hue and saturation at
        // value 1 become the stored pick.
        brightness = hsv[2]
        originalSelectedColor = Color.HSVToColor(
            floatArrayOf(hsv[0], hsv[1], 1f)
        )
        selectedColor = color

        // This inverts the wheel's hue mapping. For example, hue 0 gives -180 degrees, so the dot
        // sits left of the center at a distance of saturation times colorWheelRadius.
        val angle = Math.toRadians(hsv[0].toDouble() - 180.0)
        val radius = hsv[1] * colorWheelRadius
        val x = this@ColorPickerView.width / 2f + cos(angle).toFloat() * radius
        val y = this@ColorPickerView.height / 2f + sin(angle).toFloat() * radius
        selectedPoint = PointF(x, y)
        updateColorFilter()
        invalidate()
        onColorSelectedListener?.onColorSelected(selectedColor)
    }
}
