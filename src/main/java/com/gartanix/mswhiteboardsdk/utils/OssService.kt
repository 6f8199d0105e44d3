/*
 * Uploads a local file to a fixed object-storage bucket and turns the SDK's callback-based upload
 * into a suspending call that returns true on success and false on any failure. The upload
 * callback completes a deferred value that the coroutine awaits, and cancelling the coroutine
 * cancels the running upload task.
 */
package com.gartanix.mswhiteboardsdk.utils

import android.util.Log
import com.alibaba.sdk.android.oss.ClientException
import com.alibaba.sdk.android.oss.OSS
import com.alibaba.sdk.android.oss.ServiceException
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback
import com.alibaba.sdk.android.oss.model.PutObjectRequest
import com.alibaba.sdk.android.oss.model.PutObjectResult
import java.io.File
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.isActive

class OssService constructor(private val oss: OSS, private val bucket: String) {

     /**
      * Returns false without starting an upload when the key is null or empty or the local file is
      * missing.
      */
     suspend fun asyncPutFile(objectKey: String?, localFile: String, deleteOnSucceed: Boolean) : Boolean {
        try {
            if (objectKey.isNullOrEmpty()) {
                Log.w(TAG, "asyncPutFile Object Null")
                return false
            }
            val file = File(localFile)
            if (!file.exists()) {
                Log.w(TAG, "asyncPutFile localFile Not Exist: $localFile")
                return false
            }

            val deferred = CompletableDeferred<Boolean>()
            val uploadTask = oss.asyncPutObject(
                PutObjectRequest(bucket, objectKey, localFile),
                object : OSSCompletedCallback<PutObjectRequest, PutObjectResult> {

                    override fun onSuccess(request: PutObjectRequest, result: PutObjectResult?) {
                        Log.d(TAG, "PutObject Upload Success: ${request.uploadFilePath}")
                        // The local file is deleted before the deferred completes, so a caller
                        // that resumes with true finds it already removed; the result of the
                        // delete is not checked.
                        if (deleteOnSucceed) {
                            val file = File(request.uploadFilePath)
                            file.delete()
                        }
                        deferred.complete(true)
                    }

                    override fun onFailure(request: PutObjectRequest, clientExcepion: ClientException?, serviceException: ServiceException?) {
                        // When both errors are present, the client-side error is reported rather
                        // than the service error.
                        val errInfo = clientExcepion?.toString() ?: serviceException?.toString() ?: "Unknown Error"
                        Log.d(TAG, "PutObject Exception: $errInfo")
                        deferred.complete(false)
                    }
                }
            )
            val result = try {
                deferred.await()
            } finally {
                // Cancel the upload if the coroutine is no longer active
                if (!coroutineContext.isActive) {
                    uploadTask.cancel()
                }
            }
            return result
        } catch (cancel: CancellationException) {
            // Rethrown so that the coroutine's cancellation propagates instead of being reported
            // as a false result.
            throw cancel
        } catch (ex: Exception) {
            // Any other exception, such as one thrown while starting the upload, becomes false.
            Log.e(TAG, "Exception when starting task: ${ex.message}")
            return false
        }
    }

    companion object {
        private const val TAG = "OssService"
    }
}
