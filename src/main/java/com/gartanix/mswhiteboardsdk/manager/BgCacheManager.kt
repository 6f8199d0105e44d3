/*
 * Caches whiteboard background images in an app-private folder and tracks them in two JSON entries
 * in SharedPreferences: a map from remote URL to cached file name, and a list of custom background
 * models. Records are matched by the text after the last slash, not by ID. A local image is first
 * copied under a random name and added to the list. After upload it is linked to its remote URL;
 * if the upload fails it is rolled back. Every change reloads the JSON, edits it and writes it
 * back with apply().
 */
package com.gartanix.mswhiteboardsdk.manager

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.gartanix.mswhiteboardsdk.api.CustomWhiteboardBGPicModel
import java.io.File
import java.util.UUID

/**
 * The private constructor makes getInstance the only way to obtain an instance, so both JSON
 * entries and the folder are shared process-wide.
 */
class BgCacheManager private constructor(private val context: Context) {
    private val TAG = "BgCacheManager"
    private val gson = Gson()
    private val prefs: SharedPreferences = context.getSharedPreferences("bg_cache_metadata", Context.MODE_PRIVATE)
    // 物理存储目录
    private val cacheFolder = File(context.filesDir, "bg_cache").apply { if (!exists()) mkdirs() }
    // 存储结构：URL -> FileName
    private val KEY_MAPPING = "url_mapping"
    private val KEY_LOCAL_CUSTOM_LIST = "local_custom_list"

    companion object {
        @Volatile
        private var INSTANCE: BgCacheManager? = null
        fun getInstance(context: Context): BgCacheManager {
            return INSTANCE ?: synchronized(this) {
                // The application context is stored so the singleton does not hold on to an
                // Activity; the second null check inside synchronized stops two threads from each
                // creating an instance.
                INSTANCE ?: BgCacheManager(context.applicationContext).also { INSTANCE = it }
            }
        }
    }

    // ========== 1. 核心业务逻辑一：远程地址关联本地文件 ==========

    /**
     * 将远程 URL 关联到本地物理文件，并把列表中对应的记录更新为远程的 ID 与 URL（不检查 ID 是否为空）。
     * @param remoteUrl 远程 URL
     * @param localPath 本地物理路径
     * @param remoteId 远程 ID
     */
    fun linkUrlToLocalPath(remoteUrl: String, localPath: String, remoteId: String) {
        val fileName = extractFileName(localPath)
        // The name is empty when localPath is empty or ends with a slash, and then nothing is
        // recorded.
        if (fileName.isEmpty()) return

        // 1. 维护物理映射缓存表（用于底图解析真实物理路径）
        addMapping(remoteUrl, fileName)

        // 2. 查找本地自定义列表，确认该文件是否存在
        val list = getLocalCustomList()
        // 查找逻辑：匹配物理文件名
        val index = list.indexOfFirst { extractFileName(it.url) == fileName }

        if (index != -1) {
            // 直接替换原项：沿用原有的 index 位置，并将其 ID 和 URL 更新为正式数据
            val old = list[index]
            // copy keeps the model's other fields and its position. The new URL may end in a
            // different segment than the local file, so later name matching depends on the mapping
            // added above.
            list[index] = old.copy(id = remoteId, url = remoteUrl)
            persistList(list)
            Log.i(TAG, "关联成功：已将临时项替换为正式项 [ID: $remoteId]")
        }
    }

    /**
     * 判断远程 URL（或本地绝对路径）对应的文件是否已存在于本地。
     */
    fun isCached(remoteUrl: String?): Boolean {
        if (remoteUrl.isNullOrEmpty()) return false
        // Absolute paths are checked where they are, not inside the cache folder.
        if (remoteUrl.startsWith("/")) return File(remoteUrl).exists()
        val mapping = getMapping()
        val fileName = mapping[remoteUrl] ?: extractFileName(remoteUrl)
        val file = File(cacheFolder, fileName)
        return file.exists()
    }

    // ========== 2. 核心业务逻辑二：按物理文件名剔除 ==========

    /**
     * 从持久化列表中移除指定路径的背景项，按物理文件名匹配，而非按 ID。
     * @param anyPath 路径（可以是远程 URL，也可以是本地物理路径）
     */
    fun removeFromLocalListByPath(anyPath: String?) {
        if (anyPath.isNullOrEmpty()) return
        Log.d(TAG, "执行删除请求路径: $anyPath")

        val list = getLocalCustomList()
        var isListChanged = false

        // 1. 获取物理文件名（作为匹配依据）
        val targetFileName = extractFileName(anyPath)

        // 2. 遍历列表，寻找匹配项并移除
        val iterator = list.iterator()
        while (iterator.hasNext()) {
            val item = iterator.next()
            val itemFileName = extractFileName(item.url)

            // break means at most one item is removed, even if several share the name.
            if (itemFileName == targetFileName) {
                // 发现痕迹：物理文件必须彻底删掉
                deletePhysicalFileByName(itemFileName)

                iterator.remove() // 逻辑上彻底剔除
                isListChanged = true
                Log.i(TAG, "移除成功: $targetFileName")
                break // 找到后跳出循环
            }
        }

        // 3. 只有发生实质性剔除时才更新 SP
        if (isListChanged) {
            persistList(list)
        }
    }

