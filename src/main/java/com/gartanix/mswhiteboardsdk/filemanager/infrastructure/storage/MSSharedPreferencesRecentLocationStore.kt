/*
 * Persists one storage locator per caller-chosen key in a private SharedPreferences file, stored
 * as two strings: a type tag and the locator value. load returns null if either string is missing,
 * if the tag is unknown, or if rebuilding the locator throws. save and clear queue their changes
 * with apply, so the writes reach disk asynchronously.
 */
package com.gartanix.mswhiteboardsdk.filemanager.infrastructure.storage

import android.content.Context
import android.content.SharedPreferences
import com.gartanix.mswhiteboardsdk.filemanager.application.port.MSRecentLocationPort
import com.gartanix.mswhiteboardsdk.filemanager.domain.model.MSStorageLocator

/**
 * SharedPreferences 最近路径存储。
 *
 * 该层仅保存路径位置（类型与值），不缓存 [MSFileReference] 或 [MSFileEntry]。
 */
internal class MSSharedPreferencesRecentLocationStore(
    context: Context
) : MSRecentLocationPort {

    private val preferences: SharedPreferences = context.applicationContext.getSharedPreferences(
        PREFERENCES_NAME,
        Context.MODE_PRIVATE
    )

    override suspend fun load(key: String): MSStorageLocator? {
        val type = preferences.getString(typeKey(key), null) ?: return null
        val value = preferences.getString(valueKey(key), null) ?: return null
        return when (type) {
            // runCatching turns an exception from the locator constructor into null. A stored
            // value that the locator type rejects therefore reads as no saved location.
            TYPE_URI -> runCatching { MSStorageLocator.ContentUri(value) }.getOrNull()
            TYPE_PATH -> runCatching { MSStorageLocator.AbsolutePath(value) }.getOrNull()
            else -> null
        }
    }

    override suspend fun save(key: String, locator: MSStorageLocator) {
        val type = when (locator) {
            is MSStorageLocator.ContentUri -> TYPE_URI
            is MSStorageLocator.AbsolutePath -> TYPE_PATH
        }
        preferences.edit()
            .putString(typeKey(key), type)
            .putString(valueKey(key), locator.value)
            .apply()
    }

    override suspend fun clear(key: String) {
        preferences.edit()
            .remove(typeKey(key))
            .remove(valueKey(key))
            .apply()
    }

    /**
     * For the key "last", the entries are "last_type" and "last_value". Keys that share this file
     * must not produce the same suffixed names.
     */
    private fun typeKey(key: String): String = "${key}_type"

    private fun valueKey(key: String): String = "${key}_value"

    private companion object {
        const val PREFERENCES_NAME = "ms_file_manager_recent_locations"
        const val TYPE_URI = "uri"
        const val TYPE_PATH = "path"
    }
}
