/*
 * Reads typed values from loosely typed string-keyed maps, falling back to a default when a key is
 * missing or holds an unexpected type. The numeric getters differ: getInt accepts several number
 * types and numeric strings, while getLong and getFloat accept only Double. getMotionEvent decodes
 * a Base64 string into Parcel bytes and rebuilds a MotionEvent through its CREATOR.
 */
package com.gartanix.mswhiteboardsdk.utils

import android.os.Parcel
import android.util.Base64
import android.view.MotionEvent

object ContentMapUtils {

    inline fun <reified T> get(contentMap: Map<String, Any?>, key: String, default: T): T {
        // With a reified T, as? checks only the outer class, so for a type such as List<String>
        // the element type is not checked.
        return contentMap[key] as? T ?: default
    }

    fun getInt(contentMap: Map<String, Any?>, key: String, default: Int = 0): Int {
        // Fractional values are truncated toward zero, so 2.9 gives 2. A Long outside Int range
        // keeps only its low 32 bits, and a string such as "2.5" fails toIntOrNull and yields
        // default.
        return when (val raw = contentMap[key]) {
            is Int -> raw
            is Double -> raw.toInt()
            is Float -> raw.toInt()
            is Long -> raw.toInt()
            is String -> raw.toIntOrNull() ?: default
            else -> default
        }
    }

    fun getLong(contentMap: Map<String, Any?>, key: String, default: Long = 0L): Long {
        // Only a Double is read here; an Int or Long under the key returns default, so 5 stored as
        // Int gives 0L.
        val d = (contentMap[key] as? Double)
        return d?.toLong() ?: default
    }

    fun getFloat(contentMap: Map<String, Any?>, key: String, default: Float = 0.0f): Float {
        val d = (contentMap[key] as? Double)
        return d?.toFloat() ?: default

    }

    fun getBoolean(contentMap: Map<String, Any?>, key: String, default: Boolean = false): Boolean {
        return (contentMap[key] as? Boolean) ?: default
    }

    fun getString(contentMap: Map<String, Any?>, key: String, default: String = ""): String {
        return (contentMap[key] as? String) ?: default
    }

    // 枚举泛型工具（安全反序列化）
    inline fun <reified E : Enum<E>> getEnum(
        contentMap: Map<String, Any?>,
        key: String,
        default: E
    ): E {
        return try {
            // The stored name must match a constant exactly. A missing or non-string value reaches
            // enumValueOf as getString's default and, like any unmatched name, ends in the catch.
            enumValueOf(getString(contentMap, key)) // Kotlin 的泛型反射
        } catch (e: IllegalArgumentException) {
            default
        }
    }

    fun getByteArray(contentMap: Map<String, Any?>, key: String, default: ByteArray = ByteArray(0)): ByteArray {
        return (contentMap[key] as? ByteArray) ?: default
    }


    fun getMotionEvent(contentMap: Map<String, Any?>, key: String): MotionEvent? {
        // 1. 把 Base64 字符串转回 ByteArray
        val binaryData = getString(contentMap, key)
        // Malformed Base64 makes decode throw IllegalArgumentException, which is not caught here,
        // unlike failures inside deserializeMotionEvent.
        val byteArray = Base64.decode(binaryData, Base64.DEFAULT)
        // 2. 反序列化生成 MotionEvent
        return if (byteArray.isNotEmpty()) {
            deserializeMotionEvent(byteArray)
        } else null
    }

    fun getNestedMap(contentMap: Map<String, Any?>, key: String): Map<String, Any?> {
        @Suppress("UNCHECKED_CAST")
        return contentMap[key] as? Map<String, Any?> ?: emptyMap()
    }

    fun getMapList(contentMap: Map<String, Any?>, key: String): List<Map<String, Any?>> {
        val value = contentMap[key] ?: return emptyList()

        return when (value) {
            is List<*> -> value.mapNotNull { it as? Map<String, Any?> }
            is Array<*> -> value.mapNotNull { it as? Map<String, Any?> }
            else -> emptyList()
        }
    }

    private fun deserializeMotionEvent(data: ByteArray): MotionEvent? {
        val parcel = Parcel.obtain()
        return try {
            // 将字节数组转回 Parcel
            parcel.unmarshall(data, 0, data.size)
            // unmarshall leaves the read position at the end of the data, so createFromParcel
            // would find nothing without this reset.
            parcel.setDataPosition(0)  // 必须重置偏移量到 0，准备解析
            MotionEvent.CREATOR.createFromParcel(parcel)
        } catch (e: Exception) {
            e.printStackTrace()
            null
        } finally {
            // This runs on both the success and the exception path, so every obtained Parcel is
            // recycled.
            parcel.recycle() // 必须释放 Parcel
        }
    }

}
