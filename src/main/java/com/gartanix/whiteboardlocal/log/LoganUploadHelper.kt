/*
 * Wraps Logan's send call for uploading a day's log file and turns its callback into a Kotlin
 * lambda with a non-null result. Callers either build an UploadRequest or pass an extras map, then
 * check the status with isSuccessStatus. The date defaults to today, formatted by Logan's own date
 * utility, so it matches Logan's file naming.
 */
package com.gartanix.whiteboardlocal.log

import com.dianping.logan.Logan
import com.dianping.logan.SendLogCallback
import com.dianping.logan.Util

object LoganUploadHelper {
    data class UploadRequest(
        val url: String,
        val date: String = todayDate(),
        val appId: String,
        val unionId: String,
        val deviceId: String,
        val buildVersion: String,
        val appVersion: String
    )

    data class UploadResult(
        val statusCode: Int,
        val data: ByteArray
    )

    fun upload(request: UploadRequest, callback: (UploadResult) -> Unit) {
        Logan.s(
            request.url,
            request.date,
            request.appId,
            request.unionId,
            request.deviceId,
            request.buildVersion,
            request.appVersion,
            object : SendLogCallback {
                override fun onLogSendCompleted(statusCode: Int, data: ByteArray?) {
                    // A null response body becomes an empty array, so callbacks never need to
                    // null-check data.
                    callback(UploadResult(statusCode = statusCode, data = data ?: byteArrayOf()))
                }
            }
        )
    }

    /**
     * Alternative upload API: use extras map instead of explicit fields.
     */
    fun upload(url: String, ext: Map<String, String>, callback: (UploadResult) -> Unit) {
        Logan.s(
            url,
            todayDate(),
            ext,
            object : SendLogCallback {
                override fun onLogSendCompleted(statusCode: Int, data: ByteArray?) {
                    callback(UploadResult(statusCode = statusCode, data = data ?: byteArrayOf()))
                }
            }
        )
    }

    /**
     * Only 200 and 0 count as success. Every other code, including other 2xx values, is treated as
     * failure.
     */
    fun isSuccessStatus(statusCode: Int): Boolean = statusCode == 200 || statusCode == 0

    fun todayDate(): String = Util.getDateStr(Util.getCurrentTime())
}
