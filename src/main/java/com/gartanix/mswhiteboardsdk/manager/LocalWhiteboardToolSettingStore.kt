/*
 * Persists the whiteboard tool choices for the pen, small pen, line and shape in a private
 * SharedPreferences file and restores them over caller-supplied defaults. save writes every field
 * plus a has-value flag. load returns the defaults untouched until that flag exists, then reads
 * each field on its own. A field keeps its default when its key is missing, holds the wrong stored
 * type or is outside its accepted range. One instance per process comes from getInstance.
 */
package com.gartanix.mswhiteboardsdk.manager

import android.content.Context
import android.content.SharedPreferences
import com.gartanix.mswbframework.gesture.LineType
import com.gartanix.mswbframework.graphic.MSGraphicType
import com.gartanix.mswbframework.graphic.MSShapeTransparentType

/**
 * Private so instances come only from getInstance; the preferences are opened on the application
 * context, so no Activity is held.
 */
class LocalWhiteboardToolSettingStore private constructor(context: Context) {
    private val prefs: SharedPreferences = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * Each read below falls back to the matching field of current, so a partly written file still
     * yields a full settings object; e.g. a stored pen stroke code of 9 is rejected and
     * current.penStrokeCode is kept.
     */
    fun load(current: LocalWhiteboardToolSettings): LocalWhiteboardToolSettings {
        // getBoolean throws ClassCastException if the key holds another type; runCatching turns
        // that into false, which is treated as never saved.
        val hasValue = runCatching {
            prefs.getBoolean(KEY_HAS_VALUE, false)
        }.getOrDefault(false)
        if (!hasValue) {
            return current
        }
        return current.copy(
            penType = readPenType(KEY_PEN_TYPE, current.penType),
            penColor = readInt(KEY_PEN_COLOR, current.penColor),
            penStrokeCode = readStrokeCode(KEY_PEN_STROKE_CODE, current.penStrokeCode),
            smallPenType = readPenType(KEY_SMALL_PEN_TYPE, current.smallPenType),
            smallPenColor = readInt(KEY_SMALL_PEN_COLOR, current.smallPenColor),
            smallPenStrokeCode = readStrokeCode(KEY_SMALL_PEN_STROKE_CODE, current.smallPenStrokeCode),
            lineType = readLineType(KEY_LINE_TYPE, current.lineType),
            lineColor = readInt(KEY_LINE_COLOR, current.lineColor),
            lineStrokeCode = readStrokeCode(KEY_LINE_STROKE_CODE, current.lineStrokeCode),
            shapeType = readShapeType(KEY_SHAPE_TYPE, current.shapeType),
            shapeColor = readInt(KEY_SHAPE_COLOR, current.shapeColor),
            shapeStrokeCode = readStrokeCode(KEY_SHAPE_STROKE_CODE, current.shapeStrokeCode),
            shapeTransparentType = readShapeTransparentType(KEY_SHAPE_TRANSPARENT_TYPE, current.shapeTransparentType),
        )
    }

    /**
     * All fields go through one editor, so the has-value flag and the values are applied together;
     * apply updates memory at once and writes to disk asynchronously. LineType and
     * MSShapeTransparentType are stored as their value ints, which load maps back.
     */
    fun save(settings: LocalWhiteboardToolSettings) {
        prefs.edit()
            .putBoolean(KEY_HAS_VALUE, true)
            .putInt(KEY_VERSION, VERSION)
            .putInt(KEY_PEN_TYPE, settings.penType)
            .putInt(KEY_PEN_COLOR, settings.penColor)
            .putInt(KEY_PEN_STROKE_CODE, settings.penStrokeCode)
            .putInt(KEY_SMALL_PEN_TYPE, settings.smallPenType)
            .putInt(KEY_SMALL_PEN_COLOR, settings.smallPenColor)
            .putInt(KEY_SMALL_PEN_STROKE_CODE, settings.smallPenStrokeCode)
            .putInt(KEY_LINE_TYPE, settings.lineType.value)
            .putInt(KEY_LINE_COLOR, settings.lineColor)
            .putInt(KEY_LINE_STROKE_CODE, settings.lineStrokeCode)
            .putInt(KEY_SHAPE_TYPE, settings.shapeType)
            .putInt(KEY_SHAPE_COLOR, settings.shapeColor)
            .putInt(KEY_SHAPE_STROKE_CODE, settings.shapeStrokeCode)
            .putInt(KEY_SHAPE_TRANSPARENT_TYPE, settings.shapeTransparentType.value)
            .apply()
    }

