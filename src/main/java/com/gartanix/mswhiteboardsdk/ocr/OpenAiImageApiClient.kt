/*
 * Builds a Retrofit service for multipart image edit calls, plus the parts those calls send: PNG
 * file parts and plain text fields. Key, timeouts and protocol are fixed per service instance.
 */
package com.gartanix.mswhiteboardsdk.ocr

import java.io.File
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

// 图片编辑接口客户端；每次调用都给出完整地址，baseUrl 只是占位
object OpenAiImageApiClient {
    private const val PLACEHOLDER_BASE_URL = "http://localhost/"

    @JvmStatic
    fun createService(apiKey: String, forceHttp11: Boolean): OpenAiImageService {
        // The API key goes into every request's Authorization header at creation; writes may take
        // 60 seconds, and forceHttp11 limits the client to HTTP/1.1 instead of OkHttp's default
        // protocol list.
        val client = OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(180, TimeUnit.SECONDS)
            .writeTimeout(60, TimeUnit.SECONDS)
            .addInterceptor { chain ->
                chain.proceed(chain.request().newBuilder().header("Authorization", "Bearer $apiKey").build())
            }
            .apply { if (forceHttp11) protocols(listOf(Protocol.HTTP_1_1)) }
            .build()
        return Retrofit.Builder()
            .baseUrl(PLACEHOLDER_BASE_URL)
            .client(client)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(OpenAiImageService::class.java)
    }

    /**
     * Every file is sent under the same field name image[] with its file name and an image/png
     * type, whatever its real content; an empty list gives no parts.
     */
    @JvmStatic
    fun createImageParts(files: List<File>): List<MultipartBody.Part> = files.map { file ->
        MultipartBody.Part.createFormData("image[]", file.name, file.asRequestBody("image/png".toMediaType()))
    }

    /**
     * A null value is sent as an empty text field, not left out.
     */
    @JvmStatic
    fun plainTextPart(value: String?): RequestBody = value.orEmpty().toRequestBody("text/plain".toMediaType())
}
