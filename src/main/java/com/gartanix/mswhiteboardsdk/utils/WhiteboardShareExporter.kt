/*
 * Renders whiteboard pages into bitmaps and writes them to the share directory, as one PNG per
 * page or as a single multi-page PDF, then uploads the files to OSS and returns their public URLs.
 * exportAndUpload checks the request, picks the export path and turns every failure into a
 * ShareFailureReason. Inner stages throw ShareStageException with a reason, OutOfMemoryError
 * becomes INSUFFICIENT_MEMORY, and cancellation is rethrown. Pages are handled one after another,
 * and each page bitmap is recycled before the next page's bitmap is created. Uploads run
 * concurrently, at most three at once, and the result is a success only when every file uploaded.
 */
package com.gartanix.mswhiteboardsdk.utils

import android.app.Application
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.pdf.PdfDocument
import android.icu.text.SimpleDateFormat
import com.alibaba.sdk.android.oss.ClientConfiguration
import com.alibaba.sdk.android.oss.OSSClient
import com.gartanix.Defines
import com.gartanix.mswbframework.page.MSPage
import com.gartanix.mswhiteboardsdk.interfaces.ShareFailureReason
import com.gartanix.mswhiteboardsdk.interfaces.ShareOperationResult
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.Date
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

/** Exports whiteboard pages to PNG or PDF and uploads every generated file to the share store. */
class WhiteboardShareExporter(
    private val application: Application,
) {
    suspend fun exportAndUpload(
        type: Int,
        pages: List<MSPage>
    ): ShareOperationResult {
        return try {
            // Because && binds tighter than ||, the request is rejected when the type is neither 1
            // nor 2, or when there are no pages.
            if (type != JPG_TYPE && type != PDF_TYPE || pages.isEmpty()) {
                return ShareOperationResult.Failure(ShareFailureReason.INVALID_REQUEST)
            }

            // Each export path appends its paths to this shared list and returns a read-only copy
            // of it.
            val generatedFiles = mutableListOf<String>()
            val filesToUpload = when (type) {
                PDF_TYPE -> exportPdfPages(pages, generatedFiles)
                JPG_TYPE -> exportPngPages(pages, generatedFiles)
                else -> emptyList()
            }

            if (filesToUpload.isEmpty()) {
                ShareOperationResult.Failure(ShareFailureReason.STORAGE_FAILED)
            } else {
                upload(filesToUpload)
            }
        } catch (exception: CancellationException) {
            // This branch must stay ahead of the Exception branch, or cancellation would be
            // reported as UNKNOWN instead of propagating.
            throw exception
        } catch (exception: OutOfMemoryError) {
            ShareOperationResult.Failure(ShareFailureReason.INSUFFICIENT_MEMORY, exception)
        } catch (exception: ShareStageException) {
            // When the stage exception has no cause, the stage exception itself is attached.
            ShareOperationResult.Failure(exception.reason, exception.cause ?: exception)
        } catch (exception: Exception) {
            ShareOperationResult.Failure(ShareFailureReason.UNKNOWN, exception)
        }
    }

    private suspend fun exportPngPages(
        pages: List<MSPage>,
        generatedFiles: MutableList<String>
    ): List<String> {
        pages.forEach { page ->
            currentCoroutineContext().ensureActive()
            val bitmap = createPageBitmap(page)
            // The try expression yields the saved path. The finally block recycles the bitmap even
            // when saving fails, and the elvis then turns a null path into STORAGE_FAILED.
            val path = try {
                renderPage(page, bitmap)
                FileUtils.saveBitmapToShareDirStreaming(
                    application,
                    FileUtils.Companion.PictureType.PNG,
                    bitmap
                )
            } finally {
                if (!bitmap.isRecycled) bitmap.recycle()
            } ?: throw ShareStageException(ShareFailureReason.STORAGE_FAILED)
            generatedFiles.add(path)
        }
        return generatedFiles.toList()
    }

    private suspend fun exportPdfPages(
        pages: List<MSPage>,
        generatedFiles: MutableList<String>
    ): List<String> {
        // Output goes to a pending file that is committed as a .pdf only after the whole document
        // is written. Every failure path below deletes it.
        val pendingFile = FileUtils.createPendingShareFile(application, ".pdf.pending")
            ?: throw ShareStageException(ShareFailureReason.STORAGE_FAILED)
        val document = PdfDocument()
        try {
            pages.forEachIndexed { index, page ->
                currentCoroutineContext().ensureActive()
                val bitmap = createPageBitmap(page)
                try {
                    renderPage(page, bitmap)
                    val pageInfo = PdfDocument.PageInfo.Builder(
                        bitmap.width,
                        bitmap.height,
                        index + 1
                    ).create()
                    val pdfPage = document.startPage(pageInfo)
                    pdfPage.canvas.drawBitmap(bitmap, 0f, 0f, null)
                    document.finishPage(pdfPage)
                } finally {
                    if (!bitmap.isRecycled) bitmap.recycle()
                }
            }

            // The document is written only once all pages have been finished.
            FileOutputStream(pendingFile).use { output -> document.writeTo(output) }
        } catch (exception: CancellationException) {
            // CancellationException is a RuntimeException, so it is caught ahead of the
            // RuntimeException branch to keep it from becoming RENDER_FAILED.
            pendingFile.delete()
            throw exception
        } catch (exception: ShareStageException) {
            pendingFile.delete()
            throw exception
        } catch (exception: IOException) {
            pendingFile.delete()
            throw ShareStageException(ShareFailureReason.STORAGE_FAILED, exception)
        } catch (exception: RuntimeException) {
            pendingFile.delete()
            throw ShareStageException(ShareFailureReason.RENDER_FAILED, exception)
        } finally {
            // Errors from close are dropped so they do not replace the exception already being
            // thrown, or spoil a successful write.
            runCatching { document.close() }
        }

        val committedPath = FileUtils.commitPendingShareFile(pendingFile, "pdf")
            ?: throw ShareStageException(ShareFailureReason.STORAGE_FAILED)
        generatedFiles.add(committedPath)
        return generatedFiles.toList()
    }

    private fun createPageBitmap(page: MSPage): Bitmap {
        // When the size policy returns no size for the page dimensions, the page counts as a
        // render failure.
        val size = ShareImageSizePolicy.calculate(page.width, page.height)
            ?: throw ShareStageException(ShareFailureReason.RENDER_FAILED)
        return try {
            Bitmap.createBitmap(size.width, size.height, Bitmap.Config.ARGB_8888)
        } catch (exception: OutOfMemoryError) {
            // Rethrown unchanged so exportAndUpload reports INSUFFICIENT_MEMORY instead of a
            // render failure.
            throw exception
        } catch (exception: RuntimeException) {
            throw ShareStageException(ShareFailureReason.RENDER_FAILED, exception)
        }
    }

    private fun renderPage(page: MSPage, bitmap: Bitmap) {
        try {
            page.snapShotToBitmap(Canvas(bitmap))
        } catch (exception: RuntimeException) {
            // Report drawing failures as a render stage failure.
            throw ShareStageException(ShareFailureReason.RENDER_FAILED, exception)
        }
    }

    private suspend fun upload(filePaths: List<String>): ShareOperationResult {
        // Bucket and domain come from the token getter. When either is missing, the result is
        // CONFIGURATION_FAILED before any client is built.
        val tokenGetter = STSGetter(Defines.serverUrl(Defines.OSS_TOKEN_URL))
        val bucket = tokenGetter.getProperty("bucket")
        val ossUrl = tokenGetter.getProperty("domain")
        if (bucket.isNullOrEmpty() || ossUrl.isNullOrEmpty()) {
            return ShareOperationResult.Failure(ShareFailureReason.CONFIGURATION_FAILED)
        }

        val service = OssService(
            OSSClient(
                application,
                ossUrl,
                tokenGetter,
                ClientConfiguration().apply {
                    // The timeouts are in milliseconds, so 45 seconds each.
                    connectionTimeout = 45_000
                    socketTimeout = 45_000
                    maxConcurrentRequest = MAX_UPLOAD_CONCURRENCY
                    maxErrorRetry = 3
                }
            ),
            bucket
        )
        // The semaphore limits running uploads to the same count the client allows for concurrent
        // requests.
        val permits = Semaphore(MAX_UPLOAD_CONCURRENCY)
        // coroutineScope waits for every upload. If one async throws, its siblings are cancelled
        // and the exception propagates.
        val uploadedUrls = coroutineScope {
            filePaths.mapIndexed { index, filePath ->
                async {
                    permits.withPermit {
                        currentCoroutineContext().ensureActive()
                        val originalFileName = File(filePath).name

                        // Base name: prefix, timestamp and the source extension (including the dot).
                        val timestamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(Date())
                        val extensionIndex = originalFileName.lastIndexOf('.')
                        val extension = if (extensionIndex != -1) originalFileName.substring(extensionIndex) else ""
                        val finalFileName = "ViiBoard_$timestamp$extension"

                        // Short code from the lowercased source name without extension, letters and digits only.
                        val safeCode = originalFileName.substringBeforeLast('.', "")
                            .lowercase(Locale.getDefault())
                            .filter { it.isLetterOrDigit() }
                        // For example, "Page-01.png" gives "Page-01", then "page-01", then
                        // "page01". A name with no dot gives an empty string and so "nohash".
                        // Codes longer than 12 characters are cut to 12.
                        val shortCode = if (safeCode.isEmpty()) "nohash" else safeCode.take(12.coerceAtLeast(1))

                        val safeShortCode = shortCode.ifBlank { "nohash" }
                        // The sequence is the file's 1-based position padded to three digits:
                        // index 0 gives "001" and index 11 gives "012".
                        val sequencePart = (index + 1).coerceAtLeast(1).toString().padStart(3.coerceAtLeast(1), '0')
                        // finalFileName always starts with "ViiBoard_", so a found dot is never at
                        // index 0. For example, "ViiBoard_<ts>.png" with code "page01" at index 0
                        // becomes "ViiBoard_<ts>_page01_001.png".
                        val dotIndex = finalFileName.lastIndexOf('.')
                        val remoteFileName = if (dotIndex > 0) {
                            finalFileName.substring(0, dotIndex) + "_" + safeShortCode + "_" + sequencePart +
                                finalFileName.substring(dotIndex)
                        } else {
                            finalFileName + "_" + safeShortCode + "_" + sequencePart
                        }
                        // The object is stored under "whiteboard/", while the returned URL joins
                        // the prefix URL with the bare file name.
                        val remoteObjectKey = "whiteboard/$remoteFileName"

                        // A failed upload yields null, which filterNotNull drops below.
                        if (service.asyncPutFile(remoteObjectKey, filePath, false)) {
                            Defines.serverUrl(Defines.OSS_PREFIX_URL) + remoteFileName
                        } else {
                            null
                        }
                    }
                }
            }.awaitAll().filterNotNull()
        }

        // If even one upload failed, the counts differ and no URLs are returned at all.
        return if (uploadedUrls.size == filePaths.size) {
            ShareOperationResult.Success(uploadedUrls)
        } else {
            ShareOperationResult.Failure(ShareFailureReason.UPLOAD_FAILED)
        }
    }

    /**
     * Carries the failure reason from an inner stage up to exportAndUpload, which maps it to a
     * Failure.
     */
    private class ShareStageException(
        val reason: ShareFailureReason,
        cause: Throwable? = null,
    ) : Exception(cause)

    private companion object {
        /**
         * Type 1 produces PNG files, even though the constant is named JPG_TYPE.
         */
        const val JPG_TYPE = 1
        const val PDF_TYPE = 2

        // Bounds concurrent OSS uploads.
        const val MAX_UPLOAD_CONCURRENCY = 3
    }
}
