/*
 * Saves, shares and shrinks bitmaps and image files for an Android app. Share-folder outputs go in
 * a subfolder of the app's external documents directory and are named by the MD5 hex of their
 * content, so the same content maps to one file name and an existing file is reused rather than
 * written again. Pending share files get a temporary unique name first; committing hashes them,
 * either while streaming or by rereading the file, and then renames or copies them to
 * "<hash>.<ext>". Storage Access Framework tree URIs are written through DocumentFile and the
 * content resolver. compressImageBelowSize decodes an image, applies EXIF rotation and re-encodes
 * it until it fits a byte limit.
 */
package com.gartanix.mswhiteboardsdk.utils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.graphics.pdf.PdfDocument
import android.media.ExifInterface
import android.net.Uri
import android.os.Environment
import android.util.Log
import androidx.documentfile.provider.DocumentFile
import java.io.BufferedOutputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStream
import java.security.DigestOutputStream
import java.security.MessageDigest

class FileUtils {
    companion object {
        /**
         * Subfolder name under the external documents directory; getShareDir and every
         * share-folder save build their target from it.
         */
        private var SHARE_DIR = "sharefiles"

        enum class PictureType(val extension: String) {
            PNG("png"),
            JPEG("jpg")
        }

        /**
         * Creates the folder when missing but ignores the mkdirs result, so callers that need the
         * folder check for it again before writing.
         */
        private fun getShareDir(context: Context): String? {
            val shareDir = File(context.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), SHARE_DIR)
            if (!shareDir.exists())
                shareDir.mkdirs()
            return shareDir.absolutePath
        }

        /**
         * Bitmap -> ByteArray 공용
         * @param bitmap
         */
        private fun bitmapToByteArray(bitmap: Bitmap): ByteArray {
            val outputStream = ByteArrayOutputStream()
            // Quality is ignored for lossless PNG, so these bytes depend only on the pixels and
            // not on the output type later chosen; they are used only to derive content hashes.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream)
            return outputStream.toByteArray()
        }

        /**
         * Copies the Uri's content into a new cache file with the temp_upload_ prefix and hands
         * that file to the caller. It returns null if the file cannot be created or the copy
         * fails, and in the second case the partial file is deleted first.
         */
        fun createTempFileFromUri(context: Context, uri: Uri): File? {
            val tempFile = try {
                File.createTempFile("temp_upload_", ".jpg", context.cacheDir)
            } catch (e: IOException) {
                Log.e("FileUtils", "创建上传临时文件失败", e)
                return null
            }
            return try {
                // openInputStream can return null; turning that into an IOException sends it
                // through the same delete-and-log path as a failed copy.
                val inputStream = context.contentResolver.openInputStream(uri)
                    ?: throw IOException("Unable to open image Uri")
                tempFile.outputStream().use { output ->
                    inputStream.use { input -> input.copyTo(output) }
                }
                tempFile
            } catch (e: Exception) {
                tempFile.delete()
                Log.e("FileUtils", "复制上传临时文件失败", e)
                null
            }
        }