    /**
     * An absent key returns fallback; a key holding a non-int makes getInt throw
     * ClassCastException, which runCatching also maps to fallback.
     */
    private fun readInt(key: String, fallback: Int): Int {
        return runCatching {
            if (prefs.contains(key)) prefs.getInt(key, fallback) else fallback
        }.getOrDefault(fallback)
    }

    private fun readStrokeCode(key: String, fallback: Int): Int {
        val value = readInt(key, fallback)
        // Accepts 2 through 6 only: MIN_STROKE_CODE until 7 excludes 7, so 6 is kept while 1 or 7
        // falls back.
        return if (value in MIN_STROKE_CODE until 7) value else fallback
    }

    private fun readPenType(key: String, fallback: Int): Int {
        val value = readInt(key, fallback)
        // Only codes in validPenTypes survive; any other stored int, such as 6, yields the
        // fallback.
        return if (value in validPenTypes) value else fallback
    }

    private fun readLineType(key: String, fallback: LineType): LineType {
        // A null result from LineType.fromValue keeps the fallback.
        return LineType.fromValue(readInt(key, fallback.value)) ?: fallback
    }

    private fun readShapeType(key: String, fallback: Int): Int {
        val value = readInt(key, fallback)
        return if (value in validShapeTypes) value else fallback
    }

    private fun readShapeTransparentType(key: String, fallback: MSShapeTransparentType): MSShapeTransparentType {
        return runCatching {
            // If fromInt throws for the stored int, runCatching returns the fallback instead.
            MSShapeTransparentType.fromInt(readInt(key, fallback.value))
        }.getOrDefault(fallback)
    }

    companion object {
        private const val PREFS_NAME = "local_whiteboard_tool_settings"
        private const val KEY_HAS_VALUE = "has_value"
        private const val KEY_VERSION = "version"
        private const val KEY_PEN_TYPE = "pen_type"
        private const val KEY_PEN_COLOR = "pen_color"
        private const val KEY_PEN_STROKE_CODE = "pen_stroke_code"
        private const val KEY_SMALL_PEN_TYPE = "small_pen_type"
        private const val KEY_SMALL_PEN_COLOR = "small_pen_color"
        private const val KEY_SMALL_PEN_STROKE_CODE = "small_pen_stroke_code"
        private const val KEY_LINE_TYPE = "line_type"
        private const val KEY_LINE_COLOR = "line_color"
        private const val KEY_LINE_STROKE_CODE = "line_stroke_code"
        private const val KEY_SHAPE_TYPE = "shape_type"
        private const val KEY_SHAPE_COLOR = "shape_color"
        private const val KEY_SHAPE_STROKE_CODE = "shape_stroke_code"
        private const val KEY_SHAPE_TRANSPARENT_TYPE = "shape_transparent_type"
        private const val VERSION = 1
        private const val MIN_STROKE_CODE = 2
        private const val MAX_STROKE_CODE = 6
        /**
         * Pen type codes that load accepts, for both the pen and the small pen.
         */
        private val validPenTypes = setOf(
            5,
            15,
            7,
            8,
            9,
            10,
            12,
        )
        private val validShapeTypes = setOf(
            MSGraphicType.TYPE_CIRCLE,
            MSGraphicType.TYPE_TRIANGLE,
            MSGraphicType.TYPE_QUADRILATERAL,
            MSGraphicType.TYPE_PENTAGON,
            MSGraphicType.TYPE_PARALLELOGRAME,
            MSGraphicType.TYPE_CAPSULERECT,
            MSGraphicType.TYPE_RHOMBUS,
            MSGraphicType.TYPE_HEXAGON,
        )

        /**
         * Volatile so the unsynchronized first read in getInstance sees an instance fully
         * published by another thread.
         */
        @Volatile
        private var INSTANCE: LocalWhiteboardToolSettingStore? = null

        /**
         * Double-checked locking: the second null check inside synchronized stops two racing
         * threads from each building a store.
         */
        fun getInstance(context: Context): LocalWhiteboardToolSettingStore {
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: LocalWhiteboardToolSettingStore(context.applicationContext).also {
                    INSTANCE = it
                }
            }
        }
    }
}
