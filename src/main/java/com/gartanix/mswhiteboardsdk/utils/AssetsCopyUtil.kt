/*
 * Copies the app's bundled assets tree into a directory under filesDir, keeping relative paths.
 * copyAllAssetsToSandbox creates the root directory, then walks assets from the root through
 * copyAssetsRecursively. Any path whose listing is empty is treated as a file and handed to
 * copySingleAssetFile. Existing files are skipped unless overwrite is set. Failures to create
 * directories, or to read or write data, reach the caller as IOException.
 */
package com.gartanix.mswhiteboardsdk.utils

import android.content.Context
import android.content.res.AssetManager
import android.util.Log
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

object AssetsCopyUtil {

    private const val TAG = "AssetsCopyUtil"

    /**
     * 将 assets 中的所有文件复制到应用沙盒目录，保留目录结构。
     *
     * @param context       上下文
     * @param targetDirName 目标根目录名（位于 files 目录下），默认为 assets_copy
     * @param overwrite     是否覆盖已存在的文件（默认不覆盖）
     * @return 复制成功的根目录路径
     */
    @Throws(IOException::class)
    fun copyAllAssetsToSandbox(
        context: Context,
        targetDirName: String = "assets_copy",
        overwrite: Boolean = false
    ): String {
        val targetRootDir = File(context.filesDir, targetDirName)

        // mkdirs also creates missing parent directories; a false result aborts before any asset
        // is read.
        if (!targetRootDir.exists()) {
            val created = targetRootDir.mkdirs()
            if (!created) {
                throw IOException("无法创建目标目录: ${targetRootDir.absolutePath}")
            }
        }

        // 递归复制 assets 根目录下的所有内容
        copyAssetsRecursively(context, "", targetRootDir, overwrite)

        return targetRootDir.absolutePath
    }

    /**
     * 递归遍历 assets 目录并复制到目标沙盒目录
     *
     * @param context           上下文
     * @param assetsRelativePath 当前遍历的 assets 相对路径（空字符串表示根目录）
     * @param targetRootDir      沙盒中的根输出目录
     * @param overwrite         是否覆盖已存在文件
     */
    private fun copyAssetsRecursively(
        context: Context,
        assetsRelativePath: String,
        targetRootDir: File,
        overwrite: Boolean
    ) {
        val assetManager: AssetManager = context.assets
        // A null listing only logs a warning, so that path and everything below it is left
        // uncopied.
        val list = assetManager.list(assetsRelativePath) ?: run {
            Log.w(TAG, "assets.list($assetsRelativePath) 返回 null")
            return
        }

        // For example, listing "fonts" returning [a.ttf] recurses into "fonts/a.ttf". Its own
        // listing is empty, so it is copied to <root>/fonts/a.ttf.
        if (list.isEmpty()) {
            // 空数组视为单个文件，直接复制
            copySingleAssetFile(context, assetsRelativePath, targetRootDir, overwrite)
        } else {
            // 是目录，继续递归
            for (name in list) {
                // At the root the relative path is empty, so children use the bare name; deeper
                // levels join names with a slash.
                val childPath = if (assetsRelativePath.isEmpty()) name else "$assetsRelativePath/$name"
                copyAssetsRecursively(context, childPath, targetRootDir, overwrite)
            }
        }
    }

    /**
     * 复制单个 asset 文件到目标路径
     */
    private fun copySingleAssetFile(
        context: Context,
        assetFilePath: String,
        targetRootDir: File,
        overwrite: Boolean
    ) {
        // 构建目标文件
        val outFile = File(targetRootDir, assetFilePath)

        // 确保父目录存在
        outFile.parentFile?.let { parent ->
            if (!parent.exists()) {
                val mkdirs = parent.mkdirs()
                if (!mkdirs) {
                    throw IOException("无法创建父目录: ${parent.absolutePath}")
                }
            }
        }

        // 如果文件已存在且不允许覆盖，则跳过
        if (outFile.exists() && !overwrite) {
            // With overwrite false, an existing file is left as it is even if its contents differ
            // from the asset.
            Log.d(TAG, "文件已存在，跳过: ${outFile.absolutePath}")
            return
        }

        // use closes both streams even when read or write throws. Each write covers only len
        // bytes, so the last partial chunk of the 8 KB buffer is not padded.
        context.assets.open(assetFilePath).use { inputStream ->
            FileOutputStream(outFile).use { outputStream ->
                val buffer = ByteArray(8192)
                var len: Int
                while (inputStream.read(buffer).also { len = it } != -1) {
                    outputStream.write(buffer, 0, len)
                }
                outputStream.flush()
            }
        }
        Log.d(TAG, "复制完成: $assetFilePath -> ${outFile.absolutePath}")
    }
}
