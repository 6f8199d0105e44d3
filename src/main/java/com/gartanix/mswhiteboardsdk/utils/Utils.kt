/*
 * Collects small stateless helpers for the whiteboard UI. They read the physical screen size, move
 * points from view space to screen space, fit a remote canvas into a screen while keeping its
 * aspect ratio, and map roles. The file-name helpers build a timestamped name that keeps the
 * original extension, derive a short alphanumeric code from a name, and insert that code plus a
 * zero-padded sequence before the extension.
 */
package com.gartanix.mswhiteboardsdk.utils

import android.content.Context
import android.graphics.Point
import android.graphics.PointF
import android.icu.text.SimpleDateFormat
import android.view.View
import android.view.WindowManager
import com.gartanix.basefoundation.base.getAppContext
import com.gartanix.mswbframework.bean.MSRoleType
import com.gartanix.mswhiteboardsdk.fragment.RoleType
import java.io.IOException
import java.util.Date
import java.util.Locale

object Utils {
    // 获取屏幕宽度
    fun getScreenWidth(): Int {
        val windowManager = getAppContext().getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val size = Point()
        // getRealSize reports the full display, including areas used by system bars, so this can
        // exceed the app's usable window.
        windowManager.defaultDisplay.getRealSize(size)
        return size.x
    }

    // 获取屏幕高度
    fun getScreenHeight(): Int {
        val windowManager = getAppContext().getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val size = Point()
        windowManager.defaultDisplay.getRealSize(size)
        return size.y
    }
    // 将视图内部的坐标（如鼠标点击位置）转换为屏幕某点的坐标
    fun convertPointToActivityCoordinates(view: View, localX: Float, localY: Float): PointF {
        val location = IntArray(2)
        // The array is filled as [x, y] of the view's top-left corner in screen pixels.
        view.getLocationOnScreen(location) // 获取View的左上角在屏幕上的坐标

        // 计算点在屏幕上的实际坐标
        val screenX = location[0] + localX
        val screenY = location[1] + localY
        return PointF(screenX, screenY)
    }

    /**
     * The side whose ratio is relatively larger fills the screen. For example, remote 1920x1080
     * (ratio 1.78) on a 1000x1000 screen gives width 1000 and height 1000/1.78 = 562.
     */
    fun fitScale(remoteW: Int, remoteH: Int, screenW: Int, screenH: Int): Pair<Int, Int> {
        val remoteRatio = remoteW.toFloat() / remoteH
        val screenRatio = screenW.toFloat() / screenH

        return if (remoteRatio > screenRatio) {
            // remote 太宽 → 撑满宽度，高度按比例缩小
            val w = screenW
            // toInt truncates, so the scaled side rounds down.
            val h = (screenW / remoteRatio).toInt()
            Pair(w, h)
        } else {
            // remote 太高 → 撑满高度，宽度按比例缩小
            val h = screenH
            val w = (screenH * remoteRatio).toInt()
            Pair(w, h)
        }
    }

    /**
     * Every role other than Owner becomes Participant.
     */
    fun convertRoleType(roleType: RoleType): MSRoleType {
        return if(roleType == RoleType.Owner)
            MSRoleType.Owner
        else MSRoleType.Participant
    }

    /**
         * 将文件名按照"ViiBoard_{yyyyMMdd_HHmmss}.扩展名"格式命名
         * 从原始文件名中提取扩展名，生成新的主文件名
         * @param originalName 原始文件名（可选，仅用于提取扩展名）
         * @return 新文件名
         */
        fun formatViiBoardFileName(originalName: String? = null): String {
            // 1. 生成当前时间的时间戳（yyyyMMdd_HHmmss格式）
            val dateFormat = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault())
            // Uses the default locale and time zone at second resolution, so two calls within the
            // same second yield the same name.
            val timestamp = dateFormat.format(Date())

            // 2. 定义固定主文件名（ViiBoard_时间戳）
            val newMainName = "ViiBoard_$timestamp"

            // 3. 从原始文件名中提取扩展名（若原始文件名存在）
            val extension = if (originalName != null) {
                // Only the last dot counts, so "a.tar.gz" keeps ".gz". A name that starts with its
                // only dot, such as ".log", keeps the whole name as its extension.
                val lastDotIndex = originalName.lastIndexOf('.')
                if (lastDotIndex != -1) {
                    originalName.substring(lastDotIndex) // 提取扩展名（含.，如 ".png"、".log"）
                } else {
                    "" // 无扩展名
                }
            } else {
                "" // 无原始文件名，默认无扩展名
            }

            // 4. 拼接新的主文件名和扩展名
            return "$newMainName$extension"
        }

    /**
     * Extracts a short, filesystem-safe hash/code from file name content.
     * The code is derived from the file name without extension.
     */
    @Throws(IOException::class)
    fun extractShortCodeFromFileName(
        originalName: String?,
        maxLength: Int = 12
    ): String {
        // With no dot, substringBeforeLast returns "", so dotless names end up as "nohash". For
        // example, "My Photo-1.PNG" becomes "my photo-1", then "myphoto1" after filtering.
        val nameWithoutExtension = originalName
            ?.substringBeforeLast('.', "")
            ?.lowercase(Locale.getDefault())
            .orEmpty()

        val safeCode = nameWithoutExtension.filter { it.isLetterOrDigit() }
        if (safeCode.isEmpty()) {
            return "nohash"
        }
        // A maxLength below 1 is treated as 1.
        return safeCode.take(maxLength.coerceAtLeast(1))
    }

    /**
     * Inserts hash and padded sequence into a file name and preserves extension.
     */
    fun appendShortCodeAndSequence(
        formattedName: String,
        shortCode: String,
        sequence: Int,
        sequenceWidth: Int = 3
    ): String {
        val dotIndex = formattedName.lastIndexOf('.')
        val safeShortCode = shortCode.ifBlank { "nohash" }
        // A sequence below 1 becomes 1. padStart only pads and never truncates: 7 at width 3 gives
        // "007", while 1234 stays "1234".
        val paddedSequence = sequence.coerceAtLeast(1)
            .toString()
            .padStart(sequenceWidth.coerceAtLeast(1), '0')

        // dotIndex > 0 means a leading-dot name is treated as having no extension. For example,
        // "name.png", "abc", 7 gives "name_abc_007.png".
        return if (dotIndex > 0) {
            val mainName = formattedName.substring(0, dotIndex)
            val extension = formattedName.substring(dotIndex)
            "${mainName}_${safeShortCode}_$paddedSequence$extension"
        } else {
            "${formattedName}_${safeShortCode}_$paddedSequence"
        }
    }
}