        /**
         * Returns null for a missing, empty or undecodable source. It returns the source file
         * itself when it is already within maxBytes, so a caller must not treat the result as a
         * disposable temp file in that case; otherwise the result is a new cache file whose length
         * is between 1 and maxBytes.
         */
        fun compressImageBelowSize(
            context: Context,
            sourceFile: File,
            maxBytes: Long
        ): File? {
            if (!sourceFile.exists() || sourceFile.length() <= 0L) return null
            if (sourceFile.length() <= maxBytes) return sourceFile

            // A bounds-only decode reads the width, height and MIME type without allocating
            // pixels.
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeFile(sourceFile.absolutePath, bounds)
            if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null

            var sampleSize = 1
            // Doubles the sample size until the sampled pixel count is at most 16,000,000; e.g.
            // 8000x6000 is 48M pixels, so sample 2 gives 4000x3000, which is 12M, and the loop
            // stops. Long multiplication keeps large dimensions from overflowing Int.
            while ((bounds.outWidth / sampleSize).toLong() * (bounds.outHeight / sampleSize) > 16_000_000L) {
                sampleSize *= 2
            }
            val decoded = try {
                BitmapFactory.decodeFile(sourceFile.absolutePath, BitmapFactory.Options().apply {
                    inSampleSize = sampleSize
                })
            } catch (t: OutOfMemoryError) {
                Log.e("FileUtils", "解码超限背景图失败", t)
                return null
            } ?: return null
            val rotated = try {
                applyExifRotation(sourceFile, decoded)
            } catch (t: Throwable) {
                decoded.recycle()
                Log.e("FileUtils", "修正超限背景图方向失败", t)
                return null
            }
            // applyExifRotation returns the same instance when no rotation is needed, so decoded
            // is recycled only when a rotated copy has replaced it.
            if (rotated != decoded) decoded.recycle()

            // PNG sources stay PNG and get only quality 100 per size step, so for them only
            // downscaling lowers the size; every other MIME type is re-encoded as JPEG.
            val preservePng = bounds.outMimeType.equals("image/png", ignoreCase = true)
            val format = if (preservePng) Bitmap.CompressFormat.PNG else Bitmap.CompressFormat.JPEG
            val temp = try {
                File.createTempFile("temp_compressed_", ".jpg", context.cacheDir)
            } catch (t: IOException) {
                rotated.recycle()
                Log.e("FileUtils", "创建压缩临时文件失败", t)
                return null
            }
            var current: Bitmap? = rotated
            return try {
                // Up to 9 rounds, each trying the quality ladder at the current size and then
                // scaling both sides by 0.85, e.g. 4000x3000 then 3400x2550 then 2890x2167. If all
                // rounds fail, the temp file is deleted and null is returned.
                repeat(9) {
                    // current is set before the loop and after each round, so this fallback only
                    // skips a round and never ends the call.
                    val bitmap = current ?: return@repeat
                    val qualities = if (preservePng) intArrayOf(100) else intArrayOf(95, 90, 85, 80, 70, 60, 50, 40, 30, 20)
                    for (quality in qualities) {
                        temp.outputStream().use { output ->
                            if (!bitmap.compress(format, quality, output)) throw IOException("Bitmap compression failed")
                        }
                        // This return leaves the whole function with the temp file, and the
                        // finally block still recycles the working bitmap because its pixels are
                        // already written out.
                        if (temp.length() in 1L..maxBytes) return temp
                    }
                    val nextWidth = (bitmap.width * 0.85f).toInt()
                    val nextHeight = (bitmap.height * 0.85f).toInt()
                    // Gives up when either side would drop below 320 pixels; e.g. a 360x300 bitmap
                    // scales to 306x255 and ends the call with null.
                    if (nextWidth < 320 || nextHeight < 320) {
                        temp.delete()
                        return null
                    }
                    val scaled = Bitmap.createScaledBitmap(bitmap, nextWidth, nextHeight, true)
                    // createScaledBitmap can return the same instance when the size is unchanged,
                    // so the source is recycled only for a real copy.
                    if (scaled != bitmap) bitmap.recycle()
                    current = scaled
                }
                temp.delete()
                null
            } catch (t: Throwable) {
                temp.delete()
                Log.e("FileUtils", "压缩超限背景图失败", t)
                null
            } finally {
                // Runs on every exit, including the early returns inside the loop; the isRecycled
                // check keeps a bitmap from being recycled twice.
                current?.let { if (!it.isRecycled) it.recycle() }
            }
        }

        /**
         * Handles only the three plain rotations. Mirrored or transposed orientations, and EXIF
         * that cannot be read (which defaults to normal), return the input bitmap unchanged.
         */
        private fun applyExifRotation(sourceFile: File, bitmap: Bitmap): Bitmap {
            val orientation = try {
                ExifInterface(sourceFile.absolutePath).getAttributeInt(
                    ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL
                )
            } catch (e: Exception) {
                ExifInterface.ORIENTATION_NORMAL
            }
            val degrees = when (orientation) {
                ExifInterface.ORIENTATION_ROTATE_90 -> 90f
                ExifInterface.ORIENTATION_ROTATE_180 -> 180f
                ExifInterface.ORIENTATION_ROTATE_270 -> 270f
                else -> return bitmap
            }
            val matrix = Matrix().apply { postRotate(degrees) }
            // Creates a new filtered bitmap; for 90 and 270 degrees its width and height are
            // swapped relative to the input.
            return Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
        }

