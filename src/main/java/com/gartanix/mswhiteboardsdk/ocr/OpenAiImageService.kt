/*
 * Declares a Retrofit call that posts a multipart image-edit request and returns the parsed
 * OpenAiImageEditResponse.
 */
package com.gartanix.mswhiteboardsdk.ocr

import okhttp3.MultipartBody
import okhttp3.RequestBody
import retrofit2.Call
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Url

interface OpenAiImageService {

    /**
     * Each text setting is sent as its own named part, while the image parts carry their own
     * names. The endpoint is resolved against the Retrofit base URL, so an absolute URL replaces
     * it.
     */
    @Multipart
    @POST
    fun edit(
        @Url endpoint: String,
        @Part("model") model: RequestBody,
        @Part images: List<MultipartBody.Part>,
        @Part("prompt") prompt: RequestBody,
        @Part("size") size: RequestBody,
        @Part("quality") quality: RequestBody,
        @Part("output_format") outputFormat: RequestBody,
        @Part("output_compression") outputCompression: RequestBody,
        @Part("background") background: RequestBody,
    ): Call<OpenAiImageEditResponse>
}
