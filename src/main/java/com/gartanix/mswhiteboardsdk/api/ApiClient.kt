/*
 * Builds the Retrofit service once, on first use, with Gson converting bodies; Kotlin's lazy is
 * synchronized by default, so concurrent first calls share one instance.
 */
package com.gartanix.mswhiteboardsdk.api

import com.gartanix.Defines
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

// 白板后台接口客户端
object ApiClient {
    private const val BASE_URL = "https://api.whiteboard.example/"

    val whiteboardService: WhiteboardApiService by lazy {
        Retrofit.Builder()
            .baseUrl(Defines.serverUrl(BASE_URL))
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(WhiteboardApiService::class.java)
    }
}
