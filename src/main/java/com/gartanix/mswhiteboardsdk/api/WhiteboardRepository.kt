/*
 * Wraps the whiteboard HTTP service in callback-style methods for background lists, cached image
 * downloads, signed picture uploads, AI image-count checks and custom background management. Each
 * method enqueues a Retrofit call and turns HTTP errors, failed status flags and network failures
 * into a (result, message) callback. Signed requests send an MD5 of appCode, a millisecond
 * timestamp and appSecret, plus that same timestamp. Calls held in fields are cancelled when the
 * same method runs again and by cancelRequest, and most failure handlers stay silent for cancelled
 * calls. The download path writes on a worker thread and posts its result through MainThread.
 */
package com.gartanix.mswhiteboardsdk.api

import android.content.Context
import android.util.Log
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.gartanix.mswhiteboardsdk.manager.BgCacheManager
import com.gartanix.mswhiteboardsdk.utils.MainThread
import com.gartanix.mswhiteboardsdk.utils.TimeUtils
import java.io.File
import java.security.MessageDigest
import java.util.UUID
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class WhiteboardRepository {

    /**
     * Holds the latest background-list call so a new fetch or cancelRequest can cancel it.
     */
    private var call: Call<ApiResponse<List<WhiteboardBGPicModel>>>? = null
    private var downloadCall: Call<ResponseBody>? = null
    private var uploadCall: Call<ApiResponse<UploadWhiteboardPicResult>>? = null
    private var aiCreatePicOverloadCall: Call<AiCreatePicApiResponse>? = null
    private var aiCreatePicCountCall: Call<AiCreatePicApiResponse>? = null
    private val TAG = "WhiteboardRepository"
    /**
     * Shared Gson instance that maps the raw JsonElement data of AI responses into typed models.
     */
    private val gson = Gson()
    /**
     * 获取白板背景图片链接
     */
    fun fetchWhiteboardBGPics(callback: (List<WhiteboardBGPicModel>?, String?) -> Unit) {
        // 先取消上一次请求
        call?.cancel()

        // The field is replaced after the old call is cancelled, so only the newest request is
        // tracked.
        call = ApiClient.whiteboardService.getWhiteboardBGs()

        call?.enqueue(object : Callback<ApiResponse<List<WhiteboardBGPicModel>>> {

            override fun onResponse(
                call: Call<ApiResponse<List<WhiteboardBGPicModel>>>,
                response: Response<ApiResponse<List<WhiteboardBGPicModel>>>
            ) {
                if (response.isSuccessful) {
                    val body = response.body()

                    // A successful HTTP response still counts as an error when status is false or
                    // data is null, and a null msg falls back to a generic text.
                    if (body != null && body.status && body.data != null) {
                        callback(body.data, null)
                    } else {
                        callback(null, body?.msg ?: "未知错误")
                    }
                } else {
                    callback(null, "HTTP 错误: ${response.code()}")
                }
            }

            override fun onFailure(call: Call<ApiResponse<List<WhiteboardBGPicModel>>>, t: Throwable) {
                // Cancelling a call routes it to onFailure with isCanceled true; skipping it keeps
                // a superseded request from reporting an error.
                if (!call.isCanceled) {
                    callback(null, t.message ?: "网络请求失败")
                }
            }
        })
    }



    /**
     * Lowercase hex of the MD5 of the UTF-8 bytes, two characters per byte, so the result is
     * always 32 characters; byte -1 formats as "ff" and byte 10 as "0a".
     */
    fun md5(input: String): String {
        val md = MessageDigest.getInstance("MD5")
        val digest = md.digest(input.toByteArray())
        return digest.joinToString("") { "%02x".format(it) }
    }

    fun downloadWhiteboardImage(
        context: Context,
        imageUrl: String,
        callback: (String?, String?) -> Unit
    ) {
        val cacheManager = BgCacheManager.getInstance(context)

        // 1. 秒开逻辑：如果已有缓存，直接返回
        if (cacheManager.isCached(imageUrl)) {
            // On a cache hit the callback runs synchronously on the caller's thread, while the
            // download path below posts it to the main thread.
            val localPath = cacheManager.getSafePath(imageUrl)
            Log.i(TAG, "命中缓存，直接返回: $localPath")
            callback(localPath, null)
            return
        }

        Log.i(TAG, "未命中缓存，开始下载: $imageUrl")

        // A random UUID in the name keeps concurrent downloads in cacheDir from writing into the
        // same temporary file.
        val tempFile = File(context.cacheDir, "download_tmp_${UUID.randomUUID()}")

        // This call is not stored in a field, so neither cancelRequest nor a later download
        // cancels it.
        ApiClient.whiteboardService.downloadImage(imageUrl).enqueue(object : Callback<ResponseBody> {
            override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                val body = response.body()
                if (response.isSuccessful && body != null) {
                    // 使用子线程写入，避免阻塞主线程
                    Thread {
                        try {
                            // The body is read and copied on the worker thread because stream
                            // copying blocks; use closes both streams even when the copy throws.
                            val inputStream = body.byteStream()
                            // 先存为临时文件
                            inputStream.use { input ->
                                tempFile.outputStream().use { output ->
                                    input.copyTo(output)
                                }
                            }

                            // 将临时文件交给缓存管理器处理并移动到正式位置
                            val finalPath = cacheManager.cacheDownloadFile(imageUrl, tempFile)

                            // 删除临时刚才下载的临时文件
                            if (tempFile.exists()) tempFile.delete()

                            // The result is handed back on the main thread after the cache manager
                            // has moved or copied the file.
                            MainThread.runOnMainThread {
                                callback(finalPath, null)
                            }
                        } catch (e: Exception) {
                            // Any exception from the copy or from cacheDownloadFile removes the
                            // partial temporary file before the error is reported.
                            if (tempFile.exists()) tempFile.delete()
                            MainThread.runOnMainThread {
                                callback(null, "写入失败: ${e.message}")
                            }
                        }
                    }.start()
                } else {
                    // Covers both HTTP errors and a successful response with a null body, so a 200
                    // without a body is reported as "HTTP 错误: 200".
                    MainThread.runOnMainThread { callback(null, "HTTP 错误: ${response.code()}") }
                }
            }

            override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                if (!call.isCanceled) {
                    MainThread.runOnMainThread { callback(null, "网络错误: ${t.message}") }
                }
            }
        })
    }

    /**
     * 上传白板图片到服务器
     * @param imageFile 要上传的图片文件
     * @param appCode 应用唯一标识
     * @param appSecret 应用密钥
     * @param callback 回调：成功返回 UploadWhiteboardPicResult，失败返回错误消息
     */
    fun uploadWhiteboardPic(
        imageFile: File,
        appCode: String,
        appSecret: String,
        callback: (UploadWhiteboardPicResult?, String?) -> Unit
    ) {
        // 验证文件是否存在
        if (!imageFile.exists()) {
            // Validation failures invoke the callback synchronously and never reach the network.
            callback(null, "文件不存在")
            return
        }

        // 验证文件大小（10MB 限制）
        if (imageFile.length() > 10 * 1024 * 1024) {
            // The limit is 10 * 1024 * 1024 = 10485760 bytes; a file of exactly that length
            // passes.
            callback(null, "文件大小不能超过 10MB")
            return
        }

        // 生成时间戳（毫秒）
        val timestamp = TimeUtils.epochMilliTS.toString()

        // 生成应用密钥：MD5(appCode + timestamp + appSecret)
        val appKeyString = appCode + timestamp + appSecret
        // For appCode "a", timestamp t and secret "s", the key is md5("a" + t + "s"), and the
        // server can only check it against the same t sent below.
        val keyApp = md5(appKeyString)
        Log.i(TAG,"上传图片的格式 -> ${imageFile.extension.lowercase()}")
        // 确定 MIME 类型
        val mimeType = when (imageFile.extension.lowercase()) {
            "jpg", "jpeg" -> "image/jpeg"
            "png" -> "image/png"
            else -> {
                // The extension match is case-insensitive, so "PNG" maps to image/png, while
                // "webp" or a file with no extension is rejected here.
                callback(null, "不支持的图片格式")
                return
            }
        }

        // 创建表单数据
        val requestBody = imageFile.asRequestBody(mimeType.toMediaTypeOrNull())
        // The multipart field is named "file" and carries the file's own name as the filename.
        val part = MultipartBody.Part.createFormData("file", imageFile.name, requestBody)



        // 创建参数请求体
        val appCodeBody = appCode.toRequestBody("text/plain".toMediaTypeOrNull())
        // Each plain parameter is sent as its own text/plain multipart part beside the file.
        val keyAppBody = keyApp.toRequestBody("text/plain".toMediaTypeOrNull())
        // timestamp carries the exact timestamp string that was hashed into keyApp. The two must come from
        // the same value.
        val timestampBody = timestamp.toRequestBody("text/plain".toMediaTypeOrNull())

        // 取消之前的请求
        uploadCall?.cancel()

        // 发起上传请求
        uploadCall = ApiClient.whiteboardService.uploadWhiteboardPic(
            file = part,
            appCode = appCodeBody,
            appKey = keyAppBody,
            timestamp = timestampBody
        )

        // The previous upload is cancelled only after validation passes, so a rejected file leaves
        // any in-flight upload running.
        uploadCall?.enqueue(object : Callback<ApiResponse<UploadWhiteboardPicResult>> {

            override fun onResponse(
                call: Call<ApiResponse<UploadWhiteboardPicResult>>,
                response: Response<ApiResponse<UploadWhiteboardPicResult>>
            ) {
                if (response.isSuccessful) {
                    val body = response.body()

                    // Success requires a 2xx code, a non-null body, a true status and non-null
                    // data.
                    if (body != null && body.status && body.data != null) {
                        callback(body.data, null)
                    } else {
                        callback(null, body?.msg ?: "上传失败")
                    }
                } else {
                    callback(null, "HTTP 错误: ${response.code()}")
                }
            }

            override fun onFailure(call: Call<ApiResponse<UploadWhiteboardPicResult>>, t: Throwable) {
                // Failures of a cancelled upload are dropped so only the newest upload reports.
                if (!call.isCanceled) {
                    callback(null, t.message ?: "网络请求失败")
                }
            }
        })
    }

    /**
     * Signs the request the same way as the upload, using a fresh timestamp each time, and cancels
     * any earlier overload check first.
     */
    fun checkAICreatePicOverload(
        deviceID: String,
        appCode: String,
        appSecret: String,
        callback: (AiCreatePicOverloadInfo?, String?) -> Unit
    ) {
        val timestamp = TimeUtils.epochMilliTS.toString()
        val keyApp = md5(appCode + timestamp + appSecret)

        aiCreatePicOverloadCall?.cancel()
        aiCreatePicOverloadCall = ApiClient.whiteboardService.isAICreatePicOverload(
            deviceID = deviceID,
            appCode = appCode,
            appKey = keyApp,
            timestamp = timestamp
        )

        aiCreatePicOverloadCall?.enqueue(object : Callback<AiCreatePicApiResponse> {
            override fun onResponse(
                call: Call<AiCreatePicApiResponse>,
                response: Response<AiCreatePicApiResponse>
            ) {
                if (!response.isSuccessful) {
                    callback(null, "HTTP 错误: ${response.code()}")
                    return
                }

                val body = response.body()
                // The success rule is delegated to AiCreatePicResponseMapper, so status and code
                // handling are not decided in this class.
                if (!isAiCreatePicApiSuccess(body)) {
                    // The error text prefers a string data payload, then a non-blank msg, then the
                    // fixed fallback.
                    callback(null, parseAiCreatePicError(body, "查询 AI 生图次数限制失败"))
                    return
                }

                val dataJson = body?.data
                Log.w(TAG,"打印一下 checkAICreatePicOverload 接口结果 -> $dataJson")
                // Only a JSON object can be mapped; null, an array or a primitive data value is
                // reported with a fixed message.
                if (dataJson == null || !dataJson.isJsonObject) {
                    callback(null, "查询 AI 生图次数限制返回数据异常")
                    return
                }

                try {
                    // Only JsonSyntaxException is caught; any other exception thrown while mapping
                    // is not turned into a callback.
                    callback(gson.fromJson(dataJson, AiCreatePicOverloadInfo::class.java), null)
                } catch (e: JsonSyntaxException) {
                    Log.e(TAG, "parse checkAICreatePicOverload failed", e)
                    callback(null, "查询 AI 生图次数限制解析失败")
                }
            }

            override fun onFailure(call: Call<AiCreatePicApiResponse>, t: Throwable) {
                if (!call.isCanceled) {
                    callback(null, t.message ?: "网络请求失败")
                }
            }
        })
    }

    /**
     * Follows the same signing, cancelling and validation flow as checkAICreatePicOverload, but
     * posts an increment and maps the result to AiCreatePicCountInfo.
     */
    fun addAICreatePicCount(
        deviceID: String,
        appCode: String,
        appSecret: String,
        callback: (AiCreatePicCountInfo?, String?) -> Unit
    ) {
        val timestamp = TimeUtils.epochMilliTS.toString()
        val keyApp = md5(appCode + timestamp + appSecret)

        aiCreatePicCountCall?.cancel()
        aiCreatePicCountCall = ApiClient.whiteboardService.addAICreatePicCount(
            deviceID = deviceID,
            appCode = appCode,
            appKey = keyApp,
            timestamp = timestamp
        )

        aiCreatePicCountCall?.enqueue(object : Callback<AiCreatePicApiResponse> {
            override fun onResponse(
                call: Call<AiCreatePicApiResponse>,
                response: Response<AiCreatePicApiResponse>
            ) {
                if (!response.isSuccessful) {
                    callback(null, "HTTP 错误: ${response.code()}")
                    return
                }

                val body = response.body()
                if (!isAiCreatePicApiSuccess(body)) {
                    callback(null, parseAiCreatePicError(body, "提交 AI 生图计数失败"))
                    return
                }

                val dataJson = body?.data
                if (dataJson == null || !dataJson.isJsonObject) {
                    // Unlike the overload check, a non-object data value is passed through
                    // parseAiCreatePicError, so a string data such as "limit reached" becomes the
                    // message.
                    callback(null, parseAiCreatePicError(body, "提交 AI 生图计数返回数据异常"))
                    return
                }

                try {
                    callback(gson.fromJson(dataJson, AiCreatePicCountInfo::class.java), null)
                } catch (e: JsonSyntaxException) {
                    Log.e(TAG, "parse addAICreatePicCount failed", e)
                    callback(null, "提交 AI 生图计数解析失败")
                }
            }

            override fun onFailure(call: Call<AiCreatePicApiResponse>, t: Throwable) {
                if (!call.isCanceled) {
                    callback(null, t.message ?: "网络请求失败")
                }
            }
        })
    }

    private fun isAiCreatePicApiSuccess(body: AiCreatePicApiResponse?): Boolean {
        return AiCreatePicResponseMapper.isSuccess(body)
    }

    /**
     * Resolution order: data that is a JSON string, then msg when not blank, then fallback; data
     * {} with msg " " therefore yields fallback.
     */
    private fun parseAiCreatePicError(body: AiCreatePicApiResponse?, fallback: String): String {
        val dataJson = body?.data
        return if (dataJson != null && dataJson.isJsonPrimitive && dataJson.asJsonPrimitive.isString) {
            dataJson.asString
        } else {
            body?.msg?.takeIf { it.isNotBlank() } ?: fallback
        }
    }


    fun fetchCustomWhiteboardBGPics(
        mzNumber: String,
        callback: (List<CustomWhiteboardBGPicModel>?, String?) -> Unit
    ) {
        Log.i(TAG, "fetchCustomWhiteboardBGPics -> mznumber ->${mzNumber}")
        // This call is local, so it is neither cancelled by a repeat fetch nor by cancelRequest.
        val call = ApiClient.whiteboardService.getCustomWhiteboardBGs(mzNumber)

        call.enqueue(object : Callback<ApiResponse<ResponseData>> {
            override fun onResponse(
                call: Call<ApiResponse<ResponseData>>,
                response: Response<ApiResponse<ResponseData>>
            ) {
                Log.i(TAG, "打印一下->${response}")
                if (response.isSuccessful) {
                    val body = response.body()
                    if (body != null && body.status && body.data != null) {
                        Log.i(TAG, "打印一下 -> ${body.data}")
                        // The list sits one level deeper inside ResponseData, and if that inner
                        // list is null the callback receives (null, null).
                        callback(body.data?.data, null)
                    } else {
                        callback(null, body?.msg ?: "未知错误")
                    }
                } else {
                    callback(null, "HTTP 错误: ${response.code()}")
                }
            }
            override fun onFailure(call: Call<ApiResponse<ResponseData>>, t: Throwable) {
                // Logged before the cancellation check, so cancelled calls are logged too even
                // though they are not reported.
                Log.e(TAG, "请求彻底失败或解析失败: ${t.message}")
                if (!call.isCanceled) {
                    callback(null, t.message ?: "网络请求失败")
                }
            }
        })
    }

    /**
     * Returns the Call so the caller can cancel it, since it is not kept in a field; the third
     * callback argument is true only for cancellation.
     */
    fun uploadCustomWhiteboardBG(
        file: File,
        mzNumber: String,
        callback: (UploadWhiteboardPicResult?, String?, Boolean) -> Unit
    ): Call<ApiResponse<UploadWhiteboardPicResult>> {
        Log.i(TAG, "uploadCustomWhiteboardBG -> $mzNumber")
        // 1. 准备文件部分 (Multipart)

        val requestFile = RequestBody.create("image/jpeg".toMediaTypeOrNull(), file)
        // The file is always labelled image/jpeg whatever its extension, and no existence or size
        // check is made before sending.
        val filePart = MultipartBody.Part.createFormData("file", file.name, requestFile)

        // 2. 准备文本部分 (text/plain)
        val mzNumberBody = mzNumber.toRequestBody("text/plain".toMediaTypeOrNull())

        // 3. 获取 Call 对象并返回
        val call = ApiClient.whiteboardService.uploadCustomWhiteboardBG(filePart, mzNumberBody)

        call.enqueue(object : Callback<ApiResponse<UploadWhiteboardPicResult>> {
            override fun onResponse(
                call: Call<ApiResponse<UploadWhiteboardPicResult>>,
                response: Response<ApiResponse<UploadWhiteboardPicResult>>
            ) {
                // A response arriving for a call cancelled in the meantime is reported as
                // cancelled rather than processed.
                if (call.isCanceled) {
                    callback(null, "请求已取消", true)
                    return
                }
                if (response.isSuccessful) {
                    val body = response.body()
                    if (body != null && body.status && body.data != null) {
                        callback(body.data, null, false)
                    } else {
                        callback(null, body?.msg ?: "上传失败", false)
                    }
                } else {
                    callback(null, "HTTP 错误: ${response.code()}", false)
                }
            }

            override fun onFailure(call: Call<ApiResponse<UploadWhiteboardPicResult>>, t: Throwable) {
                // Unlike the other methods, cancellation is reported to the callback with the flag
                // set instead of being silenced.
                callback(null, if (call.isCanceled) "请求已取消" else (t.message ?: "网络请求失败"), call.isCanceled)
            }
        })

        return call
    }

    fun deleteCustomWhiteboardBG(id: String, callback: (Boolean, String?) -> Unit) {
        // The service takes an array of ids, so the single id is wrapped in a one-element array.
        val ids = arrayOf(id)
        val call = ApiClient.whiteboardService.deleteCustomWhiteboardBG(ids)

        call.enqueue(object : Callback<ApiResponse<List<DeleteResult>>> {
            override fun onResponse(
                call: Call<ApiResponse<List<DeleteResult>>>,
                response: Response<ApiResponse<List<DeleteResult>>>
            ) {
                if (response.isSuccessful) {
                    val body = response.body()
                    // 适配接口格式：响应体成功且数组第一个元素的 result 为 true
                    val isSuccess = body?.data?.firstOrNull()?.result ?: false
                    // Success means the first DeleteResult has result true; a null body, null data
                    // or empty list gives false, and msg may be null even on success.
                    callback(isSuccess, body?.msg)
                } else {
                    // 处理 HTTP 错误（如 401, 404, 500）
                    callback(false, "HTTP 错误: ${response.code()}")
                }
            }

            override fun onFailure(call: Call<ApiResponse<List<DeleteResult>>>, t: Throwable) {
                // No isCanceled check here, so any failure, including one caused by cancellation,
                // is reported as false.
                callback(false, t.message ?: "网络请求失败")
            }
        })
    }



    /**
     * 取消请求
     */
    fun cancelRequest() {
        Log.i(TAG,"cancelRequest")
        // Cancels each call held in a field; their failure handlers see isCanceled and stay
        // silent, while download, custom list, custom upload and delete calls are not held here.
        call?.cancel()
        downloadCall?.cancel()
        uploadCall?.cancel()
        aiCreatePicOverloadCall?.cancel()
        aiCreatePicCountCall?.cancel()
    }
}
