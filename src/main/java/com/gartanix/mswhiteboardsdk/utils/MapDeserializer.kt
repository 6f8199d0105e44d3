/*
 * Turns a Gson JSON tree into plain Kotlin values through the recursive read: objects become maps,
 * arrays become lists, and primitives become Boolean, String, Int, Long or Double. The public
 * deserialize method only casts the result of that walk to a map.
 */
package com.gartanix.mswhiteboardsdk.utils

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import java.lang.reflect.Type

/**
 * 自定义 Map 反序列化器
 * 保留数字类型（避免将 20 变成 20.0）
 * null 值返回 ""
 */
class MapDeserializer : JsonDeserializer<Map<String, Any>> {
    override fun deserialize(
        json: JsonElement,
        typeOfT: Type,
        context: JsonDeserializationContext
    ): Map<String, Any> {
        // A top-level array or primitive makes read return a list or another value, and this cast
        // then throws ClassCastException.
        @Suppress("UNCHECKED_CAST")
        return read(json) as Map<String, Any>
    }

    private fun read(json: JsonElement): Any {
        // The "" default covers JSON null and any element type that no branch below matches.
        var value: Any = "" // 默认空文本
        if (!json.isJsonNull) {
            if (json.isJsonPrimitive) {
                val prim = json.asJsonPrimitive
                if (prim.isBoolean) {
                    value = prim.getAsBoolean()
                } else if (prim.isString) {
                    value = prim.getAsString()
                } else if (prim.isNumber) {
                    // 保持原始数字类型
                    val number = prim.getAsNumber()
                    val d = number.toDouble()
                    // Whole values take the integer path: 20 becomes Int 20, 3000000000 exceeds
                    // Int.MAX_VALUE and becomes Long, and 2.5 stays Double.
                    if (d % 1.0 == 0.0) {
                        val l = number.toLong()
                        // 如果本身是整型，不强制转成 Double
                        value = if (l <= Int.Companion.MAX_VALUE && l >= Int.Companion.MIN_VALUE) l.toInt() else l
                    } else {
                        value = d
                    }
                } else {
                    value = prim.getAsString()
                }
            } else if (json.isJsonArray) {
                val list: MutableList<Any> = ArrayList()
                for (e in json.getAsJsonArray()) {
                    list.add(read(e))
                }
                value = list
            } else if (json.isJsonObject) {
                // LinkedHashMap keeps the JSON key order, unlike the HashMap built by
                // FileManager.jsonObjectToMap.
                val map: MutableMap<String, Any> = LinkedHashMap()
                val entrySet: MutableSet<MutableMap.MutableEntry<String, JsonElement>> =
                    json.getAsJsonObject().entrySet()
                for (entry in entrySet) {
                    map.put(entry.key, read(entry.value))
                }
                value = map
            }
        }
        return value
    }
}