        /**
         * MD5 계산 함수
         */
        private fun toMD5(bytes: ByteArray): String {
            val digest = MessageDigest.getInstance("MD5")
            val hashBytes = digest.digest(bytes)
            // Formats each byte as two lowercase hex digits, with negative bytes taken as unsigned
            // (-1 gives "ff"), so a 16-byte MD5 yields 32 characters.
            return hashBytes.joinToString("") { "%02x".format(it) }
        }

        /**
         * Encodes the bitmap once, hashing the bytes as they are written through a
         * DigestOutputStream so the encoded data is never held in memory, then commits the file
         * under its hash. It returns the final path, or null after deleting the pending file on
         * any failure.
         */
        fun saveBitmapToShareDirStreaming(context: Context, type: PictureType, bitmap: Bitmap): String? {
            val shareDirPath = getShareDir(context) ?: return null
            val shareDir = File(shareDirPath)
            if (!shareDir.exists() && !shareDir.mkdirs()) return null
            val temp = try {
                // The .pending suffix and the random middle part keep in-progress files from
                // clashing with committed hash-named files.
                File.createTempFile("share_", ".pending", shareDir)
            } catch (e: IOException) {
                Log.e("FileUtils", "Unable to create pending share file", e)
                return null
            }
            return try {
                val digest = MessageDigest.getInstance("MD5")
                // Both streams must be closed, which flushes the buffered bytes through the
                // digest, before the hash is read; that is why the commit comes after the use
                // blocks.
                temp.outputStream().use { fileOutput ->
                    DigestOutputStream(BufferedOutputStream(fileOutput), digest).use { output ->
                        val format = when (type) {
                            PictureType.PNG -> Bitmap.CompressFormat.PNG
                            PictureType.JPEG -> Bitmap.CompressFormat.JPEG
                        }
                        if (!bitmap.compress(format, 100, output)) throw IOException("Bitmap compression failed")
                    }
                }
                commitPendingShareFile(temp, digest.toHexString(), type.extension)
            } catch (e: Exception) {
                temp.delete()
                Log.e("FileUtils", "Unable to save share bitmap", e)
                null
            }
        }

        /**
         * Gives the caller a uniquely named empty file in the share folder. The caller writes to
         * it and then passes it, with an extension, to the public commitPendingShareFile.
         */
        fun createPendingShareFile(context: Context, suffix: String): File? {
            val shareDirPath = getShareDir(context) ?: return null
            val shareDir = File(shareDirPath)
            if (!shareDir.exists() && !shareDir.mkdirs()) return null
            return try {
                File.createTempFile("share_", suffix, shareDir)
            } catch (e: IOException) {
                Log.e("FileUtils", "Unable to create pending share file", e)
                null
            }
        }

        /**
         * Hashes the finished file in DEFAULT_BUFFER_SIZE chunks so the file is never loaded
         * whole. On any failure the pending file is deleted and null is returned.
         */
        fun commitPendingShareFile(pendingFile: File, extension: String): String? {
            return try {
                val digest = MessageDigest.getInstance("MD5")
                pendingFile.inputStream().use { input ->
                    val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                    while (true) {
                        val count = input.read(buffer)
                        if (count < 0) break
                        digest.update(buffer, 0, count)
                    }
                }
                commitPendingShareFile(pendingFile, digest.toHexString(), extension)
            } catch (e: Exception) {
                pendingFile.delete()
                Log.e("FileUtils", "Unable to finalize pending share file", e)
                null
            }
        }

