/*
 * Saves string-keyed maps as gzip-compressed Java object streams under a Whiteboard/Local folder
 * in external storage, and reads them back through a stream that only resolves the class names
 * listed in WB_CLASSES. Every path resolves its file through getLocalDir, which creates the folder
 * on demand and returns null on failure; callers then give up with null or false. Writes return a
 * FileProvider content URI. Reads accept either a content URI or a plain path. A separate pair of
 * helpers turns maps into JSON text and back, for inspection.
 */
package com.gartanix.mswhiteboardsdk.utils

import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.util.Log
import androidx.core.content.FileProvider
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.FileWriter
import java.io.InputStream
import java.io.InvalidClassException
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import java.io.ObjectStreamClass
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream

object FileManager {
    private const val ROOT_DIR_NAME = "Whiteboard"
    private const val LOCAL_DIR_NAME = "Local"
    private const val TAG = "FileManager"

    // The classes the savers put into a .wb map (MSSimpleSaver4Serialization); reading takes no other.
    private val WB_CLASSES = setOf(
        "java.util.HashMap", "java.util.ArrayList", "java.util.Arrays\$ArrayList",
        "java.lang.Number", "java.lang.Integer", "java.lang.Long", "java.lang.Float", "java.lang.Boolean",
        "java.lang.Enum", "com.gartanix.mswbframework.gesture.LineType", "[F", "[Ljava.lang.Float;"
    )

    /**
     * Checks each class descriptor before it is loaded, so any name outside WB_CLASSES ends the
     * read with InvalidClassException, which the read methods catch and turn into null.
     */
    private class WbObjectInputStream(input: InputStream) : ObjectInputStream(input) {
        override fun resolveClass(desc: ObjectStreamClass): Class<*> {
            if (desc.name !in WB_CLASSES) throw InvalidClassException(desc.name, "not in a wb file")
            return super.resolveClass(desc)
        }
    }

