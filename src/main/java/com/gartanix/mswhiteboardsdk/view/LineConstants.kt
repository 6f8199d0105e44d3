/*
 * Holds stroke sizes in pixels, filled once by init from dimension resources, and maps stroke
 * codes 2–6 to the five drawing sizes and back. init must run before any size property is read,
 * because the Delegates.notNull properties throw IllegalStateException until they are set. It must
 * also run before the lookups, which otherwise see empty maps. getDimenValue stands apart and
 * picks a size from screen dimensions alone.
 */
package com.gartanix.mswhiteboardsdk.view

import android.app.Application
import com.gartanix.mswhiteboardsdk.R
import kotlin.math.abs
import kotlin.properties.Delegates

object LineConstants {

    var strokeSizeOne: Int by Delegates.notNull()

    var strokeSizeTwo: Int by Delegates.notNull()

    var strokeSizeThree: Int by Delegates.notNull()

    var strokeSizeFour: Int by Delegates.notNull()

    var strokeSizeFive: Int by Delegates.notNull()

    /**
     * The View-suffixed sizes are a separate group; they are never entered in the code maps.
     */
    var strokeSizeOne4View: Int by Delegates.notNull()

    var strokeSizeTwo4View: Int by Delegates.notNull()

    var strokeSizeThree4View: Int by Delegates.notNull()

    var strokeSizeFour4View: Int by Delegates.notNull()

    var strokeSizeFive4View: Int by Delegates.notNull()

    private val codeToPxMap = mutableMapOf<Int, Int>()
    private val pxToCodeMap = mutableMapOf<Int, Int>()

    private const val TOLERANCE_PX = 1
    private const val DEFAULT_CODE = 2 // 默认画笔code
    /**
     * 初始化画笔尺寸
     */
    fun init(application: Application){
        strokeSizeOne = application.resources.getDimension(R.dimen.xm2).toInt()
        strokeSizeTwo = application.resources.getDimension(R.dimen.xm3).toInt()
        strokeSizeThree = application.resources.getDimension(R.dimen.xm4).toInt()
        strokeSizeFour = application.resources.getDimension(R.dimen.xm5).toInt()
        strokeSizeFive = application.resources.getDimension(R.dimen.xm6).toInt()

        strokeSizeOne4View = application.resources.getDimension(R.dimen.xm6).toInt()
        strokeSizeTwo4View = application.resources.getDimension(R.dimen.xm7).toInt()
        strokeSizeThree4View = application.resources.getDimension(R.dimen.xm10).toInt()
        strokeSizeFour4View = application.resources.getDimension(R.dimen.xm12).toInt()
        strokeSizeFive4View = application.resources.getDimension(R.dimen.xm15).toInt()

        // Clearing first means a repeated init leaves no stale entries.
        codeToPxMap.clear()
        codeToPxMap[2] = strokeSizeOne
        codeToPxMap[3] = strokeSizeTwo
        codeToPxMap[4] = strokeSizeThree
        codeToPxMap[5] = strokeSizeFour
        codeToPxMap[6] = strokeSizeFive

        // If two sizes convert to the same px, the later put wins, so that px maps to the higher
        // code.
        pxToCodeMap.clear()
        pxToCodeMap[strokeSizeOne] = 2
        pxToCodeMap[strokeSizeTwo] = 3
        pxToCodeMap[strokeSizeThree] = 4
        pxToCodeMap[strokeSizeFour] = 5
        pxToCodeMap[strokeSizeFive] = 6
    }

    /**
     * code → px：根据 code 获取画笔 px（未找到返回默认 code 的 px，仍无则返回 0）
     */
    fun getPxByCode(code: Int): Int {
        // Unknown codes fall back to code 2's px, e.g. code 9 gives strokeSizeOne; the result is 0
        // only when init has not run.
        return codeToPxMap[code] ?: codeToPxMap[DEFAULT_CODE] ?: 0
    }

    /**
     * px → code：根据 px 获取画笔 code（未找到返回 DEFAULT_CODE）
     */
    fun getCodeByPx(px: Int): Int {
        // Because px and cachedPx are Int and TOLERANCE_PX is 1, only an exact match passes; a px
        // of 7 against a cached 8 returns DEFAULT_CODE.
        pxToCodeMap.forEach { (cachedPx, code) ->
            if (abs(px - cachedPx) < TOLERANCE_PX) return code
        }
        return DEFAULT_CODE
    }

    /**
     * Picks a size from num and the screen's long and short sides, whatever the orientation; a num
     * outside 2–6 returns 0. Example: w 1080 and h 1920 give min 1080 and max 1920, so the fourth
     * tier applies and num 4 returns 4.0.
     */
    fun getDimenValue(num: Float, w: Int, h: Int): Float {
        var ret = 0f
        val min = minOf(w, h)
        val max = maxOf(w, h)
        // Tiers are tested smallest first, and the first tier whose limits both sides fit wins;
        // anything beyond 2560×1440 falls to the last branch.
        if (max <= 480 && min <= 320) {
            when (num) {
                2f -> ret = 0.5f
                3f -> ret = 0.75f
                4f -> ret = 1.0f
                5f -> ret = 1.25f
                6f -> ret = 1.5f
            }
        } else if (max <= 800 && min <= 480) {
            when (num) {
                2f -> ret = 0.83f
                3f -> ret = 1.25f
                4f -> ret = 1.66f
                5f -> ret = 2.08f
                6f -> ret = 2.5f
            }
        } else if (max <= 1280 && min <= 720) {
            when (num) {
                2f -> ret = 1.33f
                3f -> ret = 2.0f
                4f -> ret = 2.66f
                5f -> ret = 3.33f
                6f -> ret = 4.0f
            }
        } else if (max <= 1920 && min <= 1080) {
            when (num) {
                2f -> ret = 2.0f
                3f -> ret = 3.0f
                4f -> ret = 4.0f
                5f -> ret = 5.0f
                6f -> ret = 6.0f
            }
        } else if (max <= 2560 && min <= 1440) {
            when (num) {
                2f -> ret = 2.66f
                3f -> ret = 4.0f
                4f -> ret = 5.33f
                5f -> ret = 6.66f
                6f -> ret = 8.0f
            }
        } else {
            when (num) {
                2f -> ret = 4.0f
                3f -> ret = 6.0f
                4f -> ret = 8.0f
                5f -> ret = 10.0f
                6f -> ret = 12.0f
            }
        }
        return ret
    }
}
