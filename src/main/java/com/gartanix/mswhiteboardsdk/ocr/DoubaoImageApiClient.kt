/*
 * Builds a Retrofit service whose one POST call sends a DoubaoImageGenerateRequest as JSON to the
 * address given per call and decodes a DoubaoImageGenerateResponse with Gson.
 */
package com.gartanix.mswhiteboardsdk.ocr

import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.Body
import retrofit2.http.POST
import retrofit2.http.Url

interface DoubaoImageService {
    @POST
    fun generate(@Url endpoint: String, @Body request: DoubaoImageGenerateRequest): Call<DoubaoImageGenerateResponse>
}

// 豆包生图接口客户端；每次调用都给出完整地址，baseUrl 只是占位
object DoubaoImageApiClient {
    private const val PLACEHOLDER_BASE_URL = "http://localhost/"

    fun createService(apiKey: String): DoubaoImageService {
        // The API key is fixed into every request's Authorization header when the service is
        // built, so a new key needs a new service; a read may take up to 180 seconds.
        val client = OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(180, TimeUnit.SECONDS)
            .addInterceptor { chain ->
                chain.proceed(chain.request().newBuilder().header("Authorization", "Bearer $apiKey").build())
            }
            .build()
        return Retrofit.Builder()
            .baseUrl(PLACEHOLDER_BASE_URL)
            .client(client)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(DoubaoImageService::class.java)
    }
}