    /**
     * 获取本地存储目录，并自动创建不存在的父目录。
     * 路径为：Documents/Whiteboard/Local
     */
    fun getLocalDir(): File? {
        // 根据Android版本获取 Documents 目录路径
        val documentsDir = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // The Documents folder constant exists only from KitKat on; below that, the folder is
            // created directly under the external storage root.
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS)
        } else {
            Environment.getExternalStorageDirectory()
        }

        // 构造目标目录：Documents/Whiteboard/Local
        val localDir = File(documentsDir, "$ROOT_DIR_NAME/$LOCAL_DIR_NAME")


        if (!localDir.exists()) {
            // A false mkdirs result returns null here, and every file helper in this object passes
            // that on as null or false.
            if (!localDir.mkdirs()) {

                Log.e(TAG, "创建目录失败: ${localDir.absolutePath}")
                return null
            }
        }
        return localDir
    }

    /**
     * 获取目标文件
     */
    private fun getLocalFile(fileName: String): File? {
        val localDir = getLocalDir() ?: return null
        return File(localDir, fileName)
    }

    private fun getFileUri(context: Context, file: File): Uri {
        val authority = context.packageName + ".FileProvider"
        // getUriForFile throws IllegalArgumentException when no provider with this authority
        // covers the file; in writeHashMapToFile that is caught and gives null even though the
        // file was already written.
        return FileProvider.getUriForFile(context, authority, file)
    }

    fun writeHashMapToFile(
        context: Context,
        fileName: String,
        map: HashMap<String, Any>,
        fileExt: String = "wb"
    ): Uri? {
        // The extension is appended here, so "board" becomes "board.wb"; an existing file of that
        // name is truncated and overwritten.
        val file = getLocalFile("$fileName.$fileExt") ?: return null
        Log.d(TAG, "写入地址: ${file.absolutePath}")

        try {
            // Closing the ObjectOutputStream also closes the gzip stream, which writes the gzip
            // trailer. A value that is not Serializable throws, which is caught below, and a
            // partly written file may stay behind.
            GZIPOutputStream(FileOutputStream(file)).use { gzos ->
                ObjectOutputStream(gzos).use { oos ->
                    oos.writeObject(map)
                }
            }
            val uri = getFileUri(context, file)
            Log.i(TAG, "写入成功，返回 content URI: $uri")
            return uri
        } catch (e: Exception) {
            Log.e(TAG, "写入失败: ${e.message}")
        }
        return null
    }

    fun writeHashMapAsJsonDebug(
        fileName: String,
        map: HashMap<String, Any>
    ) {
        val file = getLocalFile("$fileName.txt") ?: return

        try {
            // toString(4) indents nested levels by four spaces; the result goes to a ".txt"
            // sibling of the same base name.
            val jsonString = JSONObject(map as Map<*, *>?).toString(4)
            FileWriter(file).use { writer ->
                writer.write(jsonString)
            }
            Log.d(TAG, "Debug JSON 写入成功: ${file.absolutePath}")
        } catch (e: Exception) {
            Log.e(TAG, "Debug JSON 写入失败: ${e.message}")
        }
    }

    fun readHashMapFromUri(
        context: Context,
        uri: Uri
    ): HashMap<String, Any?>? {
        Log.i(TAG, "readHashMapFromUri -> $uri")
        try {
            // Unlike readHashMapFromFullPath, no extension check is made. A null stream from the
            // resolver skips the block and falls through to the null return.
            context.contentResolver.openInputStream(uri)?.use { inputStream ->
                GZIPInputStream(inputStream).use { gzis ->
                    WbObjectInputStream(gzis).use { ois ->
                        @Suppress("UNCHECKED_CAST")
                        return ois.readObject() as? HashMap<String, Any?>
                    }
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "读取失败: ${e.message}")
        }
        return null
    }

    /**
     * 读取 HashMap
     */
    fun readHashMapFromFile(
        fileName: String
    ): HashMap<String, Any>? {
        // Here fileName must already carry its extension, for example "board.wb", because nothing
        // is appended and the path check below rejects other endings.
        val file = getLocalFile(fileName) ?: return null
        return readHashMapFromFullPath(file.absolutePath)
    }

    /**
     * 直接从完整文件路径读取数据
     * 如果文件不存在，返回 null
     */
    fun readHashMapFromFullPath(fullPath: String?): HashMap<String, Any>? {

        if (fullPath.isNullOrEmpty()) return null
        Log.i(TAG, "readHashMapFromFullPath -> $fullPath")

        val file = File(fullPath)
        if (!file.exists() || !file.isFile) {
            Log.e(TAG, "文件不存在: ${file.absolutePath}")
            return null
        }

        // The comparison is case-insensitive, so "Board.WB" passes.
        if (!file.name.lowercase().endsWith(".wb")) {
            Log.e(TAG, "不是 wb 文件: ${file.absolutePath}")
            return null
        }

        try {
            GZIPInputStream(FileInputStream(file)).use { gzis ->
                WbObjectInputStream(gzis).use { ois ->
                    @Suppress("UNCHECKED_CAST")
                    return ois.readObject() as? HashMap<String, Any>
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "读取失败: ${e.message}")
            return null
        }
    }

    /**
     * 删除文件
     */
    fun deleteLocalFile(fileName: String): Boolean {
        val file = getLocalFile(fileName) ?: return false
        // Returns false both when the file is missing and when deletion fails.
        return file.exists() && file.delete()
    }

    /**
     * 将 HashMap 转成 Debug 字符串（JSON 格式）
     */
    fun hashMapToDebugString(map: HashMap<String, Any>): String {
        val jsonObject = JSONObject(map as Map<*, *>?)
        // Compact JSON with no indentation, unlike writeHashMapAsJsonDebug.
        return jsonObject.toString()
    }

    /**
     * 从 Debug 字符串还原 HashMap
     */
    @Throws(JSONException::class)
    fun debugStringToHashMap(jsonString: String): HashMap<String, Any> {
        val jsonObject = JSONObject(jsonString)
        return jsonObjectToMap(jsonObject)
    }

    @Throws(JSONException::class)
    private fun jsonArrayToList(jsonArray: JSONArray): List<Any> {
        val list = ArrayList<Any>()
        for (i in 0 until jsonArray.length()) {
            val value = jsonArray[i]
            when {
                value is JSONObject -> list.add(jsonObjectToMap(value))
                value is JSONArray -> list.add(jsonArrayToList(value))
                // JSON null becomes an empty string so the list can stay non-null; a round trip
                // therefore turns nulls into "".
                value == JSONObject.NULL -> list.add("")
                else -> list.add(value)
            }
        }
        return list
    }

    @Throws(JSONException::class)
    private fun jsonObjectToMap(jsonObject: JSONObject): HashMap<String, Any> {
        val map = HashMap<String, Any>()
        // Keys go into a HashMap, so their order in the JSON text is not kept.
        val keys = jsonObject.keys()
        while (keys.hasNext()) {
            val key = keys.next()
            val value = jsonObject[key]
            when {
                value is JSONObject -> map[key] = jsonObjectToMap(value)
                value is JSONArray -> map[key] = jsonArrayToList(value)
                // Same null-to-empty-string rule as in jsonArrayToList, keeping the map's values
                // non-null.
                value == JSONObject.NULL -> map[key] = ""
                else -> map[key] = value
            }
        }
        return map
    }
}
