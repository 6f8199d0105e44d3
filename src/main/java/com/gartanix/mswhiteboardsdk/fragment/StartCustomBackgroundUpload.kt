/*
 * Prepares a picked image as a custom whiteboard background and starts its server upload. Every
 * intermediate artifact is recorded on the shared BackgroundUploadTransaction, so the fragment's
 * finish and cleanup methods can delete or roll it back. On the IO dispatcher it copies the Uri to
 * a temp file, compresses it when it is above CUSTOM_BACKGROUND_MAX_UPLOAD_BYTES, and caches it
 * through the transaction's cache manager. Back on the caller's context it saves the cached path
 * and issues the upload, whose callback ends the transaction. Each failure, including
 * cancellation, ends in finishBackgroundUploadFailure.
 */
package com.gartanix.mswhiteboardsdk.fragment

import android.content.Context
import android.net.Uri
import android.util.Log
import com.gartanix.mswhiteboardsdk.R
import com.gartanix.mswhiteboardsdk.fragment.WhiteboardLocalFragment.BackgroundImageTooLargeException
import com.gartanix.mswhiteboardsdk.fragment.WhiteboardLocalFragment.BackgroundUploadTransaction
import com.gartanix.mswhiteboardsdk.utils.FileUtils
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

internal suspend fun WhiteboardLocalFragment.startCustomBackgroundUpload(
    scope: CoroutineScope,
    uploadContext: Context,
    uri: Uri,
    transaction: BackgroundUploadTransaction
) {
    try {
        val localPath = withContext(Dispatchers.IO) {
            ensureActive()
            val tempFile = FileUtils.createTempFileFromUri(uploadContext, uri)
                ?: throw IllegalStateException("读取图片失败")
            // Stored before the empty check so that an empty copy is still deleted by the cleanup
            // that the failure path runs.
            transaction.sourceTempFile = tempFile
            if (tempFile.length() <= 0L) {
                throw IllegalStateException("读取图片失败")
            }

            ensureActive()
            // Upload limit: 5 MB
            val fileToUpload = if (tempFile.length() > CUSTOM_BACKGROUND_MAX_UPLOAD_BYTES) {
                FileUtils.compressImageBelowSize(
                    uploadContext,
                    tempFile,
                    CUSTOM_BACKGROUND_MAX_UPLOAD_BYTES
                ) ?: throw BackgroundImageTooLargeException()
            } else {
                tempFile
            }
            transaction.preparedUploadFile = fileToUpload
            // Re-checked after compression, so a result still over the limit is reported as too
            // large instead of being uploaded.
            if (fileToUpload.length() > CUSTOM_BACKGROUND_MAX_UPLOAD_BYTES) {
                throw BackgroundImageTooLargeException()
            }

            ensureActive()
            val cachedPath = transaction.cacheManager.cacheCustomLocalFile(fileToUpload)
                ?: throw IllegalStateException("缓存图片失败")
            transaction.localPath = cachedPath
            cachedPath
        }

        scope.ensureActive()
        // The transaction may already be finished, for example by cancelActiveBackgroundUpload,
        // while the IO block ran; then the cached file is rolled back instead of uploaded.
        if (transaction.finished.get()) {
            cleanupFailedBackgroundUpload(transaction)
            return
        }

        mViewModel.saveToCacheDir(localPath)
        // The temp files are no longer needed once the cached copy exists; only localPath stays on
        // the transaction for a later rollback.
        cleanupBackgroundUploadTempFiles(transaction)
        val request = mViewModel.uploadToServer(
            File(localPath),
            localPath
        ) { success, serverUrl, _, errorMessage, cancelled ->
            if (success) {
                Log.d(TAG, "自定义背景上传成功: $serverUrl")
                finishBackgroundUploadSuccess(transaction)
            } else {
                Log.e(TAG, "自定义背景上传失败: $errorMessage")
                // A cancelled request finishes without a toast; other failures show the server's
                // message, or the fallback text when it is null.
                finishBackgroundUploadFailure(
                    transaction,
                    errorMessage ?: "图片上传失败，请重试",
                    !cancelled
                )
            }
        }
        // Kept on the transaction so that finishBackgroundUploadFailure can cancel the call while
        // it is in flight.
        transaction.request = request
    } catch (_: BackgroundImageTooLargeException) {
        val message = uploadContext.getString(R.string.custom_background_image_too_large)
        finishBackgroundUploadFailure(
            transaction,
            message,
            true
        )
    } catch (_: CancellationException) {
        // kotlinx's CancellationException is this same type, so cancelling the job or the IO block
        // lands here and finishes quietly, without a toast.
        finishBackgroundUploadFailure(
            transaction,
            "请求已取消",
            false
        )
    } catch (e: Exception) {
        Log.e(TAG, "准备自定义背景上传失败", e)
        finishBackgroundUploadFailure(
            transaction,
            e.message ?: "图片处理失败，请重试",
            true
        )
    }
}
