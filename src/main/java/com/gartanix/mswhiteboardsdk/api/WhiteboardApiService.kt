/*
 * Declares the Retrofit endpoints the whiteboard uses. They fetch built-in backgrounds and the
 * custom backgrounds for one mzNumber, stream an image download from any absolute URL, upload and
 * delete custom backgrounds, and upload a whiteboard picture. They also add to or check AI picture
 * creation counts per deviceID. Every method returns an unexecuted Call, so the caller chooses
 * execute or enqueue and owns cancellation.
 */
package com.gartanix.mswhiteboardsdk.api

import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Query
import retrofit2.http.Streaming
import retrofit2.http.Url

interface WhiteboardApiService {
    @GET("restapi/v1/lac/whiteboardBGs")
    fun getWhiteboardBGs(): Call<ApiResponse<List<WhiteboardBGPicModel>>>

    @GET("restapi/v1/lac/getCustomWhiteboardBGs")
    fun getCustomWhiteboardBGs(@Query("mzNumber") mzNumber: String): Call<ApiResponse<ResponseData>>

    /**
     * Streaming keeps Retrofit from buffering the whole body in memory, so the caller must read
     * and close the ResponseBody stream itself. Because of Url, imageUrl replaces the base URL
     * entirely.
     */
    @Streaming // 响应体以流的方式读取
    @GET
    fun downloadImage(@Url imageUrl: String): Call<ResponseBody>

    /**
     * mzNumber is sent as its own RequestBody part beside the file part, and the result type is
     * the same one uploadWhiteboardPic returns.
     */
    @Multipart
    @POST("restapi/v1/lac/uploadCustomWhiteboardBG")
    fun uploadCustomWhiteboardBG(
        @Part file: MultipartBody.Part,
        @Part("mzNumber") mzNumber: RequestBody
    ): Call<ApiResponse<UploadWhiteboardPicResult>>

    /**
     * Retrofit repeats the query key for each array element, so ids of a and b are sent as
     * ids=a&ids=b.
     */
    @GET("restapi/v1/lac/delCustomWhiteboardBG")
    fun deleteCustomWhiteboardBG(
        @Query("ids") ids: Array<String>
    ): Call<ApiResponse<List<DeleteResult>>>

    @Multipart
    @POST("restapi/v1/lac/uploadWhiteboardPic")
    fun uploadWhiteboardPic(
        @Part file: MultipartBody.Part,
        @Part("appCode") appCode: RequestBody,
        @Part("appKey") appKey: RequestBody,
        @Part("timestamp") timestamp: RequestBody
    ): Call<ApiResponse<UploadWhiteboardPicResult>>

    /**
     * All four values go as form fields in strings, and the reply is parsed as
     * AiCreatePicApiResponse instead of the generic ApiResponse wrapper.
     */
    @FormUrlEncoded
    @POST("restapi/v1/lac/addAICreatePicCount")
    fun addAICreatePicCount(
        @Field("deviceID") deviceID: String,
        @Field("appCode") appCode: String,
        @Field("appKey") appKey: String,
        @Field("timestamp") timestamp: String
    ): Call<AiCreatePicApiResponse>

    @FormUrlEncoded
    @POST("restapi/v1/lac/isAICreatePicOverload")
    fun isAICreatePicOverload(
        @Field("deviceID") deviceID: String,
        @Field("appCode") appCode: String,
        @Field("appKey") appKey: String,
        @Field("timestamp") timestamp: String
    ): Call<AiCreatePicApiResponse>
}
