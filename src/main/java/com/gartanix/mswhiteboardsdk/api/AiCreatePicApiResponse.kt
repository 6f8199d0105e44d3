package com.gartanix.mswhiteboardsdk.api

import com.google.gson.JsonElement
import com.google.gson.annotations.SerializedName

// AI 生图次数接口的返回：data 成功时是对象，失败时可能是错误文字
data class AiCreatePicApiResponse(
    @SerializedName("status") val status: Boolean,
    @SerializedName("msg") val msg: String?,
    @SerializedName("data") val data: JsonElement?
)
