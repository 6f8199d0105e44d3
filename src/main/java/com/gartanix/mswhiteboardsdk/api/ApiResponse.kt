package com.gartanix.mswhiteboardsdk.api

import com.google.gson.annotations.SerializedName

// 接口通用返回结构
data class ApiResponse<T>(
    @SerializedName("status") val status: Boolean,
    @SerializedName("msg") val msg: String?,
    @SerializedName("data") val data: T?
)
