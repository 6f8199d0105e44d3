/*
 * Builds IDs shaped like WB_<yyyyMMdd>_<HHmmssSSS>_<8 UUID chars>_<up to 16 ANDROID_ID chars>.
 */
package com.gartanix.mswhiteboardsdk.utils

import android.content.Context
import android.provider.Settings
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID

object IdUtils {
    /**
     * The final replace turns each run of characters other than ASCII letters, digits and
     * underscore into one underscore, including digits a non-ASCII default locale may print.
     */
    fun generateUniqueId(context: Context): String {
        // 获取设备唯一ID（优先使用ANDROID_ID）
        val deviceId = Settings.Secure.getString(
            context.contentResolver,
            Settings.Secure.ANDROID_ID
        ) ?: "unknown_device"

        // 获取精确到毫秒的时间戳
        val timeStamp = SimpleDateFormat(
            "yyyyMMdd_HHmmssSSS",
            Locale.getDefault()
        ).format(Date())

        // 添加随机数确保同一毫秒内的唯一性
        val randomPart = UUID.randomUUID().toString().substring(0, 8)

        // 组合并清理非法字符
        return "WB_${timeStamp}_${randomPart}_${deviceId.take(16)}"
            .replace("[^a-zA-Z0-9_]+".toRegex(), "_")
    }
}