        /**
         * Leading dots are stripped from the extension, so ".png" and "png" both give
         * "<hash>.png". An existing target is taken to hold the same content, so the pending file
         * is dropped and that path is reused. When renameTo fails, the file is copied and the
         * pending file deleted; copyTo throws if the target has appeared in the meantime, and the
         * public callers catch that.
         */
        private fun commitPendingShareFile(pendingFile: File, hash: String, extension: String): String {
            val targetFile = File(pendingFile.parentFile, "$hash.${extension.trimStart('.')}")
            return if (targetFile.exists()) {
                pendingFile.delete()
                targetFile.absolutePath
            } else {
                if (!pendingFile.renameTo(targetFile)) {
                    pendingFile.copyTo(targetFile)
                    pendingFile.delete()
                }
                targetFile.absolutePath
            }
        }

        /**
         * digest() completes and resets the MessageDigest, so each hash must be read only once.
         */
        private fun MessageDigest.toHexString(): String {
            return digest().joinToString("") { "%02x".format(it) }
        }

        /**
         * Returns paths in input order for each bitmap that was written or already present. A
         * bitmap whose write throws an IOException is skipped, so the list can be shorter than the
         * input and its indices may not match. Names come from the PNG-encoded bytes even when
         * JPEG is requested.
         */
        fun saveBitmapsToShareDir(
            context: Context,
            type: PictureType,
            bitmaps: List<Bitmap>,
            overwrite: Boolean = false
        ): List<String> {
            val shareDirPath = getShareDir(context) ?: return emptyList()
            val shareDir = File(shareDirPath)

            if (!shareDir.exists()) {
                shareDir.mkdirs()
            }

            val savedPaths = mutableListOf<String>()

            bitmaps.forEach { bitmap ->
                val byteArray = bitmapToByteArray(bitmap)
                val md5 = toMD5(byteArray)
                val fileName = "$md5.${type.extension}"
                val file = File(shareDir, fileName)

                // A matching hash means the same pixels, so an existing file is reused unless
                // overwrite is set.
                if (file.exists() && !overwrite) {
                    savedPaths.add(file.absolutePath)
                    return@forEach
                }

                try {
                    val fos = FileOutputStream(file)
                    val format = when(type) {
                        PictureType.PNG -> {
                            Bitmap.CompressFormat.PNG
                        }
                        PictureType.JPEG -> {
                            Bitmap.CompressFormat.JPEG
                        }
                    }
                    bitmap.compress(format, 100, fos)
                    fos.flush()
                    fos.close()
                    savedPaths.add(file.absolutePath)
                } catch (e: IOException) {
                    e.printStackTrace()
                }
            }

            return savedPaths
        }

        /**
         * Writes one PDF page per bitmap, each page the size of its bitmap in pixels. The name is
         * the MD5 of all PNG encodings joined in list order, so the same bitmaps in a different
         * order give a different file. Returns a one-element list, or an empty list on an
         * IOException.
         */
        fun saveBitmapsToPDF(
            context: Context,
            bitmaps: List<Bitmap>,
            overwrite: Boolean = false
        ): List<String> {
            if (bitmaps.isEmpty()) return emptyList()

            val shareDirPath = getShareDir(context) ?: return emptyList()
            val shareDir = File(shareDirPath)

            if (!shareDir.exists()) {
                shareDir.mkdirs()
            }

            val tmp: MutableList<Byte> = mutableListOf()
            bitmaps.forEach {
                tmp.addAll(bitmapToByteArray(it).toList())
            }
            val md5 = toMD5(tmp.toByteArray())
            val fileName = "${md5}.pdf"
            val file = File(shareDir, fileName)

            val savedPaths = mutableListOf<String>()
            // The path is added before writing so the reuse branch can return it without creating
            // the document.
            savedPaths.add(file.absolutePath)

            if (file.exists() && !overwrite) return savedPaths

            val pdfDocument = PdfDocument()
            try {
                bitmaps.forEachIndexed { index, bitmap ->
                    val pageInfo = PdfDocument.PageInfo.Builder(
                        bitmap.width, bitmap.height, index + 1
                    ).create()

                    // Page numbers start at 1, and each page is finished before the next startPage
                    // and before writeTo.
                    val page = pdfDocument.startPage(pageInfo)
                    val canvas = page.canvas
                    canvas.drawBitmap(bitmap, 0f, 0f, null)
                    pdfDocument.finishPage(page)
                }

                val out = FileOutputStream(file)
                pdfDocument.writeTo(out)
                out.flush()
                out.close()
            } catch (e: IOException) {
                e.printStackTrace()
                return emptyList()
            } finally {
                // Releases the native document on both the success path and the error path.
                pdfDocument.close()
            }
            return savedPaths
        }