    /**
     * 发送/上传失败：撤销本地列表中对应的记录与物理文件。
     * 用本地路径的物理文件名匹配列表 url，或匹配该 url 映射到的文件名。
     */
    fun rollbackPendingUpload(localPath: String?) {
        if (localPath.isNullOrEmpty()) return
        val targetFileName = extractFileName(localPath)
        if (targetFileName.isEmpty()) return

        val list = getLocalCustomList()
        val mapping = getMapping()
        val removed = list.removeAll {
            // The mapping check catches items already relinked to a remote URL whose last segment
            // differs from the local file name.
            extractFileName(it.url) == targetFileName || mapping[it.url] == targetFileName
        }
        if (removed) {
            persistList(list)
        }
        // The file is deleted even when no list item matched.
        deletePhysicalFileByName(targetFileName)
        Log.i(TAG, "已回滚本次背景上传: $targetFileName")
    }

    private fun persistList(list: List<CustomWhiteboardBGPicModel>) {
        prefs.edit().putString(KEY_LOCAL_CUSTOM_LIST, gson.toJson(list)).apply()
    }

    // 提取物理文件名的唯一工具
    private fun extractFileName(path: String?): String {
        if (path.isNullOrEmpty()) return ""
        // A path with no slash is returned whole, e.g. "c.png" stays "c.png".
        return path.substringAfterLast("/")
    }

    // 物理磁盘清理
    private fun deletePhysicalFileByName(fileName: String) {
        if (fileName.isEmpty()) return
        val file = File(cacheFolder, fileName)
        if (file.exists()) {
            val deleted = file.delete()
            Log.d(TAG, "磁盘文件删除结果 [$deleted]: ${file.absolutePath}")
        }
        // 顺便吧对应的映射清理了
        removeUrlMappingByFileName(fileName)
    }

    // ========== 3. 自定义列表维护逻辑 ==========

    fun getLocalCustomList(): MutableList<CustomWhiteboardBGPicModel> {
        val json = prefs.getString(KEY_LOCAL_CUSTOM_LIST, "[]")
        val type = object : TypeToken<MutableList<CustomWhiteboardBGPicModel>>() {}.type
        // Gson can return null here, so that case becomes an empty list.
        return gson.fromJson(json, type) ?: ArrayList()
    }

    /**
     * 写入或更新本地自定义背景列表。
     * ID 匹配或本地物理文件名匹配即视为同一项。
     */
    fun saveToLocalList(model: CustomWhiteboardBGPicModel) {
        val list = getLocalCustomList()
        val targetFileName = extractFileName(model.url)

        // 检索逻辑：只要 ID 匹配，或者本地文件名匹配，就视为同一个
        val index = list.indexOfFirst {
            // An item with the same ID or the same file name is replaced in place; otherwise the
            // model is appended.
            it.id == model.id || extractFileName(it.url) == targetFileName
        }

        if (index != -1) list[index] = model else list.add(model)
        persistList(list)
    }

    // ========== 4. 物理文件 IO 与 URL 映射逻辑 ==========

    fun getSafePath(remoteUrl: String?): String {
        if (remoteUrl.isNullOrEmpty()) return ""
        // Absolute paths are returned without checking that the file exists.
        if (remoteUrl.startsWith("/")) return remoteUrl
        val mapping = getMapping()
        val fileName = mapping[remoteUrl] ?: extractFileName(remoteUrl)
        val file = File(cacheFolder, fileName)
        // If the file is not cached, the remote URL itself is returned.
        return if (file.exists()) file.absolutePath else remoteUrl
    }

    fun cacheDownloadFile(remoteUrl: String, sourceFile: File): String {
        val fileName = extractFileName(remoteUrl)
        val destFile = File(cacheFolder, fileName)
        try {
            // Copying is skipped when the source already is the cache file; copyTo overwrites an
            // existing file.
            if (sourceFile.absolutePath != destFile.absolutePath) sourceFile.copyTo(destFile, true)
            addMapping(remoteUrl, fileName)
        } catch (e: Exception) {
            Log.e(TAG, "缓存下载文件失败: ${e.message}")
        }
        // The destination path is returned even if the copy threw.
        return destFile.absolutePath
    }

    fun cacheCustomLocalFile(sourceFile: File): String? {
        if (!sourceFile.exists() || sourceFile.length() <= 0) return null
        val uuid = UUID.randomUUID().toString()
        // For example, "photo.jpg" becomes "local_<uuid>.jpg"; a source with no extension yields a
        // name ending in a dot.
        val fileName = "local_$uuid.${sourceFile.extension}"
        val destFile = File(cacheFolder, fileName)
        return try {
            sourceFile.copyTo(destFile, true)
            // A size mismatch counts as a failed copy, so the partial file is deleted and null is
            // returned.
            if (destFile.exists() && destFile.length() == sourceFile.length()) destFile.absolutePath else { destFile.delete(); null }
        } catch (e: Exception) {
            destFile.delete(); Log.e(TAG, "拷贝本地文件失败: ${e.message}"); null
        }
    }

    // --- Map 内部存取 ---
    private fun getMapping(): MutableMap<String, String> {
        val json = prefs.getString(KEY_MAPPING, "{}")
        val type = object : TypeToken<MutableMap<String, String>>() {}.type
        return gson.fromJson(json, type) ?: mutableMapOf()
    }

    private fun addMapping(url: String, fileName: String) {
        val map = getMapping(); map[url] = fileName
        prefs.edit().putString(KEY_MAPPING, gson.toJson(map)).apply()
    }

    private fun removeUrlMappingByFileName(fileName: String) {
        val map = getMapping()
        val it = map.iterator()
        // Every URL that maps to the file is removed, and the map is written back even if nothing
        // changed.
        while (it.hasNext()) { if (it.next().value == fileName) it.remove() }
        prefs.edit().putString(KEY_MAPPING, gson.toJson(map)).apply()
    }
}