        /**
         * Writes into a Storage Access Framework tree URI. It returns silently for a null URI, a
         * folder that is not a tree or cannot be written, or an existing file when overwrite is
         * false; nothing tells the caller whether a file was written.
         */
        fun savePictureFile(
            context: Context,
            type: PictureType,
            bitmap: Bitmap,
            uri: Uri?,
            fileName: String,
            overwrite: Boolean = false
        ) {
            if (uri == null) return

            val saveFolder = DocumentFile.fromTreeUri(context, uri)
            if (saveFolder == null || !saveFolder.canWrite()) return

            // findFile matches by display name; the existing file is deleted before a new one is
            // created, not written over in place.
            var pic = saveFolder.findFile(fileName)
            if (pic != null && pic.exists()) {
                if (overwrite) {
                    pic.delete()
                } else {
                    return
                }
            }

            val mimeType = when (type) {
                PictureType.PNG -> "image/png"
                PictureType.JPEG -> "image/jpg"
            }

            // createFile can return null, in which case nothing is written; the document provider
            // chooses the final name.
            pic = saveFolder.createFile(mimeType, fileName)
            pic?.let { file ->
                var out: OutputStream? = null
                try {
                    out = context.contentResolver.openOutputStream(file.uri)
                    out?.let { os ->
                        val bos = BufferedOutputStream(os)
                        val format = when (type) {
                            PictureType.PNG -> Bitmap.CompressFormat.PNG
                            PictureType.JPEG -> Bitmap.CompressFormat.JPEG
                        }
                        bitmap.compress(format, 100, bos)
                        bos.flush()
                        bos.close()
                    }
                } catch (e: FileNotFoundException) {
                    e.printStackTrace()
                } finally {
                    // Only FileNotFoundException is caught, so other errors propagate after this
                    // finally block closes the provider stream.
                    out?.close()
                }
            }
        }

        /**
         * Always overwrites an existing file with the same name, and likewise for saveJPG.
         */
        fun savePNG(context: Context, bitmap: Bitmap, uri: Uri?, fileName: String) {
            savePictureFile(context, PictureType.PNG, bitmap, uri, fileName, true)
        }

        fun saveJPG(context: Context, bitmap: Bitmap, uri: Uri?, fileName: String) {
            savePictureFile(context, PictureType.JPEG, bitmap, uri, fileName, true)
        }

        /**
         * Applies the same folder and overwrite checks as savePictureFile, then writes a
         * single-page PDF whose page is the bitmap's pixel size. Any exception is printed and
         * swallowed.
         */
        fun savePDF(
            context: Context,
            bitmap: Bitmap,
            uri: Uri?,
            fileName: String,
            overwrite: Boolean = false
        ) {
            if (uri == null) return

            val saveFolder = DocumentFile.fromTreeUri(context, uri)
            if (saveFolder == null || !saveFolder.canWrite()) return

            var pdf = saveFolder.findFile(fileName)
            if (pdf != null && pdf.exists()) {
                if (overwrite) {
                    pdf.delete()
                } else {
                    return
                }
            }

            pdf = saveFolder.createFile("application/pdf", fileName)
            pdf?.let { file ->
                var out: OutputStream? = null
                try {
                    out = context.contentResolver.openOutputStream(file.uri)
                    out?.let { os ->
                        val docA4 = PdfDocument()
                        val pageInfo = PdfDocument.PageInfo.Builder(
                            bitmap.width, bitmap.height, 1
                        ).create()

                        val page = docA4.startPage(pageInfo)
                        val canvas = page.canvas
                        canvas.drawBitmap(bitmap, 0f, 0f, null)
                        docA4.finishPage(page)

                        docA4.writeTo(os)
                        docA4.close()
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                } finally {
                    out?.close()
                }
            }
        }
    }
}
